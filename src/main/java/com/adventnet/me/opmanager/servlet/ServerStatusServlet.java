/*
 * Replies to GET or POST with a plain-text marker naming which kind of server is running. The
 * marker is chosen from the serverRole entry that NmsUtil.loadInterfacesList returns. Until
 * NmsUtil.webNMSModulesStarted is true, the response carries only the content type and no body.
 */
package com.adventnet.me.opmanager.servlet;

import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerStatusServlet extends HttpServlet {
   public void doPost(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException, IOException
   {
	   doGet(servReq, servResp);
   }
   
   public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
       res.setContentType("text/plain");
       if (NmsUtil.webNMSModulesStarted) {
           BufferedOutputStream bos = null;
           try {
               bos = new BufferedOutputStream(res.getOutputStream());
               Properties p = NmsUtil.loadInterfacesList();
               String serverRoleClass = p.getProperty("serverRole","");
               String loadServletString = "OpManagerServerRunning";
               // The probe and central initializer class names each map to their own marker; a
               // missing serverRole reads as an empty string and, like any other value, keeps the
               // default marker.
               if(serverRoleClass.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")){
                    loadServletString = "OpManagerProbeServerRunning";
               }
               else if(serverRoleClass.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral")){
                    loadServletString = "OpManagerCentralServerRunning";
               }
               byte[] b = loadServletString.getBytes();
               bos.write(b, 0, b.length);
               bos.flush();
           }
           finally {
               // The stream is closed even when loading the properties or writing fails.
               if ( bos != null ) {
                   bos.close();
               }
           }
       }
   }
}
