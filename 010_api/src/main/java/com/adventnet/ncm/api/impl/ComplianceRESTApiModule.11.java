package com.adventnet.ncm.api.impl;

import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.compliance.BlockConfiguration;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceRESTApiModule extends DefaultApiHandler
{

    private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

    /**
     * Builds the rule summary details from the rule result and the per-criteria results.
     * */
    public Map compCheckResult(String criteriaType, DataObject ruleData,
                                                boolean compCheckResult,  ArrayList individualResult) throws Exception
    {
        HashMap details                 = new HashMap();
        Boolean isMatched                  = Boolean.TRUE;
        if (!compCheckResult)
        {
            isMatched                      = Boolean.FALSE;
        }
        details.put("isMatched",isMatched);
        Iterator itr                    = null;
        Row criteriaRow                 = null;
        String op                       = null;
        int condition                   = 80;
        String allowedCountStr          = null;
        String conditionDisp            = null;
        String pattern                  = null;
        boolean individualResultVal     = false;
        String criteriaPattern          = null;
        int failureBlockCount           = 0;
        HashMap ruleResultMap           = null;
        ArrayList ruleResultList        = new ArrayList();
        if (!criteriaType.equals("AdvancedBlockCriteria"))
        {
            details.put("isBlockCriteria",Boolean.FALSE);
            itr    = ruleData.getRows("NCMCompRuleCriteria");
            int criCount    = 0;
            while (itr.hasNext())
            {
                criteriaRow = (Row)itr.next();
                ruleResultMap = new HashMap();
                op = (String)criteriaRow.get("OPERATOR");
                // "NA" marks a criterion with no operator, which is the first one. It is shown as
                // an empty string.
                if (op.equals("NA"))
                {
                    op =  "";
                }
                condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
                allowedCountStr = (String)criteriaRow.get("ALLOWED_COUNT");
                // An allowed count of "0" is displayed as "Any".
                if (allowedCountStr.equals("0"))
                {
                    allowedCountStr = "Any";
                }
                // Condition 80 is shown with the should-contain label. Every other value is shown
                // with the should-not-contain label.
                if (condition == 80)
                {
                    conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain");
                }
                else
                {
                    conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                }
                pattern = (String)criteriaRow.get("PATTERN");
                ruleResultMap.put("id",criCount+1);
                ruleResultMap.put("operator",op);
                ruleResultMap.put("condition",conditionDisp);
                ruleResultMap.put("allowedCount",allowedCountStr);
                ruleResultMap.put("pattern",pattern);
                // For non-block rules, individualResult holds one Boolean per criterion, in the
                // same order as the NCMCompRuleCriteria rows. It must have at least as many
                // entries as there are rows.
                individualResultVal = (boolean)individualResult.get(criCount);
                ruleResultMap.put("criteriaStatus",individualResultVal);
                if (criCount !=0)
                {
                    // Builds the nested grouping text from criterion numbers and their operators.
                    // For operators AND then OR across three criteria, the pattern goes "1", then
                    // "( 1 AND 2 )", then "( ( 1 AND 2 ) OR 3 )". Each map stores the pattern as
                    // it stood up to that criterion.
                    criteriaPattern = "( "+criteriaPattern+" "+op+" "+(criCount+1)+" )";
                }
                else
                {
                    criteriaPattern =  "1";
                }
                ruleResultMap.put("criteriaPattern",criteriaPattern);
                criCount++;
                ruleResultList.add(ruleResultMap);
            }
            details.put("ruleResultList",ruleResultList);
            return details;
        }
        else
        {
            details.put("isBlockCriteria",Boolean.TRUE);
            Boolean isNoConfigBlock  = Boolean.FALSE;
            // In the block branch, individualResult holds BlockConfiguration objects, one per
            // configuration block found, rather than Booleans.
            if (individualResult != null && individualResult.size() != 0 )
            {
                failureBlockCount = 0;
                ArrayList blockList = new ArrayList();
                for(int i=0;i<individualResult.size();i++)
                {
                    ArrayList blockRuleResultList   = new ArrayList();
                    BlockConfiguration blockConfig  = null;
                    blockConfig                     = (BlockConfiguration)individualResult.get(i);
                    boolean blockResult = blockConfig.getStatus();
                    if (!blockResult)
                    {
                        failureBlockCount++;
                    }
                    HashMap blockDetailsMap  = new HashMap();
                    blockDetailsMap.put("blockResult",blockResult);
                    String blockContent = blockConfig.getBlockContent();
                    StringBuilder strBuilder = new StringBuilder();
                    // Each line of the block gets a "<br>" appended, so "a\nb" becomes
                    // "a<br>b<br>" for HTML display.
                    String[] blockArr = blockContent != null ? blockContent.split("\n") : new String[] {blockContent};
                    for(int bcc=0; bcc < blockArr.length; bcc++){
                        strBuilder.append(blockArr[bcc]+"<br>");
                    }
                    blockDetailsMap.put("blockContent",strBuilder.toString());
                    int criCount    = 0;
                    Iterator criItr = blockConfig.getCriteriaList().iterator();
                    while (criItr.hasNext())
                    {
                        ruleResultMap   = new HashMap();
                        criteriaRow = (Row)criItr.next();
                        op = (String)criteriaRow.get("OPERATOR");
                        int seqNo = ((Integer)criteriaRow.get("SEQUENCE_NO")).intValue();
                        if (op.equals("NA"))
                        {
                            op =  "";
                        }
                        condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
                        if (condition == 80)
                        {
                            conditionDisp   = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain");
                        }
                        else
                        {
                            conditionDisp   = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                        }
                        allowedCountStr = (String)criteriaRow.get("ALLOWED_COUNT");
                        if (allowedCountStr.equals("0"))
                        {
                            allowedCountStr = "Any";
                        }
                        if (condition == 80)
                        {
                            conditionDisp   = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain");
                        }
                        else
                        {
                            conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                        }
                        pattern = (String)criteriaRow.get("PATTERN");
                        ruleResultMap.put("id",criCount+1);
                        ruleResultMap.put("operator",op);
                        ruleResultMap.put("condition",conditionDisp);
                        ruleResultMap.put("allowedCount",allowedCountStr);
                        ruleResultMap.put("pattern",pattern);
                        // Per-criterion status is looked up by SEQUENCE_NO, not by position in the
                        // criteria list.
                        boolean criStatus   = blockConfig.getCriteriaStatus(seqNo);
                        ruleResultMap.put("criteriaStatus",criStatus);
                        if (criCount !=0)
                        {
                            criteriaPattern = "( "+criteriaPattern+" "+op+" "+(criCount+1)+" )";
                        }
                        else
                        {
                            criteriaPattern =  "1";
                        }
                        ruleResultMap.put("criteriaPattern",criteriaPattern);
                        criCount++;
                        blockRuleResultList.add(ruleResultMap);
                    }
                    blockDetailsMap.put("blockRuleResultList",blockRuleResultList);
                    blockList.add(blockDetailsMap);
                }
                details.put("failureBlockCount",failureBlockCount);
                details.put("blockList",blockList);
            }
            else
            {
                isNoConfigBlock = Boolean.TRUE;
                details.put("isNoConfigBlock",Boolean.TRUE);
            }
            // This final put decides the stored value: true only when individualResult was null or
            // empty. In that case neither failureBlockCount nor blockList is added.
            details.put("isNoConfigBlock",isNoConfigBlock);
        }
        return details;
    }
    /**
     * Rebuilds the submitted criteria as a temporary in-memory rule, checks it against the CONTENT
     * parameter, and fills the display map. Any exception is logged and swallowed, so the caller
     * receives whatever had been put into details before the failure.
     */
    public Map validateRule(ApiRequestParams params) throws Exception
    {
        HashMap details         = new HashMap();
        try
        {
            Boolean validateCriteria    = Boolean.TRUE;
            DataObject ruleDataDO       = null;
            Boolean ruleResultObj       = null;
            ArrayList individualResultList  = null;
            if (validateCriteria)
            {
                String criteriaType                 = params.request.getParameter("CRITERIA_TYPE");
                String startBlockConfig             = params.request.getParameter("START_BLOCK_CONFIG");
                String endBlockConfig               = params.request.getParameter("END_BLOCK_CONFIG");
                String blockCondition               = params.request.getParameter("BLOCK_CONDITION");
                String blockConditionValue          = params.request.getParameter("BLOCK_CONDITION_VALUE");
                blockCondition                      = blockCondition == null ?  "NONE":blockCondition;
                String singleRowFlag                = params.request.getParameter("SINGLECOUNTFLAG");
                ComplianceChecker checkerInst       = ComplianceChecker.getInstance();
                ArrayList operatorList              = new ArrayList();
                ArrayList conditionList             = new ArrayList();
                ArrayList patternList               = new ArrayList();
                ArrayList occrList                  = new ArrayList();
                int conditionint                    = 0;
                int i                               = 0;
                // String.valueOf turns a missing parameter into the text "null" instead of a null
                // reference before parsing.
                String criteriaJSON                 = String.valueOf(params.request.getParameter("CRITERIA_LIST"));
                List criteriaList                   = getCriteriaList(criteriaJSON);
                for(i=0;i<criteriaList.size();i++)
                {
                    Map cri             = (Map)criteriaList.get(i);
                    String allowedCount = "0";
                    String operator     = null;
                    String condition    = null;
                    String pattern      = null;
                    int currentRowId    = i+1 ;
                    condition           = (String)cri.get("condition");
                    operator            = (String)cri.get("operator");
                    pattern             = (String)cri.get("pattern");
                    // The first criterion never takes an operator. It is stored as "NA", which the
                    // summary code later shows as an empty string.
                    if (i == 0)
                    {
                        operator = "NA";
                    }
                    if (condition != null)
                    {
                        conditionint  = Integer.parseInt(condition);
                    }
                    // Only condition "80" carries an allowed count. Every other condition keeps
                    // "0", which the summary shows as "Any". The condition must be a numeric
                    // string, because it is parsed with Integer.parseInt.
                    if (condition.equals("80"))
                    {
                        allowedCount        = (String)cri.get("allowedCount");
                    }

                    operatorList.add(operator);
                    conditionList.add(new Integer(conditionint));
                    patternList.add(pattern);
                    occrList.add(allowedCount);

                }

                // Temporary rule holding the submitted criteria, checked against the given content
                Persistence persistence         = NCMLookupUtil.getInstance().getPersistence();
                DataObject ruleData             = persistence.constructDataObject();
                Row complianceRuleRow           = new Row("NCMComplianceRule");
                // The rule row and every criteria row share the fixed id 700. That shared id is
                // what lets getRows("NCMCompRuleCriteria", ruleRow) pick up the criteria for this
                // temporary rule. The rule is only built in memory here and is not added to
                // persistence.
                complianceRuleRow.set("COMPRULE_ID",new Long(700L));
                complianceRuleRow.set("COMPRULE_NAME","temp");
                complianceRuleRow.set("DESCRIPTION","NA");
                complianceRuleRow.set("CRITERIA_TYPE", criteriaType);
                complianceRuleRow.set("VIOLATION_SEVERITY", "NA");
                complianceRuleRow.set("REMEDIATION_DESCR", "NA");
                complianceRuleRow.set("CREATED_BY", "NONE");
                complianceRuleRow.set("LAST_MODIFIED_BY", "NONE");
                complianceRuleRow.set("MARKED_FOR_DELETE", "0");
                complianceRuleRow.set("BLOCK_START", startBlockConfig);
                complianceRuleRow.set("BLOCK_END", endBlockConfig);
                complianceRuleRow.set("BLOCK_CONDITION", blockCondition);
                complianceRuleRow.set("BLOCK_COND_VALUE", blockConditionValue);
                ruleData.addRow(complianceRuleRow);

                // After the loop i equals the number of submitted criteria, and limit is the
                // exclusive upper bound for SEQUENCE_NO. For 3 criteria, limit becomes 4 and rows
                // 1, 2 and 3 are built. For exactly 1 criterion, the flag is forced to "1", so
                // limit becomes 2 and one row is built.
                int limit   = i;
                if(i==1)
                {
                    singleRowFlag = "1";
                }
                else
                {
                    limit = limit+1;
                }
                Row criteriaRowData             = null;
                // SINGLECOUNTFLAG "1" keeps only the first submitted criterion, however many were
                // sent. Sequence numbers start at 1 while the lists are 0-based, hence the k-1
                // lookups below.
                if(singleRowFlag != null && singleRowFlag.equals("1"))
                {
                    limit = 2;
                }

                for(int k=1;k<limit;k++)
                {
                    criteriaRowData = new Row("NCMCompRuleCriteria");
                    criteriaRowData.set("COMPRULE_ID",new Long(700L));
                    criteriaRowData.set("SEQUENCE_NO",Integer.valueOf(k));
                    criteriaRowData.set("OPERATOR",operatorList.get(k-1));
                    criteriaRowData.set("CONDITION",conditionList.get(k-1));
                    criteriaRowData.set("PATTERN",patternList.get(k-1));
                    criteriaRowData.set("ALLOWED_COUNT",
                                        occrList.get(k-1));
                    ruleData.addRow(criteriaRowData);
                }
                Row ruleRow         = ruleData.getFirstRow("NCMComplianceRule");
                // The criteria type is read back from the built row, so it always equals the
                // CRITERIA_TYPE request parameter.
                criteriaType        = (String)ruleRow.get("CRITERIA_TYPE");
                Iterator criteriaRows           = ruleData.getRows("NCMCompRuleCriteria",ruleRow);
                String configContents           = params.request.getParameter("CONTENT");
                ArrayList individualResult      = new ArrayList();
                ruleDataDO                      = ruleData;
                // individualResult is filled by the checker. The returned flag is the overall rule
                // result.
                boolean isSuccess               = checkerInst.validateAdvancedCriteria(ruleRow, criteriaRows, "Running", configContents, null, individualResult);
                individualResultList            = individualResult;
                ruleResultObj                   = isSuccess;
            }
            Row compRow         = ruleDataDO.getFirstRow("NCMComplianceRule");

            String blockCondition               = null;
            String blockStart                   = null;
            String blockEnd                     = null;
            String blockConditionValue          = null;
            String blockConditionStr            = null;
            blockStart                          = (String)compRow.get("BLOCK_START");
            blockEnd                            = (String)compRow.get("BLOCK_END");
            blockCondition                      = (String)compRow.get("BLOCK_CONDITION");
            blockConditionValue                 = (String)compRow.get("BLOCK_COND_VALUE");
            // The block condition value is escaped before being joined into the display string
            // below.
            blockConditionValue                 = RESTApiQueryUtil.getEscapedString(blockConditionValue);
            blockConditionStr                   = I18N.getMsg("jsp.commonstr.None");
            String criteriaType                 = "Simple";
            String vioSever                     = "";
            String severityImgName              = "critical_ico.gif";
            // "NONE" is also the default set earlier when BLOCK_CONDITION is absent. In that case
            // the none label is shown.
            if (!blockCondition.equals("NONE"))
            {
                blockConditionStr = I18N.getMsg("jsp.compliance.RuleSummaryView.Block")
                                    + (blockCondition.equals("CONTAINS") ? I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain") : I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain "))
                                    + blockConditionValue;
            }
            criteriaType            = (String)compRow.get("CRITERIA_TYPE");
            boolean isBlockCriteria = criteriaType.equals("AdvancedBlockCriteria");
            if (vioSever.equals("Major"))
            {
                severityImgName = "major_ico.gif";
            }
            else if (vioSever.equals("Warning"))
            {
                severityImgName = "warning_ico.gif";
            }

            String displayCriType   = I18N.getMsg("jsp.commonstr.SimpleCriteria");
            displayCriType          = criteriaType.equals("Advanced") ? I18N.getMsg("jsp.commonstr.AdvancedCriteria") : displayCriType;
            displayCriType          = criteriaType.equals("AdvancedBlockCriteria") ? I18N.getMsg("jsp.commonstr.AdvancedCustomCriteria") : displayCriType;
            String criResultDisplay = I18N.getMsg("jsp.compliance.RuleSummaryView.Compliant");
            String resultColor      = "#509902";
            String resultImg        = "compliant_ico.gif";
            boolean ruleResult      = ruleResultObj == null  ? false:ruleResultObj.booleanValue();
            if (!ruleResult)
            {
                criResultDisplay    = I18N.getMsg("jsp.commonstr.Violations");
                resultColor         = "#ce0b0b";
                resultImg           = "violation_ico.gif";
            }

            boolean showResult      = ruleResultObj==null? false : true ;
            String noConfigBlockMsg = I18N.getMsg("jsp.compliance.RuleSummaryView.NoConfiguration");
            if (validateCriteria)
            {
                criResultDisplay    = I18N.getMsg("jsp.compliance.RuleSummaryView.RuleCriteriaMatches");
                resultImg           = "success.gif";
                if (!ruleResult)
                {
                    criResultDisplay = I18N.getMsg("jsp.compliance.RuleSummaryView.RuleCriteriaDoes");
                    resultImg = "failed.gif";
                }
                // A block rule whose check returned no blocks at all is reported with the
                // no-configuration message and the failed image, whatever the rule result was.
                if (criteriaType.equals("AdvancedBlockCriteria") && (individualResultList != null) && (individualResultList.size() == 0))
                {
                    criResultDisplay= noConfigBlockMsg;
                    resultColor = "#ce0b0b";
                    resultImg   = "failed.gif";
                }
                details.put("Result", resultImg);
                details.put("criResultDisplay",criResultDisplay);
            }

            details.put("showResult",showResult);
            if (showResult)
            {
                if (criteriaType.equals("AdvancedBlockCriteria"))
                {
                    displayCriType += I18N.getMsg("jsp.compliance.RuleSummaryView.CheckItemizedResults");
                }
            }

            // showResult has already been written to details from the rule result alone. From here
            // on, a non-null per-criteria list forces it to true, and the branches below use this
            // updated value.
            if (individualResultList!=null)
            {
                showResult = true;
            }
            details.put("displayCriType",displayCriType);
            // Block rules with a result get the itemized per-block view. Advanced rules, and block
            // rules without a result, get the criteria view together with the stored rule data.
            if (isBlockCriteria && showResult)
            {
                details.put("individualResultList",individualResultList);
                blockCriteriaValidate(details);
            }
            if (criteriaType.equals("Advanced") || (isBlockCriteria && !showResult))
            {
                // Without a result, a block rule shows its configured start, end and extra block
                // condition instead.
                if (isBlockCriteria && !showResult)
                {
                    details.put("ConfigBlockStart",blockStart);
                    details.put("ConfigBlockEnd",blockEnd);
                    details.put("AdditionalBlockCriteria",blockConditionStr);
                }
                details.put("ruleDataDO",ruleDataDO);
                details.put("individualResultList",individualResultList);
                advBlockValidate(details);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception is", e);
        }
        return details;
    }

     /**
      * Turns the per-block results already stored under "individualResultList" into display
      * entries. It removes that key and "ruleDataDO" from details so neither raw object is
      * returned. The list must not be null, since its size is read straight away.
      */
     public void blockCriteriaValidate(HashMap details)throws Exception
    {
        String criteriaPattern              = "";
        details.remove("ruleDataDO");
        ArrayList individualResultList      = (ArrayList)details.get("individualResultList");
        details.remove("individualResultList");
        if(individualResultList.size() != 0)
        {
            int failureBlockCount               = 0;
            for(int i=0;i<individualResultList.size();i++)
            {
                BlockConfiguration blockConfig  = null;
                blockConfig                     = (BlockConfiguration)individualResultList.get(i);
                boolean blockResult             = blockConfig.getStatus();
                String blockResultStr           = blockResult ? I18N.getMsg("jsp.compliance.RuleSummaryView.Compliant"):I18N.getMsg("jsp.commonstr.Violations");
                String blockResultImg           = blockResult ? "compliant_ico.gif":"violation_ico.gif";
                // The failure count accumulates across all blocks. The per-block keys written
                // below are written again on each pass.
                if (!blockResult)
                {
                    failureBlockCount++;
                }
                details.put("Block", (i+1));
                details.put("blockResultStr",blockResultStr);
                String blockContent = blockConfig.getBlockContent();
                String[] blockArr = blockContent != null ? blockContent.split("\n") : new String[] {blockContent};
                details.put("BlockContent",blockConfig.getBlockContent());
                details.put("BlockCheckResult",I18N.getMsg("jsp.compliance.RuleSummaryView.BlockCheckResult"));
                ArrayList resultList = new ArrayList();
                Row criteriaRow=null;
                String op=null;
                int condition=80;
                String allowedCountStr=null;
                String conditionDisp=null;
                String pattern=null;
                int criCount    = 0;
                Iterator criItr = blockConfig.getCriteriaList().iterator();
                while (criItr.hasNext())
                {
                    HashMap resultDataMap = new HashMap();
                    criteriaRow = (Row)criItr.next();
                    op = (String)criteriaRow.get("OPERATOR");
                    int seqNo = ((Integer)criteriaRow.get("SEQUENCE_NO")).intValue();
                    if (op.equals("NA"))
                    {
                        op =  "";
                    }
                    condition = ((Integer)criteriaRow.get("CONDITION")).intValue();
                    if (condition == 80)
                    {
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain");
                    }
                    else
                    {
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                    }
                    allowedCountStr = (String)criteriaRow.get("ALLOWED_COUNT");
                    // As in the summary builder, an allowed count of "0" is shown as "Any" and an
                    // empty string replaces "NA".
                    if (allowedCountStr.equals("0"))
                    {
                        allowedCountStr = "Any";
                    }
                    if (condition == 80)
                    {
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldContain");
                    }
                    else
                    {
                        conditionDisp = I18N.getMsg("jsp.compliance.RuleSummaryView.ShouldNotContain");
                    }
                    pattern = (String)criteriaRow.get("PATTERN");
                    resultDataMap.put("op", op);
                    resultDataMap.put("Condition",conditionDisp);
                    resultDataMap.put("NumberOfTimes",allowedCountStr);
                    resultDataMap.put("Pattern",pattern);
                    boolean criStatus = blockConfig.getCriteriaStatus(seqNo);
                    String criResultStr = criStatus ? I18N.getMsg("jsp.compliance.RuleSummaryView.Matches"):I18N.getMsg("jsp.compliance.RuleSummaryView.DoesNotMatch");
                    String criResultImg = criStatus ? "success.gif":"failed.gif";
                    resultDataMap.put("criResultImg", criResultImg);
                    resultDataMap.put("Result", criResultStr);
                    if (criCount !=0)
                    {
                        criteriaPattern = "( "+criteriaPattern+" "+op+" "+(criCount+1)+" )";
                    }
                    else
                    {
                        criteriaPattern =  "1";
                    }
                    criCount++;
                    resultList.add(resultDataMap);
                }
                details.put("criCount",criCount);
                details.put("Result",resultList);
            }
            details.put("failureblockcounter",failureBlockCount);
            details.put("OutOf",individualResultList.size());
            // "Has" is used only when exactly one block failed. For 0 or 2 or more failures,
            // "Have" is used. For example, 1 failing block out of 3 gives failureblockcounter 1,
            // OutOf 3, and "Has".
            details.put("RuleSummaryView.Has_or_have",(failureBlockCount==1)? I18N.getMsg("jsp.compliance.RuleSummaryView.Has"): I18N.getMsg("jsp.compliance.RuleSummaryView.Have"));
        }
        else
        {
            // With no blocks, only the no-configuration message is added, and the count keys are
            // left out.
            criteriaPattern =  "";
            details.put("noConfigBlockMsg",I18N.getMsg("jsp.compliance.RuleSummaryView.NoConfiguration"));
        }
    }

}
