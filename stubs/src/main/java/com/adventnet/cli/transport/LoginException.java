// Stand-in for the CLI library's login failure: the device refused the user name or password.
package com.adventnet.cli.transport;

public class LoginException extends Exception {
    public LoginException(String message) {
        super(message);
    }
}
