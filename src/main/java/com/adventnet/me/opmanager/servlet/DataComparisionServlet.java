/*
 * Checks that the server role is 2 and that the authKey header matches the key from
 * DistributedProbeUtil, then writes one Java-serialized object back. For operation=compare, that
 * object is the result of CompareDataUtil.queryProbe on the query built from the decoded probeName
 * and tableName. For any other or missing operation, it is CompareDataUtil's count comparison
 * details. Exceptions are printed and not rethrown.
 */
package com.adventnet.me.opmanager.servlet;

import com.adventnet.me.opmanager.server.util.CompareDataUtil;
import com.adventnet.me.opmanager.server.util.ConstructQueryUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.sql.PreparedStatement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataComparisionServlet extends HttpServlet{

	public void doPost(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException {
		try{
			// The role check runs before any header is read, so a refused request gets 401 and a
			// log entry that names only the remote host.
			if(NmsUtil.getServerRole()!= 2){
				servResp.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Unauthorised product access.");
				DistributedLogManager.DISTERR.fail("Unauthorised product access for Incoming request from host Name :: "+servReq.getRemoteHost(),null);
				return;
			}
			String probeName = servReq.getHeader("probeName");
			String authKey = servReq.getHeader("authKey");
			if(probeName != null){
				// The probe name arrives URL-encoded in a header, so it is decoded as UTF-8 before
				// it is used to build the query; a missing header stays null.
				probeName = URLDecoder.decode(probeName,"UTF-8");
			}
			String operation = servReq.getParameter("operation");
			String tabName = servReq.getParameter("tableName");
			String numPrimaryKey = servReq.getParameter("numPrimaryKey");
			String authKeyInProbe = DistributedProbeUtil.getAuthKey();
			// A missing authKey header is refused the same way as a wrong one, with 401 and an
			// error log entry.
			if(authKey == null || !authKeyInProbe.equals(authKey)){
				servResp.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Unauthorised to access.");
				DistributedLogManager.DISTERR.fail("An unauthenicated access from host name :: "+servReq.getRemoteHost(),null);
				return;
			}
			CompareDataUtil cdu = new CompareDataUtil();
			// Creating this stream writes its header to the response, so the response may already
			// be committed when the compare branch fails; that is why the error path checks
			// isCommitted before sending 500.
			ObjectOutputStream oos = new ObjectOutputStream(servResp.getOutputStream());
			if(operation != null && operation.equals("compare")){
				try{
					ConstructQueryUtil cqu = new ConstructQueryUtil();
					PreparedStatement qryProbe = cqu.getQuery(probeName,tabName);
					// numPrimaryKey must parse as an int; a missing or non-numeric value throws
					// here and ends in the 500 path.
					oos.writeObject(cdu.queryProbe(qryProbe,Integer.parseInt(numPrimaryKey)));
				}catch(Exception e){
					e.printStackTrace();
					if(!servResp.isCommitted()){
						servResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Unable to compare data.");
					}
				}finally{
					oos.flush();
					oos.close();
				}
			}
			else{
				oos.writeObject(cdu.getCountCompareDetails());
				oos.flush();
				oos.close();
			}
		}catch(IOException io){
			io.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
