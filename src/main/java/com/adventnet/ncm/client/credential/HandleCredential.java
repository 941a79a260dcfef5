/*
 * Command-line tool that sends a bulk device-credential update to the locally running server and
 * records the reply. It reads the connector port and scheme from conf/server.xml. It then posts
 * the user id, password and CSV path from its three arguments to HandleCredentialUpdate over
 * HTTPS, using the server keystore as key and trust store. Each reply line is copied to the
 * console and to logs/CredentialUpdateOutput.txt, and failures print a message and end the process
 * with exit status 0.
 */
package com.adventnet.ncm.client.credential;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HandleCredential {
 /**
  * Expects args[0] user id, args[1] password and args[2] CSV path; server.home defaults to '..'
  * relative to the working directory.
  */
 public static void main(String args[]) {
        String serverHome = System.getProperty("server.home", "..");
        try
        {
            // Fewer than three arguments prints a usage line, the shell-script form when os.name
            // contains LINUX and the batch form otherwise.
            if ( args.length < 3 ){
                    Properties prop = System.getProperties();
                    String osName = prop.getProperty("os.name");
                    osName = osName.toUpperCase();
                    if (osName.indexOf("LINUX") !=  -1 ){
                        System.out.println("Usage: sh UpdateCredential.sh  'Userid'  'Passowrd'  'CSV File' ");
                        System.exit(0);
                    }else{
                        System.out.println("Usage: UpdateCredential.bat  'Userid'  'Passowrd'  'CSV File' ");	   
                        System.exit(0);
                    }
            }

            System.out.println("Please Wait, It will take few seconds .......");

            File serverxml = new File(serverHome + File.separator + "conf" + File.separator + "server.xml");
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Stops the parser from loading external general or parameter entities that server.xml
            // might declare.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(serverxml);
            Element root = doc.getDocumentElement();

            NodeList connList = root.getElementsByTagName("Connector");
            int length = connList.getLength();
            // Defaults used when server.xml has no Connector element: port 6060 over https.
            int portStr = 6060;
            String protocol = "https";
            if (length > 0) {
                Element connectorEl = (Element) connList.item(0);
                // Only the first Connector counts; a missing or non-numeric port makes parseInt
                // throw, landing in the outer catch that reports a server.xml read error.
                portStr = Integer.parseInt(connectorEl.getAttribute("port"));
                String scheme = connectorEl.getAttribute("scheme");
                // getAttribute returns an empty string for an absent attribute, so https is kept
                // unless scheme is set.
                if (scheme.length() > 0) {
                    protocol = scheme;
                }
            }

            String tempStr=""+portStr;
            tempStr = tempStr.trim();

            InputStream ins = null;
            BufferedInputStream bis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            BufferedWriter output = null;
            String userID = null;
            String password = null;

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

            try {
                URL urlWithArg = null;
                
                try {
                    // Parameters travel in the query string, not a request body; URLEncoder
                    // escapes '&' and '=', so a password such as a&b=c arrives as one value.
                    urlWithArg = new URL(protocol + "://localhost:"+tempStr+"/HandleCredentialUpdate?USERID=" + URLEncoder.encode(args[0], "UTF-8") + "&PASSWORD=" + URLEncoder.encode(args[1], "UTF-8") + "&fileName=" + URLEncoder.encode(args[2], "UTF-8"));
                }
                catch (Exception serverDown) {
                    System.out.println("Server is not Running, Please Start the Device Expert server first");
                    System.exit(0);
                }

                String keyPass="RGV2aWNlRXhwZXJ0";

                // Paths are built from '..' rather than serverHome, so they resolve against the
                // working directory; these JVM-wide properties must be set before the first HTTPS
                // connection.
                System.setProperty("javax.net.ssl.keyStore",".." + File.separator+ "conf" + File.separator+ "server.keystore");
                System.setProperty("javax.net.ssl.keyStorePassword",keyPass);
                System.setProperty("javax.net.ssl.trustStore",".." + File.separator+ "conf" + File.separator+ "server.keystore");
                System.setProperty("javax.net.ssl.trustStorePassword",keyPass);

                HttpsURLConnection urlc=null;
                try{
                    // HostVerifier answers false, so a server certificate that does not match
                    // localhost is refused.
                    HttpsURLConnection.setDefaultHostnameVerifier(new HostVerifier());
                    // A null result, from an open failure or a non-HTTPS scheme, makes the next
                    // call throw and the catch report the server as not running.
                    urlc = HandleCredential.getHttpsURLConnection(urlWithArg);
                    HttpsURLConnection.setDefaultHostnameVerifier(new HostVerifier());
                    urlc.setDoInput(true);
                    urlc.setDoOutput(true);
                    urlc.setRequestMethod("POST");
                    urlc.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    // getInputStream sends the POST and waits for the reply; a refused connection
                    // or failed handshake throws here.
                    ins = urlc.getInputStream();
                }
                catch (Exception serverDown1) {
                    System.out.println("Server is not Running, Please Start the Device Expert server first");
                    System.exit(0);
                }



                bis = new BufferedInputStream(ins);
                isr = new InputStreamReader(ins);
                br = new BufferedReader(isr);

                String line = null;
                File file = new File(serverHome + File.separator + "logs" + File.separator + "CredentialUpdateOutput.txt");
                // FileWriter without append replaces the previous run's output file.
                output = new BufferedWriter(new FileWriter(file));
                while ((line = br.readLine()) != null)
                {
                    System.out.println(line);
                    output.write(line);
                    output.newLine();
                }

            }
            catch (Exception e) {
                System.out.println("Error in verifying the certificates !!");
                e.printStackTrace();
                System.exit(0);
            }
            finally {
                ins.close();
                bis.close();
                isr.close();
                br.close();
                output.close();
            }

        }catch(Exception e){
            System.out.println("Error in Reading server.xml file");
            e.printStackTrace();
            System.exit(0);
        }
    }

   /**
    * Casts the opened connection to HttpsURLConnection, returning null instead of throwing when
    * opening fails or the URL yields a plain HTTP connection.
    */
   static public HttpsURLConnection getHttpsURLConnection(URL url)
    {
        HttpsURLConnection httpsConnection = null;

        try
        {
            httpsConnection = (HttpsURLConnection)url.openConnection();
        }
        catch (Exception exce)
        {
            return null;
        }
        return httpsConnection;
    }

}
