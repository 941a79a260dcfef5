/*
 * Turns a discovered device's status code into a localized HTML message with action links, and
 * stores it under the SUFFIX_TEXT rendered attribute. renderCell lets the default transformer
 * render first. It then reads the cell value and the row's IPADDRESS, and builds link fragments
 * that differ by whether the check.ncm.standalone system property is true. Next it picks a message
 * key for each known status code and wraps the result in a one-cell table. Codes it does not
 * recognize are shown as HTML-escaped text. Two private helpers escape text, one for HTML content
 * and one for use inside a JavaScript string literal.
 */
package com.adventnet.ncm.client.admin.discovery;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;

import java.util.HashMap;

/**
 * This will provides the message on status of discovered devices.
 * @see com.adventnet.client.components.table.web.DefaultTransformer;
 *
 */
public class AutoDiscoveryDeviceDetailsTransformer extends DefaultTransformer {
    
    @Override
    public void renderCell(TransformerContext context) throws Exception {
        super.renderCell(context);
        String columnVariable = "SUFFIX_TEXT";
        // Boolean.parseBoolean gives false for an unset property or for any value other than
        // "true" (case ignored), so the non-standalone links are the default.
        boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
        MessageBoard.getInstance();
        TableTransformerContext tableContext = (TableTransformerContext)context;
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String ipAddress = (String)tableContext.getAssociatedPropertyValue("IPADDRESS");
        
        String data = (String)tableContext.getPropertyValue();
        
        String modelRequest = "<a href='http://products.example/newmodelsupport.html' target='_blank' class='supportNavLinks'>click here</a>";
        String addDevice = "";
        // Only one of addDevice and importDevice is filled and the other stays empty, so each
        // branch below that passes a link passes the one matching the mode.
        String importDevice = "";
        if(isStandAlone) {
          addDevice = "<a href=\"javascript:void(null)\" onClick=\"showURLInDialog('NCMAddDeviceView.cc','title=Add Device');\">Add Device</a>";
        }else {
          importDevice = "<a href=\"javascript:void(null)\" onClick=\"showURLInDialog('NCMAddDeviceView.cc?action=getAllDevices','title=Import Device');\">Import Device</a>";
        }
        // The IP address is escaped before it goes into the single-quoted JavaScript argument of
        // the onClick handler, so a quote in it cannot end the string. A null address concatenates
        // as the text "null".
        String addSysOID = "<a href=\"javascript:void(null)\" onClick=\"updateViewInCA('NCMGetSysOIDView','NCMGetSysOIDView',null,'DEFAULTCONTENTAREA',null,true,null,'IPADDRESS="+escapeJsString(ipAddress)+ "')\">Add SysObjectID</a>";
        String supportedModel ="<a href='javascript:void(null)' onClick=window.open('http://products.example/view-device-models.html','_newwindow','')>model</a>";
        String credentialValue = "<a href=\"NCMAssociateCredentials.ma?RESOURCEID=KEY\">Credentials</a>";
        
        // Both a missing value and the literal text "null" count as no status and get the generic
        // message .1.
        boolean isDataNull = (data == null) || (data !=null && data.equals("null"));
        //Checking for null and assigning the values
        
        String prefixMessage = "<table border='0' cellspacing='0' cellpadding='2'><tr><td>";
        String suffixMessage = "</td></tr></table>";
        String suffixText = "";
        // The codes are compared exactly and case-sensitively. Link fragments are passed as
        // positional message arguments, and the list differs per key and mode.
        if(isDataNull){
            suffixText = I18N.getMsg("ncm.client.admin.discovery.suffixText.1", new Object[0]);
        }
        else if(data.equals("DISCOVERY_NOT_SUPPORT")){
            suffixText = isStandAlone ? I18N.getMsg("ncm.client.admin.discovery.suffixText.2", new Object[] {addDevice, addSysOID}) : I18N.getMsg("ncm.client.admin.discovery.suffixText.11",new Object[] {importDevice});
        }else if(data.equals("NOT_NETWORK_DEVICE")){
            suffixText = isStandAlone ? I18N.getMsg("ncm.client.admin.discovery.suffixText.3", new Object[] {addDevice, supportedModel, addSysOID}) : I18N.getMsg("ncm.client.admin.discovery.suffixText.3", new Object[] {importDevice, supportedModel, addSysOID});
        }else if(data.equals("NOT_SUPPORTED_MODEL")){
            suffixText =  I18N.getMsg("ncm.client.admin.discovery.suffixText.4",new Object[]{modelRequest});
        }else if(data.equals("ALREADY_DISCOVERED")){
            suffixText = I18N.getMsg("ncm.client.admin.discovery.suffixText.5", new Object[0]);
        }else if(data.equals("ALREADY_DISCOVERED_LOCATION_UPDATED")){
            suffixText = I18N.getMsg("ncm.client.admin.discovery.suffixText.12", new Object[0]); 	
        }else if(data.equals("SUCCESSFULLY_ADDED")){
            suffixText = I18N.getMsg("ncm.client.admin.discovery.suffixText.6", new Object[0]);
        }else if(data.equals("SNMP_NOT_ENABLED")){
            suffixText = isStandAlone ? I18N.getMsg("ncm.client.admin.discovery.suffixText.7", new Object[] {supportedModel, addDevice}) : I18N.getMsg("ncm.client.admin.discovery.suffixText.7", new Object[] {supportedModel, importDevice});
        }else if(data.equals("DEVICE_ADDITION_FAILED")){
            suffixText = isStandAlone ? I18N.getMsg("ncm.client.admin.discovery.suffixText.8", new Object[] {addDevice}) : I18N.getMsg("ncm.client.admin.discovery.suffixText.8", new Object[] {importDevice}) ;
        }else if(data.equals("SNMP_TIME_OUT")){
        	suffixText =  I18N.getMsg("ncm.client.admin.discovery.suffixText.9", new Object[0]);
        }else if(!data.equals("DISCOVERY_NOT_SUPPORT") && !data.equals("NOT_NETWORK_DEVICE")) {
            // Any code not matched above is taken as plain status text and escaped before it
            // enters the HTML. For example, "Timeout <5s>" is shown as "Timeout &lt;5s&gt;".
            suffixText = escapeHtml(data);
        }
        //displaying the modified value
        columnProperties.put(columnVariable,prefixMessage+suffixText+suffixMessage);        	
    }

    /**
     * Replaces the five HTML-special characters with entities and returns null for null. For
     * example, "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The length is only a starting capacity, and the builder grows as entities make the
        // output longer.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJsString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '.' || c == ':' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
