// Stand-in for the CLI library's credentials of a terminal session: protocol, host, login, prompts
// and the enable (root) login, handed to the terminal page.
package com.adventnet.cli.transport;

public class Credentials {

    // Held for the terminal page, which gets the whole object.
    private final String protocol;
    private final String host;
    private final String loginName;
    private final String password;
    private final String port;
    private String[] prompt;
    private String[] loginPrompt;
    private String[] passwordPrompt;
    private String superUserCommand;
    private String rootLoginName;
    private String[] rootLoginPrompt;
    private String[] rootPasswordPrompt;
    private String rootPassword;
    private String[] rootPrompt;

    public Credentials(String protocol, String host, String loginName, String password, String port, String[] prompt) {
        this.protocol = protocol;
        this.host = host;
        this.loginName = loginName;
        this.password = password;
        this.port = port;
        this.prompt = prompt;
    }

    public void setPrompt(String[] prompt) { this.prompt = prompt; }
    public void setLoginPrompt(String[] loginPrompt) { this.loginPrompt = loginPrompt; }
    public void setPasswordPrompt(String[] passwordPrompt) { this.passwordPrompt = passwordPrompt; }
    public void setSuperUserCommand(String superUserCommand) { this.superUserCommand = superUserCommand; }
    public void setRootLoginName(String rootLoginName) { this.rootLoginName = rootLoginName; }
    public void setRootLoginPrompt(String[] rootLoginPrompt) { this.rootLoginPrompt = rootLoginPrompt; }
    public void setRootPasswordPrompt(String[] rootPasswordPrompt) { this.rootPasswordPrompt = rootPasswordPrompt; }
    public void setRootPassword(String rootPassword) { this.rootPassword = rootPassword; }
    public void setRootPrompt(String[] rootPrompt) { this.rootPrompt = rootPrompt; }
}
