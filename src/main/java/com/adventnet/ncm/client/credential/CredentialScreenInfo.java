package com.adventnet.ncm.client.credential;

import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;

/**
 * What the credential screen shows for one protocol: the device's credentials, their values and
 * their definitions.
 */
public class CredentialScreenInfo {

    public final String protocolName;

    public CVTableModel cvTableModel;

    public DataObject credentialValueDO;

    public DataObject credentialDefDO;

    public CredentialScreenInfo(String protocolName) {
        this.protocolName = protocolName;
    }
}
