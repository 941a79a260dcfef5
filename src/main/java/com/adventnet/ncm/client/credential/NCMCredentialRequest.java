package com.adventnet.ncm.client.credential;

import java.util.HashMap;
import java.util.Map;

/**
 * A credential update: the submitted values by name (a value is a String or, from a form, a
 * String array) and the user who submitted them.
 */
public class NCMCredentialRequest {

    private final Map values;

    private String loginName;

    public NCMCredentialRequest(Map values) {
        this.values = new HashMap(values);
    }

    /** The value of the name, the first one when several were submitted; null when absent. */
    public String getValue(String name) {
        Object value = values.get(name);
        if (value instanceof String[]) {
            String[] arr = (String[]) value;
            return arr.length == 0 ? null : arr[0];
        }
        return (String) value;
    }

    /** All values of the name; empty when absent. */
    public String[] getValues(String name) {
        Object value = values.get(name);
        if (value instanceof String[]) {
            return (String[]) value;
        }
        return value == null ? new String[0] : new String[]{(String) value};
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }
}
