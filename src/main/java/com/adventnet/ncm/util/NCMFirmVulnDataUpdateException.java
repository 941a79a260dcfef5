/*
 * Exception carrying an integer error code and an optional parameter, with its message built from
 * the code rather than passed to the superclass. Each constant from 1 to 14 names one failure, and
 * getMessage maps most of them to fixed text, some followed by " ::: " and the parameter. Code 1,
 * an unset code of 0 and any unknown code fall to the default branch, which returns the
 * parameter's text or a generic database-update message.
 */
package com.adventnet.ncm.util;

public class NCMFirmVulnDataUpdateException extends Exception {

    public static final int ERROR_CODE_UPDATING_DB_FAILURE = 1;
    public static final int ERROR_CODE_DECRYPT_FAILURE = 2;
    public static final int ERROR_CODE_UNZIP_FAILURE = 3;
    public static final int ERROR_CODE_DUMP_FILE_NOT_FOUND = 4;
    public static final int ERROR_CODE_PUBLIC_KEY_FILE_NOT_FOUND = 5;
    public static final int ERROR_CODE_PUBLIC_KEY_DATA_NOT_FOUND = 6;
    public static final int ERROR_CODE_DIGITAL_SIGN_FILE_NOT_FOUND = 7;
    public static final int ERROR_CODE_DIGITAL_SIGN_VERIFICATION_FAILURE = 8;
    public static final int ERROR_CODE_UNKNOWN_ERROR_OCCURED = 9;
    public static final int ERROR_CODE_CHECKSUM_FAILURE = 10;
    public static final int ERROR_CODE_INVALID_FILE_IMPORTED = 11;
    public static final int ERROR_CODE_DOWNLOAD_FAILURE = 12;
    public static final int ERROR_CODE_SYNC_IN_PROGRESS = 13;
    public static final int ERROR_CODE_DATA_TRANSFER_FAILURE = 14;

    /**
     * Zero unless a constructor sets it; no constant uses zero.
     */
    private int errorCode = 0;
    private Object errorParams = null;

    public NCMFirmVulnDataUpdateException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public NCMFirmVulnDataUpdateException(int errorCode, Object errorParams) {
        super();
        this.errorCode = errorCode;
        this.errorParams = errorParams;
    }

    /**
     * Example: new NCMFirmVulnDataUpdateException(ERROR_CODE_DUMP_FILE_NOT_FOUND, path) gives
     * "Vulnerability dump file not found ::: " followed by the path. With no parameter, the same
     * code appends the text "null".
     */
    @Override
    public String getMessage() {
        switch (this.errorCode) {
            case ERROR_CODE_DECRYPT_FAILURE:
                return "Error occurred while decrypting the file";

            case ERROR_CODE_UNZIP_FAILURE:
                return "Error occurred while unzipping the file";

            case ERROR_CODE_DUMP_FILE_NOT_FOUND:
                return "Vulnerability dump file not found ::: " + this.errorParams;

            case ERROR_CODE_PUBLIC_KEY_FILE_NOT_FOUND:
                return "Signature verification Public key file not found ::: " + this.errorParams;

            case ERROR_CODE_PUBLIC_KEY_DATA_NOT_FOUND:
                return "Signature verification Public key data not found ";

            case ERROR_CODE_DIGITAL_SIGN_FILE_NOT_FOUND:
                return "Digital signature file not found ::: " + this.errorParams;

            case ERROR_CODE_DIGITAL_SIGN_VERIFICATION_FAILURE:
                return "Error occurred while verifying digital signature";

            case ERROR_CODE_UNKNOWN_ERROR_OCCURED:
                return "Unknown error occurred while updating vulnerability data";

            case ERROR_CODE_CHECKSUM_FAILURE:
                return "Checksum values does not matched";

            case ERROR_CODE_INVALID_FILE_IMPORTED:
                return "Imported vulnerability dump file is invalid";

            case ERROR_CODE_DOWNLOAD_FAILURE:
                return "Error occured while downloading file from server ::: " + this.errorParams;
            case ERROR_CODE_SYNC_IN_PROGRESS:
                return "Firmware vulnerability DB Sync is in progress cannot initiate again";
            case ERROR_CODE_DATA_TRANSFER_FAILURE:
                return "Error occured while transferring data to probe";
            default:
                // Lets code 1 or any unlisted code carry a custom message through errorParams;
                // without it, the generic text below is returned.
                if (this.errorParams != null) {
                    return String.valueOf(this.errorParams);
                }
                else {
                    return "Error occurred while updating DB with vulnerability dump data";
                }
        }
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
