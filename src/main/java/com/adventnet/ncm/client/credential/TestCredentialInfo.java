package com.adventnet.ncm.client.credential;

/**
 * One step of a credential test: the credential tried, the command sent and the device's answer.
 */
public class TestCredentialInfo {

    private final String propertyName;

    private final String command;

    private final String responseData;

    public TestCredentialInfo(String propertyName, String command, String responseData) {
        this.propertyName = propertyName;
        this.command = command;
        this.responseData = responseData;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getCommand() {
        return command;
    }

    public String getResponseData() {
        return responseData;
    }
}
