// Stand-in for the password manager client's exception.
package com.me.cp.exception;

public class PAMAPIException extends Exception {

    public PAMAPIException(String message) {
        super(message);
    }
}
