/*
 * Deletes or unmanages the objects named in the repeated COMP parameter, chosen by requestId
 * compared case-insensitively; GET and POST behave the same. For DELETEOPMOBJECTS, the COMPONENT
 * parameter sends the names to RackViewUtil for racks, to RunBookUtil for workflows, and otherwise
 * to the topology session bean, which deletes objects with their sub-elements. UNMANAGEOPMOBJECTS
 * marks each named object unmanaged through TopoAPI. Nothing is written to the response, and any
 * other requestId does nothing.
 */
package com.adventnet.me.opmanager.servlet;

import com.adventnet.me.opmanager.server.rba.RunBookUtil;
import com.adventnet.me.opmanager.server.util.RackViewUtil;
import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.fe.topo.TopoFE;
import com.adventnet.nms.fe.topo.TopoSessionBean;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.rmi.RemoteException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IT360LicensingServlet extends HttpServlet {
	
	private static final String REQUESTID = "requestId";
	private static final String COMP = "COMP";
	public static final String DELETEOPMOBJECTS = "DELETEOPMOBJECTS";
	public static final String UNMANAGEOPMOBJECTS = "UNMANAGEOPMOBJECTS";
	private static final String COMPONENT = "COMPONENT";
	private static final String RACK = "RACK";
	private static final String WORK_FLOW = "WORK_FLOW";
	
	
	public void init(ServletConfig config)throws ServletException {
		super.init(config);
	}
	
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException{
		doGet(req,res);
		
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse res) throws ServletException{
		String requestId = request.getParameter(REQUESTID);
		System.out.println("[IT360LicenseServlet] REQUESTID : "+requestId);
		if(DELETEOPMOBJECTS.equalsIgnoreCase(requestId)){
			String[] devices = request.getParameterValues(COMP);
			if(devices != null && devices.length>0){
				String compType = request.getParameter(COMPONENT);
				if(RACK.equalsIgnoreCase(compType)){
					RackViewUtil.deleteRacks(devices);
				} else if(WORK_FLOW.equals(compType)){
					for (String workFlowId : devices) {
						long wfID = Long.parseLong(workFlowId);
						RunBookUtil.getInstance().deleteWorkflow(wfID);
					}
				}else {
					deleteOpmObjects(devices);
				}
			}
		} else if(UNMANAGEOPMOBJECTS.equalsIgnoreCase(requestId)){
			String[] devices = request.getParameterValues(COMP);
			if(devices != null && devices.length>0){
				unManageOpmObjects(devices);
			}
		}
	}


	private void deleteOpmObjects(String[] devices) {
		if(devices != null && devices.length>0){
			TopoSessionBean topoSession = null;
			try {
				topoSession = getTopoSession();
			} catch (ModuleNotInitializedException e1) {
				e1.printStackTrace();
			}
			for(int i=0;i<devices.length;i++){
				String deviceName = devices[i];
				try{
					System.out.println("[IT360LicenseServlet] delete device : "+deviceName);
					// Deletes run as the user admin; a RemoteException for one device is printed
					// and the loop moves on to the next.
					topoSession.deleteObjectAndSubElements("admin", deviceName);
				}catch(RemoteException e){
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private void unManageOpmObjects(String[] devices) {
		if(devices != null && devices.length>0){
			TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			for(int i=0;i<devices.length;i++){
				String deviceName = devices[i];
				try{
					System.out.println("[IT360LicenseServlet] unmanage device : "+deviceName);
					// Any exception for one device is printed, and the remaining devices are still
					// processed.
					topoAPI.setManaged(deviceName,false);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A failure to reach the topology session is logged through TOPOERR and rethrown to
	 * deleteOpmObjects, which prints it.
	 */
	private TopoSessionBean getTopoSession() throws ModuleNotInitializedException {
		TopoSessionBean  topoSession = null;
		try {
			topoSession = TopoFE.getTopoSession();
		} catch (ModuleNotInitializedException e) {
			NmsLogMgr.TOPOERR.fail(NmsUtil.GetString("Exception while getting the reference to TopoSessionBean in TopoOperations"), e);
			throw e;
		}
		return topoSession;
	}
}
