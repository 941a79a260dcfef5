/*
 * Renders the message board as an HTML fragment for the current user, in one of two modes chosen
 * by the IS_ALL_TO_SHOW parameter. The full mode is the default and lists every message in a 250px
 * scroll area. The compact mode shows a popup frame with unread messages only, a proxy warning
 * when the internet check fails, and a link that reopens the board in full mode; afterwards it
 * marks the listed messages as read. The view context and theme directory come from request
 * attributes, and the user id and role come from the authenticated principal.
 */
package org.apache.jsp.jsp.messageboard;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.messageboard.MessageBoardAlertUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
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

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

public final class MessageBoardContent_jsp extends HttpJspBase implements JspSourceDependent {
  
  /**
   * Shared by every instance; it supplies the page context for each request and the application
   * context read in _jspInit.
   */
  private static final JspFactory jspFactory = JspFactory.getDefaultFactory();
  
  /**
   * Returned by getDependants so the page is known to depend on the included common fragment.
   */
  private static java.util.List dependants;
  private ExpressionFactory elExpressionFactory;
  private AnnotationProcessor annotationProcessor;
  
  static {
    dependants = new ArrayList(1);
    dependants.add("/components/jsp/CommonIncludes.jspf");
  }
  
  public Object getDependants() {
    return dependants;
  }
  
  /**
   * Runs once before the first request; both values are looked up from the servlet context this
   * servlet was configured with.
   */
  public void _jspInit() {
    elExpressionFactory = jspFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    annotationProcessor = (AnnotationProcessor)getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }
  
  public void _jspDestroy() {
  }
  
