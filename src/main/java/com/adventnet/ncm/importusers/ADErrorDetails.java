package com.adventnet.ncm.importusers;

/**
 * The error of an Active Directory synchronisation of a domain, and who started it.
 */
public class ADErrorDetails {

    private final String domainName;

    private final String invokedBy;

    private String errorMessage;

    public ADErrorDetails(String domainName, String invokedBy) {
        this.domainName = domainName;
        this.invokedBy = invokedBy;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String toString() {
        return domainName + " (" + invokedBy + "): " + errorMessage;
    }
}
