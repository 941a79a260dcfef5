package com.adventnet.ncm.start;

import com.adventnet.authentication.web.PAMRealm;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Embedded;

/**
 * Serves the web application (web.xml, struts-config.xml, the view list and the plain pages in
 * the web application folder) with an embedded Tomcat on the given port. The servlets, actions,
 * views and compiled pages are the classes the program itself was started with.
 */
public class NCMWebHost {

    private static Embedded tomcat;

    public static synchronized void start(int port, String webappDir) throws Exception {
        File webapp = new File(webappDir).getAbsoluteFile();
        File work = new File(System.getProperty("java.io.tmpdir"), "ncm-tomcat-" + port);
        work.mkdirs();
        tomcat = new Embedded();
        tomcat.setCatalinaHome(work.getPath());
        tomcat.setUseNaming(false);
        Engine engine = tomcat.createEngine();
        engine.setName("ncm");
        engine.setDefaultHost("localhost");
        engine.setRealm(new PAMRealm());
        engine.getPipeline().addValve(new PAMRealm.RequestValve());
        Host host = tomcat.createHost("localhost", work.getPath());
        engine.addChild(host);
        Context context = tomcat.createContext("", webapp.getPath());
        // Classes come from the program's own class path, not from WEB-INF of the folder.
        WebappLoader loader = new WebappLoader(NCMWebHost.class.getClassLoader());
        loader.setDelegate(true);
        context.setLoader(loader);
        StandardContext standard = (StandardContext) context;
        standard.setWorkDir(new File(work, "work").getPath());
        // The class loader is the program's own: nothing of it is cleared when the server stops.
        standard.setClearReferencesThreadLocals(false);
        standard.setClearReferencesRmiTargets(false);
        standard.setClearReferencesHttpClientKeepAliveThread(false);
        host.addChild(context);
        tomcat.addEngine(engine);
        Connector connector = tomcat.createConnector("127.0.0.1", port, false);
        tomcat.addConnector(connector);
        tomcat.start();
    }

    public static synchronized void stop() {
        if (tomcat != null) {
            try {
                tomcat.stop();
            } catch (Exception e) {
                java.util.logging.Logger.getLogger(NCMWebHost.class.getName()).log(java.util.logging.Level.WARNING, "Stopping the web server failed", e);
            }
            tomcat = null;
        }
    }
}
