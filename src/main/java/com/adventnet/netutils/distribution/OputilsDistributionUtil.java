package com.adventnet.netutils.distribution;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * On a probe (server role 2) hands IPAM summary changes on to the central server. This
 * installation has no central server to hand them to, so each change is only logged.
 */
public class OputilsDistributionUtil {

	private static final Logger LOGGER = Logger.getLogger(OputilsDistributionUtil.class.getName());

	public void deleteSPMDataInCentral(Criteria criteria) {
		LOGGER.log(Level.INFO, "No central server: IPAMSummary delete for {0} stays on the probe", criteria);
	}

	public void addIPAMDataObjectToCentral(DataObject dataObject) {
		LOGGER.log(Level.INFO, "No central server: IPAMSummary rows stay on the probe");
	}

	public void updateSPMDataUpdQu(UpdateQuery updateQuery) {
		LOGGER.log(Level.INFO, "No central server: IPAMSummary update stays on the probe");
	}
}
