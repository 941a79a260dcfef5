package com.adventnet.ncm.start;

import com.adventnet.authentication.web.PAMRealm;
import com.adventnet.ncm.client.util.StackedHorizontalBar3DChartFactory;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Embedded;
import org.apache.tomcat.util.IntrospectionUtils;

import de.laures.cewolf.taglib.CewolfChartFactory;

/**
 * Serves the web application (web.xml, struts-config.xml, the view list and the plain pages in
 * the web application folder) with an embedded Tomcat on the connectors of conf/server.xml. The
 * servlets, actions, views and compiled pages are the classes the program itself was started with.
 */
public class NCMWebHost {

    private static Embedded tomcat;

    /** The attributes of each Connector of the Service in HOME/conf/server.xml, in order. */
    public static List<Hashtable> connectors(String home) throws Exception {
        List<Hashtable> list = new ArrayList<Hashtable>();
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "server.xml"))) {
            for (Object service : new XMLDataReader(in).getRootChildNodes()) {
                if ("Service".equals(((XMLNode) service).getNodeName())) {
                    for (Object node : ((XMLNode) service).getChildNodes()) {
                        if ("Connector".equals(((XMLNode) node).getNodeName())) list.add(((XMLNode) node).getAttributeList());
                    }
                }
            }
        }
        return list;
    }

    /** The system property that holds the connector's port. */
    public static String portProperty(Map connector) {
        return "https".equals(connector.get("scheme")) ? "webserver.https.port" : "webserver.port";
    }

    /** Opens the connectors of HOME/conf/server.xml, each on the port of its system property. */
    public static synchronized void start(String home, String webappDir) throws Exception {
        File webapp = new File(webappDir).getAbsoluteFile();
        File work = new File(System.getProperty("java.io.tmpdir"), "ncm-tomcat-" + System.getProperty("webserver.port"));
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
        for (Hashtable attributes : connectors(home)) {
            Connector connector = new Connector();
            for (Object name : attributes.keySet()) {
                IntrospectionUtils.setProperty(connector, (String) name, (String) attributes.get(name));
            }
            connector.setPort(Integer.parseInt(System.getProperty(portProperty(attributes))));
            if (attributes.get("keystoreFile") != null) {
                connector.setProperty("keystoreFile", new File(home, (String) attributes.get("keystoreFile")).getPath());
            }
            tomcat.addConnector(connector);
        }
        CewolfChartFactory.registerFactory(new StackedHorizontalBar3DChartFactory());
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