  public void _jspService(HttpServletRequest request,HttpServletResponse response) throws java.io.IOException, ServletException {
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
      // The arguments mean no error page URL, a required session, an 8192-character buffer and
      // autoflush on; the catch block can clear this buffer only if rendering fails before it has
      // been flushed.
      pageContext = jspFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;
      
      // The caller must set VIEW_CTX, or the next line throws NullPointerException and the catch
      // block passes it to handlePageException; uniqueId is later written into the proxy settings
      // dialog call.
      ViewContext viewContext = (ViewContext) request.getAttribute("VIEW_CTX");
      String uniqueId  = viewContext.getUniqueId();
      String themeDirName = (String)request.getAttribute("THEME_DIR"); 
      String loadViewUniqueName = viewContext.getReferenceId();
      
      // Only the exact, case-sensitive values TRUE and FALSE change the session flag; any other
      // value, or no parameter at all, leaves the flag as it was.
      if((request.getParameter("PERSONALIZE") != null ) && ( request.getParameter("PERSONALIZE").equals("TRUE")))
      {
          session.setAttribute("PERSONALIZE","TRUE");
      }
      
       if((request.getParameter("PERSONALIZE")!= null) && ( request.getParameter("PERSONALIZE").equals("FALSE")))
       {
           session.setAttribute("PERSONALIZE","FALSE");
       }  
           
        out.write("\n\n\n\n\n\n\n\n\n              \n\n   \n\n\n\n\n");

// Requires an authenticated request: a null principal throws here, before any markup other than
// the leading newlines has been written.
Long userId= ImportUsersUtil.getUserId(request.getUserPrincipal().getName());
// The roles are checked in priority order, so a user in both PowerUser and Operator is treated as
// PowerUser; a user in none of the three roles stays Administrator because of this initial value.
String userRole="Administrator";
if(request.isUserInRole("Administrator"))
    userRole="Administrator";
else if(request.isUserInRole("PowerUser"))
    userRole="PowerUser";
else if(request.isUserInRole("Operator"))
    userRole="Operator";
 
    // Collects the table id of each message rendered below; only the compact mode passes this list
    // to markMessageIsReadForUser.
    List messageTableIdList=new ArrayList();

        out.write("\n\n<html>\n    <body>\n\n\n ");

    
    // An absent parameter keeps full mode; Boolean.valueOf is true only for true in any letter
    // case, so IS_ALL_TO_SHOW=TRUE gives full mode while yes or 1 gives compact mode.
    boolean isAllMessageToShow=true;
    boolean isNoMsg = false;
   if(request.getParameter("IS_ALL_TO_SHOW") != null)
    isAllMessageToShow=Boolean.valueOf(request.getParameter("IS_ALL_TO_SHOW"));
    String msgType="AllMessages";
    
    String divHt="150px;";
    // This is the scroll height written into the slimScroll call: 250px in full mode and 150px in
    // compact mode.
    divHt=isAllMessageToShow?"250px":"150px";
   
    
    // The blank-table background image appears only in full mode; compact mode writes an empty
    // background value.
    String styleString="url(\""+themeDirName+"/images/blank_table.gif \")no-repeat scroll right bottom transparent";
    if(!isAllMessageToShow)
        styleString="";
               
    
        out.write("\n <script>\n jQuery.noConflict();\njQuery(document).ready(function() {\n    jQuery('#msgs').slimScroll({ //No I18N\n\n        height: '");
        out.print(divHt);
        out.write("', //No I18N\n        color:'#0065BA' //No I18N\n    });\n\n});\n  </script>\n\n  <div  style='position:relative;background: ");
        out.print(styleString);
        // Writes single characters by code: a quote, a closing angle bracket and a newline, which
        // finish the style attribute and the opening div tag.
        out.write(39);
        out.write(62);
        out.write(10);
 
        // Compact mode first fetches all messages only to learn whether the user has any; isNoMsg
        // then picks the closing markup below, and msgType switches to UnreadMessages so the list
        // fetched next holds only unread ones.
        if(!isAllMessageToShow )
        {
            List allMsgList=MessageBoardAlertUtil.getInstance().getMessageList(msgType, userId, userRole);
            if(allMsgList.size()== 0)
            {
               isNoMsg=true; 
            }
               
    msgType="UnreadMessages";

        out.write("\n<div class=\"ddtoparrow\"></div>\n<div class=\"ddtopcur\"></div>\n<div class=\"ddmid\">\n      <div style=\" margin: 0 6px\" >\n");

        }

        out.write("\n\n\n\t\n\n\n                \n               ");
// Shown only in compact mode when the connection check fails; administrators get a link that opens
// the proxy settings dialog, and everyone else is told to contact an administrator.
if(!HttpUtil.IsInternetConnectionAvailable() && !isAllMessageToShow)
{
                  

        out.write("\n                <div class=\"alrtmsg\">  &nbsp;&nbsp; ");
        out.print(I18N.getMsg("ncm.messageBoard.proxyError", new Object[0]));
        out.write(' ');
        if(userRole.equals("Administrator"))
                    {
                    out.write(" <a href=\"#\" onclick=\"showURLInDialog('NCMProxySettingsView.cc','width=400,title='+'Proxy Settings', null, '");
        out.print(uniqueId);
        out.write("');\"> ");
        out.print(I18N.getMsg("jsp.EolLazyUpdateView.ProxyException2", new Object[0]));
        out.write("</a> ");
 
                        
  }
    else { 
        out.write("<br> ");
        out.print(I18N.getMsg("ncm.messageboard.contactadmin", new Object[0]));
        } 
        out.write(" </div>\n\n             \n                ");

            
}
                // Fetches AllMessages in full mode and UnreadMessages in compact mode, following
                // the switch made above.
                List unreadMsgList=MessageBoardAlertUtil.getInstance().getMessageList(msgType, userId, userRole);
                if(unreadMsgList.size()>0){

        out.write("\n                <div  id=\"msgs\">\n                ");

                    for(int i=0;i<unreadMsgList.size();i++)
                    {
                        // Each entry is a map keyed by MESSAGE, MESSAGETABLEID, MSG_UPDATED_TIME
                        // and MESSAGESENDER; a null time or null sender throws
                        // NullPointerException in the lines below.
                        HashMap messageMap=(HashMap)unreadMsgList.get(i);
                        String messageToShow=(String)messageMap.get("MESSAGE");
                        
                        Long msgTableId=(Long)messageMap.get("MESSAGETABLEID");
                        messageTableIdList.add(msgTableId);
                        Timestamp messageTime=(Timestamp)messageMap.get("MSG_UPDATED_TIME");
                        String time=NCMClientUtil.getInstance().getFormatedDateString(messageTime.getTime());
                        String messageSender=(String)messageMap.get("MESSAGESENDER");
                        // A sender of GLOBAL gets the glmsg icon class, and any other sender gets
                        // adminmsg.
                        String imgClass=(messageSender.equals("GLOBAL"))?"glmsg":"adminmsg";
                        

        out.write("\n           <div class=\"");
        out.print(imgClass);
        out.write("\"></div>\n            <div class=\"boardmsg\"><span>");
        out.print(messageToShow);
        out.write("</span></div>\n            <div class=\"posteddate\">");
        out.print(time);
        out.write("</div>\n            <div style=\"clear:both\"></div>\n            <div class=\"msgbor\"></div>\n");

                    }

        out.write("\n                ");

                }
                else if(HttpUtil.IsInternetConnectionAvailable())
                {

        // For an empty list the no-new-messages line appears only when the connection check
        // succeeds, so an offline compact view shows just the proxy warning and an offline full
        // view shows nothing here.
        out.write("\n\n                <div class=\"nomsg\"><span><img src=\"");
        out.print(themeDirName);
        out.write("/images/nonewmsg.png\"/></span>&nbsp;&nbsp; ");
        out.print(I18N.getMsg("ncm.messageboard.noUnreadMsg", new Object[0]));
        out.write("</div>\n                <div class=\"msgbor\"></div>\n                ");

                }
        
    
        out.write("\n            \n\n");

// Compact mode with at least one message of any kind: writes the show-all link, which reopens this
// view with IS_ALL_TO_SHOW=true in a 608px dialog, closes the popup divs and then marks the shown
// messages read.
if(!isAllMessageToShow && !isNoMsg )
{

        out.write("\n <div class=\"showallmsg\" ><a href=\"#\" onclick =\"javascript:showURLInDialog('MessageBoardView.cc?IS_ALL_TO_SHOW=true','dialogBoxType=NoDragShadowDialogBox,width=608,title=");
        out.print(I18N.getMsg("ncm.messageboard.allmsgTitle", new Object[0]));
        out.write(",closeOnBodyClick=no,position=absolute,left=200,top=100')\">");
        out.print(I18N.getMsg("ncm.messageboard.showAllMsg", new Object[0]));
        out.write("</a></div>\n\t</div>\n\n</div>\n</div>\n</div>\n<div class=\"ddbtcur\"></div>\n</div>\n\n");

        // Runs after the list is written, so the messages are displayed before they are flagged
        // read; the id list is empty when the user has messages but none of them are unread.
        MessageBoardAlertUtil.getInstance().markMessageIsReadForUser(userId, messageTableIdList, userRole);
} else if (isNoMsg) { 

        // isNoMsg can be true only in compact mode; this branch closes the popup divs without the
        // show-all link.
        out.write("\n</div>\n      </div>\n\n</div>\n\n<div class=\"ddbtcur\"></div>\n");
 }

        out.write("\n \n\n\n<script>\n  ");

  // When the connection check succeeds, the script gives the element with id msgSpan the class
  // hide.
  if(HttpUtil.IsInternetConnectionAvailable()){

        out.write("  \n      document.getElementById(\"msgSpan\").className=\"hide\";  // No I18N\n  ");

}
  
    
        out.write("\n</script>\n \n</body>\n</html>\n");
      }catch( Throwable t ) {
    	// A SkipPageException ends the page quietly; any other error clears whatever output is
    	// still buffered, ignores an IOException if the buffer was already flushed, and hands the
    	// error to handlePageException.
    	if (!(t instanceof SkipPageException)){
    		out = _jspx_out;
    		if (out != null && out.getBufferSize() != 0)
            try {
                out.clearBuffer();
            } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
    	}
    } finally {
     // Runs on every path, including errors, so the page context always goes back to the factory.
     jspFactory.releasePageContext(_jspx_page_context);
    }
  }
}
