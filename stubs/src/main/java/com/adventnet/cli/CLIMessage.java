// Stand-in for the CLI library's message: a command to send, and after CLISession.syncSend the
// device's answer up to the prompt.
package com.adventnet.cli;

public class CLIMessage {

    private String data;

    private String cliPrompt;

    private boolean promptEcho = true;

    public CLIMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setCLIPrompt(String prompt) {
        this.cliPrompt = prompt;
    }

    public String getCLIPrompt() {
        return cliPrompt;
    }

    /** Whether the answer keeps the prompt line that ends it. */
    public void setPromptEcho(boolean echo) {
        this.promptEcho = echo;
    }

    public boolean isPromptEcho() {
        return promptEcho;
    }
}
