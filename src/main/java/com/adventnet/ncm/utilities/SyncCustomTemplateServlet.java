/*
 * Copies the master server's custom templates into the local NCMTemplate table so this server
 * holds the same set. doGet fetches an XML list over HTTPS from the master named by the
 * ncm.masterip system property. It parses each discoverydata element into six parallel lists, then
 * loads all local template rows. Rows whose name the master does not list are deleted, and each
 * master template is then updated in place or inserted. Any failure after the URL is built is
 * rethrown as ServletException, and the finally block closes the stream and disconnects.
 */
package com.adventnet.ncm.utilities;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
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

public class SyncCustomTemplateServlet extends HttpServlet {
  private static final Logger LOGGER = Logger.getLogger(SyncCustomTemplateServlet.class.getName());
  /**
   * Obtained once per servlet instance and shared by every request the instance serves.
   */
  Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
  
  public SyncCustomTemplateServlet() {
  	//Default Constructor
  }
  

  
	/**
	 * POST requests run the same sync as GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {	
		doGet(request,response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 	{	
		
    	String ipOfMaster=System.getProperty("ncm.masterip");

		String protocol="https";
		String portStr="6060";
		InputStream ins=null;
		URL discoveryUrl  =null;

		// Parallel lists: index i of each holds one field of the same template, filled in document
		// order.
		ArrayList templateNameList=new ArrayList();
		ArrayList templateTypeList=new ArrayList();
		ArrayList ownerNameList=new ArrayList();
		ArrayList lastModifiedTimeList=new ArrayList();
		ArrayList templateDescriptionList=new ArrayList();
		ArrayList contentList=new ArrayList();

		try
		{
			// Fixed scheme and port; if building the URL fails the error is only logged and
			// discoveryUrl stays null.
			discoveryUrl = new URL(protocol+"://"+ipOfMaster+":"+portStr+"/ReadCustomTemplateServlet");

		}catch(Exception serverDown){

			LOGGER.finest("Seems Server is not Running, Please Start the Device Expert server first");
			serverDown.printStackTrace();
		}

   
    	
    	 HttpsURLConnection urlc = null;
    	 try{
			HttpsURLConnection httpsUrlConnection=urlc;
			// This setter is static, so it sets the verifier for HttpsURLConnections opened
			// afterwards anywhere in the JVM, not only this one.
			HttpsURLConnection.setDefaultHostnameVerifier(new HostVerifier());
			// A null return from getHttpsURLConnection makes the next call throw, which ends in
			// the catch below as a ServletException.
			urlc = getHttpsURLConnection(discoveryUrl);

			urlc.setDoInput(true);
			urlc.setDoOutput(true);
			urlc.setRequestProperty("Content-type", "application/x-www-form-urlencoded");


			// Opening the input stream sends the request; nothing is written to the output side
			// even though output is enabled.
			ins=urlc.getInputStream();

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder=null;
			Document doc=null;
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in the XML received from the master
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse (ins);
			doc.getDocumentElement ().normalize ();
			
			// Each discoverydata element is one template; for each field only the first matching
			// child tag is used, and only the text of its first child node, trimmed. A missing or
			// empty tag yields a null node and a NullPointerException, which aborts the whole
			// sync.
			NodeList listOfIpData = doc.getElementsByTagName("discoverydata");
			int totalIp = listOfIpData.getLength();
			for(int s=0; s<totalIp; s++)	{

				Node firstIpNode = listOfIpData.item(s);

				if (firstIpNode.getNodeType() == Node.ELEMENT_NODE)		{
					Element firstIpElement = (Element)firstIpNode;

					NodeList firstIpList = firstIpElement.getElementsByTagName("templatename");
					Element firstIpElementTemp = (Element)firstIpList.item(0);
					NodeList textFNList = firstIpElementTemp.getChildNodes();
					String templateName=textFNList.item(0).getNodeValue().trim();
					templateNameList.add(s,templateName);


					NodeList statusList = firstIpElement.getElementsByTagName("templatetype");
					Element statusElement = (Element)statusList.item(0);
					NodeList textLNList = statusElement.getChildNodes();
					String templateType=(textLNList.item(0).getNodeValue().trim());
					templateTypeList.add(s,templateType);


					NodeList descriptionList = firstIpElement.getElementsByTagName("ownername");
					Element descriptionElement = (Element)descriptionList.item(0);
					NodeList textAgeList = descriptionElement.getChildNodes();
					String ownerName=(textAgeList.item(0).getNodeValue().trim());
					ownerNameList.add(s,ownerName);	


					NodeList lastModifiedList = firstIpElement.getElementsByTagName("lastmodifiedtime");
					Element lastModifiedListElement = (Element)lastModifiedList.item(0);
					NodeList textLastModifiedList = lastModifiedListElement.getChildNodes();
					String lastModifiedTime=(textLastModifiedList.item(0).getNodeValue().trim());
					lastModifiedTimeList.add(s,lastModifiedTime);	

					NodeList descriptionList1 = firstIpElement.getElementsByTagName("description");
					Element descriptionElement1 = (Element)descriptionList1.item(0);
					NodeList textAgeList1 = descriptionElement1.getChildNodes();
					String description=(textAgeList1.item(0).getNodeValue().trim());
					templateDescriptionList.add(s,description);	

					NodeList descriptionList11 = firstIpElement.getElementsByTagName("content");
					Element descriptionElement11 = (Element)descriptionList11.item(0);
					NodeList textAgeList11 = descriptionElement11.getChildNodes();
					String content=(textAgeList11.item(0).getNodeValue().trim());
					// Restore the markup characters that the master sends escaped
					content=content.replace("%$**","<");
					// For example, the content "%$**b%$*#x%$**%$*^b%$*#" becomes "<b>x</b>" after
					// the three replacements.
					content=content.replace("%$*#",">");
					content=content.replace("%$*^","/");
				    contentList.add(s,content);	

				}
				
				
			}
            // Every local template row is loaded into one DataObject, which is used both to find
            // rows to delete and to look up rows to update.
            SelectQueryImpl sq = new SelectQueryImpl(new Table("NCMTemplate"));
            sq.addSelectColumn(new Column("NCMTemplate","*"));
            DataObject DO = persistence.get(sq);
            
            
         ArrayList matchingTemplateList=new ArrayList();

		 	Iterator   innerItr = DO.getRows("NCMTemplate");
		
			while(innerItr.hasNext()) 
				{
					Row customTemplateRow=(Row)innerItr.next();
					
					String templateName=(String)customTemplateRow.get("TEMPLATE_NAME");
					
					// Rows are only collected here and deleted in the loop below, so the iterator
					// over DO is not changed while it runs.
					if(!(templateNameList.contains(templateName))){
						
						matchingTemplateList.add(customTemplateRow);
					}
					
						
				}
		 	for(int i=0;i<matchingTemplateList.size();i++){
				
		 	     	DO.deleteRow((Row)matchingTemplateList.get(i));
		 	}
		 	
		 	// Deletions are committed before any template is written.
		 	persistence.update(DO);
		 	

           InputStream contentsStream=null;

           for(int i=0; i<templateNameList.size();i++)	{
              
                String t_Name=(String)templateNameList.get(i);
                
                // The name is matched with LIKE, not EQUAL.
                Criteria cri=new Criteria(new Column("NCMTemplate","TEMPLATE_NAME"),t_Name,QueryConstants.LIKE);
                Row ncmTemplateRow=DO.getRow("NCMTemplate",cri);
                String localtemplateType=(String)templateTypeList.get(i);
                String localownerName=(String)ownerNameList.get(i);
                String locallastModifiedTime=(String)lastModifiedTimeList.get(i);
				// Timestamp.valueOf accepts only yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other text
				// throws IllegalArgumentException. Because each template is committed as it goes,
				// templates handled before that failure stay written.
				java.sql.Timestamp lastModifiedTimeStamp = java.sql.Timestamp.valueOf(locallastModifiedTime);                
                

                String localdescription=(String)templateDescriptionList.get(i);
                String localContent=(String)contentList.get(i);
                 // getBytes() encodes with the platform default charset.
                 contentsStream = new ByteArrayInputStream(localContent.getBytes());
                 

                if(ncmTemplateRow!=null){
                	
                	  ncmTemplateRow.set("TEMPLATE_TYPE",localtemplateType);
   				      ncmTemplateRow.set("OWNER_NAME",localownerName);
   				      ncmTemplateRow.set("LAST_MODIFIED_TIME",lastModifiedTimeStamp);
   				      ncmTemplateRow.set("DESCRIPTION",localdescription);
   				      ncmTemplateRow.set("TEMPLATE_CONTENTS", contentsStream);
   				      
   				      DO.updateRow(ncmTemplateRow);
   		              // The whole DataObject is persisted for each updated template, not once at
   		              // the end.
   		              persistence.update(DO);

                }
                else{
					 // A new template goes into its own fresh DataObject, which is added
					 // immediately.
					 DataObject dobj=persistence.constructDataObject();
					 ncmTemplateRow=new Row("NCMTemplate");
					  ncmTemplateRow.set("TEMPLATE_NAME",t_Name);
					  ncmTemplateRow.set("TEMPLATE_TYPE",localtemplateType);
					  ncmTemplateRow.set("OWNER_NAME",localownerName);
					  ncmTemplateRow.set("LAST_MODIFIED_TIME",lastModifiedTimeStamp);
					  ncmTemplateRow.set("DESCRIPTION",localdescription);
					  ncmTemplateRow.set("TEMPLATE_CONTENTS", contentsStream);
					  dobj.addRow(ncmTemplateRow);
					  persistence.add(dobj);
			  }
                
           
           }
	 }catch(Exception serverDown){
		
			serverDown.printStackTrace();
			// Wrapping the failure makes the container report the request as failed.
			throw new ServletException(serverDown);
					}finally{
			if(ins!=null){
				try{
					ins.close();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
			}
			if(urlc!=null){
				urlc.disconnect();
			}
		}
                

     } 
     /**
      * Returns null instead of throwing on any failure, including a ClassCastException when the
      * URL is not https, or a NullPointerException when the URL is null.
      */
     public static HttpsURLConnection getHttpsURLConnection(URL url) { 
	    HttpsURLConnection httpsConnection = null; 
	    	try {
	    	httpsConnection = (HttpsURLConnection) url.openConnection();
	    	return httpsConnection;
	    	}
	    	catch(Exception exce) { 
	    	exce.printStackTrace();
	    	return null; 
    	
    		} 
 		} 
     
}
