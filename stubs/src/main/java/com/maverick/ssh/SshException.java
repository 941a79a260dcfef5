// Stand-in for the SSH library's error.
package com.maverick.ssh;

public class SshException extends Exception {
    public SshException(String message) {
        super(message);
    }
}
