/*
 * Renders inventory table cells as HTML. A static initializer builds HTML snippet templates once
 * per class load from the context path and localized titles. The templates contain placeholder
 * tokens: RESOURCE_ID_KEY, RESOURCE_NAME_KEY, OPR_NAME and BKP_STATE. renderCell lets the default
 * rendering run, chooses a branch by column alias, copies the template that fits the row's status
 * and fills in the row's resource id, a JavaScript-escaped resource name and a localized label.
 * The result goes into the VALUE rendered attribute. The backup column also queries persistence
 * for a running backup, and in-progress cells add a page refresh script at most once per page,
 * guarded by a page attribute.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.plugin.util.GenUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class InventoryImageTransformer extends DefaultTransformer {

    private static Logger logger = Logger.getLogger(InventoryImageTransformer.class.getName());

    // Conflict / compliance combinations
    public static String CONFLICT_NDA;

    public static String CONFLICT_COMPLIANT;

    public static String CONFLICT_VIOLATION;

    public static String NOCONFLICT_NDA;

    public static String NOCONFLICT_COMPLIANT;

    public static String NOCONFLICT_VIOLATION;

    public static String NDA_NDA;

    public static String NDA_COMPLIANT;

    public static String NDA_VIOLATION;

    // Conflict
    public static HashMap CONFLICT_IMAGEMAP;

    // Compliance
    public static HashMap COMPLIANCE_IMAGEMAP;

    // Operations ,Backup Status

    public static String OPR_NOT_PERFORMED;

    public static String OPR_CRED_NOT_SUPPLIED;

    public static String OPR_INPROGRESS;

    public static String OPR_FAILURE;

    public static String OPR_SUCCESS;
    
    /**
     * The bKP_SUCCESS and bKP_FAILURE templates use the BKP_STATE token the same way;
     * bKP_INPROGRESS and bKP_NOT_PERFORMED carry fixed text.
     */
    public static String bKP_SUCCESS;

    public static String bKP_FAILURE ;
    
    public static String bKP_INPROGRESS ;
    
    public static String bKP_NOT_PERFORMED ;
    
    public static String OPR_INTERRUPTED ;

    /**
     * Shown in the RESOURCESTATUS column for a managed device whose RESOURCE_STATUS is NOTREADY.
     */
    public static String CREDENTIAL_NOT_SUPPLIED;
    public static String ACTIONS = null;

    /**
     * Static, so one value is shared by every instance and request; the EOL column sets it to true
     * for a DATASENT row, and nothing in this class sets it back to false.
     */
    public static boolean isEOLMarked = false;

    private static String jsStringReplacement(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                // A char is at most 0xffff, so %04x always gives exactly four hex digits; a
                // character outside the BMP arrives as two surrogate chars, and each is escaped
                // separately.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return Matcher.quoteReplacement(sb.toString());
    }

    static {
        // Any exception is logged and swallowed, so class loading still succeeds; fields not yet
        // assigned at that point keep their null value.
        try {
        	// Standalone mode (property check.ncm.standalone equal to "true", case ignored) leaves
        	// contextPath empty, so image URLs start at "/images"; otherwise a contextDIR of "app"
        	// gives "/app/images/...".
        	boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
            String contextPath = "";
            if(!isStandAlone){
            	contextPath = GenUtil.getProperty("contextDIR");
            	contextPath="/" + contextPath;
            }
            // Conflict
            String diffLink = "onClick=\"d_srdiff(RESOURCE_ID_KEY,'RESOURCE_NAME_KEY');\"";
            String conflict = "<a "
                    + diffLink
                    + "><img src='"
                    + contextPath
                    + "/images/conflict_ico.gif' class='hlt_cflt' title='"
                    + I18N.getMsg("ncm.InventoryImageTr.startup_running_detected")
                    + "'></a>";
            String noConflict = "<img src='"
                    + contextPath
                    + "/images/no_conflict_ico.gif' class='hlt_nocflt' title='"
                    + I18N.getMsg("ncm.InventoryImageTr.startup_running_sync")
                    + "'>";
            // The not-backed-up icon carries no link, unlike the conflict icon, so only a real
            // conflict opens the diff.
            String conflictNDA = "<img src='"
            + contextPath
            + "/images/no_config_ico.gif' class='hlt_nocflt' title='"
            + I18N.getMsg("ncm.InventoryImageTr.not_backedup")
            + "'>";

            // Compliance

            String compLink = "onClick=\"d_comp(RESOURCE_ID_KEY,'RESOURCE_NAME_KEY');\"";
            
            String compliant = "<a " + compLink 
                    + "><img src='"
                    + contextPath
                    + "/images/policy_compliant.gif' class='hlt_plcy' title='"
                    + I18N.getMsg("ncm.InventoryImageTr.DeviceCompliant")
                    + "'></a>";
            String violation = "<a "
                    + compLink
                    + "><img src='"
                    + contextPath
                    + "/images/policy_violation.gif' class='hlt_plcy' title='"
                    + I18N.getMsg("ncm.InventoryImageTr.Comp_Violation_detected")
                    + "'></a>";
            // Unlike the not-backed-up conflict icon, the no-data compliance icon keeps the d_comp
            // link.
            String complianceNDA = "<a " + compLink 
            + "><img src='"
            + contextPath
            + "/images/policy_DNA.gif' class='hlt_plcy' title='"
            + I18N.getMsg("ncm.InventoryImageTr.CompDataNA")
            + "'></a>";

            // Conflict ,Compliance
            CONFLICT_NDA = conflict + complianceNDA;
            CONFLICT_COMPLIANT = conflict + compliant;
            CONFLICT_VIOLATION = conflict + violation;
            NOCONFLICT_NDA = noConflict + complianceNDA;
            NOCONFLICT_COMPLIANT = noConflict + compliant;
            NOCONFLICT_VIOLATION = noConflict + violation;
            NDA_NDA =  conflictNDA + complianceNDA;
            NDA_COMPLIANT =  conflictNDA + compliant;
            NDA_VIOLATION = conflictNDA + violation;

            // The failure variants wrap the icon in a d_response link and so carry both resource
            // tokens; each is built in its own buffer.
            StringBuffer value = new StringBuffer();
            StringBuffer bkpValue = new StringBuffer();
            OPR_CRED_NOT_SUPPLIED = "<img class='inv_opr' src='"+contextPath+"/images/icon_csh_notstarted.gif'>"+I18N.getMsg("ncm.InventoryImageTr.No_Credential");
            OPR_NOT_PERFORMED = "<img class='inv_opr' src='"+contextPath+"/images/icon_csh_notstarted.gif'>"+I18N.getMsg("ncm.InventoryImageTr.No_Operation");
            OPR_INPROGRESS = "<img class='inv_opr' src='"+contextPath+"/images/icon_csh_inprogress.gif'>"+" OPR_NAME";
            OPR_FAILURE = value.append("<a onClick=\"d_response(RESOURCE_ID_KEY,'RESOURCE_NAME_KEY');\">")
                             .append("<img class='opr_fail' src='"+contextPath+"/images/icon_csh_failed.gif'>"+" OPR_NAME</a>").toString();
            OPR_SUCCESS = "<img class='inv_opr' src='"+contextPath+"/images/icon_csh_success.gif'>"+" OPR_NAME";
            OPR_INTERRUPTED = "<img class='inv_opr' src='"+contextPath+"/images/icon_csh_failed.gif'>"+" OPR_NAME";
            
            /**
             * Backup Status
             */
            bKP_SUCCESS = "<img class='inv_opr' src='"+contextPath+"/images/icon_csh_success.gif'>"+" BKP_STATE";
            bKP_FAILURE=  bkpValue.append("<a onClick=\"d_response(RESOURCE_ID_KEY,'RESOURCE_NAME_KEY');\">")
             .append("<img class='opr_fail' src='"+contextPath+"/images/icon_csh_failed.gif'>"+" BKP_STATE</a>").toString();
            // No BKP_STATE token here, so renderCell appends this text unchanged; the label comes
            // from the I18N key "Backing Up".
            bKP_INPROGRESS = "<img class='inv_opr' src='"+contextPath+"/images/icon_csh_inprogress.gif'>"+" "+I18N.getMsg("Backing Up");
            bKP_NOT_PERFORMED= "<img class='inv_opr' src='"+contextPath+"/images/icon_csh_notstarted.gif'>"+I18N.getMsg("ncm.InventoryImageTr.No_Backup_Performed");
            
            CREDENTIAL_NOT_SUPPLIED = "<img src='"+contextPath+"/images/notready_ico.gif' title='"+I18N.getMsg("ncm.InventoryImageTr.Credential_Not_Supplied")+"'>";	
            
            ACTIONS = "Actions";

        } catch (Exception ex) {
        	logger.log(Level.SEVERE,"Exception while initializing the image strings",ex);
        }
    }

    /**
     * Calls the default rendering first so getRenderedAttributes holds its output, including
     * PREFIX_TEXT, which several branches read as an I18N key. It then overwrites VALUE for the
     * known column aliases, and any other alias keeps the default output. COLUMNALIAS must be
     * non-null, and RESOURCEID must be present for the branches that call resourceId.toString() or
     * query by it.
     */
    public void renderCell(TransformerContext context) throws Exception
    {
        super.renderCell(context);

        HashMap columnProperties = context.getRenderedAttributes();
        Long resourceId = (Long) context.getAssociatedPropertyValue("RESOURCEID");
        String columnAlias = (String) context.getColumnConfigRow().get("COLUMNALIAS");
        if (columnAlias.equals("OPERATIONSTATUS")) {
            String operationStatus = (String) context.getAssociatedPropertyValue("OPERATIONSTATUS");
            StringBuffer value = new StringBuffer();
            String tempStr = null;

            // OPERATIONSTATUS must be non-null. A status other than NOTSTARTED, INPROGRESS,
            // FAILURE, SUCCESS or INTERRUPTED leaves value empty, so the cell renders blank.
            if (operationStatus.equals("NOTSTARTED")) {
                String resStatus = (String) context.getAssociatedPropertyValue("RESOURCE_STATUS");
                // A NOTREADY resource shows the missing-credential text instead of "no operation";
                // RESOURCE_STATUS must be non-null here.
                if(resStatus.equals("NOTREADY")) {
                    value.append(OPR_CRED_NOT_SUPPLIED);
                }
                else {
                    value.append(OPR_NOT_PERFORMED);
                }
            } else if (operationStatus.equals("INPROGRESS")) {
                // The default-rendered PREFIX_TEXT is used as an I18N key, and its message
                // replaces OPR_NAME as the operation label.
                value.append(OPR_INPROGRESS.replaceAll("OPR_NAME", I18N.getMsg((String) columnProperties
                        .get("PREFIX_TEXT"), new Object[0])));
              // Because the attribute is page-scoped, only the first in-progress cell on the page
              // emits the script; this includes the backup column. The script refreshes this sub
              // view by its unique id after 10000 ms, that is 10 seconds.
              if(context.getPageContext().getAttribute("ALREADYGENERATED")==  null)
              {
                value.append("<script>setTimeout('refreshSubView(\"")
                	 .append(context.getViewContext().getUniqueId()+"")
                	 .append("\")',10000);</script>");
                context.getPageContext().setAttribute("ALREADYGENERATED","true");
              }
            } else if (operationStatus.equals("FAILURE")) {
                // Three substitutions in order: the operation label, the escaped resource name,
                // then the numeric id.
                tempStr = OPR_FAILURE.replaceAll("OPR_NAME", I18N.getMsg((String) columnProperties
                        .get("PREFIX_TEXT"), new Object[0]));
                tempStr = tempStr.replaceAll("RESOURCE_NAME_KEY",
                        jsStringReplacement((String) context.getAssociatedPropertyValue("RESOURCENAME")));
                tempStr = tempStr.replaceAll("RESOURCE_ID_KEY", resourceId.toString());
                value.append(tempStr);
            } else if (operationStatus.equals("SUCCESS")) {
                value.append(OPR_SUCCESS.replaceAll("OPR_NAME", I18N.getMsg((String) columnProperties
                        .get("PREFIX_TEXT"), new Object[0])));
            }else if(operationStatus.equals("INTERRUPTED")){
				value.append(OPR_INTERRUPTED.replaceAll("OPR_NAME", I18N.getMsg((String) columnProperties
								        .get("PREFIX_TEXT"), new Object[0])));
            }

            // LINK, ICON and PREFIX_TEXT are dropped once VALUE holds the composed markup, so
            // PREFIX_TEXT must be read before this point.
            columnProperties.put("VALUE", value.toString());
            columnProperties.remove("LINK");
            columnProperties.remove("ICON");
            columnProperties.remove("PREFIX_TEXT");

        }
        else if(columnAlias.equals("BACKUP_STATUS")){

        	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        	String backupStatus = (String) context.getAssociatedPropertyValue("BACKUP_STATUS");
            StringBuffer bkpValue = new StringBuffer();
            String tempStr = null;
            
            // Finds NCMOperationStateHolder rows for this resource whose OPERATIONTYPE is "Backup"
            // and OPERATIONSTATUS is "INPROGRESS". This costs one query per rendered backup cell.
            SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMOperationStateHolder"));

            queryImpl.addSelectColumn(new Column("NCMOperationStateHolder", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("NCMOperationStateHolder", "OPERATIONTYPE"));
            queryImpl.addSelectColumn(new Column("NCMOperationStateHolder", "OPERATIONSTATUS"));
                                                                                                                               
            Criteria criteria = new Criteria(new Column("NCMOperationStateHolder", "RESOURCEID"), resourceId, QueryConstants.EQUAL);

            Criteria bkpCriteria = new Criteria(new Column("NCMOperationStateHolder", "OPERATIONTYPE"), "Backup", QueryConstants.EQUAL);
            
            Criteria cri = new Criteria(new Column("NCMOperationStateHolder", "OPERATIONSTATUS"),"INPROGRESS" , QueryConstants.EQUAL);
            
            queryImpl.setCriteria(criteria.and(bkpCriteria.and(cri)));
            
            DataObject dobj = persistence.get(queryImpl);
            
        	// A matching row takes priority over BACKUP_STATUS, so a running backup shows as in
        	// progress even while the stored status still reads, for example, SUCCESS.
        	if(!dobj.isEmpty()){
                bkpValue.append(bKP_INPROGRESS);
                if(context.getPageContext().getAttribute("ALREADYGENERATED")==  null)
                {
                  bkpValue.append("<script>setTimeout('refreshSubView(\"")
                  	 .append(context.getViewContext().getUniqueId()+"")
                  	 .append("\")',10000);</script>");
                  context.getPageContext().setAttribute("ALREADYGENERATED","true");
                }
        	}else if (backupStatus.equals("NOTSTARTED")) {
                String resStatus = (String) context.getAssociatedPropertyValue("RESOURCE_STATUS");
                if(resStatus.equals("NOTREADY")) {
                    // A NOTREADY resource reuses the operation column's missing-credential text.
                    bkpValue.append(OPR_CRED_NOT_SUPPLIED);
                }
                else {
                    bkpValue.append(bKP_NOT_PERFORMED);
                }
            } else if (backupStatus.equals("FAILURE")) {
                tempStr = bKP_FAILURE.replaceAll("BKP_STATE", I18N.getMsg((String) columnProperties
                        .get("PREFIX_TEXT"), new Object[0]));
                tempStr = tempStr.replaceAll("RESOURCE_NAME_KEY",
                        jsStringReplacement((String) context.getAssociatedPropertyValue("RESOURCENAME")));
                tempStr = tempStr.replaceAll("RESOURCE_ID_KEY", resourceId.toString());
                bkpValue.append(tempStr);
            } else if (backupStatus.equals("SUCCESS")) {
                bkpValue.append(bKP_SUCCESS.replaceAll("BKP_STATE", I18N.getMsg((String) columnProperties
                        .get("PREFIX_TEXT"), new Object[0])));
            }

            columnProperties.put("VALUE", bkpValue.toString());
            columnProperties.remove("LINK");
            columnProperties.remove("ICON");
            columnProperties.remove("PREFIX_TEXT");
        }
        else if (columnAlias.equals("DEVICE_STATUS")) {

            // A 3x3 choice. ISCONFLICT null means not backed up; COMPLIANCE_STATUS null means no
            // compliance data; "Compliant" must match exactly, and any other non-null value counts
            // as a violation. For example, ISCONFLICT false with COMPLIANCE_STATUS "Violated"
            // gives NOCONFLICT_VIOLATION.
            Boolean conflictStatus = (Boolean) context.getAssociatedPropertyValue("ISCONFLICT");
            String compStatus = (String) context.getAssociatedPropertyValue("COMPLIANCE_STATUS");
            String result = null;
            if (conflictStatus != null) {
                if (conflictStatus.booleanValue()) {
                    if (compStatus != null) {
                        boolean complianceStatus = compStatus.equals("Compliant");
                        if (complianceStatus) {
                            result = CONFLICT_COMPLIANT;
                        } else {
                            result =CONFLICT_VIOLATION;
                        }
                    } else {
                        result = CONFLICT_NDA;
                    }
                } else {
                    if (compStatus != null) {
                        boolean complianceStatus = compStatus.equals("Compliant");
                        if (complianceStatus) {
                            result = NOCONFLICT_COMPLIANT;
                        } else {
                            result = NOCONFLICT_VIOLATION;
                        }
                    } else {
                        result = NOCONFLICT_NDA;
                    }
                }
            } else {
                if (compStatus != null) {
                    boolean complianceStatus = compStatus.equals("Compliant");
                    if (complianceStatus) {
                        result = NDA_COMPLIANT;
                    } else {
                        result = NDA_VIOLATION;
                    }
                } else {
                    result = NDA_NDA;
                }
            }
            // Every combination contains the compliance link, so both tokens are present to
            // replace. LINK, ICON and PREFIX_TEXT are kept in this branch.
            result = result.replaceAll("RESOURCE_ID_KEY", resourceId.toString());
            result = result.replaceAll("RESOURCE_NAME_KEY",
                    jsStringReplacement((String) context.getAssociatedPropertyValue("RESOURCENAME")));
            columnProperties.put("VALUE", result);
        }
        else if(columnAlias.equals("ACTION")){
        	// Only the localized icon title is set; VALUE keeps the default rendering.
        	columnProperties.put("ICONTITLE",I18N.getMsg("ncm.md.Actions"));

        }
        else if(columnAlias.equals("RESOURCESTATUS")){
        	
            String resStatus = (String) context.getAssociatedPropertyValue("RESOURCE_STATUS");
            // This protocol name is HTML-encoded before it goes into the title attribute.
            String givenProtocolToDevice = (String) context.getAssociatedPropertyValue("DISPLAYNAME_TEST");
        	// Recomputes the context path the same way as the static initializer, per call.
        	boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
            String contextPath = "";
            if(!isStandAlone){
            	contextPath = GenUtil.getProperty("contextDIR");
            	contextPath="/" + contextPath;
            }
            NCMClientUtil.getInstance();
            // A managed device shows the not-ready icon for NOTREADY and otherwise a ready icon
            // titled with the supplied-credential text and the protocol. Any other device shows a
            // disabled icon whatever its status.
            if(NCMClientUtil.isManaged(resourceId)){
            	String CREDENTIAL_SUPPLIED = "<img src='"+contextPath+"/images/ready_ico.gif'";
            	String TITLE = "title='"+I18N.getMsg("ncm.CredentialSupplied")+" - "+IAMEncoder.encodeHTML(givenProtocolToDevice)+"'>";
            	CREDENTIAL_SUPPLIED = CREDENTIAL_SUPPLIED + TITLE;
            	columnProperties.put("VALUE",resStatus.equals("NOTREADY") ? CREDENTIAL_NOT_SUPPLIED : CREDENTIAL_SUPPLIED);
            }else{
            	columnProperties.put("VALUE", "<img src='"+contextPath+"/images/icon_disable.gif'>");
            }
        }
        else if(columnAlias.equals("COLUMNVALUE1")){
        	// A null value shows as "[NA]"; a non-null one is placed unchanged, without encoding.
        	String colVal1 = (String) context.getAssociatedPropertyValue("COLUMNVALUE1");
        	if(colVal1 == null ){
        		colVal1 = "[NA]";
        	}
        	columnProperties.put("VALUE", colVal1);
        }
        else if(columnAlias.equals("COLUMNVALUE2")){
        	String colVal2 = (String) context.getAssociatedPropertyValue("COLUMNVALUE2");
        	if(colVal2 == null ){
        		colVal2 = "[NA]";
        	}
        	columnProperties.put("VALUE", colVal2);
        }
        else if(columnAlias.equals("COLUMNVALUE3")){
        	String colVal3 = (String) context.getAssociatedPropertyValue("COLUMNVALUE3");
        	if(colVal3 == null ){
        		colVal3 = "[NA]";
        	}
        	columnProperties.put("VALUE", colVal3);
        }
        else if("EOLOPERATIONSTATUS".equals(columnAlias))
        {
            String oprStatus = (String) context.getAssociatedPropertyValue("EOLOPERATIONSTATUS");
            // The constant-first equals lets a null status fall through to the MarkAsEOL label.
            if("DATASENT".equals(oprStatus))
            {
                columnProperties.put("VALUE", I18N.getMsg("ncm.report.UnmarkEOL"));
                isEOLMarked = true;
                String Value = (String) columnProperties.get("PREFIX_TEXT");
            }
            else
            {
                columnProperties.put("VALUE", I18N.getMsg("ncm.report.MarkAsEOL"));
            }
        }
    }
}
