/*
 * Renders the edit-link cell of a user table and disables it on the row whose login name is admin,
 * unless the logged-in user is admin. The default rendering runs first, and its attributes are
 * then overridden. Any exception is logged and leaves the cell as already rendered.
 */
package com.adventnet.ncm.client.admin.usermgmt;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EditUserTransformer extends DefaultTransformer
{
	private Logger logger = Logger.getLogger(EditUserTransformer.class.getName());
	public void renderCell(TransformerContext context)
	{
		try
		{
		  ViewContext vc = context.getViewContext();
		  HttpServletRequest request = vc.getRequest();
		  String userName = request.getUserPrincipal().getName();
		  super.renderCell(context);
		  TableTransformerContext tableContext = (TableTransformerContext)context;
		  HashMap columnProperties = tableContext.getRenderedAttributes();
		  String loginName =(String)context.getAssociatedPropertyValue("NAME1");	
		  // Clearing VALUE and LINK and swapping ICON shows an inactive icon in place of the link.
		  // A null NAME1 leaves the cell unchanged.
		  if(loginName!=null && loginName.equals("admin") && !loginName.equals(userName))
		  {
			  columnProperties.put("VALUE", "");
			  columnProperties.put("ICON", "/images/edit_disabled_ico.gif");
			  columnProperties.put("LINK", null);		
		  }
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in EditUserTransformer while rendering cell",e);
		}
	}
}
