/*
 * Handles an HTTP request whose body is an XML document naming a user, a template, target devices
 * or a device group, and variable substitutions. It runs that template on the devices and replies
 * with an executionresult XML document. doPost delegates to doGet, which parses the body, logs the
 * user in through PAM, checks for the Administrator role, resolves the targets to resource IDs,
 * loads and fills in the template, then starts a bulk execution and polls the database until it
 * and each device's status leave INPROGRESS. Each exit writes one errorcode: 101 for an unparsable
 * body, 201 for a failed login, 501 for a non-administrator, 301 for an unknown group, 401 for an
 * unknown template, 601 for a failure while running, and 1001 for success, followed by one
 * devicestatusinfo per device. Text taken from the database or the request goes through escapeXml
 * before it enters the reply.
 */
package com.adventnet.ncm.utilities;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMTopoUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Apart from the logger and the persistence field, all state lives in doGet's local variables, one
 * set per request.
 */
public class RunCustomTemplateServlet extends HttpServlet {
   private static final Logger LOGGER = Logger.getLogger(com.adventnet.ncm.utilities.RunCustomTemplateServlet.class.getName());
    /**
     * Fetched once when the servlet instance is created and shared by every request it serves;
     * doGet reassigns it from the same lookup before the template query.
     */
    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // POST and GET run the same handler, so the XML body is read from the request stream for
        // either method.
        doGet(request, response);
    }
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
         
        // Each value starts null and stays null when its element is missing or when the field
        // parsing below stops early at an exception.
        String userName=null;
        String password=null;
        String templateName=null;
        String deviceOrGroup=null;
        String templateVariables=null;
        String isDeviceGroup=null;
        String dbTemplateType=null;
        Integer dbTemplateId=null;
        String templateContent=null;
        Long loginID=null;
        
        // This list stores devices whose host name could not be resolved
        ArrayList invalidResource = new ArrayList();
        
        // Set before getWriter so the writer encodes in UTF-8, matching the encoding named in the
        // XML declaration appended below; calling it after getWriter would not change the writer
        // already obtained.
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        InputStream requestStream =  request.getInputStream();
        // The reply is built in this buffer and written once; each exit appends an errorcode and
        // the closing root tag before printing.
        StringBuffer xmlContent = new StringBuffer();
        xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        
        xmlContent.append("<executionresult>");
        
  
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder= null;
        Document doc = null;
        int paramNodeCount=0;
        // Configuration and parsing share one catch, so an unsupported feature, a DOCTYPE in the
        // body or malformed XML all give error code 101 and end the request.
        try {
            // Reject DOCTYPE declarations so the request cannot pull in external entities
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse (requestStream);
        } catch (Exception e) {
            xmlContent.append("<errorcode>");
            xmlContent.append("101");
            xmlContent.append("</errorcode>");
            xmlContent.append("</executionresult>");
            String responseText=xmlContent.toString().trim();
            out.println(responseText);
            out.flush();
            out.close();
            e.printStackTrace();
            return;
        }
        try{
            
        // Only the first customtemplateparameters element is read; getElementsByTagName searches
        // all descendants in document order, so item(0) is the first such element anywhere in the
        // body.
        doc.getDocumentElement().normalize();
        NodeList nodeList= doc.getElementsByTagName("customtemplateparameters");
        paramNodeCount= nodeList.getLength();
       
        if(paramNodeCount>0){
       
            Node firstNode =  nodeList.item(0);
            if(firstNode.getNodeType()==Node.ELEMENT_NODE){
                
                Element firstElement = (Element)firstNode;
                
                NodeList childNodeList=null;
                Element childElement=null;
                NodeList childValues=null;
          
                // Each field repeats the same steps: take the first element with the tag under the
                // parameters element, then the value of its first child node, which is its text.
                // An absent or empty element makes item(0) return null, the next dereference
                // throws, and the catch below leaves this field and every later one null.
                childNodeList= firstElement.getElementsByTagName("username");
                childElement=(Element)childNodeList.item(0);
                childValues=childElement.getChildNodes();
                userName=(childValues.item(0).getNodeValue().toString());
                
                childNodeList= firstElement.getElementsByTagName("password");
                childElement=(Element)childNodeList.item(0);
                childValues=childElement.getChildNodes();
                password=(childValues.item(0).getNodeValue().toString());
                
                childNodeList= firstElement.getElementsByTagName("templatename");
                childElement=(Element)childNodeList.item(0);
                childValues=childElement.getChildNodes();
                templateName=(childValues.item(0).getNodeValue().toString());
                
                childNodeList= firstElement.getElementsByTagName("deviceorgroup");
                childElement=(Element)childNodeList.item(0);
                childValues=childElement.getChildNodes();
                deviceOrGroup=(childValues.item(0).getNodeValue().toString());

                childNodeList= firstElement.getElementsByTagName("isdevicegroup");
                childElement=(Element)childNodeList.item(0);
                childValues=childElement.getChildNodes();
                isDeviceGroup=(childValues.item(0).getNodeValue().toString());
                
                // The literal text null in this element is treated below as meaning there are no
                // variables to substitute.
                childNodeList= firstElement.getElementsByTagName("templatevariables");
                childElement=(Element)childNodeList.item(0);
                childValues=childElement.getChildNodes();
                templateVariables=(childValues.item(0).getNodeValue().toString());

                    }
                }
          
        }catch(Exception e){
            // A field error is only logged here; processing goes on to login with whatever values
            // were read before it.
            e.printStackTrace();
        }

       
        Subject subject = null;
        try {
            // Any exception from the login is answered with code 201; the returned Subject carries
            // the credentials that isAdmin inspects.
            subject = PAM.login(userName, password,"System",request);
        } catch (Exception e) {
            xmlContent.append("<errorcode>");
            xmlContent.append("201");
            xmlContent.append("</errorcode>");
            xmlContent.append("</executionresult>");
            String responseText=xmlContent.toString().trim();
            out.println(responseText);
            out.flush();
            out.close();
            e.printStackTrace();
            return;
        }
        // Only subjects holding the Administrator role may run templates; others receive 501 and
        // nothing is executed.
        if (!isAdmin(subject))
        {
            xmlContent.append("<errorcode>");
            xmlContent.append("501");
            xmlContent.append("</errorcode>");
            xmlContent.append("</executionresult>");
            String responseText=xmlContent.toString().trim();
            out.println(responseText);
            out.flush();
            out.close();
            return;
        }
        try{
                List resourceIds =null;
                boolean isSNMP = false;
                boolean deviceGroupSelected = false;
                // Anything other than a case-insensitive true, including a missing value, treats
                // deviceorgroup as a comma-separated list of host names.
                if ("true".equalsIgnoreCase(isDeviceGroup)) {
                    deviceGroupSelected = true;
                } else {
                    deviceGroupSelected = false;
                }
                boolean downloadNeedsApproval = false;
                

                    // Download directly to the devices
                    NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
                    // In the group case this login ID limits the group's resources to those
                    // resolved for this user.
                    loginID = ncmUserMgmtUtil.getLoginID(userName);
                    if (deviceGroupSelected) {

                        // Retrieve resource IDs from the device group / saved selection
                        Criteria criteria = new Criteria(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"), deviceOrGroup.trim(), QueryConstants.EQUAL);
                        // Group names are matched exactly after trimming surrounding spaces; no
                        // match ends the request with 301 before any template lookup.
                        DataObject deviceGroupObj = persistence.get("NCMDeviceGroup", criteria);
                        if(deviceGroupObj.isEmpty()){
                            xmlContent.append("<errorcode>");
                            xmlContent.append("301");
                            xmlContent.append("</errorcode>");
                            xmlContent.append("</executionresult>");
                            String responseText=xmlContent.toString().trim();
                            out.println(responseText);
                            out.flush();
                            out.close();
                            return;
                        }
                        // The group row holds the ID of a saved selection query, which is
                        // evaluated for this user's login ID to give the resource IDs.
                        Long queryId = (Long) deviceGroupObj.getFirstValue("NCMDeviceGroup", "SELECTQUERYID");
                        DeviceChooserUtil deviceChooserUtil = DeviceChooserUtil.getInstance();
                        resourceIds = deviceChooserUtil.getAssociatedResourceIdsUsingSQForUser(queryId, loginID);
                    } else {
                        // For example, "r1, r2" gives r1 and r2 after trimming. Each name is
                        // resolved to an IP address and then to a resource ID. A name that cannot
                        // be resolved is kept in invalidResource, so it later gets its own NOT
                        // PRESENT IN DB entry instead of stopping the request.
                        String[] resourceNameStr = deviceOrGroup.split(",");
                        ArrayList validResourceId = new ArrayList();
                        StringBuffer invalidResourceName = new StringBuffer();

                        for (int i = 0; i < resourceNameStr.length; i++) {
                            String hostName = resourceNameStr[i].trim();

                            // Get IP Address for the host name
                            try {
                                DiscoveryUtil.getInstance();
                                String ipAddress = DiscoveryUtil.getIpAddress(hostName);
                                validResourceId.add((NCMTopoUtil.getInstance().getResourceId(ipAddress)).toString());
                            } catch (UnknownHostException unknownHostException) {
                                                              
                                invalidResource.add(hostName);
                            }
                        }
                        // The resolved IDs are copied into a String array for
                        // NCMServerUtil.getAsList, and the list it returns becomes resourceIds.
                        String[] resourceIdStr = new String[validResourceId.size()];
                        for (int k = 0; k < validResourceId.size(); k++) {
                            resourceIdStr[k] = (String) validResourceId.get(k);
                        }
                        resourceIds  = NCMServerUtil.getAsList(resourceIdStr);                      
                    }
                 persistence = NCMLookupUtil.getInstance().getPersistence();
                SelectQueryImpl sq=new SelectQueryImpl(new Table("NCMTemplate"));
                sq.addSelectColumn(new Column("NCMTemplate","*"));
                // Template names are matched exactly, and no row gives 401; because this runs
                // after target resolution, an unknown group is reported before an unknown
                // template.
                sq.setCriteria(new Criteria(new Column("NCMTemplate","TEMPLATE_NAME"),templateName,QueryConstants.EQUAL));
               DataObject dobj=persistence.get(sq);
               if(dobj.isEmpty()){
                    xmlContent.append("<errorcode>");
                    xmlContent.append("401");
                    xmlContent.append("</errorcode>");
                    xmlContent.append("</executionresult>");
                    String responseText=xmlContent.toString().trim();
                    out.println(responseText);
                    out.flush();
                    out.close();
                    return;
               }           
                dbTemplateId =(Integer)dobj.getFirstValue("NCMTemplate", "TEMPLATE_ID");
                dbTemplateType=(String)dobj.getFirstValue("NCMTemplate", "TEMPLATE_TYPE");
                // The contents are stored as a stream; they are read fully and decoded with the
                // platform default charset, the same charset getBytes uses when encoding them
                // again for execution.
                templateContent=new String(VersionUtils.getByteArrayFromStream((InputStream) dobj.getFirstValue("NCMTemplate","TEMPLATE_CONTENTS")));
                    if (!templateVariables.equals("null")){
                        // Splits on a comma only when the text after it reaches an equals sign
                        // before another comma, so values may contain commas: $a=1,2,$b=3 gives
                        // $a=1,2 and $b=3, because after the comma inside 1,2 the next separator
                        // is another comma, not an equals sign.
                        String[] variables=templateVariables.split(",(?=[^,=]*=)");
                        int len=variables.length;
                        for(int i=0;i<len;i++){
                            // The -1 limit keeps trailing empty strings, so $a= yields an empty
                            // value that deletes the variable's text, while a part with no equals
                            // sign has length 1 and is skipped; with a=b=c only b is used as the
                            // value.
                            String[] variableAndValue=variables[i].split("=",-1);
                            if(variableAndValue.length<2){
                                continue;
                            }
                            String templateVariable=variableAndValue[0];
                            String value=variableAndValue[1];
                           if (templateContent.contains(templateVariable)) {
                                // replace substitutes every occurrence, and later pairs act on
                                // text already changed by earlier ones, so a value containing a
                                // later variable's name is replaced again.
                                templateContent = templateContent.replace(templateVariable, value);
                            }
                        }
                    }   
           
                    // When exactly one device is targeted by a template that is not a TFTP
                    // transfer and that device's management protocol is SNMP, it is removed from
                    // the list and isSNMP is set, leaving an empty list for the execution below.
                    if (resourceIds.size() == 1 && !dbTemplateType.equals("TFTP_FILE_TRANSFER_MODE")) {
                        String protocol = NCMAudit.getInstance().getMgmtProtocolName((Long) resourceIds.get(0));
                        if (protocol != null && protocol.equals("SNMP")) {
                            resourceIds.remove(0);
                            isSNMP = true;
                        }
                    }

                    // The target list is replaced by what the status check returns, and every
                    // later loop, including the audit lookup, follows this list.
                    resourceIds = DeviceMgmtUtils.getInstance().performStatusCheck(resourceIds);
                    try {
                        byte fileContents[] = templateContent.getBytes();
                        String downloadOption = "Running";
                        // The option defaults to Running and becomes Script or AdvancedScript for
                        // the two command-line template types.
                        downloadOption = dbTemplateType.equals("COMMAND_LINE_MODE") ? "Script" : downloadOption;
                        downloadOption = dbTemplateType.equals("ADVANCED_COMMAND_LINE_MODE") ? "AdvancedScript" : downloadOption;

                         DownloadRequestUtil.getInstance();
                        CustomTemplateUtil templateUtil = CustomTemplateUtil.getInstance();
                        long[] resIdsArray = new long[resourceIds.size()];
                        for (int i = 0; i < resourceIds.size(); i++) {
                            resIdsArray[i] = (Long)resourceIds.get(i);
                        }
                        
                        String loginName = userName;
                        boolean backupEnabled = false;

                        // Starts the bulk execution with backup turned off and returns the ID used
                        // below to poll NCMBulkExecution and NCMBulkExecutionStatus.
                        Long bulkExecutionId = templateUtil.executeTemplate(dbTemplateId.toString(), templateName, dbTemplateType, resourceIds, loginName, fileContents, backupEnabled);
                        Criteria criteria = new Criteria(new Column("NCMBulkExecution", "EXECUTION_ID"), bulkExecutionId, QueryConstants.EQUAL);
                        sq = new SelectQueryImpl(new Table("NCMBulkExecution"));
                        sq.addSelectColumn(new Column("NCMBulkExecution", "*"));
                        String bulkStatus = null;
                        // Poll until the bulk execution is no longer in progress
                        do {
                               // Re-reads the row on each pass with no pause between reads, so the
                               // request thread stays here until the status is something other
                               // than INPROGRESS.
                               DataObject  dataObjectTemp=  persistence.get("NCMBulkExecution", criteria);
                            bulkStatus = (String) dataObjectTemp.getFirstValue("NCMBulkExecution", "STATUS");
                            
                        } while ("INPROGRESS".equalsIgnoreCase(bulkStatus));

                        ArrayList auditIdList = new ArrayList();
                        for (int i = 0; i < resourceIds.size(); i++) {
                            // For each device the per-device status is polled the same way, then
                            // its row is read again for the operation audit ID, so auditIdList
                            // holds one entry per device in resourceIds order.
                            Criteria cri = new Criteria(new Column("NCMBulkExecutionStatus", "EXECUTION_ID"), bulkExecutionId, QueryConstants.EQUAL);
                            Criteria cri1 = new Criteria(new Column("NCMBulkExecutionStatus", "RESOURCEID"), (Long) resourceIds.get(i), QueryConstants.EQUAL);
                            String tempStatus = null;
                            do {
                                tempStatus = (String) persistence.get("NCMBulkExecutionStatus", cri.and(cri1)).getFirstValue("NCMBulkExecutionStatus", "STATUS");
                            } while ("INPROGRESS".equalsIgnoreCase(tempStatus));

                            sq = new SelectQueryImpl(new Table("NCMBulkExecutionStatus"));
                            sq.addSelectColumn(new Column("NCMBulkExecutionStatus", "*"));
                            sq.setCriteria(cri.and(cri1));
                            dobj = persistence.get(sq);
                            Long operationAuditId = (Long) dobj.getFirstValue("NCMBulkExecutionStatus", "AUDIT_ID");
                            auditIdList.add(operationAuditId);
                        }

                        StringBuffer parameterBuffer = new StringBuffer();
                        for (int i = 0; i < auditIdList.size(); i++) {
                            // Each audit record supplies the device name, status and response
                            // text, and these go through escapeXml so characters such as < or & in
                            // a device reply do not break the reply document.
                            Criteria cri = new Criteria(new Column("NCMOperationAudit", "OPERATION_AUDIT_ID"), (Long) auditIdList.get(i), QueryConstants.EQUAL);
                            sq = new SelectQueryImpl(new Table("NCMOperationAudit"));
                            sq.addSelectColumn(new Column("NCMOperationAudit", "*"));
                            sq.setCriteria(cri);
                            dobj = persistence.get(sq);

                            String deviceName = (String) dobj.getFirstValue("NCMOperationAudit", "RESOURCENAME");
                            String oprStatus = (String) dobj.getFirstValue("NCMOperationAudit", "OPERATIONSTATUS");
                            String deviceResponse = new String(VersionUtils.getByteArrayFromStream((InputStream) dobj.getFirstValue("NCMOperationAudit", "DEVICE_RESPONSE")));

                            parameterBuffer.append("<devicestatusinfo>");
                            parameterBuffer.append("<devicename>").append(escapeXml(deviceName)).append("</devicename>");
                            parameterBuffer.append("<templatename>").append(escapeXml(templateName)).append("</templatename>");
                            parameterBuffer.append("<operationstatus>").append(escapeXml(oprStatus)).append("</operationstatus>");
                            parameterBuffer.append("<deviceresponse>").append(escapeXml(deviceResponse)).append("</deviceresponse>");
                            parameterBuffer.append("</devicestatusinfo>");
                            
                        }

                    // Unresolved host names are listed after the executed devices with fixed
                    // NOT_STARTED and NOT_AVAILABLE values; entries are added only in the
                    // host-name case, so the group case has none.
                    for(int t=0;t<invalidResource.size();t++){
                        parameterBuffer.append("<devicestatusinfo>");
                        parameterBuffer.append("<devicename>").append(escapeXml((String)invalidResource.get(t)+":: NOT PRESENT IN DB")).append("</devicename>");
                        parameterBuffer.append("<templatename>").append(escapeXml(templateName)).append("</templatename>");
                        parameterBuffer.append("<operationstatus>").append("NOT_STARTED").append("</operationstatus>");
                        parameterBuffer.append("<deviceresponse>").append("NOT_AVAILABLE").append("</deviceresponse>");
                        parameterBuffer.append("</devicestatusinfo>");
                    }
                    // Code 1001 marks success and comes before the device entries.
                    xmlContent.append("<errorcode>");
                    xmlContent.append("1001");
                    xmlContent.append("</errorcode>");
                    xmlContent.append(parameterBuffer);
                    xmlContent.append("</executionresult>");
                    String responseText=xmlContent.toString().trim();
                    out.println(responseText);
                    out.flush();
                    out.close();
                    } catch (Exception e) {
                                                     
                        // Failures during execution, polling or audit reading are answered with
                        // 601 without printing a stack trace.
                        xmlContent.append("<errorcode>");
                        xmlContent.append("601");
                        xmlContent.append("</errorcode>");
                        xmlContent.append("</executionresult>");
                        String responseText=xmlContent.toString().trim();
                        out.println(responseText);
                        out.flush();
                        out.close();
                        return;

                    }
        }catch(Exception e){
                // Failures before execution starts, such as a missing deviceorgroup or
                // templatevariables value or a failed query, also give 601 but are printed here.
                e.printStackTrace();
                xmlContent.append("<errorcode>");
                xmlContent.append("601");
                xmlContent.append("</errorcode>");
                xmlContent.append("</executionresult>");
                out.println(xmlContent.toString().trim());
                out.flush();
                out.close();
        }

    }
/**
 * Returns true as soon as any public Credential of the subject lists the Administrator role; a
 * subject with no such credential gets false.
 */
private boolean isAdmin(Subject subject)
    {
        Set set = subject.getPublicCredentials(Credential.class);
        for (Iterator itr = set.iterator(); itr.hasNext();) {
            if (((Credential) itr.next()).getRoles().contains("Administrator")) {
                return true;
            }
        }
        return false;
    }
/**
 * Replaces the five XML special characters with entities so text can sit inside an element, e.g.
 * a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. A null input returns null, which
 * StringBuffer.append writes as the text null.
 */
static String escapeXml(String text)
    {
        if (text == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
