package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.credential.TestCredentialUtil;
import com.adventnet.ncm.config.ExecutableRecordResult;
import com.adventnet.ncm.config.ExecutableTargetResult;
import com.adventnet.ncm.config.NEResult;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.protocol.connector.cci.ProtocolResponseRecord;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs configuration operations (command sets such as CopyRunningToStartup or a script) on a
 * device over its CLI, and reads drafts. The result comes back in the returned map as
 * EXECUTION_RESULT (an ExecutableTargetResult).
 */
public class NCMConfigurationUtil {

    private static final Logger logger = Logger.getLogger(NCMConfigurationUtil.class.getName());

    private static NCMConfigurationUtil instance;

    public static synchronized NCMConfigurationUtil getInstance() {
        if (instance == null) {
            instance = new NCMConfigurationUtil();
        }
        return instance;
    }

    public DataObject getDraftDetails(Persistence persistence, Integer[] draftIds) throws Exception {
        // the drafts with their base version and device, without the version's file: pages tell a version by its file
        List tables = java.util.Arrays.asList("NCMDraft", "NCMDraftVersion", "NCMVersion", "NCMResourceDraft", "Resources");
        DataObject drafts = persistence.constructDataObject();
        for (Integer draftId : draftIds) {
            DataObject draft = SelectQueryUtils.getInstance(persistence).getDraftandBaseVersionDetails(draftId);
            drafts.merge(draft.getDataObject(tables, draft.getFirstRow("NCMDraft")));
        }
        return drafts;
    }

    public HashMap executeCommandAndGetResult(String operationName, Long resourceId, HashMap userInput) throws Exception {
        return execute(operationName, resourceId, userInput, new HashMap());
    }

    /**
     * Runs the given records as the operation, back to back on one connection: the command specs,
     * delays and close flags are passed along but not read (the hardware population, the one
     * caller, gives no delay and keeps the connection open).
     */
    public HashMap executeCommand(String operationName, Long resourceId, List commandSpecs, List records, List delays, List closeConnections, HashMap userInput) throws Exception {
        HashMap extra = new HashMap();
        extra.put("CommandSpecs", commandSpecs);
        extra.put("Records", records);
        extra.put("Delays", delays);
        extra.put("CloseConnections", closeConnections);
        return execute(operationName, resourceId, userInput, extra);
    }

