/*
 * Turns a device personality described in an XML element into persistence rows, or reads a stored
 * personality back into nested maps. The Node constructor runs createPersonality. For a name not
 * yet stored, it validates the name and merges rows from the populate methods into personalityDO
 * in a fixed order: columns, login, configuration file, hardware commands with their parser, then
 * the execution group link. The Long constructor runs fetchPersonalityDetails, whose getters query
 * each table and fill personalityMap with keys that mirror the import attributes. Fields such as
 * personalityId, cliResponseParserId and hardwareIdSeq carry values between these steps, and
 * createPersonalityTable depends on the column list the import path leaves behind.
 */
package com.adventnet.ncm.devicemgmt.devicetemplate;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.utils.NCMPersonalityConfigurationUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NCMDevicePersonality {
    /**
     * Whitespace-free name used as the lookup key, as the name of the personality table and as the
     * prefix of every generated id. It is set from the XML attribute on import or from the
     * NCMPersonality row when loading.
     */
    private String personalityName = null;
    /**
     * Declared as Object because on import it holds whatever a fresh NCMPersonality row reports
     * for PERSONALITYID, while the load and existing-personality paths store a Long. Every child
     * row built here copies this value.
     */
    private Object personalityId = null;
    /**
     * True when the XML names a personality that is already stored; then no rows are built and
     * personalityDO stays an empty data object.
     */
    private boolean isExistingPersonality = false;
    /**
     * Parser id derived from the name in populateHardwareCommandDetails and possibly replaced by a
     * command's responseparserid. populateHardwareParserDetails reads it to find or create the
     * CLIResponseParser row; on load it comes from the GET_HARDWARE interaction spec.
     */
    private String cliResponseParserId = null;
    private String cliParserFileName = null;
    private String configurationFileFormat = null;
    /**
     * Column maps built by populatePersonalityTable. It stays null on the Long constructor path,
     * so createPersonalityTable only works after importing a new personality.
     */
    private List<Map> personalityColumnList = null;
    /**
     * Counter shared by record ids and interaction spec ids, so two ids made within the same
     * millisecond still differ.
     */
    private int hardwareIdSeq = 0;

    /**
     * Rows gathered during import for the caller to persist; no method in this class writes them
     * to the database.
     */
    private DataObject personalityDO = null;

    /**
     * Result of the load path, with the keys displayName, personalityName, login, fileFormat,
     * syslogStateCheckers, excludeLines, hw and columns.
     */
    private HashMap personalityMap = null;

    private static final Logger LOGGER = Logger.getLogger(NCMDevicePersonality.class.getName());

    /**
     * Import path. The element is parsed at once, so any validation failure surfaces as an
     * NCMException from the constructor.
     */
    public NCMDevicePersonality(Node personalityNode) throws Exception {
        createPersonality(personalityNode);
    }

    /**
     * Load path. All queries run at once and their failures are logged, so a missing or unreadable
     * personality yields a mostly empty map rather than an exception.
     */
    public NCMDevicePersonality(Long personalityId) {
        this.personalityId = personalityId;
        fetchPersonalityDetails(); 
    }

    public boolean isExistingPersonality() {
        return isExistingPersonality;
    }

    public List getPersonalityColumnList() {
        return personalityColumnList;
    }

    public String getConfigurationFileFormat() {
        return configurationFileFormat;
    }

    /**
     * Returns the same field as getCliParserFileName.
     */
    public String getParserFileName() {
        return cliParserFileName;
    }

    public String getPersonalityName() {
        return this.personalityName;
    }

    public Object getPersonalityId() {
        return this.personalityId;
    }

    public String getCliResponseParserId() {
        return cliResponseParserId;
    }

    public String getCliParserFileName() {
        return cliParserFileName;
    }

    public DataObject getPersonalityDO() {
        return personalityDO;
    }

    public HashMap getPersonalityMap() {
        return personalityMap;
    }

    /**
     * Chooses between building a new personality and referring to a stored one. An element with
     * children is treated as a full definition, and one without children as a reference by name
     * that must already exist. A full definition whose name is already stored is also treated as a
     * reference, so its body is ignored and nothing is compared.
     */
    private void createPersonality(Node personalityNode) throws Exception {
        personalityDO = new WritableDataObject();
        if (personalityNode.hasChildNodes()) {
            boolean populatedPersonalityDetails = false;
            boolean populatedParserDetails = false;
            boolean populatedLoginDetails = false;
            boolean populatedConfigurationParsingDetails = false;

            // getAttribute returns an empty string, not null, when the attribute is absent, so the
            // mandatory check sees an empty string for a missing name.
            personalityName = ((Element) personalityNode).getAttribute("personalityName");
            if(!NewDeviceTemplate.getInstance().checkForMandatoryValues(personalityName)) {
                throw new NCMException(I18N.getMsg("ncm.personality.import.missing.personality.name"));
            }
            String displayName = ((Element) personalityNode).getAttribute("displayName");
            // The personality name is passed as the fallback for an empty display name.
            displayName = NewDeviceTemplate.getInstance().getNotNullValues(displayName, personalityName);

            String[] validateFields = {displayName};
            // Only the display name is screened here; the personality name is held to the stricter
            // pattern check further down. A returned map whose isSuccess is false stops the
            // import.
            HashMap XSSDetails = RESTApiQueryUtil.getInstance().detectXSSVulnerability(validateFields, "XSS Attempted in Importing a DeviceTemplate");
            if (XSSDetails.get("isSuccess").equals(false)) {
                throw new NCMException(I18N.getMsg("XSS Attempted while importing a DeviceTemplate"));
            }
            // Whitespace is removed before lookup and validation, so "Cisco IOS" is stored and
            // looked up as "CiscoIOS". The same stripped name later names the personality table
            // and prefixes the generated ids.
            personalityName = personalityName.replaceAll("\\s", "");
            DataObject dtDO = DeviceTemplateMgr.getInstance().getPersonality(personalityName);
            // Rows are built only when no personality with this name exists; otherwise only the
            // stored id is copied.
            if (dtDO == null || dtDO.isEmpty()) {

                // Whole-string match that needs a letter first and at least two characters.
                // "Cisco_IOS2" passes, while "A" and "9box" fail. The display name check below
                // also allows whitespace.
                if (!personalityName.matches("[A-Za-z][A-Za-z0-9_]+")) {
                    throw new NCMException(I18N.getMsg("ncm.personality.name.invalid"));
                }
                if (!displayName.matches("[A-Za-z][A-Za-z0-9_\\s]+")) {
                    throw new NCMException(I18N.getMsg("ncm.personality.name.invalid"));
                }

                Row personalityRow = new Row("NCMPersonality");
                personalityRow.set("PERSONALITYNAME", personalityName);
                personalityRow.set("DISPLAYNAME", displayName);
                
                personalityDO.addRow(personalityRow);
                // PERSONALITYID is not set on the row. Whatever value the new row reports is kept
                // and written into every child row built next, so this line must stay before the
                // populate calls.
                this.personalityId = personalityRow.get("PERSONALITYID");
                
                Element personalityElem = (Element) personalityNode;
                // getElementsByTagName searches all descendants, so each section is the first
                // element of that name anywhere under the personality, not necessarily a direct
                // child.
                Node personalityTableNode = personalityElem.getElementsByTagName("PersonalityTable").item(0);
                Node loginNode = personalityElem.getElementsByTagName("Login").item(0);
                Node configurationFile = personalityElem.getElementsByTagName("ConfigurationFile").item(0);
                Node hardwareDetails = personalityElem.getElementsByTagName("HardwareDetails").item(0);
                
                // A PersonalityTable with a non-empty Columns element is required. It is handled
                // first so that personalityColumnList exists before anything else uses it.
                if (personalityTableNode != null && personalityTableNode.getNodeType() == Node.ELEMENT_NODE) {
                    Node columnsNode = ((Element) personalityTableNode).getElementsByTagName("Columns").item(0);
                    if (columnsNode == null || !columnsNode.hasChildNodes()) {
                        throw new NCMException(I18N.getMsg("ncm.personality.import.missing.tag.columns"));
                    }
                    this.personalityDO.merge(populatePersonalityTable(columnsNode.getChildNodes()));
                    populatedPersonalityDetails = true;
                } 
                if (!populatedPersonalityDetails) {
                    throw new NCMException(I18N.getMsg("ncm.personality.import.missing.mandatory.tag", "PersonalityTable"));
                }               
                
                // Without a Login element, a row holding only the default newline suffix and the
                // id is still written.
                if (loginNode != null && loginNode.getNodeType() == Node.ELEMENT_NODE) {
                    this.personalityDO.merge(populateLoginDetails(loginNode));
                    populatedLoginDetails = true;
                } 
                else{
                    this.personalityDO.merge(populateLoginDetails());
                    populatedLoginDetails = true;
                }
                if (!populatedLoginDetails) {
                    throw new NCMException(I18N.getMsg("ncm.personality.import.missing.mandatory.tag", "Login"));
                }

                
                // Without a ConfigurationFile element, the format defaults to Text and no syslog
                // or exclude-line rows are made.
                if (configurationFile != null && configurationFile.getNodeType() == Node.ELEMENT_NODE) {
                    this.personalityDO.merge(populateConfigurationFileDetails(configurationFile));
                    populatedConfigurationParsingDetails = true;
                } else {
                    Row configFileRow = new Row("NCMConfigFileFormat");
                    configurationFileFormat = "Text";
                    configFileRow.set("FILEFORMAT", configurationFileFormat);
                    configFileRow.set("PERSONALITYID", personalityId);

                    this.personalityDO.addRow(configFileRow);
                    populatedConfigurationParsingDetails = true;
                }
                if (!populatedConfigurationParsingDetails) {
                    throw new NCMException(I18N.getMsg("ncm.personality.import.missing.mandatory.tag", "ConfigurationFile"));
                }

                // HardwareDetails is mandatory. Its commands, interaction specs and parser rows
                // all come from populateHardwareParserDetails.
                if (hardwareDetails != null && hardwareDetails.getNodeType() == Node.ELEMENT_NODE) {
                    this.personalityDO.merge(populateHardwareParserDetails(hardwareDetails));
                    populatedParserDetails = true;
                }
                if (!populatedParserDetails) {
                    throw new NCMException(I18N.getMsg("ncm.personality.import.missing.mandatory.tag", "HardwareDetails"));
                }
                
                // The execution group link is added last, once every mandatory section has passed.
                this.personalityDO.merge(populateAdditionalDetails());
            } else {
                // Stored personality: only its id is copied and the flag is set.
                this.personalityId = (Long)dtDO.getFirstValue("NCMPersonality", "PERSONALITYID");
                isExistingPersonality = true;
            }
        } else {
            // Childless element: a plain reference by name. The display name, XSS screen and
            // pattern checks are skipped, and the name must match a stored personality.
            personalityName = ((Element) personalityNode).getAttribute("personalityName");
            if(!NewDeviceTemplate.getInstance().checkForMandatoryValues(personalityName)) {
                throw new NCMException(I18N.getMsg("ncm.personality.import.missing.personality.name"));
            }
            personalityName = personalityName.replaceAll("\\s","");
            DataObject dtDO = DeviceTemplateMgr.getInstance().getPersonality(personalityName);
            if(dtDO == null || dtDO.isEmpty()) {
                throw new NCMException(I18N.getMsg("ncm.personality.import.missing.tag.personality"));                
            }
            this.personalityId = (Long)dtDO.getFirstValue("NCMPersonality", "PERSONALITYID");
            isExistingPersonality = true;
        }
    }

    /**
     * Login defaults used when the XML has no Login element.
     */
    private DataObject populateLoginDetails() throws Exception {
        return populateLoginDetails(null);
    }

    /**
     * Builds the single NCMCLILoginParams row. COMMANDSUFFIX starts as a newline and is replaced
     * by the converted suffix attribute when one is given. Prompt and command pairs are written
     * only when the prompt is present, and the command then gets the suffix appended. With the
     * default suffix, postlogincommand "terminal length 0" becomes "terminal length 0\n", and an
     * absent command becomes the suffix alone because getAttribute returns an empty string.
     * getCLILoginDetails strips the newline again on load.
     */
    private DataObject populateLoginDetails(Node node) throws Exception {
        String suffix = "\n";
        DataObject dObj = new WritableDataObject();
        Row loginRow = new Row("NCMCLILoginParams");
        loginRow.set("COMMANDSUFFIX",suffix);
        loginRow.set("PERSONALITYID", personalityId);

        if (node != null) {
            String loginSuffix = ((Element) node).getAttribute("suffix");
            // getMessageSuffix turns the attribute form into the stored suffix;
            // getMessageSuffixString does the reverse when loading.
            suffix = loginSuffix != null && !loginSuffix.isEmpty() ? NewDeviceTemplate.getInstance().getMessageSuffix(loginSuffix) : suffix;
            loginRow.set("COMMANDSUFFIX",suffix);
            String enableCommand =  ((Element) node).getAttribute("enablecommand");
            if(enableCommand != null && !enableCommand.isEmpty()){
                loginRow.set("ENABLECOMMAND",enableCommand);
            }
            String potsLoginPrompt = ((Element) node).getAttribute("postloginprompt");
            String postLoginCommand = ((Element) node).getAttribute("postlogincommand");
            if (potsLoginPrompt != null && !potsLoginPrompt.isEmpty()) {
                loginRow.set("POSTLOGINPROMPT", potsLoginPrompt);
                postLoginCommand = postLoginCommand == null ? suffix : postLoginCommand + suffix;
                loginRow.set("POSTLOGINCOMMAND", postLoginCommand);
            }
            String preLoginPrompt = ((Element) node).getAttribute("preloginprompt");
            String preLoginCommand = ((Element) node).getAttribute("prelogincommand");
            if (preLoginPrompt != null && !preLoginPrompt.isEmpty()) {
                loginRow.set("LOGINPREFIXPROMPT", preLoginPrompt);
                preLoginCommand = preLoginCommand == null ? suffix : preLoginCommand + suffix;
                loginRow.set("LOGINPREFIXCOMMAND", preLoginCommand);

            }
        }

        dObj.addRow(loginRow);
        return dObj;
    }

    /**
     * Adds one row linking the new personality to the execution group looked up by the fixed name
     * Generic_Show_Command_Execution, with the fixed record id show_command_generic_rec. The XML
     * has no say in this row.
     */
    private DataObject populateAdditionalDetails() throws Exception {
        DataObject dObj = new WritableDataObject();
        Row additionalRow = new Row("NCMShowCommExecGrpInfo");
        additionalRow.set("PERSONALITYID", personalityId);
        additionalRow.set("EXECUTIONGROUPID",Long.valueOf(DeviceTemplateMgr.getInstance().getExecutionGroupId("Generic_Show_Command_Execution")));
        additionalRow.set("RECORDID","show_command_generic_rec");
        dObj.addRow(additionalRow);
        return dObj;
    }

    /**
     * Builds the hardware command rows and the CLIResponseParser row.
     * populateHardwareCommandDetails must run before the parser lookup because it sets
     * cliResponseParserId, which a command's responseparserid may also replace. A parser row
     * already stored under that id is reused only when it names the same file; a different file
     * name is rejected as a duplicate id. A missing or empty parserFileName is rejected before
     * anything is built.
     */
    private DataObject populateHardwareParserDetails(Node node) throws Exception {
        Node hardwareParser = ((Element) node).getElementsByTagName("HardwareParser").item(0);
        // The first HardwareParser anywhere under HardwareDetails is expected to exist; its
        // parserFileName attribute names the file.
        cliParserFileName = ((Element) hardwareParser).getAttribute("parserFileName");
        DataObject dObj = new WritableDataObject();
        if (cliParserFileName != null && !cliParserFileName.isEmpty()) {
            dObj.merge(populateHardwareCommandDetails(node));
            Row parserRow = DeviceTemplateMgr.getInstance().getCLIParserRow(cliResponseParserId);
            if (parserRow != null) {
                if (!parserRow.get("ParserFileName").equals(cliParserFileName)) {
                    throw new NCMException(I18N.getMsg("ncm.personality.import.duplicate.cliparserId", cliResponseParserId));
                }
            } else {
                // A new parser row uses fixed type and rule values and points at the file name
                // from the XML under the derived parser id.
                parserRow = new Row("CLIResponseParser");
                parserRow.set("ParserFileName", cliParserFileName);
                parserRow.set("ParserType", "2");
                parserRow.set("ParserRuleName", "rule1");
                parserRow.set("ResponseParserID", cliResponseParserId);

                dObj.addRow(parserRow);
            }

            // The parser file is written only when HardwareParser holds a MESSAGE-PARSER element.
            // Otherwise the row refers to a file expected under protocol/parser.
            if (((Element) hardwareParser).getElementsByTagName("MESSAGE-PARSER").item(0) != null) {
                createParserFile(hardwareParser);
            }
        } else {
            throw new NCMException(I18N.getMsg("ncm.personality.import.missing.parserfile.name"));
        }
        return dObj;
    }

    /**
     * Walks Protocols, Protocol and Commands, and builds rows for every recognised operation. It
     * prepares one InteractionSpec and CLIInteractionSpec pair for the fetch operation, but only
     * the overload adds them, after updating them from the commands. An empty or fetchHardwareData
     * operation becomes GET_HARDWARE, and enterAdvancedMode and exitAdvancedMode become the
     * enable-mode operations. Any other operation name builds nothing. The result must contain
     * GET_HARDWARE, and advanced mode must be exited after it is entered.
     */
    private DataObject populateHardwareCommandDetails(Node node) throws Exception {
        // Default parser id; for the name CiscoIOS it is CiscoIOS_cli_hardware_prop_parser.
        // populateHardwareParserDetails reads this field afterwards.
        cliResponseParserId = personalityName.replaceAll("\\s", "_") + "_cli_hardware_prop_parser";
        DataObject dobj = new WritableDataObject();
        boolean inAdvMode = false;

        Node protocols = ((Element) node).getElementsByTagName("Protocols").item(0);
        if (protocols != null && protocols.hasChildNodes()) {
            // Default timeout for the shared pair; the overload replaces it with the last non-zero
            // command timeout.
            int timeOut = 60000;
            // The shared spec id uses the current time but not hardwareIdSeq, and it is made once
            // per HardwareDetails.
            String interactId = personalityName.replaceAll("\\s", "_") + "_" + "CLI" + "_hardware_prop_ispec_" + System.currentTimeMillis();
            Row interactionSpecRow = new Row("InteractionSpec");
            interactionSpecRow.set("InteractionID", interactId);
            interactionSpecRow.set("Protocol", "CLI");
            interactionSpecRow.set("Timeout", timeOut);

            String prompt = "${UserInput:Prompt}";
            Row cliInteractionRow = new Row("CLIInteractionSpec");
            cliInteractionRow.set("InteractionID", interactionSpecRow.get("InteractionID"));
            cliInteractionRow.set("InteractionVerb", 1);
            cliInteractionRow.set("RequestTimeout", timeOut);
            cliInteractionRow.set("Prompt", prompt);
            cliInteractionRow.set("CommandEcho", false);
            cliInteractionRow.set("PromptEcho", true);
            // The default parser id goes on the shared spec; the overload may replace it with a
            // command's responseparserid.
            cliInteractionRow.set("ResponseParserID", cliResponseParserId);
            NodeList protocolNodes = protocols.getChildNodes();
            for (int index = 0; index < protocolNodes.getLength(); index++) {
                Node protocolNode = protocolNodes.item(index);
                if (NewDeviceTemplate.getInstance().isValidNode(protocolNode, "Protocol")) {
                    List protocolList = new ArrayList();
                    // Protocol names are matched by substring after lowercasing. "SSH/Telnet"
                    // gives both SSH and CLI, "telnet" gives CLI only, and an empty or absent name
                    // gives both. A name containing neither word leaves the list empty, so that
                    // Protocol gets no RecordInformation or ProtocolInformation rows.
                    String protocol = ((Element) protocolNode).getAttribute("name");
                    if (protocol != null && !protocol.isEmpty()) {
                        protocol = protocol.toLowerCase();
                        if (protocol.contains("ssh")) {
                            protocolList.add("SSH");
                        }
                        if (protocol.contains("telnet")) {
                            protocolList.add("CLI");
                        }
                    } else {
                        protocolList.add("SSH");
                        protocolList.add("CLI");
                    }
                    if (protocolNode.hasChildNodes()) {
                        NodeList commandsNodeList = protocolNode.getChildNodes();
                        for (int commandIter = 0; commandIter < commandsNodeList.getLength(); commandIter++) {
                            Node commandsNode = commandsNodeList.item(commandIter);
                            if (NewDeviceTemplate.getInstance().isValidNode(commandsNode, "Commands")) {
                                String commands = ((Element) commandsNode).getAttribute("operation");
                                Row operationRow = new Row("Operations");
                                operationRow.set("PERSONALITYNAME", personalityName);
                                // An empty operation and fetchHardwareData both take the else
                                // branch below, which requires Command children.
                                if (commands != null && !commands.isEmpty() && !commands.equalsIgnoreCase("fetchHardwareData")) {
                                    if (commands.equalsIgnoreCase("enterAdvancedMode")) {
                                        operationRow.set("OPERATIONNAME", "ENTER_ENABLE_MODE");
                                        // Enter passes the shared rows, but the overload still
                                        // builds its own spec for it because the operation is not
                                        // fetchHardwareData.
                                        dobj.merge(populateHardwareCommandDetails(commandsNode, interactionSpecRow, cliInteractionRow, protocolList));
                                        inAdvMode = true;
                                    } else if (commands.equalsIgnoreCase("exitAdvancedMode")) {
                                        operationRow.set("OPERATIONNAME", "EXIT_ENABLE_MODE");
                                        dobj.merge(populateHardwareCommandDetails(commandsNode, null, null, protocolList));
                                        // inAdvMode tracks the latest enter or exit seen in
                                        // document order, across all Protocol elements.
                                        inAdvMode = false;
                                    }
                                } else {
                                    if (!commandsNode.hasChildNodes()) {
                                        throw new NCMException(I18N.getMsg("ncm.personality.import.missing.hardware.details"));
                                    }
                                    operationRow.set("OPERATIONNAME", "GET_HARDWARE");
                                    dobj.merge(populateHardwareCommandDetails(commandsNode, interactionSpecRow, cliInteractionRow, protocolList));
                                }
                                // An unrecognised operation leaves OPERATIONNAME unset, so its
                                // Operations row is dropped.
                                if (operationRow.get("OPERATIONNAME") != null) {
                                    dobj.addRow(operationRow);
                                }
                            }
                        }
                    }
                }
            }
            // At least one recognised operation must have produced an Operations row.
            if (dobj == null || dobj.isEmpty() || !dobj.containsTable("Operations")) {
                throw new NCMException(I18N.getMsg("ncm.personality.import.missing.hardware.details"));
            }

            // A template row with the name and GET_HARDWARE is used to find the fetch operation;
            // enable-mode operations alone are not enough.
            Row row = new Row("Operations");
            row.set("OPERATIONNAME", "GET_HARDWARE");
            row.set("PERSONALITYNAME", personalityName);
            row = dobj.getRow("Operations",row);
            if(row == null) {
                throw new NCMException(I18N.getMsg("ncm.personality.import.missing.hardware.details"));
            }
            // Order check on the last enable-mode element. The sequence enter, fetch, exit passes,
            // but enter then fetch with no later exit fails. An exit followed by nothing more also
            // passes.
            if(inAdvMode) {
                throw new NCMException(I18N.getMsg("ncm.personality.import.missing.tag.exitAdvMode"));
            }
        } else {
            throw new NCMException(I18N.getMsg("ncm.personality.import.missing.hardware.details"));
        }

        return dobj;
    }

    /**
     * Builds rows for one Commands element. Each Command gives Record, CLIInputRecord and
     * CLICommand rows and one RecordInformation row per protocol, all sharing a generated record
     * id. Timeout and echo settings carry over from earlier commands when a later one omits them,
     * while prompt, promptactionid and responseparserid come from the last command. The
     * interaction spec is then either a new pair or the shared pair updated in place. One
     * ProtocolInformation row per protocol links that spec to the operation.
     */
    private DataObject populateHardwareCommandDetails(Node commandsNode, Row interactionSpecRow, Row cliInteractionRow, List<String> protocolList)
            throws Exception {
        String responseParserId = null;
        NodeList commands = commandsNode.getChildNodes();
        String operName = ((Element) commandsNode).getAttribute("operation");
        // getAttribute returns an empty string for a missing operation, and that is treated as the
        // fetch operation.
        if (operName == null || operName.isEmpty()) {
            operName = "fetchHardwareData";
        }

        String operationName = getHardwareDBOperationName(operName);

        String prompt = null;
        int timeout = 60000;
        boolean commandEcho = false;
        boolean promptEcho = true;
        String interactionSpecId = null;
        String promptActionId = null;

        DataObject hardwareCommObj = new WritableDataObject();

        for (int index = 0; index < commands.getLength(); index++) {
            Node commandNode = commands.item(index);
            if (NewDeviceTemplate.getInstance().isValidNode(commandNode, "Command")) {
                String command = ((Element) commandNode).getAttribute("commandstr");
                if (!NewDeviceTemplate.getInstance().checkForMandatoryValues(command)) {
                    throw new NCMException(I18N.getMsg("ncm.personality.import.missing.hardware.commandName"));
                }

                prompt = ((Element) commandNode).getAttribute("prompt");
                String timeOut = ((Element) commandNode).getAttribute("timeout");
                // A missing, empty or "0" timeout keeps the previous value, and a non-numeric one
                // makes Integer.valueOf throw and stops the import. Commands with timeouts 30000,
                // none and 0 end with 30000.
                int timeTemp = timeOut != null && !timeOut.isEmpty() ? Integer.valueOf(timeOut) : 0;
                timeout = timeTemp == 0 ? timeout : timeTemp;
                String commandEchoStr = ((Element) commandNode).getAttribute("commandecho");
                // Boolean.valueOf gives true only for "true", ignoring case, so a value such as
                // "yes" sets false.
                commandEcho = commandEchoStr != null && !commandEchoStr.isEmpty() ? Boolean.valueOf(commandEchoStr) : commandEcho;
                String promptEchoStr = ((Element) commandNode).getAttribute("promptecho");
                promptEcho = promptEchoStr != null && !promptEchoStr.isEmpty() ? Boolean.valueOf(promptEchoStr) : promptEcho;
                promptActionId = ((Element) commandNode).getAttribute("promptactionid");
                responseParserId = ((Element) commandNode).getAttribute("responseparserid");
                String msgSuffix = ((Element) commandNode).getAttribute("messagesuffix");
                String parserCommand = ((Element) commandNode).getAttribute("parsercommandname");

                // Only fetch commands must name a parser command.
                if (operName.equalsIgnoreCase("fetchHardwareData") && (parserCommand == null || parserCommand.isEmpty())) {
                    throw new NCMException(I18N.getMsg("ncm.personality.import.missing.hardware.parsercommandName"));
                }

                // A running count of the hardware ids built for this personality and the current
                // time make the record id unique, e.g.
                // CiscoIOS_CLI_fetchHardwareData_hardware_prop_rec_3_<millis>.
                String recordId = personalityName.replaceAll("\\s", "_") + "_" + "CLI" + "_" + operName + "_hardware_prop_rec_" + (hardwareIdSeq++) + "_"
                        + System.currentTimeMillis();
                Row hardwareCommRow = new Row("Record");
                hardwareCommRow.set("RecordID", recordId);
                hardwareCommRow.set("Protocol", "CLI");
                hardwareCommRow.set("Type", "CLI");
                hardwareCommObj.addRow(hardwareCommRow);
                hardwareCommRow = new Row("CLIInputRecord");
                hardwareCommRow.set("RecordID", recordId);
                hardwareCommRow.set("InputSourceType", 1);
                String suffix = NewDeviceTemplate.getInstance().getMessageSuffix(msgSuffix);
                hardwareCommRow.set("MessageSuffix", suffix);
                // An empty parser command, allowed for enable-mode commands, is stored as null.
                hardwareCommRow.set("ParserCommandName", parserCommand.isEmpty() ? null : parserCommand);
                hardwareCommObj.addRow(hardwareCommRow);
                hardwareCommRow = new Row("CLICommand");
                hardwareCommRow.set("RecordID", recordId);
                hardwareCommRow.set("Command", command);
                hardwareCommObj.addRow(hardwareCommRow);
                // One RecordInformation row per protocol; an empty protocol list leaves the record
                // without any.
                for (String protcol : protocolList) {
                    hardwareCommRow = new Row("RecordInformation");
                    hardwareCommRow.set("PERSONALITYNAME", personalityName);
                    hardwareCommRow.set("OPERATIONNAME", operationName);
                    hardwareCommRow.set("RECORDID", recordId);
                    hardwareCommRow.set("PROTOCOL", protcol);
                    hardwareCommObj.addRow(hardwareCommRow);
                }
            }
        }
        // A Commands element with no Command children builds nothing and is rejected.
        if (hardwareCommObj.isEmpty()) {
            throw new NCMException(I18N.getMsg("ncm.personality.import.missing.hardware.details"));
        }

        // Shared rows are used only for fetchHardwareData. enterAdvancedMode also passes the
        // shared rows but still gets its own spec here, as does exitAdvancedMode, which passes
        // null. Each new spec id carries the operation, a running count and the current time, e.g.
        // CiscoIOS_CLI_exitAdvancedMode_hardware_prop_ispec_4_<millis>.
        if (interactionSpecRow == null || cliInteractionRow == null || !operName.equalsIgnoreCase("fetchHardwareData")) {
            interactionSpecId = personalityName.replaceAll("\\s", "_") + "_" + "CLI" + "_" + operName + "_hardware_prop_ispec_"
                    + (hardwareIdSeq++) + "_" + System.currentTimeMillis();
            interactionSpecRow = new Row("InteractionSpec");
            interactionSpecRow.set("InteractionID", interactionSpecId);
            interactionSpecRow.set("Protocol", "CLI");
            interactionSpecRow.set("Timeout", timeout);
            hardwareCommObj.addRow(interactionSpecRow);
            cliInteractionRow = new Row("CLIInteractionSpec");
            // promptActionId here is the value from the last command only.
            if(promptActionId != null && !promptActionId.isEmpty()) {
                cliInteractionRow.set("PromptActionID", promptActionId);
            }
            cliInteractionRow.set("InteractionID", interactionSpecId);
            cliInteractionRow.set("InteractionVerb", 1);
            cliInteractionRow.set("RequestTimeout", timeout);
            // Prompt from the last command, with ${UserInput:Prompt} as the fallback.
            prompt =  NewDeviceTemplate.getInstance().getNotNullValues(prompt,"${UserInput:Prompt}");
            cliInteractionRow.set("Prompt", prompt);
            cliInteractionRow.set("CommandEcho", commandEcho);
            cliInteractionRow.set("PromptEcho", promptEcho);
            hardwareCommObj.addRow(cliInteractionRow);
        } else {
            // Shared pair: its id is reused and its settings are overwritten with values from the
            // last command. An empty prompt keeps the default prompt the caller set.
            interactionSpecId = (String) interactionSpecRow.get("InteractionID");
            interactionSpecRow.set("Timeout", timeout);
            cliInteractionRow.set("RequestTimeout", timeout);
            if (prompt != null && !prompt.isEmpty()) {
                cliInteractionRow.set("Prompt", prompt);
            }
            if (promptActionId != null && !promptActionId.isEmpty()) {
                cliInteractionRow.set("PromptActionID", promptActionId);
            }
            cliInteractionRow.set("CommandEcho", commandEcho);
            cliInteractionRow.set("PromptEcho", promptEcho);
            // A non-empty responseparserid replaces the field, so populateHardwareParserDetails
            // later looks up or creates the parser under that id.
            cliResponseParserId = NewDeviceTemplate.getInstance().getNotNullValues(responseParserId, cliResponseParserId);
            cliInteractionRow.set("ResponseParserID", cliResponseParserId);
            // The shared rows enter a data object only here, so they are persisted only when a
            // fetch Commands element exists.
            hardwareCommObj.addRow(interactionSpecRow);
            hardwareCommObj.addRow(cliInteractionRow);
        }

        // Links the interaction spec to the operation for each protocol; records are linked
        // separately through RecordInformation above.
        for (String protcol : protocolList) {
            Row protocolInfoRow = new Row("ProtocolInformation");
            protocolInfoRow.set("INTERACTIONID", interactionSpecId);
            protocolInfoRow.set("OPERATIONNAME", operationName);
            protocolInfoRow.set("PERSONALITYNAME", personalityName);
            protocolInfoRow.set("PROTOCOL", protcol);
            hardwareCommObj.addRow(protocolInfoRow);
        }
        return hardwareCommObj;
    }

    /**
     * Maps the import operation attribute to the stored operation name. Anything other than the
     * two enable-mode names, fetchHardwareData included, becomes GET_HARDWARE.
     */
    private String getHardwareDBOperationName(String operName) {
        if (operName.equalsIgnoreCase("enterAdvancedMode")) {
            return "ENTER_ENABLE_MODE";
        } else if (operName.equalsIgnoreCase("exitAdvancedMode")) {
            return "EXIT_ENABLE_MODE";
        } else {
            return "GET_HARDWARE";
        }
    }

    /**
     * Inverse used on load. GET_HARDWARE maps to an empty string, the attribute value that means
     * fetch, and any other stored name gives null, which the readers skip.
     */
    private String getHardwareOperationName(String operName) {
        if (operName.equalsIgnoreCase("ENTER_ENABLE_MODE")) {
            return "enterAdvancedMode";
        } else if (operName.equalsIgnoreCase("EXIT_ENABLE_MODE")) {
            return "exitAdvancedMode";
        } else if (operName.equalsIgnoreCase("GET_HARDWARE")) {
            return "";
        }
        return null;
    }

    /**
     * Writes or merges the MESSAGE-PARSER content into server.dir/protocol/parser/ plus the parser
     * file name. An existing file is merged command by command, and a missing one is created with
     * a copy of MESSAGE-PARSER as its root. Every failure, the path check included, surfaces as
     * the same NCMException without the original cause.
     */
    private void createParserFile(Node node) throws Exception {
        try {
            DocumentBuilder docBuilder = XmlUtil.getSafeDocumentBuilder();
            Document doc = null;
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.newTransformer();
            Element root = (Element) node;
            Node newParsernode = root.getElementsByTagName("MESSAGE-PARSER").item(0);

            // server.dir is read as a system property, and the resolved file must lie inside the
            // parser directory under it.
            File parserDir = new File(System.getProperty("server.dir") + File.separator + "protocol" + File.separator + "parser");
            File parserFile = new File(System.getProperty("server.dir") + File.separator + "protocol" + File.separator + "parser" + File.separator
                    + cliParserFileName);
            // Canonical paths resolve ".." and links, so a name like "../x.xml" lands outside the
            // directory and is refused. The trailing separator also stops a sibling directory such
            // as parser2 from passing the prefix test.
            if (!parserFile.getCanonicalPath().startsWith(parserDir.getCanonicalPath() + File.separator)) {
                throw new NCMException(I18N.getMsg("ncm.personality.import.error.parserfile"));
            }
            if (parserFile.exists()) {
                doc = docBuilder.parse(parserFile);
                doc.getDocumentElement().normalize();
                Element rootNode = doc.getDocumentElement();
                // Incoming commands are merged into the first PARSER element of the existing file.
                Node parserNode = rootNode.getElementsByTagName("PARSER").item(0);

                if (newParsernode != null && newParsernode.getNodeType() == Node.ELEMENT_NODE) {
                    Node commandRoot = ((Element) newParsernode).getElementsByTagName("PARSER").item(0);
                    NodeList dhildNodes = commandRoot.getChildNodes();
                    // Each element child of the incoming PARSER is matched to an existing COMMAND
                    // by its NAME attribute, so every such child is expected to carry NAME.
                    for (int index = 0; index < dhildNodes.getLength(); index++) {
                        Node childNode = dhildNodes.item(index);
                        if (childNode != null && childNode.getNodeType() == Node.ELEMENT_NODE) {
                            NamedNodeMap map = childNode.getAttributes();
                            Node commandNode = map.getNamedItem("NAME");
                            String commandname = commandNode.getNodeValue();
                            XPathFactory xpf = XPathFactory.newInstance();
                            XPath xpath = xpf.newXPath();
                            // the command name is passed as an XPath variable
                            xpath.setXPathVariableResolver(variableName -> commandname);
                            XPathExpression expression = xpath.compile("//COMMAND[@NAME=$commandName]");
                            // The search covers the whole existing document. removeChild below
                            // needs the match to be a direct child of that first PARSER, otherwise
                            // it throws and the import fails with the parser-file error.
                            Node personalitynode = (Node) expression.evaluate(doc, XPathConstants.NODE);
                            if (personalitynode == null) {
                                // The clone still belongs to the import document, so adoptNode
                                // moves it to the target document before appending; appending a
                                // node from another document would throw.
                                Node tmpNode = childNode.cloneNode(true);
                                doc.adoptNode(tmpNode);
                                parserNode.appendChild(tmpNode);
                            } else {
                                // A matching command is replaced rather than duplicated, and the
                                // new copy goes to the end of PARSER, so command order changes on
                                // re-import.
                                parserNode.removeChild(personalitynode);
                                Node tmpNode = childNode.cloneNode(true);
                                doc.adoptNode(tmpNode);
                                parserNode.appendChild(tmpNode);
                            }
                        }
                    }
                } else {
                    Node tmpNode = newParsernode.cloneNode(true);
                    doc.adoptNode(tmpNode);
                    doc.getDocumentElement().appendChild(tmpNode);
                }
            } else {
                // New file: the whole MESSAGE-PARSER element becomes the root of a fresh document.
                doc = docBuilder.newDocument();
                Node rootNode = newParsernode.cloneNode(true);
                doc.adoptNode(rootNode);
                doc.appendChild(rootNode);
            }
            // transformXMLFile writes the finished document to the target file.
            DeviceTemplateMgr.getInstance().transformXMLFile(doc, parserFile);
        } catch (Exception e) {
            throw new NCMException(I18N.getMsg("ncm.personality.import.error.parserfile"));
        }
    }

    /**
     * Stores the file format and, when present, the syslog checkers and exclude lines found
     * anywhere under ConfigurationFile. getDBConfigFileFormat normalises the format attribute, so
     * "BINARY" becomes Binary and an empty or unknown format becomes Text.
     */
    private DataObject populateConfigurationFileDetails(Node node) throws Exception {

        DataObject configObj = new WritableDataObject();
        Row configFileRow;
        String fileFormat = ((Element) node).getAttribute("format");
        configurationFileFormat = getDBConfigFileFormat(fileFormat);

        configFileRow = new Row("NCMConfigFileFormat");
        configFileRow.set("FILEFORMAT", configurationFileFormat);
        configFileRow.set("PERSONALITYID", this.personalityId);

        configObj.addRow(configFileRow);
        if(node.hasChildNodes()) {
            Node syslogStateCheckers = ((Element) node).getElementsByTagName("SyslogStateCheckers").item(0);
            Node ExcludeLines = ((Element) node).getElementsByTagName("ExcludeLines").item(0);
            if(syslogStateCheckers != null && syslogStateCheckers.getNodeType() == Node.ELEMENT_NODE) {
                configObj.merge(populateSyslogStateCheckers(personalityId, syslogStateCheckers));
            }
            if (ExcludeLines != null && ExcludeLines.getNodeType() == Node.ELEMENT_NODE) {
                configObj.merge(populateFileConetentCorrection(ExcludeLines));
            }
        }
        return configObj;
    }

    /**
     * Each Criteria's type becomes an action, and each Regex inside it becomes rows.
     * getFileListForCorrection is called with an empty string, so every regex yields two rows, one
     * for Running and one for Startup; getFileContentCorrectionDetails collapses that pair again
     * on load. A deletePrompt criterion stores the regex .* whatever text its Regex holds.
     */
    private DataObject populateFileConetentCorrection(Node excludeLines) throws Exception {
        DataObject fileCorrectionObj = new WritableDataObject();

        if(excludeLines.hasChildNodes()) {
            NodeList childNodes = excludeLines.getChildNodes();
            for(int lines = 0; lines<childNodes.getLength() ; lines++) {
                Node node = childNodes.item(lines);
                if(NewDeviceTemplate.getInstance().isValidNode(node, "Criteria")) {
                    Element elementNode = (Element) node;
                    String type = elementNode.getAttribute("type");
                    type = getFileContentCorrectionDBType(type);
                    List<String> fileTypes = getFileListForCorrection("");
                    if(node.hasChildNodes()) {
                        NodeList regexNodes = node.getChildNodes();
                        for(int criIter=0; criIter<regexNodes.getLength(); criIter++) {
                            Node regexNode = regexNodes.item(criIter);
                            if(NewDeviceTemplate.getInstance().isValidNode(regexNode, "Regex")) {
                                Element regexElem = (Element) regexNode;
                                String operation = regexElem.getAttribute("operation");
                                String operationType = getOperationListForCorrection(operation);
                                String regex = regexElem.getTextContent();
                                if(type.equalsIgnoreCase("DELETE_PROMPT_LINE")) {
                                    regex = ".*";
                                } 
                                for(String file_type : fileTypes) {
                                    Row fileCorrectRow = new Row("NCMFileContentCorrection");
                                    fileCorrectRow.set("PERSONALITY_NAME", personalityName);
                                    fileCorrectRow.set("REGEX", regex);
                                    fileCorrectRow.set("ACTION", type);
                                    fileCorrectRow.set("FILE_TYPE", file_type);
                                    fileCorrectRow.set("OPERATION_TYPE", operationType);

                                    fileCorrectionObj.addRow(fileCorrectRow);
                                }
                            }
                        }
                    }
                }
            }
        }

        return fileCorrectionObj;
    }

    /**
     * Maps the operation attribute to the stored type. A value containing "upload" gives Push and
     * anything else gives Backup, so "backup,upload" gives Push because the upload test runs last.
     * The value is never null here because getAttribute returns an empty string.
     */
    private String getOperationListForCorrection(String operation) {
        operation = operation.toLowerCase();
        String retOpertion = "Backup";

        if(operation != null && !operation.isEmpty()) {
            if(operation.contains("backup")) {
                retOpertion = "Backup";
            }
            if(operation.contains("upload")) {
                retOpertion = "Push";
            }
        } 

        return retOpertion;
    }
    
    /**
     * File type filter: a value containing running or startup selects those types, and an empty
     * string selects both.
     */
    private List getFileListForCorrection(String fileType) {
        fileType = fileType.toLowerCase();
        List list = new ArrayList();
        if(fileType != null && !fileType.isEmpty()) {
            if(fileType.contains("running")) {
                list.add("Running");
            }
            if(fileType.contains("startup")) {
                list.add("Startup");
            }
        } else {
            list.add("Running");
            list.add("Startup");
        }

        return list;
    }

    /**
     * Case-insensitive mapping of the criteria type; an empty or unknown type is stored as
     * DELETE_LINE.
     */
    private String getFileContentCorrectionDBType(String type) {
        if(type.equalsIgnoreCase("deleteFromMatch")) {
            return "DELETE_FROM_MATCH";
        } else if(type.equalsIgnoreCase("deleteLine")) {
            return "DELETE_LINE";
        } else if(type.equalsIgnoreCase("deletePrompt")) {
            return "DELETE_PROMPT_LINE";
        }
        return "DELETE_LINE";
    }

    /**
     * Inverse of getFileContentCorrectionDBType for the load path; an unknown stored action comes
     * back as deleteLine.
     */
    private String getFileContentCorrectionType(String type) {
        if(type.equalsIgnoreCase("DELETE_FROM_MATCH")) {
            return "deleteFromMatch";
        } else if(type.equalsIgnoreCase("DELETE_LINE")) {
            return "deleteLine";
        } else if(type.equalsIgnoreCase("DELETE_PROMPT_LINE")) {
            return "deletePrompt";
        }
        return "deleteLine";
    }

    /**
     * Matches case-insensitively but stores the canonical spelling, so "TAR.GZ" is stored as
     * tar.gz; anything else becomes Text.
     */
    private String getDBConfigFileFormat(String fileFormat) {
        if (fileFormat.equalsIgnoreCase("Text")) {
            return "Text";
        } else if (fileFormat.equalsIgnoreCase("Binary")) {
            return "Binary";
        } else if (fileFormat.equalsIgnoreCase("tar.gz")) {
            return "tar.gz";
        } else if (fileFormat.equalsIgnoreCase("ucs")) {
            return "ucs";
        }
        return "Text";
    }

    /**
     * Adds one NCMSyslogStateCheckerRegEx row per Regex under each SyslogState. A missing state
     * counts as enable and stores TYPE 0. Any other state text, such as disable or off, stores 1.
     * getSyslogStateCheckers maps 0 back to enable and every other value to disable.
     */
    private DataObject populateSyslogStateCheckers(Object personalityId, Node syslogStateCheckers) throws Exception {
        DataObject syslogStatusObj = new WritableDataObject();
        if(syslogStateCheckers.hasChildNodes()) {
            NodeList childNodes = syslogStateCheckers.getChildNodes();
            for(int lines = 0; lines<childNodes.getLength() ; lines++){
                Node node = childNodes.item(lines);
                if(NewDeviceTemplate.getInstance().isValidNode(node, "SyslogState")) {
                    Element elementNode = (Element) node;
                    String status = elementNode.getAttribute("state");
                    status = NewDeviceTemplate.getInstance().getNotNullValues(status, "enable");
                    int type = status.equalsIgnoreCase("enable") ? 0 : 1;
                    if(node.hasChildNodes()) {
                        NodeList regexNodes = node.getChildNodes();
                        for(int regexIter=0; regexIter<regexNodes.getLength(); regexIter++) {
                            Node regexNode = regexNodes.item(regexIter);
                            if(NewDeviceTemplate.getInstance().isValidNode(regexNode, "Regex")) {
                                Element regexElem = (Element) regexNode;
                                String regex = regexElem.getTextContent();
                                Row syslogStateRow = new Row("NCMSyslogStateCheckerRegEx");
                                syslogStateRow.set("PERSONALITYID", personalityId);
                                syslogStateRow.set("REGEX", regex);
                                syslogStateRow.set("TYPE", type);

                                syslogStatusObj.addRow(syslogStateRow);
                            }
                        }
                    } 
                } 
            }
        } 

        return syslogStatusObj;
    }
 
    /**
     * Every element child of Columns becomes a column map, whatever its tag name. The keys are
     * shared with populateDynamicDTSchemaFile and DeviceTemplateMgr.getColumnDefinition, so
     * renaming one here breaks table creation. All columns are CHAR and not nullable. At least one
     * column is required, and the list is kept in personalityColumnList for
     * createPersonalityTable.
     */
    private DataObject populatePersonalityTable(NodeList childNodes) throws Exception {
        DataObject personalityObj = new WritableDataObject();
        List<Map> columnList = new ArrayList<Map>();
        for (int nodes = 0; nodes < childNodes.getLength(); nodes++) {
            Node columnNode = childNodes.item(nodes);
            if (columnNode != null && columnNode.getNodeType() == Node.ELEMENT_NODE) {
                Element columns = (Element) columnNode;
                Map columnMap = new HashMap();

                String columnName = columns.getAttribute("name");
                if (!NewDeviceTemplate.getInstance().checkForMandatoryValues(columnName)) {
                    throw new NCMException(I18N.getMsg("ncm.personality.import.missing.hardware.columnName"));
                }
                String size = NewDeviceTemplate.getInstance().getNotNullValues(columns.getAttribute("size"), "100");
                // The display name defaults to the name as written, before the next line
                // upper-cases it. "serial no" gives the display name "serial no" and the column
                // SERIAL_NO.
                String displayName = NewDeviceTemplate.getInstance().getNotNullValues(columns.getAttribute("displayname"), columnName);
                columnName = columnName.toUpperCase().replaceAll("\\s", "_");
                String description = NewDeviceTemplate.getInstance().getNotNullValues(columns.getAttribute("desc"), displayName);
                // Defaults for empty attributes: size 100, description equal to the display name,
                // and default value Not Available.
                String default_value = NewDeviceTemplate.getInstance().getNotNullValues(columns.getAttribute("defaultValue"), "Not Available");

                columnMap.put("name", columnName);
                columnMap.put("max-size", size);
                columnMap.put("displayName", displayName);
                columnMap.put("description", description);
                columnMap.put("default-value", default_value);
                // sequenceId is kept raw and may be empty; populateNCMColumnDetails interprets it.
                columnMap.put("sequenceId", columns.getAttribute("sequenceId"));
                columnMap.put("data-type", "CHAR");
                columnMap.put("nullable", String.valueOf(false));
                columnList.add(columnMap);
            }
        }
        if (columnList.size() <= 0) {
            throw new NCMException(I18N.getMsg("ncm.personality.import.missing.personalityTable.details"));
        }
        
        personalityObj.merge(populateNCMColumnDetails(personalityId, columnList));
        personalityObj.merge(populateNCMColumnConversionDetails(personalityId, columnList));
        this.personalityColumnList = columnList;
        return personalityObj;
    }

    /**
     * Builds one Conversion, one ConversionList entry and one link row keyed by personalityName
     * plus "_hardware_prop_coversion". It then adds a ColumnConversion per custom column, mapped
     * to the personality table, and one per fixed NCMResource column. With three custom columns
     * that makes ten ColumnConversion rows. Custom columns use Not Available as the null value,
     * and resource columns use [NA].
     */
    private DataObject populateNCMColumnConversionDetails(Object personalityId, List<Map> columnList) throws Exception {
        
        String conversionId = this.personalityName + "_hardware_prop_coversion";
        String[] resourceColumns = { "SERIES", "MODEL", "OSVERSION", "OSTYPE", "SERIALNUMBER", "MACADDRESS", "IMAGEFILENAME" };
        
        DataObject ncmColumnConvObj = new WritableDataObject();

        Row ncmConvRow = new Row("Conversion");
        ncmConvRow.set("CONVERSIONID", conversionId);
        ncmConvRow.set("PERSONALITYNAME", this.personalityName);

        ncmColumnConvObj.addRow(ncmConvRow);

        ncmConvRow = new Row("ConversionList");
        ncmConvRow.set("CONVERSIONID", conversionId);
        ncmConvRow.set("CLASSNAME", "com.adventnet.nms.topo.mapper.internal.ColumnConverter");
        ncmConvRow.set("CONVERSIONSEQUENCE", "1");
        ncmConvRow.set("CONVERSIONTYPE", "ColumnConversion");

        ncmColumnConvObj.addRow(ncmConvRow);

        ncmConvRow = new Row("NCMPersHardwareConversion");
        ncmConvRow.set("CONVERSIONID", conversionId);
        ncmConvRow.set("PERSONALITYID", personalityId);

        ncmColumnConvObj.addRow(ncmConvRow);

        for (Map map : columnList) {
            String columnName = (String) map.get("name");
            ncmConvRow = new Row("ColumnConversion");
            ncmConvRow.set("CONVERSIONID", conversionId);
            ncmConvRow.set("MAPPEDTABLE", this.personalityName);
            ncmConvRow.set("NULLCHECK", false);
            ncmConvRow.set("NULLVALUE", "Not Available");
            ncmConvRow.set("COLUMNNAME", columnName);
            ncmConvRow.set("MAPPEDCOLUMN", columnName);

            ncmColumnConvObj.addRow(ncmConvRow);
        }
        for (String columnName : resourceColumns) {
            ncmConvRow = new Row("ColumnConversion");
            ncmConvRow.set("CONVERSIONID", conversionId);
            ncmConvRow.set("MAPPEDTABLE", "NCMResource");
            ncmConvRow.set("NULLCHECK", false);
            ncmConvRow.set("NULLVALUE", "[NA]");
            ncmConvRow.set("COLUMNNAME", columnName);
            ncmConvRow.set("MAPPEDCOLUMN", columnName);

            ncmColumnConvObj.addRow(ncmConvRow);
        }
        return ncmColumnConvObj;
    }

    /**
     * Assigns the display order. An explicit sequenceId resets the counter, otherwise the count
     * continues. Columns with sequenceId "", "5" and "" get 1, 5 and 6. A non-numeric value is
     * ignored and the counter goes on.
     */
    private DataObject populateNCMColumnDetails(Object personalityId, List<Map> columnList) throws Exception {
        DataObject ncmColumnObj = new WritableDataObject();
        int sequenceId = 1;

        for (Map map : columnList) {
            String displayName = (String) map.get("displayName");
            String columnName = (String) map.get("name");
            String seqId = (String) map.get("sequenceId");
            try {
                sequenceId = (seqId != null && !seqId.isEmpty()) ? Integer.valueOf(seqId) : sequenceId;
            } catch (Exception ex) {

            }

            Row ncmColRow = new Row("NCMColumnDetails");
            ncmColRow.set("PERSONALITY_ID", personalityId);
            ncmColRow.set("TABLE_NAME", this.personalityName);
            ncmColRow.set("COLUMN_NAME", columnName);
            ncmColRow.set("DISPLAY_NAME", displayName);
            ncmColRow.set("SEQUENCEID", sequenceId);

            ncmColumnObj.addRow(ncmColRow);
            sequenceId++;
        }
        return ncmColumnObj;
    }

    /**
     * Creates the physical table named after the personality. It holds the columns in
     * personalityColumnList plus a BIGINT RESOURCEID primary key that references
     * NCMResource.RESOURCEID, and the table is then recorded in the dynamic schema file. Call it
     * only after the Node constructor built a new personality, since the column list is null
     * otherwise.
     */
    public void createPersonalityTable()  throws Exception {
        List columnDefList = new ArrayList();
        for(Map map : personalityColumnList) {
            ColumnDefinition colDef = DeviceTemplateMgr.getColumnDefinition(map);
            columnDefList.add(colDef);    
        }

        ColumnDefinition columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("RESOURCEID");
        columnDefinition.setDescription("Value to identify a Resource unique");
        columnDefinition.setDataType("BIGINT");
        columnDefinition.setMaxLength(19);
        columnDefinition.setNullable(false);
        columnDefList.add(columnDefinition);
        
        TableDefinition deviceTypeTableDef = DeviceTemplateMgr.getTableDefintion(personalityName, columnDefList);
        PrimaryKeyDefinition pkDef = DeviceTemplateMgr.getPrimaryKeyDefintion(deviceTypeTableDef.getTableName(), "RESOURCEID");
        deviceTypeTableDef.setPrimaryKey(pkDef);
        
        ColumnDefinition referencedColumnDefinition = DeviceTemplateMgr.getColumnDefinition("NCMResource","RESOURCEID");
        ForeignKeyColumnDefinition fKeyColDef = DeviceTemplateMgr.getForeignKeyColumnkeyDefiniton(columnDefinition, referencedColumnDefinition);
        ForeignKeyDefinition fkDef = DeviceTemplateMgr.getForeignKeyDefinition(deviceTypeTableDef.getTableName(),"NCMResource", personalityName, fKeyColDef, Boolean.FALSE);
        deviceTypeTableDef.addForeignKey(fkDef);
        
        // The table is created first. A schema-file failure afterwards is only logged, so the
        // table can exist without a schema entry.
        DataAccess.createTable("ncm", deviceTypeTableDef);

        populateDynamicDTSchemaFile();
    } 

    /**
     * Adds a DTTable entry with its columns to the dynamic schema file when none with this name
     * exists. The document is written to a second file, which is then renamed over the original.
     * Any error, an invalid name included, is logged and not thrown.
     */
    private void populateDynamicDTSchemaFile() {
        Document doc = null;
        Element dtTableNOde;
        Element columnsList;
        try {
            DeviceTemplateMgr.checkAndCreateDynamicDTFile();
            String dtDynamicSchemaFile = FileConstants.NCM_DYNAMIC_DT_FILE;
            File inputFile = new File(dtDynamicSchemaFile);
            String dtDynamicSchemaNewFile = FileConstants.NCM_DYNAMIC_DT_NEW_FILE;
            File destFile = new File(dtDynamicSchemaNewFile);
            DocumentBuilder docBuilder = XmlUtil.getSafeDocumentBuilder();
            doc = docBuilder.parse(inputFile);
            doc.getDocumentElement().normalize();

            // The pattern check keeps quotes out of the name, which is concatenated into the XPath
            // expression below.
            if (!this.personalityName.matches("[A-Za-z][A-Za-z0-9_]+")) {
                throw new NCMException(I18N.getMsg("ncm.personality.name.invalid"));
            }
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xpath = xpf.newXPath();
            XPathExpression expression = xpath.compile("//DTTable[@name='" + personalityName + "']");
            Node personalitynode = (Node) expression.evaluate(doc, XPathConstants.NODE);

            // An existing entry is left unchanged, so column changes are not written for a name
            // already in the file.
            if (personalitynode == null) {
                dtTableNOde = doc.createElement("DTTable");
                dtTableNOde.setAttribute("name", personalityName);

                columnsList = doc.createElement("columns");
                for (Map fields : personalityColumnList) {
                    String name = (String) fields.get("name");
                    String description = (String) fields.get("description");
                    String data_type = (String) fields.get("data-type");
                    String max_size = (String) fields.get("max-size");
                    String default_value = (String) fields.get("default-value");
                    String nullable = (String) fields.get("nullable");
                    Element columnNode = doc.createElement("column");
                    columnNode.setAttribute("name", name);
                    columnNode.setAttribute("description", description);
                    columnNode.setAttribute("data-type", data_type);
                    if (max_size != null) {
                        columnNode.setAttribute("max-size", max_size);
                    }
                    if (default_value != null) {
                        columnNode.setAttribute("default-value", default_value);
                    }
                    if (nullable != null) {
                        columnNode.setAttribute("nullable", nullable);
                    }
                    columnsList.appendChild(columnNode);
                }
                dtTableNOde.appendChild(columnsList);
                doc.getDocumentElement().appendChild(dtTableNOde);
                DeviceTemplateMgr.getInstance().transformXMLFile(doc, destFile);
                DeviceTemplateMgr.renameXMLFile(destFile, inputFile);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while adding dtDynamicSchemaFile ",e);
        }
    }
    
    /**
     * Load path. The first query sets personalityName, which several getters then use as their
     * filter while others filter by personalityId; an unknown id leaves the name null. Each getter
     * opens its own connection and logs its failures, so the map can hold empty parts.
     * getHardwareCommandDetails and getNCMConfigFileFormat also set cliResponseParserId,
     * cliParserFileName and configurationFileFormat as a side effect.
     */
    private void fetchPersonalityDetails() {
        personalityMap = new HashMap();
        DataSet ds = null;
        Connection conn = null;
        RelationalAPI relapi = RelationalAPI.getInstance();
        try {
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMPersonality"));
            queryImpl.addSelectColumn(new Column("NCMPersonality","*"));
            Criteria criteria = new Criteria(new Column("NCMPersonality","PERSONALITYID"), this.personalityId, QueryConstants.EQUAL);
            queryImpl.setCriteria(criteria);
            conn = relapi.getConnection();
            ds = relapi.executeQuery(queryImpl, conn);
            if (ds.next()) {
                this.personalityName = ds.getAsString("PERSONALITYNAME");
                String displayName = ds.getAsString("DISPLAYNAME");
                personalityMap.put("displayName", displayName);
                personalityMap.put("personalityName", this.personalityName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting personalityName for personalityId", ex);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        // These getters run even when the first query failed.
        personalityMap.put("login", getCLILoginDetails());
        personalityMap.put("fileFormat", getNCMConfigFileFormat());
        personalityMap.put("syslogStateCheckers", getSyslogStateCheckers());
        personalityMap.put("excludeLines", getFileContentCorrectionDetails());
        personalityMap.put("hw", getHardwareCommandDetails());
        personalityMap.put("columns", getPersonalityTableDetails());
    }

    /**
     * Returns column maps with import-style keys: name, displayname, desc, size, defaultvalue and
     * sequenceid. The first query reads display names and order from NCMColumnDetails. The second
     * reads descriptions, sizes and defaults from COLUMNDETAILS joined with TABLEDETAILS, using a
     * bound parameter. Only columns found by both queries appear, and the list is sorted by
     * sequenceid at the end because the second query does not return the display order.
     */
    private List getPersonalityTableDetails() {
        List personalityColumnsList = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        ResultSet rs=null;
        PreparedStatement stmt = null;
        RelationalAPI relApi = RelationalAPI.getInstance();
        try {
            Map perconalityMap = new HashMap();
            // Both queries use the name returned by renamePersonalityIfNeeded rather than
            // personalityName itself.
            String tableName = NCMPersonalityConfigurationUtil.renamePersonalityIfNeeded(this.personalityName);
            conn = relApi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMColumnDetails"));
            sq.addSelectColumn(new Column("NCMColumnDetails", "*"));
            sq.addSortColumn(new SortColumn("NCMColumnDetails", "SEQUENCEID", true));
            sq.setCriteria(new Criteria(new Column("NCMColumnDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
            ds = relApi.executeQuery(sq, conn);
            int seqId = 0;
            while (ds.next()) {
                Map ncmColumnDetails = new HashMap();
                seqId++;
                String displayName = ds.getAsString("DISPLAY_NAME");
                String sequenceId = ds.getAsString("SEQUENCEID");
                String columnName = ds.getAsString("COLUMN_NAME");
                ncmColumnDetails.put("displayname", displayName);
                ncmColumnDetails.put("name", columnName);
                // A stored sequence id overrides the running count. If parsing fails, the count,
                // one more than the previous value, is kept.
                try {
                    seqId = Integer.valueOf(sequenceId);
                } catch (Exception ex) {
                }
                ncmColumnDetails.put("sequenceid", seqId);
                perconalityMap.put(columnName, ncmColumnDetails);
            }
            NCMServerUtil.closeDataSet(ds);
            String query = "select COLUMNDETAILS.COLUMN_NAME as column_name,COLUMNDETAILS.COLUMN_DESC as column_desc,COLUMNDETAILS.MAX_SIZE as max_size,COLUMNDETAILS.DEFAULT_VALUE as default_value from COLUMNDETAILS inner join TABLEDETAILS on COLUMNDETAILS.TABLE_ID=TABLEDETAILS.TABLE_ID where TABLEDETAILS.TABLE_NAME= ?";
            stmt = conn.prepareStatement(query);
            stmt.setString(1, tableName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String columnName = rs.getString("column_name");
                String column_desc = rs.getString("column_desc");
                String max_size = rs.getString("max_size");
                String default_value = rs.getString("default_value");
                Map perColumns = (Map) perconalityMap.get(columnName);
                if (perColumns != null) {
                    perColumns.put("desc", column_desc);
                    perColumns.put("size", max_size);
                    perColumns.put("defaultvalue", default_value);
                    personalityColumnsList.add(perColumns);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NCMServerUtil.closeConnection(conn);
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeResultSet(rs);
            NCMServerUtil.closePreparedStatement(stmt);
        }
        Collections.sort(personalityColumnsList,new Comparator<Map>() {
             @Override
            public int compare(Map o1, Map o2) {
                return ((Integer)o1.get("sequenceid")).compareTo((Integer)o2.get("sequenceid"));
            }
        });
        return personalityColumnsList;
    }

    /**
     * Rebuilds the hardware section as nested maps. Each protocol (SSH, or TELNET for stored CLI)
     * maps operation names in import form to an InteractionSpec map and a RecordInfo list. Only
     * the first spec per protocol and operation is kept. When both protocols are present, the SSH
     * commands are reported under an empty protocol name. The parser file name is then looked up
     * by the GET_HARDWARE response parser id.
     */
    private HashMap getHardwareCommandDetails() {
        HashMap hardwareDetails = new HashMap();
        List operationList = new ArrayList();
        List protocolList = new ArrayList();
        HashMap protocols=new HashMap();
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relApi = RelationalAPI.getInstance();
        try {
            conn = relApi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("ProtocolInformation"));
            sq.addSelectColumn(new Column("ProtocolInformation","*"));
            sq.addSelectColumn(new Column("CLIInteractionSpec","*"));
            sq.addJoin(new Join("ProtocolInformation","CLIInteractionSpec",new String[] {"INTERACTIONID"}, new String[] {"InteractionID"},Join.INNER_JOIN));
            Criteria cri = new Criteria(new Column("ProtocolInformation", "PERSONALITYNAME"), personalityName, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(new Column("ProtocolInformation", "PROTOCOL"), new String[]{"SSH","CLI"}, QueryConstants.IN));
            sq.setCriteria(cri);
            ds = relApi.executeQuery(sq, conn);
            while(ds.next()) {
                String interactionId = ds.getAsString("INTERACTIONID");
                String protocol = ds.getAsString("PROTOCOL");
                String operationName = ds.getAsString("OPERATIONNAME");
                operationName = getHardwareOperationName(operationName);
                // Any protocol other than ssh is reported as TELNET, the reverse of the import
                // mapping of telnet to CLI.
                protocol = protocol.equalsIgnoreCase("ssh") ? "SSH" : "TELNET";
                if(operationName == null) {
                    continue;
                }
                Map interactionSpec = new HashMap();
                String prompt = ds.getAsString("Prompt");
                long timeOut = ds.getAsLong("RequestTimeout");
                boolean commandEcho = ds.getAsBoolean("CommandEcho");
                boolean promptEcho = ds.getAsBoolean("PromptEcho");
                String promptActionId = NewDeviceTemplate.getInstance().getNotNullValues(ds.getAsString("PromptActionID"),"");
                String responseParserId = NewDeviceTemplate.getInstance().getNotNullValues(ds.getAsString("ResponseParserID"),"");

                // GET_HARDWARE arrives here as an empty name, so its spec decides
                // cliResponseParserId for the lookup at the end.
                if(operationName.equalsIgnoreCase("fetchHardwareData") || operationName.length() == 0){
                    cliResponseParserId =  NewDeviceTemplate.getInstance().getNotNullValues(responseParserId, "");
                }

                interactionSpec.put("prompt", prompt);
                interactionSpec.put("timeout", timeOut);
                interactionSpec.put("commandecho", commandEcho);
                interactionSpec.put("promptecho", promptEcho);
                interactionSpec.put("promptActionId", promptActionId);
                interactionSpec.put("responseParserId", responseParserId);

                if(protocols.get(protocol) == null) {
                    Map operations = new HashMap();
                    Map specData = new HashMap();
                    specData.put("InteractionSpec", interactionSpec);
                    operations.put(operationName, specData);
                    protocols.put(protocol, operations);
                } else {
                    Map operations =(Map)protocols.get(protocol);
                    if(operations.get(operationName) == null) {
                        Map specData = new HashMap();
                        specData.put("InteractionSpec", interactionSpec);
                        operations.put(operationName, specData);
                    } else {
                        Map specData = (Map) operations.get(operationName);
                        if( specData.get("InteractionSpec") == null){
                            specData.put("InteractionSpec", interactionSpec);
                        }
                        operations.put(operationName, specData);
                    }
                    protocols.put(protocol,operations);
                }
            }
            // The second pass adds command records to the same nested maps, joining through
            // CLICommand and CLIInputRecord on the record id.
            NCMServerUtil.closeDataSet(ds);
            sq = new SelectQueryImpl(new Table("RecordInformation"));
            sq.addSelectColumn(new Column("RecordInformation","*"));
            sq.addSelectColumn(new Column("CLICommand","*"));
            sq.addSelectColumn(new Column("CLIInputRecord","*"));
            sq.addJoin(new Join("RecordInformation","CLICommand",new String[] {"RECORDID"}, new String[] {"RecordID"},Join.INNER_JOIN));
            sq.addJoin(new Join("CLICommand","CLIInputRecord",new String[] {"RecordID"}, new String[] {"RecordID"},Join.INNER_JOIN));
            cri = new Criteria(new Column("RecordInformation", "PERSONALITYNAME"), personalityName, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(new Column("RecordInformation", "PROTOCOL"), new String[]{"SSH", "CLI"}, QueryConstants.IN));
            sq.setCriteria(cri);
            ds = relApi.executeQuery(sq, conn);
            while (ds.next()) {
                String recordId = ds.getAsString("RECORDID");
                String protocol = ds.getAsString("PROTOCOL");
                String operationName = ds.getAsString("OPERATIONNAME");
                operationName = getHardwareOperationName(operationName);
                protocol = protocol.equalsIgnoreCase("ssh") ? "SSH" : "TELNET";
                if(operationName == null) {
                    continue;
                }
                Map recordMap = new HashMap();
                String command = ds.getAsString("Command");
                String messageSuffix = ds.getAsString("MessageSuffix");
                // getMessageSuffixString converts the stored suffix back to its attribute form.
                messageSuffix = NewDeviceTemplate.getInstance().getMessageSuffixString(messageSuffix);
                String parsercommandName = NewDeviceTemplate.getInstance().getNotNullValues(ds.getAsString("ParserCommandName"),"");
                recordMap.put("commandstr", command);
                recordMap.put("messagesuffix", messageSuffix);
                recordMap.put("parsercommandname", parsercommandName);
                if(protocols.get(protocol) == null) {
                    Map operations = new HashMap();
                    Map recordData = new HashMap();
                    List recordList = new ArrayList();
                    recordList.add(recordMap);
                    recordData.put("RecordInfo", recordList);
                    operations.put(operationName, recordData);
                    protocols.put(protocol, operations);
                } else {
                    Map operations = (Map) protocols.get(protocol);
                    if(operations.get(operationName) == null) {
                        Map recordData = new HashMap();
                        List recordList = new ArrayList();
                        recordList.add(recordMap);
                        recordData.put("RecordInfo", recordList);
                        operations.put(operationName, recordData);
                    } else {
                        Map recordData = (Map) operations.get(operationName);
                        if (recordData.get("RecordInfo") == null){
                            List recordList = new ArrayList();
                            recordList.add(recordMap);
                            recordData.put("RecordInfo", recordList);
                        } else {
                            List recordList = (List) recordData.get("RecordInfo");
                            recordList.add(recordMap);
                            recordData.put("RecordInfo", recordList);
                        }
                        operations.put(operationName,recordData);
                    }
                    protocols.put(protocol,operations);
                }
            }
            NCMServerUtil.closeDataSet(ds);
            String protcolName = null;
            Map<String,Map> hardwareComm = new HashMap<String,Map>();
            // Protocol choice: both present gives the name "" with the SSH data, and one present
            // gives that one. None present throws, and the catch turns that into an empty
            // protocols list.
            if(protocols.containsKey("SSH") && protocols.containsKey("TELNET")) {
                protcolName = "";
            } else if(protocols.containsKey("SSH")) {
                protcolName = "SSH";
            } else if(protocols.containsKey("TELNET")) {
                 protcolName = "TELNET";
            } else {
                throw new NCMException("Unsupported Protocol Found");
            }
            if(protcolName.isEmpty()) {
                hardwareComm = (Map<String,Map>)protocols.get("SSH");
            } else {
                hardwareComm = (Map<String,Map>)protocols.get(protcolName);
            }
            // Interaction settings are copied onto each command map, so every command carries the
            // prompt, timeout, echo flags and ids in import form.
            for(String operation : hardwareComm.keySet()) {
                Map operationMap = new HashMap();
                List commandList = new ArrayList();
                operationMap.put("name",operation);
                Map commandMap = hardwareComm.get(operation);
                Map<String,Object> interactionSpec = (Map)commandMap.get("InteractionSpec");
                List<Map> commandDetails = (List<Map>)commandMap.get("RecordInfo");
                String prompt = (String)interactionSpec.get("prompt");
                long timeout = (long)interactionSpec.get("timeout");
                boolean commandecho = (boolean)interactionSpec.get("commandecho");
                boolean promptecho = (boolean)interactionSpec.get("promptecho");
                String promptActionId =  (String)interactionSpec.get("promptActionId");
                String responseParserId =  (String)interactionSpec.get("responseParserId");
                for(int index=0;index<commandDetails.size();index++){
                    commandMap = commandDetails.get(index);
                    commandMap.put("prompt",prompt);
                    commandMap.put("timeout",timeout);
                    commandMap.put("commandecho",commandecho);
                    commandMap.put("promptecho",promptecho);
                    commandMap.put("promptactionid",promptActionId);
                    commandMap.put("responseparserid",responseParserId);
                    commandList.add(commandMap);               
               }
               operationMap.put("commands", commandList);               
               operationList.add(operationMap);
            }
            // name and operations go into the same map that still holds the protocol keys, and
            // that map is the single entry of the list.
            protocols.put("name",protcolName);
            protocols.put("operations",operationList);
            protocolList.add(protocols);

            sq = new SelectQueryImpl(new Table("CLIResponseParser"));
            sq.addSelectColumn(new Column("CLIResponseParser", "ParserFileName"));
            // cliResponseParserId was set in the first pass; if no GET_HARDWARE spec was read, it
            // is still null here.
            cri = new Criteria(new Column("CLIResponseParser", "ResponseParserID"), this.cliResponseParserId, QueryConstants.EQUAL);
            sq.setCriteria(cri);
            ds = relApi.executeQuery(sq, conn);
            if (ds.next()) {
                this.cliParserFileName = ds.getAsString("ParserFileName");
                hardwareDetails.put("parserFileName", cliParserFileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NCMServerUtil.closeConnection(conn);
            NCMServerUtil.closeDataSet(ds);
        }
        hardwareDetails.put("protocols", protocolList);
        return hardwareDetails;
    }

    /**
     * Groups content-correction rows by action in import form, each group holding operation and
     * regex maps. The import writes one row per file type, so the same regex and operation occur
     * twice. Duplicates within an action are dropped, which restores one entry per Regex element.
     * Backup maps to backup, and any other stored operation maps to upload.
     */
    private List getFileContentCorrectionDetails() {
        List contentCorrectionRetList = new ArrayList();
        Map<String, List> correctionMap = new HashMap<String, List>();
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relApi = RelationalAPI.getInstance();
        try {
            conn = relApi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMFileContentCorrection"));
            sq.addSelectColumn(new Column("NCMFileContentCorrection","*"));
            sq.setCriteria(new Criteria(new Column("NCMFileContentCorrection", "PERSONALITY_NAME"), personalityName, QueryConstants.EQUAL));
            ds = relApi.executeQuery(sq, conn);
            while (ds.next()){
                String regex = ds.getAsString("REGEX");
                String action = ds.getAsString("ACTION");
                String fileType = ds.getAsString("FILE_TYPE");
                String operationType = ds.getAsString("OPERATION_TYPE");
                operationType = operationType.equalsIgnoreCase("Backup") ? "backup" : "upload";
                fileType = fileType.toLowerCase();
                action = getFileContentCorrectionType(action);
                Map map = new HashMap();
                map.put("operation",operationType);
                map.put("regex",regex);
                List<Map> correctionList = correctionMap.get(action);
                if(correctionList == null) {
                    List list = new ArrayList();
                    list.add(map);
                    correctionMap.put(action, list);
                } else {
                    boolean isUniqueRegex = true;
                    for (Map checkMap : correctionList) {
                        if (checkMap.get("regex").equals(regex) && checkMap.get("operation").equals(operationType)) {
                            isUniqueRegex = false;
                            break;
                        }
                    }
                    if (isUniqueRegex) {
                        correctionList.add(map);
                        correctionMap.put(action, correctionList);
                    }
                }
            }
            for(String type : correctionMap.keySet()) {
                Map contentCorrMap = new HashMap();
                contentCorrMap.put("type", type);
                contentCorrMap.put("regexes", correctionMap.get(type));
                contentCorrectionRetList.add(contentCorrMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NCMServerUtil.closeConnection(conn);
            NCMServerUtil.closeDataSet(ds);
        }
        return contentCorrectionRetList;
    }

    /**
     * Groups the stored regexes by state, giving one map per state with its regex list. TYPE 0
     * becomes enable and any other value becomes disable. Rows are filtered by personalityId, not
     * by name.
     */
    private List getSyslogStateCheckers() {
        List listOfSyslogStates = new ArrayList();
        Map<String, List> syslogStateMap = new HashMap<String, List>();
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relApi = RelationalAPI.getInstance();
        try {
            conn = relApi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMSyslogStateCheckerRegEx"));
            sq.addSelectColumn(new Column("NCMSyslogStateCheckerRegEx", "*"));
            sq.setCriteria(new Criteria(new Column("NCMSyslogStateCheckerRegEx", "PERSONALITYID"), personalityId, QueryConstants.EQUAL));
            ds = relApi.executeQuery(sq, conn);
            while (ds.next()) {
                Map fileCorrectMap = new HashMap();
                String regex = ds.getAsString("REGEX");
                String status = ds.getAsString("TYPE");
                status = status.equals("0") ? "enable" : "disable";

                List syslogRegexes = syslogStateMap.get(status);
                if (syslogRegexes == null) {
                    List list = new ArrayList();
                    list.add(regex);
                    syslogStateMap.put(status, list);
                } else {
                    syslogRegexes.add(regex);
                    syslogStateMap.put(status, syslogRegexes);
                }
            }
            for(String type : syslogStateMap.keySet()) {
                Map stateCheckerMap = new HashMap();
                stateCheckerMap.put("state",type);
                stateCheckerMap.put("regexes",syslogStateMap.get(type));
                listOfSyslogStates.add(stateCheckerMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NCMServerUtil.closeConnection(conn);
            NCMServerUtil.closeDataSet(ds);
        }
        return listOfSyslogStates;
    }

    /**
     * Reads the stored format into configurationFileFormat and returns it. With no row, the field
     * keeps its previous value, which is null on the load path.
     */
    private String getNCMConfigFileFormat() {
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relApi = RelationalAPI.getInstance();
        try {
            conn = relApi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMConfigFileFormat"));
            sq.addSelectColumn(new Column("NCMConfigFileFormat", "FILEFORMAT"));
            sq.setCriteria(new Criteria(new Column("NCMConfigFileFormat", "PERSONALITYID"), this.personalityId, QueryConstants.EQUAL));
            ds = relApi.executeQuery(sq, conn);
            if (ds.next()) {
                this.configurationFileFormat = ds.getAsString("FILEFORMAT");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NCMServerUtil.closeConnection(conn);
            NCMServerUtil.closeDataSet(ds);
        }
        return this.configurationFileFormat;
    }

    /**
     * Reads the login row through an inner join with NCMPersonality, so a personality without one
     * gives an empty map. Missing values become empty strings. The newline the import appended to
     * the pre- and post-login commands is removed, and the suffix is converted back to its
     * attribute form.
     */
    private HashMap getCLILoginDetails() {
        HashMap cliLoginMap = new HashMap();
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relApi = RelationalAPI.getInstance();
        try {
            conn = relApi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMPersonality"));
            sq.addSelectColumn(new Column("NCMCLILoginParams", "*"));
            sq.addJoin(new Join("NCMPersonality", "NCMCLILoginParams", new String[]{"PERSONALITYID"}, new String[]{"PERSONALITYID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("NCMPersonality", "PERSONALITYID"), this.personalityId, QueryConstants.EQUAL));
            ds = relApi.executeQuery(sq, conn);
            if (ds.next()) {
                Map fileCorrectMap = new HashMap();
                String enablecommand = NewDeviceTemplate.getInstance().getNotNullValues(ds.getAsString("ENABLECOMMAND"),"");
                String commandSuffix = NewDeviceTemplate.getInstance().getNotNullValues(ds.getAsString("COMMANDSUFFIX"),"");
                String postLoginPrompt = NewDeviceTemplate.getInstance().getNotNullValues(ds.getAsString("POSTLOGINPROMPT"),"");
                String postLoginCommand = NewDeviceTemplate.getInstance().getNotNullValues(ds.getAsString("POSTLOGINCOMMAND"),"");
                String preLoginPrompt = NewDeviceTemplate.getInstance().getNotNullValues(ds.getAsString("LOGINPREFIXPROMPT"),"");
                String preLoginCommand = NewDeviceTemplate.getInstance().getNotNullValues(ds.getAsString("LOGINPREFIXCOMMAND"),"");
                postLoginCommand = postLoginCommand.replace("\n", "");
                preLoginCommand = preLoginCommand.replace("\n", "");
                cliLoginMap.put("enablecommand",enablecommand);
                cliLoginMap.put("suffix", NewDeviceTemplate.getInstance().getMessageSuffixString(commandSuffix));
                cliLoginMap.put("postloginprompt", postLoginPrompt);
                cliLoginMap.put("postlogincommand", postLoginCommand);
                cliLoginMap.put("preloginprompt", preLoginPrompt);
                cliLoginMap.put("prelogincommand", preLoginCommand);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NCMServerUtil.closeConnection(conn);
            NCMServerUtil.closeDataSet(ds);
        }
        return cliLoginMap;
    }
}
