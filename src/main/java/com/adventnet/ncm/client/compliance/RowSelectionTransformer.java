/*
 * Decides, row by row, whether a compliance table shows a row as preselected. When ACTION_SOURCE
 * is NCMCustomReportsTableView, a row is selected if its rule, group or policy id is in the long
 * array stored under VALUE. The COMP_OPTION attribute chooses which of the three ids is checked.
 * Otherwise a stored rowSelectionDetails entry for the row's key wins. Failing that, the row is
 * selected if its policy-to-group or group-to-rule mapping exists in the DataObject placed on the
 * request. Rows selected from ids or mappings are appended to the view's _RS state list.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.DefaultRowTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.ViewModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RowSelectionTransformer extends DefaultRowTransformer {

    private static Logger logger = Logger.getLogger (RowSelectionTransformer.class.getName ());

    public boolean canSelectRow (TransformerContext context) {

	HttpServletRequest request = context.getRequest ();

	String actionSrc = request.getParameter ("ACTION_SOURCE");
        if ((actionSrc != null) && (actionSrc.equals ("NCMCustomReportsTableView"))) {
        
	    String compOption = (String) request.getAttribute ("COMP_OPTION");
	    // Needs to be non-null when COMP_OPTION names a type, since arrayContainsValue scans it.
	    long[] ids = (long[]) request.getAttribute ("VALUE");

	    // The same list is fetched and stored back each time a row is selected, so ids accumulate
	    // as more rows are selected.
	    ArrayList selectionList = (ArrayList) context.getViewContext ().getStateParameter ("_RS");
	    if (selectionList == null) {
		selectionList = new ArrayList ();
	    }
 
	    if ((compOption != null) && (compOption.equals ("RULEIDS"))) {
		
		TableTransformerContext tableContext = (TableTransformerContext) context;
		Long ruleId = (Long) tableContext.getAssociatedPropertyValue ("COMPRULE_ID");

		if ((ruleId != null) && (arrayContainsValue (ids, ruleId.longValue ()))) {
                    selectionList.add (ruleId);
	            context.getViewContext ().setStateParameter ("_RS", selectionList);
		    return true;
		}
		return false;
	    }
	    else if ((compOption != null) && (compOption.equals ("RGIDS"))) {

		TableTransformerContext tableContext = (TableTransformerContext) context;
                Long rgId = (Long) tableContext.getAssociatedPropertyValue ("COMPRULEGROUP_ID");

		if ((rgId != null) && (arrayContainsValue (ids, rgId.longValue ()))) {
                    selectionList.add (rgId);
        	    context.getViewContext ().setStateParameter ("_RS", selectionList);
		    return true;
		}
		return false;
	    }
	    else if ((compOption != null) && (compOption.equals ("POLICYIDS"))) {

		TableTransformerContext tableContext = (TableTransformerContext) context;
		Long policyId = (Long) tableContext.getAssociatedPropertyValue ("COMPPOLICY_ID");

		if ((policyId != null) && (arrayContainsValue (ids, policyId.longValue ()))) {
		    selectionList.add (policyId);
	   	    context.getViewContext ().setStateParameter ("_RS", selectionList);
		    return true;
		}
		return false;
	    }
	    // Any other COMP_OPTION, or none at all, leaves rows in this mode unselected.
	    return false;
	}
        else {
    	    try{
	        String pkcol = (context.getViewContext ().getModel ()).getFeatureValue ("PKCOL");
		// Concatenation turns the key into text, so a missing value becomes "null" rather than
		// throwing.
		String id = context.getAssociatedPropertyValue (pkcol)+"";

	        String isSelected = null;
	        if (rowSelectionDetails.get (id) != null) {
	    	    isSelected = (String) rowSelectionDetails.get (id);
		}

	        // A stored "true" selects the row, and any other stored value deselects it, without
	        // consulting the mapping data.
	        if (isSelected != null && Boolean.parseBoolean (isSelected)) {
		    return true;
		}
                if (isSelected != null) {
		    return false;
		}

		DataObject policyDataDO = (DataObject) request.getAttribute ("COMP_POLICY_DATA");
		DataObject rgDataDO = (DataObject) request.getAttribute ("COMP_RULEGROUP_DATA");
      
		ArrayList selectionList = (ArrayList)context.getViewContext ().getStateParameter ("_RS");
		if (selectionList == null) {
		    selectionList = new ArrayList ();
		}

		if (policyDataDO != null) {

		    TableTransformerContext tableContext = (TableTransformerContext) context;
		    Long rgId = (Long) tableContext.getAssociatedPropertyValue ("COMPRULEGROUP_ID");

		    Row row = new Row ("NCMPolicyToRuleGrpMap");
		    // The current policy id comes from the request. Together with the row's group id, it
		    // forms the key looked up among the policy's mapping rows.
		    row.set ("COMPPOLICY_ID", new Long (request.getParameter ("COMPPOLICY_ID")));
                    row.set ("COMPRULEGROUP_ID", rgId);

		    row = policyDataDO.findRow (row);
		    if (row != null) {
			// In this mode the string key is stored, whereas the report mode stores Long ids.
			selectionList.add (id);
	                context.getViewContext ().setStateParameter ("_RS", selectionList);
			return true;
		    }
		    return false;
		}
		else if (rgDataDO != null) {
		    
		    TableTransformerContext tableContext = (TableTransformerContext) context;
                    Long ruleId = (Long) tableContext.getAssociatedPropertyValue ("COMPRULE_ID");

		    Row row = new Row ("NCMRuleGroupToRuleMap");
		    row.set ("COMPRULEGROUP_ID", new Long (request.getParameter ("COMPRULEGROUP_ID")));
		    row.set ("COMPRULE_ID", ruleId);

		    row = rgDataDO.findRow (row);
		    if (row != null) {
			selectionList.add (id);
                	context.getViewContext ().setStateParameter ("_RS", selectionList);
			return true;
		    }
		}
                return false;
	    }
      	    catch (Exception e) {
		logger.log (Level.SEVERE, "Exception in RowSelectionTransformer", e);
		return false;
	    }
	}
    }

    /**
     * Linear scan that returns false for an empty array.
     */
    private boolean arrayContainsValue (long[] array, long value) {

	for (int i = 0; i < array.length; i++) {
	    if (array[i] == value) {
		return true;
	    }
	}
	return false;
    }
}
