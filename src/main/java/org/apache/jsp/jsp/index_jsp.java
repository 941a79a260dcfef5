/*
 * Renders the main console page: a full screen with top band, links, message-board badge, alerts,
 * search view and main content area when the request has no showModule parameter, or a smaller
 * module page with status messages and default content when it does. A single _jspService call
 * writes all markup to the page's JspWriter. Along the way it updates the PERSONALIZE session flag
 * and writes a login audit entry once per session, using a marker stored in DOMAINNAME. The
 * private _jspx_meth_ helpers each run one custom tag and return true when the tag asks to skip
 * the rest of the page, and _jspService then returns at once. _jspInit must run first, because
 * every tag handler is passed the annotation processor it stores.
 */
package org.apache.jsp.jsp;

import com.adventnet.client.view.dynamiccontentarea.web.DefaultDynamicContentTag;
import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaTag;
import com.adventnet.client.view.web.ShowViewTag;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.syslog.service.SyslogServer;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.messageboard.MessageBoardAlertUtil;
import com.adventnet.ncm.plugin.util.GenUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.el.ExpressionFactory;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.struts.taglib.bean.WriteTag;
import org.apache.struts.taglib.html.MessagesTag;
import org.apache.struts.taglib.logic.MessagesPresentTag;

/**
 * Servlet for the console index page; the dependants list lets the container know this page
 * includes two fragment files.
 */
