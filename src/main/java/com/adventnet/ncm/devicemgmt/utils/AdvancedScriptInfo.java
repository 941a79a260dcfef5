/*
 * Read-only holder for one parsed script line: the command text plus its prompt, timeout and
 * suffix strings; the parser always sets the command, while the other three may be null.
 */
package com.adventnet.ncm.devicemgmt.utils;

public class AdvancedScriptInfo {
	private String commandStr = null;
	private String prompt = null;
	private String timeout = null;
	private String messageSuffix = null;
	
	public AdvancedScriptInfo(String commandStr, String prompt, String timeout, String messageSuffix){
		this.commandStr = commandStr;
		this.prompt = prompt;
		this.timeout = timeout;
		this.messageSuffix = messageSuffix;
	}
	public String getCommand(){
		return this.commandStr;
	}
	public String getPrompt(){
		return this.prompt;
	}
	public String getTimeout(){
		return this.timeout;
	}
	public String getMessageSuffix(){
		return this.messageSuffix;
	}

}
