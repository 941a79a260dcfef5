/*
 * Turns custom script lines written as <command ...>text</command> into AdvancedScriptInfo
 * entries. checkIfAdvancedScriptExecution tests only the first list entry for an opening command
 * tag, with or without attributes. parseAdvancedCustomScript then scans every line, taking the
 * command text between the tags and, for tags with attributes, the prompt, timeout and suffix
 * values. Tag names match in any letter case, and the only shared state is the logger.
 */
package com.adventnet.ncm.devicemgmt.utils;

import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdvancedScriptExecUtil {
	private static Logger logger = Logger.getLogger(AdvancedScriptExecUtil.class.getName());
	/**
	 * Returns false for an empty list and looks only at the first entry, so a tagged later line
	 * does not count; entries must be Strings or the cast throws ClassCastException.
	 */
	static boolean checkIfAdvancedScriptExecution(ArrayList iterationKeyContents) throws java.lang.Exception{
		if(iterationKeyContents.size() > 0){ // there are entries present to run
			String commandLine = (String)iterationKeyContents.get(0);
			logger.finest("Checking for advanced script execution with command : " + commandLine);
			// Matches "<command>" or "  <COMMAND prompt=#>..." at the start of the line; no
			// closing tag is needed here.
			Pattern p = Pattern.compile("^\\s*<\\s*[Cc][Oo][Mm][Mm][Aa][Nn][Dd](.*)>");
			Matcher m = p.matcher(commandLine);
			boolean result = m.find();
			return result;
		}
		return false;
	}
	/**
	 * Each line yields at most one entry, in input order; untagged lines and lines without a
	 * closing </command> are skipped, so the result can be empty. An empty body such as
	 * <command></command> still yields an entry with an empty command.
	 */
	static ArrayList parseAdvancedCustomScript(ArrayList iterationKeyContents) throws java.lang.Exception{
		ArrayList advScriptInfoArr = new ArrayList();
		AdvancedScriptInfo scriptInfo = null;
		int size = iterationKeyContents.size();
		String scriptLine = null;
		for(int i = 0; i<size; i++){
			scriptLine = (String)iterationKeyContents.get(i);
			scriptLine = scriptLine.trim();
			logger.finest("Script line is : " + scriptLine);
			String command = null;
			String prompt = null;
			String timeout = null;
			String msgSuffix = null;
			// A bare <command> tag leaves prompt, timeout and suffix null.
			Pattern p = Pattern.compile("^\\s*<\\s*[Cc][Oo][Mm][Mm][Aa][Nn][Dd]\\s*>");
			Matcher m = p.matcher(scriptLine);
			boolean commandTypeResult = m.find();
			logger.finest("Command has no attributes : " + commandTypeResult);
			if(commandTypeResult){
				// Quoted '<' and '>' are swapped for a placeholder first, so the tag patterns
				// don't read them as tag brackets. They are swapped back in the extracted
				// command and prompt.
				scriptLine = scriptLine.replaceAll("'<'","DE\\$L\\#L\\@");
				scriptLine = scriptLine.replaceAll("'>'","DE\\$R\\#R\\@");
				p = Pattern.compile("^\\s*<\\s*[Cc][Oo][Mm][Mm][Aa][Nn][Dd]\\s*>(.*)<\\s*/\\s*[Cc][Oo][Mm][Mm][Aa][Nn][Dd]\\s*>");
				m = p.matcher(scriptLine);
				boolean result = m.find();
				
				if(result) {
					command = m.group(1);
					command = command.replaceAll("DE\\$L\\#L\\@","<");
					command = command.replaceAll("DE\\$R\\#R\\@",">");
				}
				logger.finest("command with no prompt or timeout- command to execute is--"+command);
			}else{
				logger.finest("Else part script line is--"+scriptLine);
				scriptLine = scriptLine.replaceAll("'<'","DE\\$L\\#L\\@");
				scriptLine = scriptLine.replaceAll("'>'","DE\\$R\\#R\\@");
				logger.finest("Else part script line after replacement is--"+scriptLine);
				// Group 1 runs up to the last '>' that still leaves a closing tag after it: for
				// "<command prompt=#>a>b</command>" it is " prompt=#>a" and the command is "b",
				// which is why quoted brackets are masked first.
				p = Pattern.compile("^\\s*<\\s*[Cc][Oo][Mm][Mm][Aa][Nn][Dd](.*)>(.*)<\\s*/\\s*[Cc][Oo][Mm][Mm][Aa][Nn][Dd]\\s*>");
				m = p.matcher(scriptLine);
				boolean result = m.find();				
				if(result){
					command = m.group(2);
					command = command.replaceAll("DE\\$L\\#L\\@","<");
					command = command.replaceAll("DE\\$R\\#R\\@",">");
					logger.finest("Group 2 which is actual coomand being parsed--"+command);
					String attributeStr = m.group(1);
					logger.finest("Group 1 which is being considered as the command closing attribute"+attributeStr);
					// A value is the run of non-space characters after '=', skipping one opening
					// quote and dropping one trailing quote: " prompt='#' timeout=30" gives prompt
					// "#" and timeout "30".
					p = Pattern.compile("[Pp][Rr][Oo][Mm][Pp][Tt]\\s*=\\s*[\"\']?(\\S+)");
					m = p.matcher(attributeStr);
					result = m.find();
					if(result){
						prompt = m.group(1);
						prompt = prompt.replaceAll("DE\\$L\\#L\\@","<");
						prompt = prompt.replaceAll("DE\\$R\\#R\\@",">");
						if(prompt.endsWith("'") || prompt.endsWith("\"")){
							prompt = prompt.substring(0, prompt.length()-1);
						}
					}
					// The timeout stays a string; nothing here checks that it is numeric.
					p = Pattern.compile("[Tt][Ii][Mm][Ee][Oo][Uu][Tt]\\s*=\\s*[\"\']?(\\S+)");
					m = p.matcher(attributeStr);
					result = m.find();
					if(result){
						timeout = m.group(1);
						if(timeout.endsWith("'") || timeout.endsWith("\"")){
							timeout = timeout.substring(0, timeout.length()-1);
						}
					}
					p = Pattern.compile("[Ss][Uu][Ff][Ff][Ii][Xx]\\s*=\\s*[\"\']?(\\S+)");
					m = p.matcher(attributeStr);
					result = m.find();
					if(result){
						msgSuffix = m.group(1);
						if(msgSuffix.endsWith("'") || msgSuffix.endsWith("\"")){
							msgSuffix = msgSuffix.substring(0, msgSuffix.length()-1);
						}
					}
				}
			}
			logger.finest("Command to execute is  "+command+" Prompt : "+prompt+" timeout : "+timeout+" suffix : "+msgSuffix);
			// Null means the tag pair never matched, so nothing is added for this line.
			if(command != null){
				scriptInfo = new AdvancedScriptInfo(command, prompt, timeout, msgSuffix);
				advScriptInfoArr.add(scriptInfo);
			}
		}
		if(!advScriptInfoArr.isEmpty()){
			AdvancedScriptInfo temp = (AdvancedScriptInfo)advScriptInfoArr.get(0);
			logger.finest("the command str is--"+temp.getCommand());
			logger.finest("the prompt is--"+temp.getPrompt());
			logger.finest("the timeout is--"+temp.getTimeout());
			logger.finest("the message suffix is--"+temp.getMessageSuffix());
		}
		return advScriptInfoArr;
	}
}
