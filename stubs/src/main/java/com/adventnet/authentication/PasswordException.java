// Stand-in for the framework's password exception: thrown when a password change is refused
// (policy or wrong current password); the message says why.
package com.adventnet.authentication;

public class PasswordException extends Exception {
    public PasswordException(String message) {
        super(message);
    }
}
