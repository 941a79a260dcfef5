/*
 * Runs NTLMv2 single sign-on through a jespa HttpSecurityService on Windows installs configured
 * for NTLMv2, and lets all other requests through untouched. The service is built lazily from the
 * NCMJespaConfig table plus fixed settings, and is rebuilt whenever the shared dcChanges flag is
 * true. A request skips NTLM if it asks to, if its referer carries the skip marker, or if NTLM
 * already failed in its session. A failure before the request reaches the rest of the chain marks
 * the session as failed and sends a 401 page that redirects to the login container, and
 * generateNTLMV2Script emits the login page's redirect into the NTLM flow.
 */
package com.adventnet.ncm.importusers;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jespa.http.HttpSecurityService;
import jespa.http.HttpSecurityServletRequest;

public class NTLMV2Filter implements Filter {
	HttpSecurityService service = null;
	HttpSecurityService dummyservice = null;
	Map properties = new HashMap();
	public static Logger logger = Logger.getLogger(NTLMV2Filter.class.getName());
	/**
	 * Starts true so the first NTLM request builds the service, and setting it true again forces a
	 * rebuild. It is cleared only after a successful build, so a failed build is retried on the
	 * next request.
	 */
	public static volatile boolean dcChanges = true;
	public void init(FilterConfig config) throws ServletException {
	}

	public void initializeJespaProperties()throws ServletException{		
		try{
			// The map is replaced before the service is built, so requests running meanwhile may
			// see the new properties attribute while still using the old service.
			properties = new HashMap();
			DataObject obj = DataAccess.get("NCMJespaConfig",(Criteria)null);
			Iterator iter = obj.getRows("NCMJespaConfig");
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				String key = (String)row.get("CONFIG_KEY");
				String value = (String)row.get("CONFIG_VALUE");
				// Rows with a null key or value are skipped. The fixed entries added after the
				// loop override any table row with the same key.
				if(key != null && value != null)
					properties.put(row.get("CONFIG_KEY"), row.get("CONFIG_VALUE"));
			}
			properties.put("fallback.location","/NCMContainer.cc?SkipNV2Filter=true");
			properties.put("jespa.account.canonicalForm","3");
			// Verbose jespa logging (level 4) is used whenever the ntlm.log.level system property
			// is set at all; its value is ignored.
			if(System.getProperty("ntlm.log.level") != null)
				properties.put("jespa.log.level","4");
			else
				properties.put("jespa.log.level","1");
			// The path is built with backslashes under server.dir. If the log file cannot be
			// created, the exception aborts the whole build and dcChanges stays true.
			File file = new File(System.getProperty("server.dir")+"\\logs\\jespa.log");
			if(!file.exists()){
				file.createNewFile();
			}
			String logPath = System.getProperty("server.dir")+"\\logs\\jespa.log";
			properties.put("jespa.log.path",logPath);

			properties.put("provider.classname","com.adventnet.ncm.importusers.CustomNTLMV2SecurityProvider");
			HttpSecurityService newService = new HttpSecurityService();

			newService.init(properties);
			// The field is assigned only after init succeeds, so a failed init leaves any previous
			// service in place.
			service = newService;
			Map props = new HashMap();
			dummyservice = new HttpSecurityService();

			dummyservice.init(props);
			dcChanges = false;
		}catch(Exception ex){
			logger.log(Level.INFO,"Exception while setting properties for ntlmv2: "+ex.toString(),ex);
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, ServletException {		
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
		// This attribute is set before the bypass check, so every request through this filter
		// carries the current properties map.
		req.setAttribute("NTLMV2PROPS",properties);
		boolean bypass = false;
		try{
			// If either check throws, bypass stays false and the request goes through NTLM
			// handling.
			bypass = !ImportUsersUtil.isWindows() || !ImportUsersUtil.isNTLMV2(); // To bypass filter invocation in non NTLMV2 and non Windows scenario
		}catch(Exception ex){
			logger.log(Level.INFO,"Exception while bypassing NTLMV2Filter: "+ex.toString(),ex);
		}
		if(bypass){
			chain.doFilter(request,response);
			return;
		}
		if(dcChanges){
			synchronized(NTLMV2Filter.class){
				if(dcChanges){
					initializeJespaProperties();
				}
			}
		}
		// Set once the request goes on to the chain: the chain's own exceptions are not NTLM failures.
		final boolean[] inChain = {false};
		try{
			String header = req.getHeader("referer");
			// The referer check lets pages reached from the fallback location, which carries
			// SkipNV2Filter=true, avoid another NTLM attempt.
			if((header != null && header.indexOf("SkipNV2Filter=true") != -1) || "true".equals(req.getParameter("SkipNV2Filter")) || "true".equals(req.getSession().getAttribute("NTLMFAILED"))){
				inChain[0] = true;
				chain.doFilter(request,response);
				return;
			}
			service.doFilter(request,response,new FilterChain(){
				public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
					inChain[0] = true;
					chain.doFilter(request,response);
				}
			});
		}catch(Exception e){
			// Exceptions raised by the application chain are rethrown untouched; only failures
			// inside jespa's own handling fall back to form login.
			if(inChain[0]){
				throw e;
			}
			logger.log(Level.INFO,e.toString(),e);
			// The flag lasts for the session, so later requests and generateNTLMV2Script skip NTLM
			// from then on.
			req.getSession().setAttribute("NTLMFAILED","true");
			String url = "/NCMContainer.cc?SkipNV2Filter=true";
			sendRedirect(req,res,url);
		}
	}

	public void destroy() {
	}

	public static void sendRedirect(HttpServletRequest hreq,HttpServletResponse hres,String url) throws IOException
	{
		String URL = hres.encodeRedirectURL(url);
		// The page is sent with status 401 and redirects by script, with a meta refresh for
		// clients that have script turned off. encodeRedirectURL can append the session id for
		// clients without cookies.
		hres.setStatus(401);
		PrintWriter out = hres.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>NTLM Failed Redirecting To Login Page.</title>");
		out.println("<script language=\"javascript\">");
		out.println("<!--");
		out.println("location.replace(\"" + URL + "\");");
		out.println("//-->");
		out.println("</script>");
		out.println("<noscript>");
		out.println("<meta http-equiv=\"Refresh\" content=\"0; URL=" + URL.toString() + "\">");
		out.println("</noscript>");
		out.println("</head>");
		out.println("<body>");
		out.println(new StringBuilder().append("NTLM Failed Redirecting To Login Page..").toString());
		out.println("</body>");
		out.println("</html>");
		hres.flushBuffer();
	}
	
	public static String generateNTLMV2Script(HttpServletRequest request){
		String lurl = "j_security_check";
		StringBuffer returnString = new StringBuffer();
		// Once NTLM has failed in this session, no script is emitted and the login page stays on
		// form login.
		if("true".equals(request.getSession().getAttribute("NTLMFAILED"))){
			return "";
		}
		if(request instanceof HttpSecurityServletRequest){
			returnString.append("Please Wait.................. Authenticating via NTLM");
		}
		// Example: a request with ntlmv2=true gets a script that goes to
		// /j_security_check?ntlmv2=true; any other request goes to
		// /ntlmv2?redirectURL=j_security_check. The wait text appears only when jespa has wrapped
		// the request.
		if("true".equals(request.getParameter("ntlmv2"))){
			returnString.append("<script>location.href='/"+lurl+"?ntlmv2=true';</script>");
		}else{
			returnString.append("<script>location.href='/ntlmv2?redirectURL="+lurl+"';</script>");
		}
		return returnString.toString();
	}
}
