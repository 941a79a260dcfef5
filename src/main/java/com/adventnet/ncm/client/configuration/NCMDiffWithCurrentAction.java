/*
 * Looks up a stored configuration version, finds the newest version of the same config file, and
 * forwards to the diff view with both version ids. The request's VERSION_ID is matched in
 * NCMVersion and inner-joined through NCMConfigFileVersion to NCMConfigFile and
 * NCMConfigFileMaxVersion, and MAX_VERSION_ID is read from the result. CHANGE_ORDER only decides
 * which of the two ids is sent as the first side. Nothing is caught here, so any exception from
 * parsing or the query leaves execute.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMDiffWithCurrentAction extends Action {

	private static Logger logger = Logger.getLogger(NCMDiffWithCurrentAction.class.getName());
	 
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{	
		
	logger.log(Level.FINEST, "execute called in NCMDiffWithCurrentAction");
			
	// new Long(String) throws NumberFormatException when VERSION_ID is absent or not numeric, and
	// that exception is not handled in this method.
	Long incomingVerId=new Long(request.getParameter("VERSION_ID"));	
	logger.log(Level.FINE,"Version Id : "+ incomingVerId);		
	
	Persistence per=NCMLookupUtil.getInstance().getPersistence();
	SelectQueryUtils.getInstance(per);

	SelectQueryImpl query = new SelectQueryImpl(new Table("NCMVersion"));
        query.addSelectColumn(new Column("NCMVersion","VERSION_ID"));	
	query.addSelectColumn(new Column("NCMVersion","VERSION_NO"));
	query.addSelectColumn(new Column("NCMConfigFileVersion","FILE_ID"));
	query.addSelectColumn(new Column("NCMConfigFileVersion","VERSION_ID"));
	query.addSelectColumn(new Column("NCMConfigFile","*"));
	query.addSelectColumn(new Column("NCMConfigFileMaxVersion","FILE_ID"));
        query.addSelectColumn(new Column("NCMConfigFileMaxVersion","MAX_VERSION_ID"));
	

	// All three joins are inner, so a version that is not linked to a config file, or whose file
	// has no max-version row, produces no rows.
	Join join = new Join("NCMVersion", "NCMConfigFileVersion",new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.INNER_JOIN);
	query.addJoin(join);

	join = new Join("NCMConfigFileVersion", "NCMConfigFileMaxVersion",new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN);
        query.addJoin(join);
	
	join = new Join("NCMConfigFileVersion", "NCMConfigFile",new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN);
        query.addJoin(join);
        
	
	Criteria cri = new Criteria (new Column("NCMVersion", "VERSION_ID"), incomingVerId, QueryConstants.EQUAL);
	
	query.setCriteria(cri);
		
	DataObject dobj = per.get(query);
	logger.log(Level.FINEST,"Data Object : "+ dobj);	
	
	// The criteria select a single version, and FILE_ID links it to exactly the max-version row of
	// its own file, so the first row's MAX_VERSION_ID is the current version of that file.
	Long currentVerId = (Long) dobj.getFirstValue("NCMConfigFileMaxVersion","MAX_VERSION_ID");
	logger.log(Level.FINE,"Current Version Id : "+ currentVerId);		
	
	// Boolean(String) is true only for "true" in any case, so an absent or other value keeps the
	// default order. For example, VERSION_ID=12 with a current version of 15 forwards
	// FIRST=12&SECOND=15, and with CHANGE_ORDER=true it forwards FIRST=15&SECOND=12.
	boolean changeOrder = new Boolean(request.getParameter("CHANGE_ORDER")).booleanValue();
	if(changeOrder==true)
	return(new ActionForward("/NCMConfigFileDiffView.cc?FIRST_VERSION_ID="+currentVerId+"&SECOND_VERSION_ID="+incomingVerId));
	return(new ActionForward("/NCMConfigFileDiffView.cc?FIRST_VERSION_ID="+incomingVerId+"&SECOND_VERSION_ID="+currentVerId));
   }
   
}
