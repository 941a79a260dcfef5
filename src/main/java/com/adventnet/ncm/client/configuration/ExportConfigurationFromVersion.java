/*
 * Sends a stored configuration version to the browser as a downloadable text file, or looks up a
 * draft's name when a draft is requested instead. executeInTxn resolves the resource name and
 * queries the version together with its config file type. It then builds a file name from the
 * resource name, type and version number and writes the bytes straight to the response. An
 * exception during the lookup lands in the outer catch, which adds a failure message and forwards
 * to the root view.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExportConfigurationFromVersion extends TxnAction {

	private static Logger logger = Logger.getLogger(ExportConfigurationFromVersion.class.getName());	
	
	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		byte[] fileContents = null;
		
		logger.finest("processPreRendering in ExportConfigurationFromVersion called");
		
		String msgKey = "ncm.ExportConfigRequestSuccess";
		boolean isSuccess = true;
		
		String file_on_server = null;
		
		try{
			
			// fetching the resourceid parameter from request
			Long resourceId = new Long(request.getParameter("RESOURCEID"));
			
			String resName = NCMClientUtil.getInstance().getResourceName(resourceId);
			request.setAttribute("RES_NAME", resName);
			
			String versionId = request.getParameter("VERSION_ID");
			String draftId = request.getParameter("DRAFT_ID");
			
			
			// VERSION_ID takes precedence; DRAFT_ID is only acted on when no version id is given.
			if(versionId != null){
				
				// Inner joins through NCMConfigFileVersion to NCMConfigFile bring in the FILE_TYPE
				// used in the download name.
				SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMVersion"));
				queryImpl.addSelectColumn(new Column("NCMVersion", "VERSION_ID"));
				queryImpl.addSelectColumn(new Column("NCMVersion", "VERSION_NO"));
				queryImpl.addSelectColumn(new Column("NCMVersion", "FILE_CONTENTS"));
				queryImpl.addSelectColumn(new Column("NCMConfigFile", "*"));
		
				Join join = new Join("NCMVersion", "NCMConfigFileVersion", new String[] { "VERSION_ID" }, new String[] { "VERSION_ID" }, Join.INNER_JOIN);
				queryImpl.addJoin(join);
		
				join = new Join("NCMConfigFileVersion", "NCMConfigFile", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, Join.INNER_JOIN);
				queryImpl.addJoin(join);
					
				Criteria criteria = new Criteria(new Column("NCMVersion", "VERSION_ID"), new Long(versionId), QueryConstants.EQUAL );
				queryImpl.setCriteria(criteria);
								
				// getting the DB persistence
				Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		
				// getting data objects from persistence
				DataObject versionDO = persistence.get(queryImpl);
				
									
				Integer versionNo = (Integer) versionDO.getFirstValue("NCMVersion", "VERSION_NO");
				request.setAttribute("VERSION_NO", versionNo);
				
				String fileType = (String) versionDO.getFirstValue("NCMConfigFile", "FILE_TYPE");
				request.setAttribute("FILE_TYPE", fileType);
				
				fileContents =  VersionUtils.getByteArrayFromStream((InputStream)versionDO.getFirstValue("NCMVersion", "FILE_CONTENTS"));
				
				
				// Version 0 gets no number suffix: resName r1 and fileType T give r1_T.txt for
				// version 0 and r1_T_3.txt for version 3.
				if( versionNo == 0 ){
					file_on_server = resName + "_"+  fileType +".txt";
				}else{
					file_on_server = resName + "_" +  fileType + "_" + versionNo +".txt";
				}			
				
				DataInputStream in = null;                  
				OutputStream outStream = null;
	
				// Content type, length and the attachment header are set before any byte is
				// copied. The length is the full array size, and the loop moves the bytes in 4 KB
				// chunks until read returns -1.
				try{            
						int length = 0;                                    
						final int BUFSIZE = 4 * 1024;     
						outStream = response.getOutputStream();      
						response.setContentType("text/html; charset=UTF-8");  
						response.setContentLength(fileContents.length);                 
						response.setHeader("Content-Disposition","attachment; filename=\"" + file_on_server + "\"");               
						byte[] byteBuffer = new byte[BUFSIZE];         
						
						in = new DataInputStream(new ByteArrayInputStream(fileContents));                      
									
						while ((in != null) && ((length = in.read(byteBuffer)) != -1))          
						{            
							outStream.write(byteBuffer, 0, length);        
						}   
					}catch(Exception ee){            
							logger.finest("Unable to download the show command output file" + ee);  
							ee.printStackTrace();        
					}finally{             
						if (in != null) 
						{                 
							in.close();          
						}         
						
						if (outStream != null)         
						{                    
							outStream.flush();              
							outStream.close();        
						}      
					}            
					
					// Returning null tells Struts not to forward, because the response body has
					// already been written.
					return null;
			}
				
			
			else if(draftId != null){
				
				// For a draft, only DRAFT_NAME is put on the request, and execution then reaches
				// the final return null.
				DataObject draftDO = DraftUtils.getInstance().getDraftDetails(new Integer(draftId));
				String draftName = (String) draftDO.getFirstValue("NCMDraft", "DRAFT_NAME");
				
				request.setAttribute("DRAFT_NAME", draftName);
				
			}
				
			}
		catch(Exception exp){
			// The failure key replaces the success key and is stored on the request before the
			// user is sent back to the root view URL.
			msgKey = "ncm.DraftDownloadRequestFailure";
			isSuccess = false;
			exp.printStackTrace();
			NCMClientUtil.addMsg(msgKey, isSuccess, request);
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
	
			
		return null;	
	}
	
}
