/*
 * Answers GET requests with an RSS document whose channel has the product name as its title and a
 * single fixed item titled Link. When the request names the OPMANAGER product, it first passes the
 * host, trap_port and trap_community parameters on as SNMP trap settings. The channel field
 * belongs to the servlet instance, so all requests share it, and its title and items are reset on
 * each call.
 */
package com.adventnet.ncm.client.admin.rss;

import com.adventnet.ncm.client.admin.snmp.SNMPSettingsViewController;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.rss.feeder.RssFeedCreator;
import com.adventnet.rss.impl.Channel;
import com.adventnet.rss.impl.Item;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RssFeedHandler extends HttpServlet 
{

  Channel ch = new Channel();
  public static final String OPMANAGER = "OPMANAGER";
  
  public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
  {
	  try
	  {
    
    ch.setTitle(NCMMessageUtil.getInstance().getProductName());
    
    String reqServerName = request.getParameter("host");
    String reqServerProduct = request.getParameter("product");
    
    // A missing or different product skips the settings update, so plain feed requests change
    // nothing.
    if(reqServerProduct != null && reqServerProduct.equals(OPMANAGER))
    {
    	String trapPort = request.getParameter("trap_port");
    	String trapCommunity = request.getParameter("trap_community");
    	
    	updateOpManagerSettings(reqServerName, trapPort, trapCommunity);
    }
    
    
    Collection col = new Vector(); 
    
    String guid = "Link:GUID";
    Item it = new Item();
    it.setTitle("Link");      
    it.setGuid(guid);         
    // A guid that is not a permalink marks Link:GUID as an opaque identifier rather than a URL.
    it.setPermaLink(false);   
    col.add(it);
       
    PrintWriter out = response.getWriter();
    
    if(ch == null)
    {
    	out.println( "The channel is null" );
    	return;
    }
    
    ch.setItems(col);
    
    RssFeedCreator creator = new RssFeedCreator();
    StringBuffer buffer = creator.createRssFeed(ch);

    response.setContentType("text/xml");
    out.println(buffer.toString());
    out.close();
    }
    catch(Exception e){
      e.printStackTrace();
      // Any failure while building the feed reaches the container as a ServletException.
      throw new ServletException(e);
    }
  }
  
  private void updateOpManagerSettings(String trapHost, String trapPort, String trapCommunity)
  {
	  try
	  {
		  new SNMPSettingsViewController().setSnmpTrapSettings(trapHost, trapPort, trapCommunity);
	  }
	  catch (Exception e) {
		// Errors from the trap update are only printed, so the feed is still returned.
		e.printStackTrace();
	}
  }
}
