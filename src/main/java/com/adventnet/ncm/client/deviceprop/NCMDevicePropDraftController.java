/*
 * Supplies the extra filter values for a table view: the RESOURCEID request parameter, passed on
 * as given and possibly null, and the logged-in user's name under NAME.
 */
package com.adventnet.ncm.client.deviceprop;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class NCMDevicePropDraftController extends TableRetrieverAction{

	protected HashMap getCustomCriteria(DataObject tableViewDO,HttpServletRequest request) throws Exception {
		
		String loginName = request.getUserPrincipal().getName();
		HashMap criteriaMap = new HashMap();
		criteriaMap.put("RESOURCEID", request.getParameter("RESOURCEID"));
		criteriaMap.put("NAME",loginName);
		return criteriaMap; 
	}
	
}