public final class index_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * One factory is shared by all instances; it hands out and takes back the PageContext for each
   * request.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Paths of the fragments included into this page, returned by getDependants so that a change to
   * either fragment can be detected.
   */
  private static List _jspx_dependants;

  static {
    _jspx_dependants = new ArrayList(2);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
    _jspx_dependants.add("/jsp/NCMStatus.jspf");
  }

  /**
   * Both fields are set once in _jspInit and only read afterwards.
   */
  private ExpressionFactory _el_expressionfactory;
  /**
   * Taken from a servlet context attribute keyed by the class name; every tag handler below is
   * passed to postConstruct and preDestroy with this value.
   */
  private AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Must run before the first request, since _jspService and every tag helper read these two
   * fields.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  /**
   * Returns an empty string for null, and otherwise replaces the five HTML-special characters one
   * by one. For example, a"b<c becomes a&quot;b&lt;c. Its only caller is the host name placed in
   * the external logout URL.
   */
  private static String escapeAttribute(String value) {
    if (value == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * The response is built in a fixed order: session flags and the audit entry first, then either
   * the full-page branch or the module branch, with every tag helper checked for a page skip. The
   * catch and finally blocks handle errors and release the page context on every exit, including
   * early returns.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html");
      // Arguments: no error page, session required, 8192-byte buffer, autoflush on. The page
      // context supplies session, application, config and out.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
      out.write('\n');

	// The request must carry a ViewContext under VIEW_CTX. THEME_DIR is the prefix for every
	// top-band image path written below.
	ViewContext vc = (ViewContext)request.getAttribute("VIEW_CTX");
	String vcUniqueId = vc.getUniqueId();
	String THEME_DIR = (String)request.getAttribute("THEME_DIR");
	String REF_ID = vc.getReferenceId();

	// Only the exact values TRUE and FALSE change the session flag. Any other value, or no
	// parameter, leaves the stored PERSONALIZE value as it is.
	if ((request.getParameter("PERSONALIZE") != null)
	 			&& request.getParameter("PERSONALIZE").equals("TRUE"))
	{
				session.setAttribute("PERSONALIZE", "TRUE");

	}
	if ((request.getParameter("PERSONALIZE") != null)
	  		&& request.getParameter("PERSONALIZE").equals("FALSE"))
	{
				session.setAttribute("PERSONALIZE", "FALSE");
	}

      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
 // Without showModule the full console frame is written; with it the else branch further down
 // writes a standalone module page instead.
 if(  request.getParameter("showModule") == null)  { 
      out.write("\n\n<script>\n// overwriting overlib values.\nol_wrap = 1;\nol_fgcolor=\"#FFFFe7\";\nol_bgcolor=\"#000000\";\nol_cellpad=4;\nol_height=2;\n</script>\n\n");

    // Boolean.parseBoolean returns false for a missing property or any text other than true (case
    // ignored), so the page is treated as non-standalone by default.
    boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
    String webServerPort = "";
    String opmProtocol = "";
  	String serverName = "";
  		  	
    String purchaseLink = I18N.getMsg("jsp.index.PurchaseLink");
    String quotesLink = I18N.getMsg("jsp.index.GetQuoteLink");
    
    
	// Only in non-standalone mode are these filled; they build the absolute logout URL further
	// down. In standalone mode they stay empty and go unused.
	if(!isStandAlone)
	{
	    webServerPort = GenUtil.getProperty("WEBSERVER_PORT");
	    opmProtocol = GenUtil.getProperty("OPM_PROTOCOL");
		serverName=request.getServerName();
	}
	String productName = NCMMessageUtil.getInstance().getProductName();
	String productLogo = NCMMessageUtil.getInstance().getProductLogo();
	// getUserPrincipal is called without a null check, so this page expects an authenticated
	// request.
	String userName = request.getUserPrincipal().getName();
	String IPAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
	String domainName = (String) session.getAttribute("DOMAINNAME");
	boolean isOEM = NCMMessageUtil.getInstance().getHideLinks();
	String showAlert = "hide";

	// DOMAINNAME holds the login source until the first audit. LOCAL, LDAP and any other value
	// except the marker each write one audit entry and are then replaced by S_USER_AUDIT__, so
	// later requests in the same session write nothing. Example: DOMAINNAME "corp" reaches the
	// third branch, is audited as an AD login and becomes the marker. A null DOMAINNAME skips
	// auditing altogether.
	if(domainName != null && domainName.equals("LOCAL")) {
		ImportUsersUtil.userAudit(userName, I18N.getMsg("jsp.commonstr.NA"), IPAddress,I18N.getMsg("jsp.index.UserLoggedIn") + productName,I18N.getMsg("jsp.index.AuthenticatedBy") + productName+I18N.getMsg("jsp.index.Authentication"));
		session.setAttribute("DOMAINNAME", "S_USER_AUDIT__");
		// UNPACK is cleared together with the marker in each of the three audit branches.
		session.setAttribute("UNPACK", null);
	}else if(domainName != null && domainName.equals("LDAP")){
		ImportUsersUtil.userAudit(userName, I18N.getMsg("jsp.commonstr.NA"), IPAddress,I18N.getMsg("jsp.index.UserLoggedInLDAP"),I18N.getMsg("jsp.index.AuthenticatedByLDAPAuthentication"));
		session.setAttribute("DOMAINNAME", "S_USER_AUDIT__");
		session.setAttribute("UNPACK", null);

	}
	else if ((domainName != null) && (!domainName.equals("S_USER_AUDIT__"))) {
		ImportUsersUtil.userAudit(userName, I18N.getMsg("jsp.commonstr.NA"), IPAddress,I18N.getMsg("jsp.index.UserLoggedInAD"),I18N.getMsg("jsp.index.AuthenticatedByADAuthentication"));
		session.setAttribute("DOMAINNAME", "S_USER_AUDIT__");
		session.setAttribute("UNPACK", null);
	}

      out.write("\n\n\n\n\n\n<div class=\"topband\">\n    <div class=\"logo_pos\"> <img src=\"");
      out.print(request.getContextPath());
      out.print(productLogo);
      out.write("\" > </div>\n  <div class=\"toplinks\">\n      ");

     // The help link is written only in standalone mode.
     if(isStandAlone){
		  
      out.write("\n\n     <img src=\"");
      out.print(THEME_DIR);
      out.write("/images/help_top.gif\" border=\"0\" align=\"absbottom\" style=\"margin-left:12px;margin-right:2px;\"/><a href=\"/help\" target=\"_new\">");
      out.print(I18N.getMsg("jsp.index.Help"));
      out.write("</a>\n      ");
  			}
  
      out.write('\n');

    	// Register and About links appear only for an Administrator who is not the demo user.
    	// Register also requires links not to be hidden, unless the OEM build flag is set. About
    	// requires that neither the OEM build flag nor the hide-links setting is on.
    	if(request.isUserInRole("Administrator") && !NCMClientUtil.isDemo(request.getUserPrincipal().getName())) {
    		
    		if(!isOEM || NCMClientUtil.IS_OEM_BUILD){
    		 
      out.write("\n\t<img src=\"");
      out.print(THEME_DIR);
      out.write("/images/register_top.gif\" border=\"0\" align=\"absmiddle\" style=\"margin-right:2px;\"/><a href=\"javascript:void(null)\" onClick=\"window.open('NCMLicenseView.cc','_newresource','width=650,height=460')\">");
      out.print(I18N.getMsg("jsp.index.Register"));
      out.write("</a >\n");
   }
   

  		if(!NCMClientUtil.IS_OEM_BUILD && !NCMClientUtil.isDemo(request.getUserPrincipal().getName()) && !isOEM){
  		
      out.write("\n<img src=\"");
      out.print(THEME_DIR);
      out.write("/images/about_top.gif\" border=\"0\" align=\"absmiddle\" style=\"margin-right:2px;\"/><a href=\"javascript:void(null)\" onClick=\"window.open('NCMAboutView.cc','_newresource','width=500,height=485')\">");
      out.print(I18N.getMsg("jsp.index.About"));
      out.write("</a >\n\n    ");

			// In standalone mode the feedback label comes from I18N; otherwise the fixed English
			// word Feedback is used.
			if(isStandAlone){
		
      out.write("\n\n\t<img src=\"");
      out.print(THEME_DIR);
      out.write("/images/personalize.gif\" border=\"0\" align=\"absmiddle\" style=\"margin-right:2px;\"/><a href=\"http://vendor.example/products/deviceexpert/request-support.html\" target=\"_blank\">");
      out.print(I18N.getMsg("jsp.index.Feedback"));
      out.write("</a >\n        ");

			}
			else{
			
      out.write("\n            <img src=\"");
      out.print(THEME_DIR);
      out.write("/images/personalize.gif\" border=\"0\" align=\"absmiddle\" style=\"margin-right:2px;\"/><a href=\"http://www.vendor.example/products/device-expert/request-support.html\" target=\"_blank\">Feedback</a > ");
      out.write("\n        ");

			}
 }}
		if(isStandAlone){
  
      out.write("\n    <img src=\"");
      out.print(THEME_DIR);
      out.write("/images/logout_top.gif\" border=\"0\" align=\"absmiddle\" style=\"margin-right:2px;\" /><a href=\"NCMLogout.do\">");
      out.print(I18N.getMsg("jsp.index.Logout"));
      out.write("<strong>[</strong>");
      out.print(request.getUserPrincipal().getName());
      out.write("<strong>]</strong></a>\n   ");

		}else {
  
      out.write("\n   \n   <img src=\"");
      out.print(THEME_DIR);
      out.write("/images/logout_top.gif\" border=\"0\" align=\"absmiddle\" style=\"margin-right:2px;\" /><a href=\"");
      out.print(opmProtocol);
      out.write("://");
      out.print(escapeAttribute(serverName));
      out.write(':');
      out.print(webServerPort );
      out.write("/Logout.do\">Logout <strong>[</strong>");
      out.print(request.getUserPrincipal().getName());
      out.write("<strong>]</strong></a> \n   \n\n   ");
 }
	
      out.write("    \n  </div>\n  ");
  // Purchase and Get Quote buttons need a pending license message, a non-OEM, non-demo server and
  // standalone mode.
  if((NCMClientUtil.isAnyMsgToDisplay())&& !NCMClientUtil.IS_OEM_BUILD && !NCMServerUtil.IS_DEMO && isStandAlone){
       
      out.write("\n       \n  <div class=\"yelbutton\"><a href=\"");
      out.print( purchaseLink);
      out.write("\" target=\"_new\" style=\"float:right;color:#000\">");
      out.print(I18N.getMsg("jsp.index.Purchase"));
      out.write("</a></div>\n  <div class=\"grbutton\"><a href=\"");
      out.print( quotesLink);
      out.write("\" target=\"_new\" style=\"float:right;color:#000\">");
      out.print(I18N.getMsg("jsp.index.GetQuote"));
      out.write("</a></div>\n\t");

	}

      out.write("\n\t\n</div>\n<div class=\"topbg\">\n\t<div class=\"tabs_pos\">");
      // A true result means the tag returned SKIP_PAGE, so no more markup is written; the finally
      // block still releases the page context.
      if (_jspx_meth_client_005fshowView_005f0(_jspx_page_context))
        return;
      out.write("</div>\n        ");
  
        // The tab is shown unless the property is set to something other than true (case ignored).
        String value = System.getProperty("ncm.showMessageBoard", "true");
        Boolean showMessageBoardTab = true;
        if (value != null) {
        showMessageBoardTab = Boolean.valueOf(value);
        }
		if (showMessageBoardTab) {
		    Long userId = ImportUsersUtil.getUserId(request.getUserPrincipal().getName());
	    String tip = null;
	    String styleName = "alrbg";
	    // Roles are checked from highest to lowest, so a user in several roles gets the first
	    // match. A user in none of the three keeps the Administrator default for the unread count.
	    String userRole = "Administrator";
	    if (request.isUserInRole("Administrator")) {
        userRole = "Administrator";
        } else if (request.isUserInRole("PowerUser")) {
        userRole = "PowerUser";
        } else if (request.isUserInRole("Operator")) {
        userRole = "Operator";
        }
	    Integer unreadCount = MessageBoardAlertUtil.getUnreadMsgCount(userId, userRole);
	    // A nonzero count is shown in a visible badge. At zero the badge is hidden unless no
	    // internet connection is found; then it is shown again with a bold exclamation mark as its
	    // text.
	    if (unreadCount != 0) {
        tip = String.valueOf(unreadCount);
        } else {
        styleName = "hide";
        boolean isInternetAvailable = HttpUtil.IsInternetConnectionAvailable();
		// no unread messages: show a warning marker when there is no internet connection
		if(!isInternetAvailable)
		{
		styleName = "alrbg";
		tip = "<b>!</b>";
		}
        }
        
        
      out.write("\n\n            <a onclick=\"showURLInDialog('MessageBoardView.cc?IS_ALL_TO_SHOW=false','width=606,dialogBoxType=EmptyDialogBox,position=relative,title=Messages,closeOnBodyClick=yes,left=-522px,top=20px')\" class=\"msgboxImg\" style=\"top:69px;right:305px;position:absolute\"><span id=\"msgSpan\"  class=\"");
      out.print(styleName);
      out.write("\">");
      out.print(tip);
      out.write("</span></a>\n\n");

		}
		 
      out.write("\n\n\n\n\t");
	  
      out.write("\n\n<div class=\"links\" onclick=\"showURLInDialog('NCMQuickLinksView.cc','dialogBoxType=EmptyDialogBox,position=relative,title=Quick Links,closeOnBodyClick=yes,left=-130,top=20');\"><span>  ");
      out.print(I18N.getMsg("ncm.vct.Links"));
      out.write(" </span></div>\n\n");

// isOperator is true for a PowerUser who is not an Administrator. Only PowerUser members are
// checked. The first argument is !isOperator, so an Administrator who is also a PowerUser passes
// true and a plain PowerUser passes false. Any positive count switches the alert div from hide to
// alert_link.
boolean isOperator = (!request.isUserInRole("Administrator") && request.isUserInRole("PowerUser"));
		if(request.isUserInRole("PowerUser")){
			String currentUserName = request.getUserPrincipal().getName();
			int requestCount = NCMUserMgmtUtil.getInstance().getUploadRequestCount(!isOperator,currentUserName);
			if(requestCount > 0 ){
				showAlert = "alert_link";
			}
		}

      out.write("\n<div id=\"alert_div\" class=\"");
      out.print(showAlert);
      out.write("\" title='");
      out.print(I18N.getMsg("jsp.commonstr.Alerts"));
      out.write("'><img onmouseout=\"document.getElementById('alert_img').src='");
      out.print(request.getContextPath());
      out.write("/images/alerts.gif';\" onmouseover=\"document.getElementById('alert_img').src='");
      out.print(request.getContextPath());
      out.write("/images/alerts_animated.gif';\" class=\"alert_link\" id=\"alert_img\" onClick=\"showURLInDialog('NCMAlertsView.cc','dialogBoxType=EmptyDialogBox,position=relative,title='+'");
      out.print(I18N.getMsg("jsp.commonstr.Alerts"));
      out.write("'+',closeOnBodyClick=yes,left=-100');\" src=\"");
      out.print(request.getContextPath());
      out.write("/images/alerts.gif\"/>\n</div>\n\n\n");

	  
      out.write("\n\n\t<div class=\"advanced_bg\">");
      // Renders the search view inside the advanced band; a page skip ends the response here as
      // with the main tab view.
      if (_jspx_meth_client_005fshowView_005f1(_jspx_page_context))
        return;
      out.write("</div>\n\n</div>\n\n\n\n\n");
// The popup container div is written only in standalone mode.
if(isStandAlone){
      out.write("\n<div id=\"showPopupDiv\"></div>\n");
}
      out.write('\n');
// The syslog warning link is shown only to Administrators, and only while
// SyslogServer.overflowingHostProp is non-empty.
if (request.isUserInRole("Administrator") && !SyslogServer.overflowingHostProp.isEmpty()) {

Long currTime = System.currentTimeMillis();

      out.write("\n<div class=\"syslog_msg\">\n<a href=\"javascript:showURLInDialog('NCMSyslogWarningView.cc?','width=750,height=250,title='+'");
      out.print(I18N.getMsg("ncm.SyslogWarning"));
      out.write("'+',modal=no')\" onclick=\"openWarningDialog();\" >");
      out.print(I18N.getMsg("ncm.syslogMsgOverflowing"));
      out.write("</a>\n</div>\n");
 }
      out.write("\n\n<div>\n");
// Without isDeviceDetails the main content area is rendered. With it, a script opens the device
// compliance view for the IPADDRESS parameter. The first resource id returned for that address is
// used, and the id stays a single space when no address is given. An empty result list makes
// get(0) throw, which the outer catch passes to handlePageException.
if(request.getParameter("isDeviceDetails") == null){
      out.write('\n');
      if (_jspx_meth_client_005fdynamicContentArea_005f0(_jspx_page_context))
        return;
      out.write('\n');
}else{
String ipaddr = request.getParameter("IPADDRESS");
String resourceid = " ";
          if(ipaddr != null){
          List cslist = NCMCredentialUtil.getInstance().getResourceIdsForIpAddresses(new String[]{ipaddr});
          Long resourceId =(Long)cslist.get(0);
		  resourceid = resourceId.toString();
          }

      out.write("\n<script>\nopenURL(\"DeviceComplianceAction.ma?RESOURCEID=\"+'");
      out.print(resourceid);
      out.write("'+\"&SELECTEDVIEW=NCMDevicePropertiesView\"); //No I18N\n</script>\n\n\n\n");
}

      out.write('\n');
 
      out.write("  ");
 // The license message shows in both modes, unlike the buttons above, which also required
 // standalone mode. The AMS message additionally needs showAMSMessage to return true.
 if(NCMClientUtil.isAnyMsgToDisplay()&& !NCMClientUtil.IS_OEM_BUILD && !NCMServerUtil.IS_DEMO ){
           
      out.write("\n\t\t\t<div class=\"license_msg1\">\n            <a href=\"");
      out.print( purchaseLink);
      out.write("\" target=\"_new\">");
      out.print(NCMClientUtil.getMsgToDisplay());
      out.write("</a>\n\t</div>\n ");
 } if(NCMClientUtil.isAMSMsgToDisplay() && NCMClientUtil.showAMSMessage()&& !NCMClientUtil.IS_OEM_BUILD && !NCMServerUtil.IS_DEMO){
               
      out.write("\n       \n       <div class=\"license_msg\">\n       ");
      out.print(NCMClientUtil.getAMSMsgToDisplay());
      out.write("\n       </div>\n       \t\n       ");
 }if(NCMServerUtil.IS_DEMO){
      out.write("\n    <div style=\"cursor: pointer; position: absolute; top: 5px; right: 500px;\">\n\n ");
if(isStandAlone){
      out.write("\n\n        <img border=\"0\" align=\"absmiddle\" onclick=\"javascript:window.open('http://vendor.example/products/device-expert/download.html?demo')\" src=\"");
      out.print(request.getContextPath());
      out.write("/images/download_now.gif\"/>\n  \n ");
}else {
      out.write("\n  <img border=\"0\" align=\"absmiddle\" onclick=\"javascript:window.open('http://vendor.example/products/opmanager/network-configuration-management.html')\" src=\"");
      out.print(request.getContextPath());
      out.write("/images/download_now.gif\"/> \n        \n ");
}
      out.write("\n \n</div>\n\n<div style=\"cursor: pointer; position: absolute; top: 37px; right: 10px;\">\n");
if(isStandAlone){
      out.write("\n     <img border=\"0\" align=\"absmiddle\" onclick=\"javascript:window.open('");
      out.print( purchaseLink);
      out.write("')\" src=\"");
      out.print(request.getContextPath());
      out.write("/images/buy_now.gif\"/>\n");
}else {
      out.write("\n    <img border=\"0\" align=\"absmiddle\" onclick=\"javascript:window.open('");
      out.print( purchaseLink);
      out.write("')\" src=\"");
      out.print(request.getContextPath());
      out.write("/images/buy_now.gif\"/>\n");
}
}
      // The script keeps the loading and message boxes 2px below the scroll position once the page
      // is scrolled past 95px, and at 95px otherwise.
      out.write("\n\n    </div>\n\n<div id=\"mc_loading\" class=\"mcLoaded\">");
      out.print(I18N.getMsg("jsp.commonstr.Loading"));
      out.write("...</div>     \n<script>\n       var msg_obj=document.getElementById(\"msg_float\");\n       var mc_l_obj=document.getElementById(\"mc_loading\");\n     </script>\n     <script>\n       window.onscroll = function ()\n        {\n          if (document.body.scrollTop > 95 || self.pageYOffset > 95)\n           {\n             mc_l_obj.style.position = 'absolute';\n             mc_l_obj.style.top = document.body.scrollTop+2+'px';\n             msg_obj.style.position = 'absolute';\n             msg_obj.style.top = document.body.scrollTop+2+'px';\n           }else if (document.body.scrollTop <= 95 || self.pageYOffset <= 95) {\n             mc_l_obj.style.position = 'absolute';\n             mc_l_obj.style.top = '95px';\n             msg_obj.style.position = 'absolute';\n             msg_obj.style.top = '95px';\n           }\n        }\n    </script>\n\n");
 }else   { 
      // Module mode writes its own html and body with a smaller style and an AJAX handler. Status
      // 5 puts STATUS_MESSAGE, with an error icon, into messagediv; status 4 runs the response
      // scripts.
      out.write("\n \t <html>\n \t <style>\n \t .mcLoading {\n \t         position:absolute;\n \t         top:2px;\n \t         right:10px;\n \t         text-align:center;\n \t         z-index:1000;\n \t         background:#a50000;    \n \t         font:11px Verdana,Arial;\n \t         color:#FFFFFF;\n \t         line-height:18px;\n \t     padding:0px 10px 0px 10px;\n \t }\n \t \n \t </style>\n \t <script>\n \t  function showAjaxErrorMessage(response,reqOptions)      \n \t  {      \n \t      var opstatus = response.opStatus;  \n \t      //opstatus 4 = success      \n \t      //opstatus 5 = failure      \n \t      if(opstatus == 5)  \n \t      {  \n \t          document.getElementById('messagediv').className = \"gmessage\";  \n \t          document.getElementById('messagediv').style.visibility = \"visible\";    \n \t          var respMsg = response.getResponsePart(\"STATUS_MESSAGE\");      \n \t          respMsg = \"<img src='/ncm/images/error.gif' border='0' style='margin-right:3px;'>&nbsp;&nbsp;\" + respMsg;      \n \t          document.getElementById('messagediv').innerHTML = respMsg;      \n \t      }  \n \t      if(opstatus == 4)  \n \t      {  \n \t          response.invokeScripts();      \n \t      }  \n \t  }\n \t \n \t \n \t         </script>        \n \t         <body>        \n \t <div id=\"showPopupDiv\"></div>  \n \t <div id=\"mc_loading\" class=\"mcLoaded\">Loading...</div>\n \t <div id=\"msg_float\" class=\"msgfloat_module\">");
      out.write("\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n\n\n\n\n\n\n\n\n\n\n\n");

 // A message in NCM_MSG_KEY takes priority. The presence of NCM_SUCCESS_MSG, whatever its value,
 // picks the information icon over the error icon. The text is placed inside a JavaScript string
 // literal and faded out afterwards.
 String ms_string = (String)request.getAttribute("NCM_MSG_KEY");
 String msg = null;
 boolean is_success_msg = false;
 if (request.getAttribute("NCM_SUCCESS_MSG") != null){
 	is_success_msg=true;
 }

 if(ms_string !=null){
	if (is_success_msg){
  		msg = ms_string;
      out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n\t\n        var respMsg = \"");
      out.print(msg);
      out.write("\"; \n        respMsg = \"<img src=\\\"");
      out.print(request.getContextPath());
      out.write("/images/information.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n");

	}else {
          msg = ms_string;
          
      out.write("\n<div id=\"message\" class=\"gmessage\"></div>\n<script>\n        var respMsg = \"");
      out.print(msg);
      out.write("\"; \n        respMsg = \"<img src=\\\"");
      out.print(request.getContextPath());
      out.write("/images/error.gif\\\" border=\\\"0\\\" style=\\\"margin-right:3px;\\\">&nbsp;&nbsp;\" + respMsg;\n        document.getElementById('message').style.visibility = \"visible\";\n        document.getElementById('message').innerHTML = respMsg;\n\tMCEffect.FadeOut('message');\n</script>\n  ");
          		 }
	}		

   else{
  
      out.write('\n');
  			// Struts messages are used only when no NCM_MSG_KEY message exists and the
  			// ACTION_MESSAGE request attribute is set.
  			if (request.getAttribute("org.apache.struts.action.ACTION_MESSAGE")  != null ){
 				
      out.write("\n\n<div id=\"message\" class=\"gmessage\">\n");
      //  logic:messagesPresent
      MessagesPresentTag _jspx_th_logic_005fmessagesPresent_005f0 = new MessagesPresentTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_005fmessagesPresent_005f0);
      _jspx_th_logic_005fmessagesPresent_005f0.setPageContext(_jspx_page_context);
      _jspx_th_logic_005fmessagesPresent_005f0.setParent(null);
      _jspx_th_logic_005fmessagesPresent_005f0.setMessage("true");
      int _jspx_eval_logic_005fmessagesPresent_005f0 = _jspx_th_logic_005fmessagesPresent_005f0.doStartTag();
      if (_jspx_eval_logic_005fmessagesPresent_005f0 != Tag.SKIP_BODY) {
        int evalDoAfterBody;
        do {
          out.write('\n');
          //  logic:messagesPresent
          MessagesPresentTag _jspx_th_logic_005fmessagesPresent_005f1 = new MessagesPresentTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_005fmessagesPresent_005f1);
          _jspx_th_logic_005fmessagesPresent_005f1.setPageContext(_jspx_page_context);
          _jspx_th_logic_005fmessagesPresent_005f1.setParent(_jspx_th_logic_005fmessagesPresent_005f0);
          _jspx_th_logic_005fmessagesPresent_005f1.setMessage("true");
          _jspx_th_logic_005fmessagesPresent_005f1.setProperty("ncm.success");
          int _jspx_eval_logic_005fmessagesPresent_005f1 = _jspx_th_logic_005fmessagesPresent_005f1.doStartTag();
          if (_jspx_eval_logic_005fmessagesPresent_005f1 != Tag.SKIP_BODY) {
            int evalDoAfterBody1;
            do {
              out.write("\n<img  src=\"");
              out.print(request.getContextPath());
              out.write("/images/information.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
              evalDoAfterBody1 = _jspx_th_logic_005fmessagesPresent_005f1.doAfterBody();
            } while (evalDoAfterBody1 == IterationTag.EVAL_BODY_AGAIN);
          }
          // Each tag ends the same way: on SKIP_PAGE it is released, passed to preDestroy and the
          // method returns. Otherwise it is released and destroyed before the next tag starts.
          if (_jspx_th_logic_005fmessagesPresent_005f1.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_th_logic_005fmessagesPresent_005f1.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fmessagesPresent_005f1);
            return;
          }
          _jspx_th_logic_005fmessagesPresent_005f1.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fmessagesPresent_005f1);
          out.write(' ');
          //  logic:messagesPresent
          MessagesPresentTag _jspx_th_logic_005fmessagesPresent_005f2 = new MessagesPresentTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_005fmessagesPresent_005f2);
          _jspx_th_logic_005fmessagesPresent_005f2.setPageContext(_jspx_page_context);
          _jspx_th_logic_005fmessagesPresent_005f2.setParent(_jspx_th_logic_005fmessagesPresent_005f0);
          _jspx_th_logic_005fmessagesPresent_005f2.setMessage("true");
          _jspx_th_logic_005fmessagesPresent_005f2.setProperty("ncm.failure");
          int _jspx_eval_logic_005fmessagesPresent_005f2 = _jspx_th_logic_005fmessagesPresent_005f2.doStartTag();
          if (_jspx_eval_logic_005fmessagesPresent_005f2 != Tag.SKIP_BODY) {
            int evalDoAfterBody1;
            do {
              out.write("\n<img src=\"");
              out.print(request.getContextPath());
              out.write("/images/error.gif\" border=\"0\" style=\"margin-right:3px;\">\n");
              evalDoAfterBody1 = _jspx_th_logic_005fmessagesPresent_005f2.doAfterBody();
            } while (evalDoAfterBody1 == IterationTag.EVAL_BODY_AGAIN);
          }
          if (_jspx_th_logic_005fmessagesPresent_005f2.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_th_logic_005fmessagesPresent_005f2.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fmessagesPresent_005f2);
            return;
          }
          _jspx_th_logic_005fmessagesPresent_005f2.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fmessagesPresent_005f2);
          out.write("</td>\n");
          //  html:messages
          MessagesTag _jspx_th_html_005fmessages_005f0 = new MessagesTag();
          AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_html_005fmessages_005f0);
          _jspx_th_html_005fmessages_005f0.setPageContext(_jspx_page_context);
          _jspx_th_html_005fmessages_005f0.setParent(_jspx_th_logic_005fmessagesPresent_005f0);
          _jspx_th_html_005fmessages_005f0.setId("display");
          _jspx_th_html_005fmessages_005f0.setMessage("true");
          _jspx_th_html_005fmessages_005f0.setProperty("ncm.message");
          int _jspx_eval_html_005fmessages_005f0 = _jspx_th_html_005fmessages_005f0.doStartTag();
          if (_jspx_eval_html_005fmessages_005f0 != Tag.SKIP_BODY) {
            String display = null;
            // If the tag returns anything other than EVAL_BODY_INCLUDE, output goes to a pushed
            // BodyContent until popBody restores out. Skipping the pop would leave later markup in
            // the tag's buffer.
            if (_jspx_eval_html_005fmessages_005f0 != Tag.EVAL_BODY_INCLUDE) {
              out = _jspx_page_context.pushBody();
              _jspx_th_html_005fmessages_005f0.setBodyContent((BodyContent) out);
              _jspx_th_html_005fmessages_005f0.doInitBody();
            }
            // The messages tag stores each message under display before each pass, so the variable
            // is read again after every doAfterBody.
            display = (String) _jspx_page_context.findAttribute("display");
            int evalDoAfterBody1;
            do {
              out.write('\n');
              // bean:write prints the current display value; its helper receives the messages tag
              // as parent.
              if (_jspx_meth_bean_005fwrite_005f0(_jspx_th_html_005fmessages_005f0, _jspx_page_context))
                return;
              out.write(' ');
              evalDoAfterBody1 = _jspx_th_html_005fmessages_005f0.doAfterBody();
              display = (String) _jspx_page_context.findAttribute("display");
            } while (evalDoAfterBody1 == IterationTag.EVAL_BODY_AGAIN);
            if (_jspx_eval_html_005fmessages_005f0 != Tag.EVAL_BODY_INCLUDE) {
              out = _jspx_page_context.popBody();
            }
          }
          if (_jspx_th_html_005fmessages_005f0.doEndTag() == Tag.SKIP_PAGE) {
            _jspx_th_html_005fmessages_005f0.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_html_005fmessages_005f0);
            return;
          }
          _jspx_th_html_005fmessages_005f0.release();
          AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_html_005fmessages_005f0);
          out.write('\n');
          evalDoAfterBody = _jspx_th_logic_005fmessagesPresent_005f0.doAfterBody();
        } while (evalDoAfterBody == IterationTag.EVAL_BODY_AGAIN);
      }
      if (_jspx_th_logic_005fmessagesPresent_005f0.doEndTag() == Tag.SKIP_PAGE) {
        _jspx_th_logic_005fmessagesPresent_005f0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fmessagesPresent_005f0);
        return;
      }
      _jspx_th_logic_005fmessagesPresent_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fmessagesPresent_005f0);
      out.write("</div>\n\n<script>\nMCEffect.FadeOut('message');\n</script>\n");

	}
				
      out.write('\n');

}
      out.write('\n');
      // messagediv is the element that showAjaxErrorMessage fills on a failed AJAX call; it starts
      // hidden.
      out.write("\n<div align=\"center\" style=\"padding-bottom:2px;\"> <div id='messagediv' align='center' class='hide'></div></div>\n<script>\nMCEffect.FadeOut('messagediv');\n</script>\n");
      out.write("</div>\n \t <table width=\"100%\" >\n \t <tr><td>\n \t <div class=\"dacDiv_module\">\n \t         ");
      // The default content tile is written before the unnamed content area; either one may end
      // the page.
      if (_jspx_meth_client_005fdefaultDynamicContent_005f0(_jspx_page_context))
        return;
      if (_jspx_meth_client_005fdynamicContentArea_005f1(_jspx_page_context))
        return;
      out.write("\n \t </div>\n \t </td></tr></table>\n \t </body></html>\n \t \n \t ");
 } 
      out.write('\n');
    } catch (Throwable t) {
      // SkipPageException means a tag ended the page on purpose, so nothing more is done. For
      // other errors out is reset to the original writer, since a body may still be pushed. Its
      // buffer is cleared when it has one, and the error is handed to handlePageException if a
      // page context exists.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit path, including the early returns after a page skip.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Renders the NCMMainTab view with no parent tag; returns true only when its doEndTag returns
   * SKIP_PAGE, after releasing the handler.
   */
  private boolean _jspx_meth_client_005fshowView_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  client:showView
    ShowViewTag _jspx_th_client_005fshowView_005f0 = new ShowViewTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f0);
    _jspx_th_client_005fshowView_005f0.setPageContext(_jspx_page_context);
    _jspx_th_client_005fshowView_005f0.setParent(null);
    _jspx_th_client_005fshowView_005f0.setViewName("NCMMainTab");
    int _jspx_eval_client_005fshowView_005f0 = _jspx_th_client_005fshowView_005f0.doStartTag();
    if (_jspx_th_client_005fshowView_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_client_005fshowView_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f0);
      return true;
    }
    _jspx_th_client_005fshowView_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f0);
    return false;
  }

  /**
   * Same steps as the main tab helper, for the NCMSearchView view.
   */
  private boolean _jspx_meth_client_005fshowView_005f1(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  client:showView
    ShowViewTag _jspx_th_client_005fshowView_005f1 = new ShowViewTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f1);
    _jspx_th_client_005fshowView_005f1.setPageContext(_jspx_page_context);
    _jspx_th_client_005fshowView_005f1.setParent(null);
    _jspx_th_client_005fshowView_005f1.setViewName("NCMSearchView");
    int _jspx_eval_client_005fshowView_005f1 = _jspx_th_client_005fshowView_005f1.doStartTag();
    if (_jspx_th_client_005fshowView_005f1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_client_005fshowView_005f1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f1);
      return true;
    }
    _jspx_th_client_005fshowView_005f1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fshowView_005f1);
    return false;
  }

  /**
   * Renders the content area named MainDAC, used in the full page when no device details are
   * requested.
   */
  private boolean _jspx_meth_client_005fdynamicContentArea_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  client:dynamicContentArea
    DynamicContentAreaTag _jspx_th_client_005fdynamicContentArea_005f0 = new DynamicContentAreaTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_client_005fdynamicContentArea_005f0);
    _jspx_th_client_005fdynamicContentArea_005f0.setPageContext(_jspx_page_context);
    _jspx_th_client_005fdynamicContentArea_005f0.setParent(null);
    _jspx_th_client_005fdynamicContentArea_005f0.setName("MainDAC");
    int _jspx_eval_client_005fdynamicContentArea_005f0 = _jspx_th_client_005fdynamicContentArea_005f0.doStartTag();
    if (_jspx_th_client_005fdynamicContentArea_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_client_005fdynamicContentArea_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fdynamicContentArea_005f0);
      return true;
    }
    _jspx_th_client_005fdynamicContentArea_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fdynamicContentArea_005f0);
    return false;
  }

  /**
   * Prints the page attribute display set by the enclosing html:messages tag, whose handler is
   * passed in and set as this tag's parent.
   */
  private boolean _jspx_meth_bean_005fwrite_005f0(JspTag _jspx_th_html_005fmessages_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  bean:write
    WriteTag _jspx_th_bean_005fwrite_005f0 = new WriteTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_bean_005fwrite_005f0);
    _jspx_th_bean_005fwrite_005f0.setPageContext(_jspx_page_context);
    _jspx_th_bean_005fwrite_005f0.setParent((Tag) _jspx_th_html_005fmessages_005f0);
    _jspx_th_bean_005fwrite_005f0.setName("display");
    int _jspx_eval_bean_005fwrite_005f0 = _jspx_th_bean_005fwrite_005f0.doStartTag();
    if (_jspx_th_bean_005fwrite_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_bean_005fwrite_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_bean_005fwrite_005f0);
      return true;
    }
    _jspx_th_bean_005fwrite_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_bean_005fwrite_005f0);
    return false;
  }

  /**
   * Renders the tile DEFAULTCONTENT in the module page; the page skip rule matches the other
   * helpers.
   */
  private boolean _jspx_meth_client_005fdefaultDynamicContent_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  client:defaultDynamicContent
    DefaultDynamicContentTag _jspx_th_client_005fdefaultDynamicContent_005f0 = new DefaultDynamicContentTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_client_005fdefaultDynamicContent_005f0);
    _jspx_th_client_005fdefaultDynamicContent_005f0.setPageContext(_jspx_page_context);
    _jspx_th_client_005fdefaultDynamicContent_005f0.setParent(null);
    _jspx_th_client_005fdefaultDynamicContent_005f0.setTileName("DEFAULTCONTENT");
    int _jspx_eval_client_005fdefaultDynamicContent_005f0 = _jspx_th_client_005fdefaultDynamicContent_005f0.doStartTag();
    if (_jspx_th_client_005fdefaultDynamicContent_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_client_005fdefaultDynamicContent_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fdefaultDynamicContent_005f0);
      return true;
    }
    _jspx_th_client_005fdefaultDynamicContent_005f0.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fdefaultDynamicContent_005f0);
    return false;
  }

  /**
   * Renders a content area with no name set, directly after the default content in the module
   * page.
   */
  private boolean _jspx_meth_client_005fdynamicContentArea_005f1(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  client:dynamicContentArea
    DynamicContentAreaTag _jspx_th_client_005fdynamicContentArea_005f1 = new DynamicContentAreaTag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_client_005fdynamicContentArea_005f1);
    _jspx_th_client_005fdynamicContentArea_005f1.setPageContext(_jspx_page_context);
    _jspx_th_client_005fdynamicContentArea_005f1.setParent(null);
    int _jspx_eval_client_005fdynamicContentArea_005f1 = _jspx_th_client_005fdynamicContentArea_005f1.doStartTag();
    if (_jspx_th_client_005fdynamicContentArea_005f1.doEndTag() == Tag.SKIP_PAGE) {
      _jspx_th_client_005fdynamicContentArea_005f1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fdynamicContentArea_005f1);
      return true;
    }
    _jspx_th_client_005fdynamicContentArea_005f1.release();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_client_005fdynamicContentArea_005f1);
    return false;
  }
}
