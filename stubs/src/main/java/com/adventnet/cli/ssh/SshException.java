// Stand-in for the CLI library's SSH failure: the SSH connection could not be set up.
package com.adventnet.cli.ssh;

public class SshException extends Exception {
    public SshException(String message) {
        super(message);
    }
}
