package com.adventnet.netutils.ipam;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * The Active Directory domains added for address management.
 */
public class ADUtil {

	/** Every ADDomain row. */
	public DataObject getADDomainDO() throws Exception {
		return DataAccess.get("ADDomain", (Criteria) null);
	}
}