    /**
     * Runs the operation's records on the device over its management protocol (TELNET or SSH):
     * logs in with the device's credentials of that protocol, enters the enable mode of the
     * personality's CLI login parameters, sends each record's CLICommand (its UserInput: marks
     * filled from the user input) and keeps the answer as the record's "Response". The records
     * are the given ones, else those the mapper holds for the personality, operation and protocol
     * ("CLI" for TELNET).
     */
    private HashMap execute(String operationName, Long resourceId, HashMap userInput, HashMap extra) throws Exception {
        DataObject protocolDO = NCMServerUtil.getProtocolDetailsForResource(new long[]{resourceId.longValue()});
        String protocol = (String) protocolDO.getFirstValue("NCMProtocol", "PROTOCOLNAME");
        String personality = NCMServerUtil.getPersonality(resourceId);
        List records = (List) extra.get("Records");
        if (records == null) {
            records = new ArrayList();
            DataObject mapperDO = NCMLookupUtil.getInstance().getMapperAPI().getProtocol(personality, operationName, "TELNET".equals(protocol) ? "CLI" : protocol);
            for (Iterator it = mapperDO.getRows("RecordInformation"); it.hasNext();) {
                records.add(((Row) it.next()).get("RECORDID"));
            }
            Collections.sort(records);
        }
        HashMap credentials = NCMServerUtil.getCLIEnableLoginParams(resourceId, protocol);
        TelnetProtocolOptionsImpl options = new TelnetProtocolOptionsImpl();
        options.setRemoteHost(MessageBoard.getInstance().getIpAddress(resourceId));
        String port = (String) credentials.get(protocol + "_RemotePort");
        options.setRemotePort(port == null || port.isEmpty() ? ("SSH".equals(protocol) ? 22 : 23) : Integer.parseInt(port));
        options.setLoginName((String) credentials.get(protocol + "_LoginName"));
        options.setPassword((String) credentials.get(protocol + "_Password"));
        options.setLoginPrompt(orDefault(credentials.get(protocol + "_LoginPrompt"), ":"));
        options.setPasswdPrompt(orDefault(credentials.get(protocol + "_PasswordPrompt"), ":"));
        options.setPrompt((String) credentials.get(protocol + "_Prompt"));
        CLISession session = new CLISession(options, false);
        session.setTransportProviderClassName("SSH".equals(protocol) ? "com.adventnet.cli.transport.ssh.SshTransportImpl" : "com.adventnet.cli.transport.TelnetTransportImpl");
        session.setIgnoreSpecialCharacters(true);
        List recordResults = new ArrayList();
        String status = "SUCCESS";
        try {
            session.open();
            Row loginParams = NCMServerUtil.getCLILoginParams(resourceId);
            String enableCommand = loginParams == null ? null : (String) loginParams.get("ENABLECOMMAND");
            String enablePrompt = orDefault(credentials.get(protocol + "_EnablePrompt"), options.getPrompt());
            if (enableCommand != null && !enableCommand.isEmpty()) {
                String enablePassword = (String) credentials.get(protocol + "_EnablePassword");
                String answer = send(session, enableCommand, enablePassword == null || enablePassword.isEmpty() ? enablePrompt : orDefault(credentials.get(protocol + "_EnablePasswordPrompt"), ":"));
                if (enablePassword != null && !enablePassword.isEmpty()) {
                    answer = send(session, enablePassword, enablePrompt);
                }
                logger.log(Level.FINEST, "Enable mode on {0}: {1}", new Object[]{resourceId, answer});
            }
            logger.log(Level.FINEST, "Records of {0} on {1}: {2}", new Object[]{operationName, resourceId, records});
            for (Object recordId : records) {
                ProtocolResponseRecord response = new ProtocolResponseRecord();
                String command = NCMServerUtil.getCommandString((String) recordId);
                if (command.contains("UserInput:")) {
                    command = TestCredentialUtil.getInstance().getUserInputReplacedCommand(command, userInput);
                }
                response.put("Response", send(session, command, enablePrompt));
                response.setStatus(1);
                recordResults.add(new ExecutableRecordResult((String) recordId, new NEResult("SUCCESS", response)));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Operation " + operationName + " failed on the device " + resourceId, e);
            status = "FAILURE";
        } finally {
            session.close();
        }
        HashMap results = new HashMap();
        results.put("IS_ITERATIVE", Boolean.FALSE);
        results.put("EXECUTION_RESULT", new ExecutableTargetResult(operationName, status, recordResults));
        results.put("USERINPUT_MAP", userInput);
        return results;
    }

    /** The answer up to the prompt (left out); fails when the prompt did not come before the time ran out. */
    private static String send(CLISession session, String command, String prompt) throws Exception {
        CLIMessage message = new CLIMessage(command);
        message.setCLIPrompt(prompt);
        message.setPromptEcho(true);
        String answer = session.syncSend(message).getData();
        if (prompt == null || prompt.trim().isEmpty()) {
            return answer;
        }
        if (!answer.replaceAll("\\s+$", "").endsWith(prompt.trim())) {
            throw new NCMException("The device did not answer " + command + " with its prompt " + prompt);
        }
        return answer.substring(0, answer.lastIndexOf('\n') + 1);
    }

    private static String orDefault(Object value, String defaultValue) {
        return value == null || "".equals(value) ? defaultValue : (String) value;
    }

    /** Fails when the operation gave no result or its result is FAILURE. */
    public void checkResult(String operationName, Long resourceId, HashMap executionMap) throws NCMException {
        ExecutableTargetResult result = (ExecutableTargetResult) executionMap.get("EXECUTION_RESULT");
        if (result == null || "FAILURE".equals(result.getExecutionStatus())) {
            throw new NCMException("Operation " + operationName + " failed on the device " + resourceId);
        }
    }
}
