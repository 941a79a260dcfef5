/*
 * Adjusts table cells after the default rendering, branching on the view name. ViewUserList
 * disables the delete action on the admin row and on the current user's own row, and shows STATUS
 * as an active or disabled icon with a tooltip. NCMUserAuditView merges the audit reason into the
 * shown value. The AD sync schedule views show a group, an organizational unit path or a schedule
 * sentence. Every branch reads and overwrites the rendered-attributes map filled by
 * super.renderCell, so that call must come first; getTrimmedData moves long text into
 * hover-message attributes, and any exception is logged.
 */
package com.adventnet.ncm.client.admin.usermgmt;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class GeneralTransformer extends DefaultTransformer
{
	private Logger logger = Logger.getLogger(GeneralTransformer.class.getName());
	public void renderCell(TransformerContext context)
	{
		try
		{
		  ViewContext vc = context.getViewContext();
		  HttpServletRequest request = vc.getRequest();
		  String userName = request.getUserPrincipal().getName();
		  String viewName = vc.getModel().getViewName();
		  super.renderCell(context);
		  TableTransformerContext tableContext = (TableTransformerContext)context;
		  HashMap columnProperties = tableContext.getRenderedAttributes();
		  if("ViewUserList".equals(viewName))
		  {
			  String loginName =(String)context.getAssociatedPropertyValue("NAME1");
			  if("admin".equals(loginName))
			  {
				  columnProperties.put("VALUE", "");
				  columnProperties.put("ICON", "/images/delete_disabled_icon.gif");
				  columnProperties.put("LINK", null);		
			  }	

			  // Also disables deletion on the logged-in user's own row. When that user is admin,
			  // both rules set the same values.
			  if(loginName!=null && loginName.equals(userName))
			  {
				  columnProperties.put("VALUE", "");
				  columnProperties.put("ICON", "/images/delete_disabled_icon.gif");
				  columnProperties.put("LINK", null);		
			  }
			  String columnAlias = (String)context.getColumnConfigRow().get("COLUMNALIAS");
			  // The active icon and tooltip are set first and overwritten only when STATUS equals
			  // DISABLED, so any other status shows as active.
			  if(columnAlias.equals("STATUS"))
			  {
		                  Boolean isDisabled=context.getAssociatedPropertyValue("STATUS").equals("DISABLED");
				             columnProperties.put("VALUE", "");
				             columnProperties.put("ICON", "/images/success_ico.gif");
				             columnProperties.put("LINK", null);
					     columnProperties.put("TOOLTIPVALUE",I18N.getMsg("jsp.commonstr.Active",new Object[]{}));
				       if(isDisabled)
				       {
					      columnProperties.put("VALUE", "");
					      columnProperties.put("ICON", "/images/icon_disable.gif");
					      columnProperties.put("LINK", null);
					      columnProperties.put("TOOLTIPVALUE",I18N.getMsg("jsp.commonstr.Disabled",new Object[]{}));
				       }
			  }
		 }
		 else if("NCMUserAuditView".equals(viewName))
		 {
			  int rowIndex = context.getRowIndex();
			  String org_ColValue  =(String)columnProperties.get("VALUE");
			  String reason = (String)context.getAssociatedPropertyValue("UserAudit.REASON");		
			  String operatedUser = (String)context.getAssociatedPropertyValue("UserAudit.USER");
			  String user = (String)context.getAssociatedPropertyValue("UserAudit.USERNAME");
			  String colValue = null;
		          String URI = request.getRequestURI();
			  String paramURL = request.getParameter("URI");
			  // In this view ICON carries a code string, not an image, and it is removed so it is
			  // not drawn. Only code 1 gets the reason merged. For any other code colValue stays
			  // null, and VALUE is set to null below.
			  String id = (String)columnProperties.get("ICON");
	                  columnProperties.remove("ICON");
			  if (id.equals("1"))
	                  {
			         // An empty value shows the reason alone, and a value without a reason is
			         // shown unchanged.
			         if(org_ColValue == null || org_ColValue.length() == 0)
				 {
				    colValue = reason;
				 }
				 else if(reason != null && reason.length() > 0)
				 {
				   	// PDF and CSV exports are detected by the request URI suffix or a URI
				   	// parameter of pdf, and they get plain text such as Login - wrong password.
				   	// The HTML table instead shows the reason as a hover title.
				   	if(URI.endsWith("pdf") || URI.endsWith("csv") || (paramURL != null && paramURL.equals("pdf")))
					{
						  colValue = org_ColValue +" - "+  reason;
					}
					else
					{
						// escape the reason and the value before placing them inside the span markup
						String safeReason = reason.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
						String displayValue = org_ColValue.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
						colValue = "<span class=hand  title=\""+  safeReason+"\">"+displayValue+"</span>";
					}
					
				 }
				 else
				 {
				  colValue = org_ColValue;
				 }
			}
			columnProperties.put("VALUE", colValue);
		}
		else if("NCMADSyncScheduleView".equals(viewName)|| "NCMADSyncScheduleInnerLevelView".equals(viewName))	
		{
			// ICON again holds a code, not an image. Code 1 shows the ADSPATH group, 2 the
			// organizational unit path and 3 the schedule; any other code keeps VALUE as rendered.
			String icon=(String) columnProperties.get("ICON");
		        columnProperties.remove("ICON");

			if (icon.equals("1"))
			{
			        String group=(String)context.getAssociatedPropertyValue("ADSPATH");
  				String value = group;
	                        // A group stored as an LDAP path is shown as a dash.
	                        if(group.contains("LDAP:")){
					 value = "-";
                                }
		        	columnProperties.put("VALUE", value );
		        }
                  	else if(icon.equals("2") )   //Icon "2" for OU
		 	{
				String ou=(String)context.getAssociatedPropertyValue("ADSPATH");
		 		String value = "-";
                                 // Only LDAP paths are converted, and anything else stays a dash.
                                 // A converted path longer than 80 characters comes back empty
                                 // from getTrimmedData, so VALUE is not set and the hover-message
                                 // attributes carry the text.
                                 if(ou.contains("LDAP:")){
					value = getOrganizationUnit(ou);
					value = getTrimmedData(value,columnProperties,80);
                                 }

				if (value.length() != 0)
		 		{	
		 	        	columnProperties.put("VALUE", value );
		 		}
                 	}
			else if(icon.equals("3"))
			{
				String days = context.getAssociatedPropertyValue("DAYS").toString();
				String hours = context.getAssociatedPropertyValue("HOURS").toString();
				String mins = context.getAssociatedPropertyValue("MINS").toString();
				// Minutes are padded to two digits, so 5 becomes 05, and that is why the all-zero
				// test compares against 00.
				mins = (mins.length() == 1) ? ("0"+mins) : mins;
				String display = "";
				// Example: days 0, hours 2, mins 5 gives Schedule every 2 hours and 05 mins. Days
				// 3, hours 9, mins 30 gives Schedule once in 3 days at 09:30 hours, because hours
				// are padded only in that last case.
				if(days.equals("0") && hours.equals("0") && mins.equals("00"))
					display = "Sync schedule is not enabled.";
				else if(days.equals("0") && hours.equals("0"))
					display = display.concat("Schedule every ").concat(mins).concat(" mins");
				else if(days.equals("0") && !(hours.equals("0")))
							display = display.concat("Schedule every ").concat(hours).concat(" hours and ").concat(mins).concat(" mins");

				else
				{
					hours = (hours.length() == 1) ? ("0"+hours) : hours;
					display = display.concat("Schedule once in ").concat(days).concat(" days at ").concat(hours).concat(":").concat(mins).concat(" hours");
				}
				// A sentence over 80 characters comes back empty, so only the hover-message
				// attributes carry it.
				display = getTrimmedData(display,columnProperties,80);
		                if (display.length() != 0)
		                {
                                	columnProperties.put("VALUE", display );
                                }


			}


		}
		
	}
	catch(Exception e)
	{
	    logger.log(Level.SEVERE,"Exception in GeneralTransformer while rendering cell",e);
	}
	}

	private String getOrganizationUnit(String ouStr) throws Exception{

                        String ou = "";
                	String matchStr = null;
                        int ouIndex;
			String tempStr = ouStr;
                       while(tempStr.contains("OU=") || tempStr.contains("CN=")){
                             matchStr = (tempStr.contains("OU=")) ? "OU=" : "CN=";
                             ouIndex = tempStr.indexOf(matchStr);
                             ou = tempStr.substring(ouIndex+3,tempStr.indexOf(",",ouIndex)) + "\\" + ou;
                             tempStr = tempStr.substring(tempStr.indexOf(",",ouIndex)+1,tempStr.length());
                       }
                        ou = (ou.length() > 0) ? ou.substring(0,ou.length()-1) : ou;

                        return ou;
        }


	/**
	 * Returns data unchanged when it fits within trimLength. Otherwise it stores the full text,
	 * the first trimLength characters plus " ...", and a hover handler name in the attributes,
	 * moves any LINK to ACTION_LINK, and returns empty so callers skip setting VALUE. With
	 * trimLength 80, a 95-character text is kept as 80 characters plus " ...".
	 */
	private String getTrimmedData(String data, Map columnProperties, int trimLength) {

                String trimmedContent=data;
                if(trimmedContent.length() > trimLength) {
                        trimmedContent = trimmedContent.substring(0,trimLength)+" ..." ;
                        columnProperties.put("ACTUAL_VALUE",String.valueOf(data));
                        columnProperties.put("MESSAGE_DISPLAYER","showMessageOnTextMouseOver");
                        columnProperties.put("TRIMMED_VALUE",trimmedContent);
			if(columnProperties.containsKey("LINK")) {
				columnProperties.put("ACTION_LINK",columnProperties.remove("LINK"));
			}
                        return "";
                }
                return trimmedContent;
        }
}
