/*
 * Shows and changes the log level of a fixed set of logger hierarchies, keeping the level in the
 * LogLevel row of NCMUserInput. When the view is displayed, updateViewModel reads that row,
 * reapplies it through LoggerUtil as ALL or INFO, and exposes it as the LOG_LEVEL request
 * attribute. When the form is submitted, processEventInTxn applies the chosen level to each target
 * logger, its handlers and its direct children, then stores the level. getLogFilesList supplies
 * the target loggers to both paths.
 */
package com.adventnet.ncm.client.admin.logging;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.importusers.NTLMV2Filter;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class LogLevelViewController extends TxnViewController 
{

	private Persistence persistence=null;
	private static Logger logger = Logger.getLogger(LogLevelViewController.class.getName());
	
	public void updateViewModel(ViewContext viewCtx)throws Exception
    {
		HttpServletRequest request = viewCtx.getRequest();
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		List mainlist=getLogFilesList();
		List anylogger=(List)mainlist.get(0);//This is used to get any logger name,so that we can determine the current LogLevel
		String loggerName=(String)anylogger.get(anylogger.size()-1);//Last logger name in each List,for eg:com.adventnet.ncm,com.adventnet.nms.topo,etc
		// Requires an NCMUserInput row whose PROPERTYNAME is LogLevel; its PROPERTYVALUE is the
		// level that processEventInTxn last saved.
		Criteria cri=new Criteria(new Column("NCMUserInput","PROPERTYNAME"),"LogLevel",QueryConstants.EQUAL);
		DataObject levelobject=persistence.get("NCMUserInput",cri);
		String level=(String)levelobject.getFirstValue("NCMUserInput","PROPERTYVALUE");
		ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
		try {
			// LoggerUtil runs with this class's loader as the thread context loader, and the
			// finally block restores the caller's loader even if a call throws.
			Thread.currentThread().setContextClassLoader(LogLevelViewController.class.getClassLoader());
			// Only the exact string "ALL" selects Level.ALL; any other stored value, for example
			// "FINE", is reapplied as INFO.
			if(level.equals("ALL"))
			{
				LoggerUtil.setLoggerLevel("com.adventnet.ncm",Level.ALL,true);
				LoggerUtil.setLoggerLevel("com.adventnet.la.util.pe",Level.ALL,true);
				LoggerUtil.setLoggerLevel("com.adventnet.fa.server.lc",Level.ALL,true);
				LoggerUtil.setLoggerLevel("com.adventnet.nms.topo",Level.ALL,true);
				LoggerUtil.setLoggerLevel("CLIOUT",Level.ALL,true); 
			} else {
				LoggerUtil.setLoggerLevel("com.adventnet.ncm",Level.INFO,true);
				LoggerUtil.setLoggerLevel("com.adventnet.la.util.pe",Level.INFO,true);
				LoggerUtil.setLoggerLevel("com.adventnet.fa.server.lc",Level.INFO,true);
				LoggerUtil.setLoggerLevel("com.adventnet.nms.topo",Level.INFO,true);
				LoggerUtil.setLoggerLevel("CLIOUT",Level.INFO,true);
			}
		} finally {
			Thread.currentThread().setContextClassLoader(currentLoader);
		}
		request.setAttribute("LOG_LEVEL",level);
		logger.log(Level.INFO, "Current LogLevel is {0}.", level);
		super.updateViewModel(viewCtx);
    }

	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception 
	{
		String msgKey="ncm.logLevelUpdateSuccess";
		boolean isSuccessMsg = true;
		try
		{
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			List logfileslist=getLogFilesList();
			// LOG_LEVEL must be a name or number that Level.parse accepts, such as "ALL" or "800".
			// A missing or unknown value makes the first Level.parse call throw before any logger
			// changes, which ends in the failure message and leaves the stored level as it was.
			String level=request.getParameter("LOG_LEVEL");
			String currentlevel=NCMServerUtil.getLogLevel();
			logger.log(Level.INFO, "Current LogLevel = {0} and the choosen LogLevel = {1}.", new Object[]{currentlevel,level });
			List loggerList = new ArrayList();
			Iterator mainItr=logfileslist.iterator();
			while(mainItr.hasNext())
			{
				List individualList=(List)mainItr.next();
				// The last name in each chain is the logger whose level is set, and the earlier
				// names are its ancestors.
				String loggerName=(String)individualList.get(individualList.size()-1);
				loggerList.add(loggerName);
				Iterator itr=individualList.iterator();
				while(itr.hasNext())
				{
					// Calling getLogger for every name in the chain makes sure each ancestor
					// logger exists before the target is configured.
					Logger.getLogger((String)itr.next());
				}
				Level inlevel=Level.parse(level);
				// This local hides the class logger only inside the loop, so the messages after
				// the loop still go to the class logger.
				Logger logger=Logger.getLogger(loggerName);
				// Handlers attached directly to the target get the same level, so a handler with a
				// stricter level does not drop records at the new level.
				Handler[] handlers=logger.getHandlers();
				if(handlers!=null)
				{
					for(int j=0,length=handlers.length;j<length;j++)
					{
						Handler temp=handlers[j];
						temp.setLevel(inlevel);
					}
				}
				logger.setLevel(Level.parse(level));
				// Direct children are read by reflection from Logger's private kids field, a list
				// of weak references. Only this one level of children is updated, not
				// grandchildren.
				Field field = Logger.class.getDeclaredField("kids");
				field.setAccessible(true);	
				ArrayList list = (ArrayList) field.get(logger);
				if (list != null){
					Iterator iter = list.iterator();
					while (iter.hasNext()) {
						WeakReference ref = (WeakReference) iter.next();
						Logger kid = (Logger) ref.get();
						// a child logger may already have been garbage collected
						if (kid != null) {
							kid.setLevel(Level.parse(level));
						}
					}
				}		
			}
			// The chosen level is stored only after every logger has been updated, so the next
			// display reads back the level now in effect.
			Criteria cri=new Criteria(new Column("NCMUserInput","PROPERTYNAME"),"LogLevel",QueryConstants.EQUAL);
			DataObject dobj=persistence.get("NCMUserInput",cri);
			Row row=dobj.getRow("NCMUserInput");
			row.set("PROPERTYVALUE",level);
			dobj.updateRow(row);
			persistence.update(dobj);
			logger.log(Level.INFO, "LogLevel is successfully updated to {0}", new Object[]{level});
			if(ImportUsersUtil.isWindows() && ImportUsersUtil.isNTLMV2()){
				NTLMV2Filter.dcChanges=true;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while setting the LOG_LEVEL", e);
			isSuccessMsg = false;
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
		}
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
	
	/**
	 * Builds six chains of logger names, each ordered from the outermost prefix to the target. The
	 * targets are com.adventnet.ncm, com.adventnet.nms.topo, com.adventnet.nms.config, CLIOUT,
	 * com.adventnet.la.util.pe and com.adventnet.fa.server.lc, and the com.adventnet.ncm chain
	 * comes first.
	 */
	private List getLogFilesList() throws Exception
	{
		String com="com";
		String adv="com.adventnet";
		List ncmlist=new ArrayList();
		ncmlist.add(com);
		ncmlist.add(adv);
		ncmlist.add(adv+".ncm");
		List topolist=new ArrayList();
		topolist.add(com);
		topolist.add(adv);
		topolist.add(adv+".nms");
		topolist.add(adv+".nms.topo");
		List configlist=new ArrayList();
		configlist.add(com);
		configlist.add(adv);
		configlist.add(adv+".nms");
		configlist.add(adv+".nms.config");
		List clilist=new ArrayList();
		// CLIOUT has no dotted prefix, so its chain holds only itself.
		clilist.add("CLIOUT");
		List sysloglist1=new ArrayList();
		sysloglist1.add(com);
		sysloglist1.add(adv);
		sysloglist1.add(adv+".la");
		sysloglist1.add(adv+".la.util");
		sysloglist1.add(adv+".la.util.pe");
		List sysloglist2=new ArrayList();
		sysloglist2.add(com);
		sysloglist2.add(adv);
		sysloglist2.add(adv+".fa");
		sysloglist2.add(adv+".fa.server");
		sysloglist2.add(adv+".fa.server.lc");
		List mainlist=new ArrayList();
		mainlist.add(ncmlist);
		mainlist.add(topolist);
		mainlist.add(configlist);
		mainlist.add(clilist);
		mainlist.add(sysloglist1);
		mainlist.add(sysloglist2);
		return mainlist;
	}
}
