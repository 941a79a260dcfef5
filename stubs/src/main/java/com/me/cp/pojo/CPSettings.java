// Stand-in for the password manager client's connection settings.
package com.me.cp.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CPSettings {

    private final Long id;
    private final String protocol;
    private final String serverName;
    private final Integer serverPort;
    private final String serviceName;
    private Boolean enabled;
    private final List<HashMap> additionalDetails = new ArrayList<>();

    public CPSettings(Long id, String protocol, String serverName, Integer serverPort, String serviceName, Boolean enabled) {
        this.id = id;
        this.protocol = protocol;
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.serviceName = serviceName;
        this.enabled = enabled;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getServerName() {
        return serverName;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void addAdditionalDetails(HashMap detail) {
        additionalDetails.add(detail);
    }

    public List<HashMap> getAdditionalDetailsList() {
        return additionalDetails;
    }
}
