/*
 * For one device, finds the newest versions of its Startup and Running config files and forwards
 * to the diff view to compare them. If fewer than two versions are found, it forwards to the diff
 * error view instead. The query starts at NCMResourcesInfo and inner-joins through
 * NCMResourceConfigFile and NCMConfigFile to NCMConfigFileMaxVersion. It filters on RESOURCEID and
 * on FILE_TYPE being Startup or Running. Parsing and query exceptions are not caught.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMStartupRunningDiffAction extends Action {

	private static Logger logger = Logger.getLogger(NCMStartupRunningDiffAction.class.getName());
	 
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{			
	logger.log(Level.FINEST,"execute called in NCMStartupRunningDiffAction");
			
	// new Long throws NumberFormatException when RESOURCEID is absent or not numeric.
	Long resourceId=new Long(request.getParameter("RESOURCEID"));	
		
	Persistence per=NCMLookupUtil.getInstance().getPersistence();
	
	SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMResourcesInfo"));
        queryImpl.addSelectColumn(new Column("NCMConfigFileMaxVersion", "*"));
        // The FILE_TYPE sort, with false as the ascending flag, decides which version is taken
        // first. In descending order "Startup" sorts before "Running", so the startup version goes
        // on the first side.
        queryImpl.addSortColumn(new SortColumn("NCMConfigFile", "FILE_TYPE", false));
       
        Join join1 = new Join("NCMResourcesInfo", "NCMResourceConfigFile",new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join1);

        Join join2 = new Join("NCMResourceConfigFile", "NCMConfigFile",new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join2);

	// Because the joins are inner, a config file that has no max-version row does not appear in
	// the result, and so it counts as missing.
	Join join3 = new Join("NCMConfigFile", "NCMConfigFileMaxVersion",new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join3);
	
	
	Criteria cri1 = new Criteria (new Column("NCMResourcesInfo", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
	Criteria cri2 = new Criteria (new Column("NCMConfigFile", "FILE_TYPE"), new String[]{"Startup","Running"}, QueryConstants.IN);
	queryImpl.setCriteria(cri1.and(cri2));
	
	DataObject dobj=per.get(queryImpl);
	logger.log(Level.FINEST,"Data Object containing Startup and Running config max version for ResourceId:"+resourceId+" is "+dobj);
	
	// The iterator yields the MAX_VERSION_ID value of each row, in the order of the result.
	Iterator versionIterator = dobj.get("NCMConfigFileMaxVersion","MAX_VERSION_ID");
	
	// Only the first two values are used. With a single matching file, versionId2 stays null and
	// the error view is chosen, and any values after the second are ignored.
	Long versionId1 = versionIterator.hasNext() ? (Long) versionIterator.next() : null;
	Long versionId2 = versionIterator.hasNext() ? (Long) versionIterator.next() : null;
	if(versionId2 == null)
	{
		logger.log(Level.FINEST,"Startup and Running config versions are not both available for ResourceId:"+resourceId);
		return new ActionForward("/NCMDiffErrorView.cc?MESSAGE=Startup and Running configurations are not both available for this device");
	}
	// For example, a startup version of 40 and a running version of 42 forward
	// FIRST_VERSION_ID=40&SECOND_VERSION_ID=42.
	return(new ActionForward("/NCMConfigFileDiffView.cc?FIRST_VERSION_ID="+versionId1+"&SECOND_VERSION_ID="+versionId2));
   }
   
}
