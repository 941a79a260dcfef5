package com.adventnet.ncm.devicemgmt.compliance;

/**
 * One rule of an ad hoc compliance test, with the rule group it was checked in.
 */
public class AdhocTestRuleInfo {

    private final Long ruleId;

    private final Long ruleGrpId;

    public AdhocTestRuleInfo(Long ruleId, Long ruleGrpId) {
        this.ruleId = ruleId;
        this.ruleGrpId = ruleGrpId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public Long getRuleGrpId() {
        return ruleGrpId;
    }
}
