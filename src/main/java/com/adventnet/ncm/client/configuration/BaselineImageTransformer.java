/*
 * Post-processes the attribute map produced by the default cell rendering. Null cells are blanked
 * in every column. In the VERSION_NO column the number moves into suffix text, and an icon
 * attribute is set from the row's LABEL_NAME.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;

/**
 * Renders the version number as "Version n" and adds the baseline icon
 * when the version carries the BASELINE label. Empty cells stay empty.
 */

public class BaselineImageTransformer extends DefaultTransformer {
	@Override
	public void renderCell(TransformerContext context) 
        throws Exception
    {
        // The base rendering must run first: it fills the rendered-attribute map that the lines
        // below overwrite.
        super.renderCell( context );
        TableTransformerContext tableContext = (TableTransformerContext) context;
        HashMap columnProperties = tableContext.getRenderedAttributes();

        String value = (String)columnProperties.get("VALUE");
        
        Object data = tableContext.getPropertyValue();
        if(data == null) {
            columnProperties.put("VALUE","");
            return;
        }
        
        String columnAlias = (String)context.getColumnConfigRow().get("COLUMNALIAS");
        // Other columns keep what the base rendering produced, apart from the null case above.
        if(columnAlias.equals("VERSION_NO")) {
            String label = (String)tableContext.getAssociatedPropertyValue("LABEL_NAME");
            
            if(label != null && label.equals("BASELINE")) {
                String image = "/images/icon_baseline.gif";
                columnProperties.put("ICON",image);
            }
            // VALUE is cleared so the number appears only through SUFFIX_TEXT, e.g. data 3 renders
            // as "Version 3".
            columnProperties.put("VALUE","");
            columnProperties.put("SUFFIX_TEXT","Version "+data);
       }
   }
}
