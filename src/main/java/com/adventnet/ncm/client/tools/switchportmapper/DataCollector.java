package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.persistence.DataObject;

/**
 * Collects the switch port mapper data of one switch into a DataObject.
 */
public interface DataCollector {

    void fillSPMData(SNMPDCContext context, DataObject outputDO) throws Exception;

    boolean checkValidity(SNMPDCContext context) throws Exception;

    SNMPDCContext generateDCContext();
}
