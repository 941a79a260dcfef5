package com.adventnet.ncm.client.credential;

public class TestCredentialUtil {

    private static TestCredentialUtil instance;

    public static synchronized TestCredentialUtil getInstance() {
        if (instance == null) {
            instance = new TestCredentialUtil();
        }
        return instance;
    }
}
