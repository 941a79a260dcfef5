/*
 * Takes a license upload posted as a multipart body, writes its second part to a fixed file under
 * the server's licenses directory, validates it against the license in the server directory, and
 * on success copies it in and applies it. If that validation fails and the uploaded XML has the
 * expected wrapper root, each product element with the matching name is pulled out into its own
 * document, written over the same file and validated again. Each handled outcome sets the
 * "message" request attribute. Afterwards license-dependent state is refreshed and the request
 * forwards to the root view URL.
 */
package com.adventnet.ncm.client.license;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.struts.action.ActionForward;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseViewController extends DefaultViewController {

	private static Logger logger = Logger.getLogger(LicenseViewController.class.getName());

	/**
	 * Exceptions inside the main try are logged and reported as an invalid license instead of
	 * being thrown, so the refresh calls and the forward at the end run for any upload.
	 */
	public ActionForward processEvent(ViewContext viewctx,
			HttpServletRequest request, HttpServletResponse response,
			String viewurl) throws Exception {
		try {
			//preliminary info
			String con = request.getContentType();

			// The content type carries the multipart boundary, so it is passed along with the raw
			// body for MimeMultipart to split the request into parts.
			FormDataSource fds = new FormDataSource(request.getInputStream(), con);
			MimeMultipart mpm = new MimeMultipart(fds);

			//FIRST PART HOLDS THE HIDDEN VARIABLES
			MimeBodyPart mbp = (MimeBodyPart) mpm.getBodyPart(0);
			DataHandler dh = mbp.getDataHandler();
			dh.getContent().toString();

			// The first validation and the per-product retry both write and read this one file
			// name, so each extracted product overwrites whatever was there before.
			String filename = "RegisterLicense.xml";

			// SECOND PART HOLDS THE LICENSE FILE ITSELF 
			MimeBodyPart mbp1 = (MimeBodyPart) mpm.getBodyPart(1);
			InputStream is = mbp1.getInputStream();

			byte[] b = new byte[is.available()];
			is.read(b);

			// The server.dir property roots both the licenses directory and the existing-license
			// directory used below.
			String home = System.getProperty("server.dir");
			java.io.File file = new java.io.File(home + java.io.File.separator + "licenses" + java.io.File.separator + filename);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);


				fos.write(b);
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
			// The existing directory is the server directory with a trailing separator, while the
			// new path is the full uploaded file path; doValidation and copyLicenseFile take them
			// in that order.
			String existing_license_dir = home + java.io.File.separator;
			String new_license_dir = home + java.io.File.separator + "licenses" + java.io.File.separator + filename;
			Wield w;
			CMDClass cmd = new CMDClass();
			w = Wield.getInstance();
			Validation valid = Validation.getInstance();
			// Only the first entry of the user list read from the uploaded file is used for
			// validation.
			String user = (String) cmd.getUserList(new_license_dir).elementAt(0);
			boolean success = valid.doValidation(existing_license_dir, user, new_license_dir, false);
			if (success) {
				valid.copyLicenseFile(existing_license_dir, new_license_dir);
				w.validateInvoke("Configuration");
				request.setAttribute("message", "License successfully upgraded");
			} else {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// the license file is uploaded by the user, so external entities are not resolved
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //No I18N
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //No I18N
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //No I18N
				dbf.setXIncludeAware(false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new_license_dir);
				Element rootNode = doc.getDocumentElement();
				String rootElement = rootNode.getTagName();
				// Only a root tag equal to "MELicense", ignoring case, starts the split; any other
				// root writes nothing more and sets no message.
				if (rootElement != null && rootElement.equalsIgnoreCase("MELicense")) { //No I18N
					NodeList productTag = doc.getElementsByTagName("AdventNetLicense"); //No I18N
					TransformerFactory factory = TransformerFactory.newInstance();
					Transformer tf = factory.newTransformer();
					rootNode.getElementsByTagName("Product"); //No I18N
					// Matching products are handled in document order, and each one overwrites the
					// file and the message, so with several matches the last one decides what the
					// user sees.
					for (int j = 0; j < productTag.getLength(); j++) {
						Document doc1 = null;
						doc1 = db.newDocument();
						Element productN = (Element) productTag.item(j);

						String productName1 = productN.getAttribute("name"); //No I18N
						if (productName1.equalsIgnoreCase("AdventNet CalvoDex DeviceExpert")) { //No I18N
							File licFile = new File(home + File.separator + "licenses" + File.separator + "RegisterLicense.xml"); //No I18N
							licFile.createNewFile();
							// importNode with deep set to true copies the product element and all
							// its descendants, making it the root of a standalone license
							// document.
							Element componentTag = (Element) doc1.importNode(productN, true);

							doc1.appendChild(componentTag);
							StreamResult stResult = new StreamResult(licFile);

							// The identity Transformer serialises the new document over the
							// licenses file, replacing the uploaded wrapper that was written
							// first.
							tf.transform(new DOMSource(doc1), stResult);

							if (licFile.exists()) {
								existing_license_dir = System.getProperty("server.dir") + java.io.File.separator;
								new_license_dir = home + java.io.File.separator + "licenses" + java.io.File.separator + filename;
								user = (String) cmd.getUserList(new_license_dir).elementAt(0);
								boolean isSuccess = valid.doValidation(existing_license_dir, user, new_license_dir, false);
								if (isSuccess) {
									valid.copyLicenseFile(existing_license_dir, new_license_dir);
									w.validateInvoke("Configuration");
									request.setAttribute("message", "License successfully upgraded");
									logger.log(Level.INFO, "License successfully upgraded"); //No I18N
								} else {
									// Unlike the first pass, validateInvoke is also called when
									// the retried validation fails.
									w.validateInvoke("Configuration");
									logger.log(Level.INFO, "License validation Failure.");
									request.setAttribute("message", "Invalid License File. Please contact sales@vendor.example.");
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while applying license", ex); //No I18N
			request.setAttribute("message", "Invalid License File. Please contact sales@vendor.example.");
		}

		// These two calls run after success and after failure alike.
		NCMClientUtil.doLVCheck();
		DeviceMgmtUtils.getInstance().updateLCDetails();

		String url = null;
		// The outcome travels only in the "message" attribute; the forward target is the root view
		// in every case.
		url = WebViewAPI.getRootViewURL(request);
		ActionForward acFW = new ActionForward(url);
		return acFW;
	}
}
