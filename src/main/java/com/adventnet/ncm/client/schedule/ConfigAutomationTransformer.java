/*
 * Table cell transformer that replaces a cell's rendered VALUE with a readable label. The labels
 * come from a fixed static map covering upload kinds (label, draft, version, config) and the
 * results SUCCESS and FAILURE.
 */
package com.adventnet.ncm.client.schedule;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigAutomationTransformer extends DefaultTransformer{

    private Logger logger = Logger.getLogger(ConfigAutomationTransformer.class.getName());
    /**
     * Filled once in the static initialiser and only read afterwards. Keys are stored codes and
     * values are display labels.
     */
    private static HashMap displayMap = null;

    static{
        displayMap = new HashMap();
		displayMap.put("LABEL_BASED","Label based upload");
		displayMap.put("DRAFT_BASED","Draft based upload");
        displayMap.put("VERSION_BASED","Version based upload");
        displayMap.put("CONFIG_BASED","Config based upload");
        displayMap.put("SUCCESS","Success");
        displayMap.put("FAILURE","Failure");
    }

    public ConfigAutomationTransformer(){
		super();
    }

    /**
     * Lets the default transformer render the cell first, then overwrites VALUE in its rendered
     * attributes. If anything fails, it logs the error and keeps whatever the default rendering
     * left.
     */
    public void renderCell(TransformerContext context)
    {
        try
		{
			super.renderCell(context);
			TableTransformerContext tableContext = (TableTransformerContext)context;
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String value = (String)columnProperties.get("VALUE");
            // A value that is not a map key makes get return null, so VALUE becomes null. For
            // example, "DRAFT_BASED" becomes "Draft based upload".
            columnProperties.put("VALUE",getDisplayName(value));
		}
        catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in ConfigAutomationTransformer while rendering cell",e);
		}
    }

    /**
     * Static, so other code can convert the same codes to labels without a transformer instance.
     */
    public static String getDisplayName(String value) throws Exception
    {
        return (String)displayMap.get(value);
    }

}
