/*
 * Rewrites the displayed value of compliance rule table cells after default rendering, choosing by
 * column alias. Severity becomes an icon and a localized label, and configuration type becomes a
 * localized Running or StartUp label. A remediation template id becomes "None" for 0, or else the
 * template name looked up in NCMTemplate. Other columns keep the default output.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;

public class CompRuleTableTransformer extends DefaultTransformer
{
	public void renderCell(TransformerContext context) throws Exception
    {
	    // Runs first so that columnProperties already holds the default VALUE, which the
	    // CONFIG_TYPE branch reads.
	    super.renderCell(context);
        TableTransformerContext tableContext = (TableTransformerContext) context;
        HashMap columnProperties = tableContext.getRenderedAttributes();
	    String columnAlias = (String)context.getColumnConfigRow().get("COLUMNALIAS") ;
	    if(columnAlias.equals("VIOLATION_SEVERITY"))
	    {
			String severity = (String)tableContext.getAssociatedPropertyValue("VIOLATION_SEVERITY");
			String image = "";
			String value = "";
			// A severity other than the three listed leaves both ICON and VALUE as empty strings.
			if(severity.equals("Critical"))
			{
				image = "/images/critical_ico.gif";
				value = I18N.getMsg("jsp.commonstr.Critical");
			}
			else if(severity.equals("Major"))
			{
				image = "/images/major_ico.gif";
				value = I18N.getMsg("jsp.commonstr.Major");
			}
			else if(severity.equals("Warning"))
			{
				image = "/images/warning_ico.gif";
				value = I18N.getMsg("jsp.commonstr.Warning");
			}
			columnProperties.put("ICON" , image);
			columnProperties.put("VALUE" , value);
	    }
	    else if(columnAlias.equals("CONFIG_TYPE"))
	    {
            String configType = (String)columnProperties.get("VALUE");
            String value = "jsp.commonstr.Running";
            // Any value other than "Startup" is shown as Running.
            if(configType.equals("Startup"))
                value = "jsp.commonstr.StartUp";
			columnProperties.put("VALUE", I18N.getMsg(value));
		} else if (columnAlias.equals("REMEDIATION_TEMPLATE_ID")) {
			int tempId = (Integer) tableContext.getAssociatedPropertyValue("REMEDIATION_TEMPLATE_ID");
			// 0 is the value stored when no remediation template is chosen.
			if(tempId == 0)
				columnProperties.put("VALUE", I18N.getMsg("jsp.commonstr.None"));
			else {
				SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMTemplate"));
				queryImpl.addSelectColumn(new Column("NCMTemplate", "*"));
				// 0 is the equal comparator
				Criteria criteria = new Criteria(
						new Column("NCMTemplate", "TEMPLATE_ID"), tempId,
						QueryConstants.EQUAL);
				queryImpl.setCriteria(criteria);
				Persistence persistence = NCMLookupUtil.getInstance()
						.getPersistence();
				// Issues one persistence query per rendered cell with a nonzero id.
				DataObject dObj = persistence.get(queryImpl);
				Row row = dObj.getFirstRow("NCMTemplate");
				String value = (String) row.get("TEMPLATE_NAME");
				// The stored template name itself is passed to I18N as the message key.
				columnProperties.put("VALUE",I18N.getMsg(value));
			}
		}
    }
}
