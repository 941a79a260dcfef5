package com.adventnet.ncm.util;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.opm.StartupHandlerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMEmailUtil {
	
	/**
	 * Volatile, so a thread that skips the lock still sees a fully built instance under
	 * double-checked locking.
	 */
	private static volatile NCMEmailUtil instance=null;
	private static final Logger LOGGER = Logger.getLogger(NCMEmailUtil.class.getName());
	private Properties defaultBrandProps = new Properties();
	public static final String NCM_MAIL_TEMPLATE_HTML = FileConstants.NCM_CONF_DIR +File.separator + "NCMMailTemplate.html";
	
	public static NCMEmailUtil getInstance()
	{
		if(instance==null)
		{
			synchronized(NCMEmailUtil.class)
			{
				// Checked again inside the lock so two threads that both saw null create only one
				// instance.
				instance=(instance==null)?(new NCMEmailUtil()):instance;
			}
		}
		return instance;
	}
	
	private NCMEmailUtil() 
	{
	    StartupHandlerUtil.getInstance();                      
	    // Replaces the empty Properties set at the field, so a later null check guards against
	    // what loadProperties returns.
	    defaultBrandProps = StartupHandlerUtil.loadProperties(FileConstants.DEFAULTBRANDPROP_PROPERTIES);
	}
	
	
	/**
	 * Returns mail content for the respective functionality based on the failure
	 * @param functionality functionality whose failure the mail describes
	 * @return mail msg
	 */
	public String getMailDetails(String functionality) {
	    String mailContent = null;
	    try {
            mailContent = getMailTemplate();
            String mailOverview = "";
            String mailDescription = "";
            // With a null functionality both placeholders stay in the text. Any value other than
            // PasswordManager replaces them with empty strings.
            if(functionality!=null){
                if (functionality.equalsIgnoreCase("PasswordManager")) {
                    mailOverview = NmsUtil.GetString("ncm.pam.connection.failure.mail.msg");
                    mailDescription = NmsUtil.GetString("ncm.pam.connection.failure.reasons");
                }
                // replaceAll treats the pattern as a regex and gives '$' and '\' in the
                // replacement special meaning, so the localized text goes through that rule.
                mailContent = mailContent.replaceAll("%mailOverview%", mailOverview);
                mailContent = mailContent.replaceAll("%mailDescription%", mailDescription);
            }
            // Brand defaults are filled even when functionality is null.
            mailContent = updateDefaultMailContents(mailContent);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"### Exception while fetching mail template : ",e);
        }
	    return mailContent;
	}
	
	/**
	 * Returns mail template
	 * @return template file contents, or what was read before a failure
	 */
	private String getMailTemplate(){
	    BufferedReader in = null;
	    StringBuffer stringBuffer = new StringBuffer("");
	    try {
            in = new BufferedReader(new FileReader(NCM_MAIL_TEMPLATE_HTML));       
            String line;
            while ((line = in.readLine()) != null) {
                // Each line gets "\n", so the result always ends in a newline and CRLF endings
                // become LF.
                stringBuffer.append(line).append("\n");
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"### Exception while fetching mail template : ",e);
        }
        finally{
            try {
                if(in != null) in.close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"### Exception while closing buffered reader : ",e);
            }
        }
	    // A missing file yields an empty string, so the callers' replacements do nothing.
	    return stringBuffer.toString();
	}
	
	/**
	 * Fills greeting, auto generated note and product name from the default brand properties
	 * @param mailContent mail template content
	 * @return updated mail content
	 */
	private String updateDefaultMailContents(String mailContent){
	    try {
            // With no brand properties, the greeting, note and product placeholders are left as
            // they are.
            if(defaultBrandProps !=null  && !defaultBrandProps.isEmpty()){
                String productName = defaultBrandProps.getProperty("productName","CalvoDex Network Configuration Manager");
                productName = IAMEncoder.encodeHTML(productName);
                mailContent = mailContent.replaceAll("%greetingMessage%", NmsUtil.GetString("ncm.pam.connection.failure.mail.greeting.msg"));
                mailContent = mailContent.replaceAll("%auto_generated_email%", MessageFormat.format(NmsUtil.GetString("webclient.start.email.auto.generated"),IAMEncoder.encodeHTML(defaultBrandProps.getProperty("trayDisplayName","CalvoDex Network Configuration Manager"))));
                // Truncation runs after HTML encoding, so a 60-character name becomes its first 50
                // characters plus "...", 53 in all.
                mailContent = mailContent.replaceAll("%productName%", (productName.length() > 50 ? productName.substring(0,50)+"..." : productName));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"### Exception while updating default mail contents : ",e);
        }
	    return mailContent;
	}
}
