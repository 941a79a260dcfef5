/*
 * Decides what MenuHandler receives for each label menu item. It loads the label by LABEL_ID and
 * returns 2 for the NCMLabelDisassociate item when the label is named BASELINE. It returns 1 in
 * every other case, including a failed lookup.
 */
package com.adventnet.ncm.client.admin.label;

import com.adventnet.client.action.web.MenuHandler;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LabelMenuHandler implements MenuHandler
{
	private static Logger logger = Logger.getLogger(LabelMenuHandler.class.getName());
	
	public void initMenuHandler(ViewContext viewctx, HttpServletRequest request, HttpServletResponse response)
	{
		
	}
	public int handleMenuItem(String menuItemId, ViewContext viewctx, HttpServletRequest request, HttpServletResponse response)
	{
		// Parsed outside the try, so a missing or non-numeric LABEL_ID throws out of
		// handleMenuItem instead of falling back to 1.
		Long label_id = new Long(request.getParameter("LABEL_ID"));
		try
		{
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			Row row = new Row("NCMLabel");
			row.set("LABEL_ID", label_id );
			DataObject dobj = persistence.get("NCMLabel", row);
			row = dobj.getFirstRow("NCMLabel");
			String label_name = (String)row.get("LABEL_NAME");
			// the baseline label cannot be disassociated
			if(label_name.equals("BASELINE") && menuItemId.equals("NCMLabelDisassociate"))
				return 2;
			
			return 1;
		}
		catch(Exception e)
		{
			// Lookup failures are logged only at FINEST and get the same result as an ordinary
			// label.
			logger.log(Level.FINEST,"Problem while getting details about the label_id={0}",label_id);
			return 1;
		}
	}
}
