/*
 * Carries a numeric error code and an optional parameter object for REST connection failures, and
 * builds its message from them on demand instead of storing text. getMessage picks a fixed
 * sentence per code and, for codes 4 through 10, appends errorParams. Unknown codes show
 * errorParams alone when present.
 */
package com.adventnet.ncm.devicemgmt.api;

public class DeviceRestAPIConnectionException extends Exception {

    private static final long serialVersionUID = 43235345L;

    /**
     * Codes read by getMessage. They are plain ints, so a new code needs its own case there or it
     * falls to the default branch.
     */
    public static final int ERROR_CODE_UNSUPORTED = 1;
    public static final int ERROR_CODE_LOGIN_FAILED = 2;
    public static final int ERROR_CODE_LOGIN_SESSION_FAILURE = 3;
    public static final int ERROR_CODE_UPLOAD_INVALID_FILE = 4;
    public static final int ERROR_CODE_NO_API_URL_PROVIDED = 5;
    public static final int ERROR_CODE_UNSUPORTED_API = 6;
    public static final int ERROR_CODE_PARAM_NOT_FOUND = 7;
    public static final int ERROR_CODE_INVALID_REQUEST_TYPE = 8;
    public static final int ERROR_CODE_UNKNOWN_ERROR_OCCURED = 9;
    public static final int ERROR_CODE_INVALID_RESPONSE = 10;
    public static final int ERROR_CODE_INTERFACE_DETAILS_NOT_SUPPORTED = 11;
    public static final int ERROR_CODE_UPLOAD_NOT_SUPPORTED = 12;

    /**
     * Set only by the constructors; errorParams stays null with the one-argument form.
     */
    private int errorCode = 0;
    private Object errorParams = null;

    public DeviceRestAPIConnectionException(int errorCode) {
        this.errorCode = errorCode;
    }

    public DeviceRestAPIConnectionException(int errorCode, Object errorParams) {
        this.errorCode = errorCode;
        this.errorParams = errorParams;
    }

    /**
     * String concatenation shows an absent errorParams as null, so code 4 thrown without
     * parameters, as uploadConfig does, ends in :: null. Codes 1 to 3, 11 and 12 ignore
     * errorParams. In the default branch, code 0 or 13 with params x returns x, and without params
     * returns the unsupported-connection sentence.
     */
    @Override
    public String getMessage() {
        switch (errorCode) {

            case ERROR_CODE_UNSUPORTED:
                return "The device doesn't support REST API based connection";

            case ERROR_CODE_LOGIN_FAILED:
                return "Error while login operation";

            case ERROR_CODE_LOGIN_SESSION_FAILURE:
                return "Error while getting login session";

            case ERROR_CODE_UPLOAD_INVALID_FILE:
                return "Error while uploading due to invalid file content :: " + errorParams;

            case ERROR_CODE_NO_API_URL_PROVIDED:
                return "API URL is required for executing general operations :: " + errorParams;

            case ERROR_CODE_UNSUPORTED_API:
                return "Unsupported or invalid API :: " + errorParams;

            case ERROR_CODE_PARAM_NOT_FOUND:
                return "Following required params are missing from the request :: " + errorParams;

            case ERROR_CODE_INVALID_REQUEST_TYPE:
                return "Invalid request type :: " + errorParams;

            case ERROR_CODE_UNKNOWN_ERROR_OCCURED:
                return "Unknown error occurred while getting response from device :: " + errorParams;

            case ERROR_CODE_INVALID_RESPONSE:
                return "Invalid Response code received :: " + errorParams;

            case ERROR_CODE_INTERFACE_DETAILS_NOT_SUPPORTED:
                return "Interface details update is not supported with this device type";

            case ERROR_CODE_UPLOAD_NOT_SUPPORTED:
                return "Configuration upload via REST is not supported with this device type";

            default:
                if (errorParams != null) {
                    return String.valueOf(errorParams);
                }
                return "The device doesn't support REST API based connection";
        }
    }
}
