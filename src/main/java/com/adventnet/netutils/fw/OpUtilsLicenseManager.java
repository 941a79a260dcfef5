package com.adventnet.netutils.fw;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.tools.prevalent.Wield;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The licence of the address management tools, as the product's licence holder (Wield) gives it.
 * It grants nothing of its own: the edition is what the holder's user type says ("F" is the free
 * edition), and the IPAM cache only counts the subnets that the licence is weighed against.
 */
public class OpUtilsLicenseManager {

	private static final Logger LOGGER = Logger.getLogger(OpUtilsLicenseManager.class.getName());

	private static int managedSubnetCount = -1;

	public static boolean isFreeVersion() {
		return "F".equals(Wield.getInstance().getUserType());
	}

	/** Recounts the managed subnets after the IPAM summary changed. */
	public static synchronized void updateIPAMLicenseCache() {
		try {
			DataObject subnets = DataAccess.get("SubNetwork", (com.adventnet.ds.query.Criteria) null);
			managedSubnetCount = subnets.size("SubNetwork");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not count the managed subnets", e);
		}
	}
}
