/*
 * Replaces internal code values in a rendered table cell with localized labels, after the default
 * rendering has filled the cell's VALUE attribute.
 */
package com.adventnet.ncm.client.tools;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;

public class DisasterRecoveryTransformer extends DefaultTransformer{

    @Override
    public void renderCell(TransformerContext context) throws Exception {
        super.renderCell(context);
        TableTransformerContext tableContext  = (TableTransformerContext)context;
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String value = (String)columnProperties.get("VALUE");

        // Each line tests the current value, so at most one code is translated and an unrecognised
        // value is shown unchanged. VALUE must be a non-null String here.
        value = value.equals("CONFIG_EXPORT") ? I18N.getMsg("ncm.tools.DisasterRecoveryTransformer.ConfigExport") : value;
        value = value.equals("DB_BACKUP") ? I18N.getMsg("ncm.tools.DisasterRecoveryTransformer.DbBackUp") : value;
        value = value.equals("MANUAL") ? I18N.getMsg("ncm.tools.DisasterRecoveryTransformer.OnDemand") : value;
        value = value.equals("SCHEDULED") ? I18N.getMsg("ncm.tools.DisasterRecoveryTransformer.Scheduled") : value;
        value = value.equals("SUCCESS") ? I18N.getMsg("ncm.tools.DisasterRecoveryTransformer.Success") : value;
        value = value.equals("FAILURE") ? I18N.getMsg("ncm.tools.DisasterRecoveryTransformer.Failure") : value;

        columnProperties.put("VALUE", value);
    }
}
