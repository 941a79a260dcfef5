/*
 * Handles menu items for the all-devices view: "RetrievePass" returns 0 unless system property
 * ncm.syncPassword is "true" (case ignored), and every other item returns 1.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.action.web.MenuHandler;
import com.adventnet.client.view.web.ViewContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMAllDevicesMenuHandler implements MenuHandler {

    public void initMenuHandler(ViewContext vc, HttpServletRequest request, HttpServletResponse response) {
    }

    public int handleMenuItem(String itemId, ViewContext vc, HttpServletRequest request, HttpServletResponse response) {
        if(itemId.equals("RetrievePass")) {
        	String strPasswordSync = System.getProperty("ncm.syncPassword");
        	boolean passwordSync = false;
        	// A missing property leaves passwordSync false, so the item returns 0.
        	if(strPasswordSync != null) {
        		passwordSync = Boolean.valueOf(strPasswordSync);
        	}
        	if(!passwordSync) return 0; 
        }
        return 1;
    }
}
