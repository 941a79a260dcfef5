// Stand-in for the host product's licence validation. It validates no licence file: every
// validation fails.
package com.adventnet.tools.prevalent;

public class Validation {

    private static final Validation INSTANCE = new Validation();

    public static Validation getInstance() {
        return INSTANCE;
    }

    public boolean doValidation(String existingLicenseDir, String user, String newLicenseFile, boolean isSilent) {
        return false;
    }

    /** Copies a validated licence into place; as no licence validates, it is never reached. */
    public void copyLicenseFile(String existingLicenseDir, String newLicenseFile) {
        throw new IllegalStateException("No licence has been validated");
    }
}
