/*
 * Replaces the stored role name in the NAME4 column with its localized label from I18N, after the
 * default rendering has filled the cell. The four names Administrator, PowerUser, Operator and
 * User each map to their own message key. Any other name keeps the rendered value. Exceptions,
 * including one from a null role name, are logged and leave the cell as rendered.
 */
package com.adventnet.ncm.client.admin.usermgmt;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleTransformer extends DefaultTransformer
{
	private Logger logger = Logger.getLogger(RoleTransformer.class.getName());
	public void renderCell(TransformerContext context)
	{
		try
		{
		  super.renderCell(context);
		  TableTransformerContext tableContext = (TableTransformerContext)context;
		  HashMap columnProperties = tableContext.getRenderedAttributes();
		  String columnAlias = (String)context.getColumnConfigRow().get("COLUMNALIAS");
		  // Other columns keep only the default rendering.
		  if(columnAlias.equals("NAME4"))
		   {
			   String roleName=(String)context.getAssociatedPropertyValue("NAME4");
			   // The match is exact and case-sensitive, so a name such as administrator falls
			   // through unchanged.
			   if(roleName.equals("Administrator"))
			   {
				    roleName=I18N.getMsg("jsp.admin.usermgmt.CreateUser.Admin",new Object[]{});
				    columnProperties.put("VALUE",roleName);
			   }
			   else if(roleName.equals("PowerUser"))
			   {
				    roleName=I18N.getMsg("jsp.admin.usermgmt.CreateUser.PowerUser",new Object[]{});
				    columnProperties.put("VALUE",roleName);
			   }
			   else if(roleName.equals("Operator"))
			   {
				    roleName=I18N.getMsg("jsp.admin.usermgmt.CreateUser.Operator",new Object[]{});
				    columnProperties.put("VALUE",roleName);
			   }
			   else if(roleName.equals("User"))
			   {
				    roleName=I18N.getMsg("jsp.admin.AdminSettings.User",new Object[]{});
				    columnProperties.put("VALUE",roleName);
			   }
		   }		
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in RoleTransformer while rendering cell",e);
		}
	}
}
