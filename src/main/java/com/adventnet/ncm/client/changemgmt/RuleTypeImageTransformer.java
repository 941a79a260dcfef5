/*
 * Marks rows of a rule table shown for a resource: for each rendered cell it checks whether an
 * NCMCMRuleResourceMap row ties that row's RULE_ID to the RESOURCEID request parameter. If none
 * exists it sets the ICON attribute to the device group image, and rules with a direct mapping
 * keep the default icon.
 */
package com.adventnet.ncm.client.changemgmt;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class RuleTypeImageTransformer  extends DefaultTransformer {

    /**
     * One persistence lookup is made per rendered cell, after the default rendering has filled the
     * attribute map.
     */
    public void renderCell(TransformerContext context) throws Exception{
        super.renderCell(context);

        TableTransformerContext tableContext = (TableTransformerContext)context;

        HashMap columnProperties = tableContext.getRenderedAttributes();

        HttpServletRequest request = context.getRequest();
        NCMLookupUtil ncmLookup = NCMLookupUtil.getInstance();
        Persistence persistence = ncmLookup.getPersistence();

        // Get the parameters
        Long resourceId = Long.parseLong(request.getParameter("RESOURCEID").toString());
        Long ruleId = (Long)tableContext.getAssociatedPropertyValue("RULE_ID");

        Criteria criteria = new Criteria(
                                new Column("NCMCMRuleResourceMap", "RULE_ID"),
                                ruleId, QueryConstants.EQUAL);
        criteria = criteria.and(
                    new Criteria(new Column("NCMCMRuleResourceMap", "RESOURCEID") ,resourceId ,QueryConstants.EQUAL)
        );
        
        // Rules not mapped directly to the resource are marked with the device group icon
        DataObject ruleResDO = persistence.get("NCMCMRuleResourceMap",criteria);
        // An empty result means the rule has no direct mapping to this resource, so only then is
        // the icon replaced.
        if(!ruleResDO.containsTable("NCMCMRuleResourceMap")	) {
        	String image = "/images/associated_indg.gif";
			columnProperties.put("ICON", image);
        }

    }
}
