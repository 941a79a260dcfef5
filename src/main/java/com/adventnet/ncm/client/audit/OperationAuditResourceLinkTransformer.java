/*
 * Renders the operation name cell of the operation audit table. It adds the operation icon,
 * decides whether the cell keeps its link, and sets the displayed text. Only the OPR_DISPLAYNAME
 * column is changed; every other column keeps what the default transformer produced. Errors are
 * logged, and the cell keeps whatever rendering was done before the failure.
 */
package com.adventnet.ncm.client.audit;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OperationAuditResourceLinkTransformer extends DefaultTransformer {

    private Logger logger = Logger.getLogger(OperationAuditResourceLinkTransformer.class.getName());

    public void renderCell(final TransformerContext context) {
        try {
            super.renderCell(context);
            final TableTransformerContext tableContext = (TableTransformerContext) context;
            final HashMap columnProperties = tableContext.getRenderedAttributes();

            final String columnAlias = (String) context.getColumnConfigRow().get("COLUMNALIAS");
            if (columnAlias.equals("OPR_DISPLAYNAME")) {
                String icon = (String) context.getAssociatedPropertyValue("OPR_ICON");
                columnProperties.put("ICON", icon);

                String operationStatus = (String) context.getAssociatedPropertyValue("OPERATIONSTATUS");
                String oprDisplayName = (String) context.getAssociatedPropertyValue("OPR_DISPLAYNAME");
                HttpServletRequest request = context.getRequest();
                String invokedBy = (String) context.getAssociatedPropertyValue("INVOKEDBY");
                String userName = request.getUserPrincipal().getName();
                boolean isAdmin = request.isUserInRole("Administrator");

                // Users who are neither Administrator nor the invoker of the operation lose the
                // link, whatever its status.
                if (!isAdmin && !userName.equals(invokedBy)) {
                    columnProperties.remove("LINK");
                } else if (operationStatus != null) {
                    // TELNET and SSH access entries keep the link only on SUCCESS, while every
                    // other operation keeps it only when it did not succeed. A null status keeps
                    // the link for permitted users.
                    if (oprDisplayName.equals("TELNET Access") || oprDisplayName.equals("SSH Access")) {
                        if (!operationStatus.equals("SUCCESS")) {
                            columnProperties.remove("LINK");
                        }
                    } else {
                        if (operationStatus.equals("SUCCESS")) {
                            columnProperties.remove("LINK");
                        }
                    }
                }
                String reportTypeParam = request.getParameter("REPORT_TYPE");
                String oprName = I18N.getMsg((String) context.getAssociatedPropertyValue("OPR_DISPLAYNAME"), new Object[0]);
                // CSV output appends the status, so a localized name Backup with status FAILURE is
                // written as "Backup - FAILURE"; other outputs show only the name.
                if (reportTypeParam != null && reportTypeParam.equalsIgnoreCase("CSV")) {
                    columnProperties.put("VALUE", oprName + " - " + operationStatus);
                } else {
                    columnProperties.put("VALUE", oprName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in OperationAuditResourceLinkTransformer while rendering cell", e);
        }
    }
}
