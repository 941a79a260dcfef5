/*
 * Defines the fixed call sequence shared by the REST API operations. execute looks up the
 * connector for the resource, then calls init, initData and invokeApi on it in that order. When a
 * connector exists, logout always runs afterwards. Only DeviceRestAPIConnectionException is turned
 * into a failed response; other exceptions propagate after logout.
 */
package com.adventnet.ncm.devicemgmt.api;

import com.adventnet.nms.util.NmsUtil;

public abstract class NCMRestApi {
	Long resourceId;
	DeviceRESTAPIConnector connector = null;
	
	public NCMRestApi(Long resourceId) {
		this.resourceId = resourceId;
		// Null when no connector exists for the resource; execute then reports the operation as
		// not supported.
		connector = DeviceRESTAPIConnectionMgr.getRESTAPIConnector(resourceId);
	}
	
	public Long getResourceId() {
		return resourceId;
	}

	/**
	 * Looks up the connector again so it always matches the current resource id.
	 */
	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
		connector = DeviceRESTAPIConnectionMgr.getRESTAPIConnector(resourceId);
	}

	abstract void initData(DeviceRESTAPIConnector connector);
	
	abstract NCMRestApiResponse invokeApi(DeviceRESTAPIConnector connector);
	
	public final NCMRestApiResponse execute() throws Exception{
		try {
			if(connector==null) {
				// Returning here still runs the finally block, but its null check skips logout.
				return new NCMGenericRestApiResponse(false, NmsUtil.GetString("webclient.ncm.restapi.notSupported"));
			}
			connector.init();
			initData(connector);
			return invokeApi(connector);
		}
		catch(DeviceRestAPIConnectionException e) {
			return new NCMGenericRestApiResponse(false, e.getMessage());
		}
		finally {
			if(connector!=null) {
				connector.logout();
			}
		}
	}
	
}
