/*
 * Runs a product and CVE text search in the background and lets a page poll for it. startSearch
 * keeps at most one search per session, stored as two attributes: the text and the Future of the
 * running query. A call with the same text reports null until the Future is done, then returns its
 * list and clears both attributes. A call with a different text replaces them and submits a new
 * search to the shared executor. search builds and runs the query on its own database connection.
 */
package com.adventnet.ncm.api.search;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpSession;

/**
 * The search of the firmware vulnerability search tool: the affected products (vendor, product,
 * version) and CVE ids that contain the search text. A search runs in the background and is kept
 * in the user's session, so the page asks again until it is done.
 */
public class NCMCveSearchUtil {

    private static final Logger LOGGER = Logger.getLogger(NCMCveSearchUtil.class.getName());
    /**
     * The session attribute keys; the text and the Future are always set together and removed
     * together.
     */
    private static final String SEARCH_TEXT = "VULNERABILITY_DATA_SEARCH";
    private static final String SEARCH_RESULT = "VULNERABILITY_DATA_SEARCH_WEBCONEXT";
    /**
     * Created lazily by the synchronized getInstance, so one executor serves all sessions.
     */
    private static NCMCveSearchUtil instance = null;

    /**
     * The cached pool adds a thread for each concurrent search and reuses idle ones. Daemon
     * threads do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "NCMCveSearch");
        t.setDaemon(true);
        return t;
    });

    public static synchronized NCMCveSearchUtil getInstance() {
        if (instance == null) {
            instance = new NCMCveSearchUtil();
        }
        return instance;
    }

    /**
     * Returns null while the search runs and its matches once it is done. A text the session is
     * not searching for yet starts a new search (and answers null); a text shorter than two
     * characters is not searched.
     */
    public LinkedList startSearch(HttpSession session, String searchStr) throws Exception {
        // Too short a text also answers null, the same answer as a search that is still running.
        if (searchStr == null || searchStr.length() < 2) {
            return null;
        }
        Object running = session.getAttribute(SEARCH_RESULT);
        // Example: a second call with "ios" finds "ios" stored with a Future. If the Future is
        // still running, the answer is null; if it is done, its list is returned.
        if (searchStr.equals(session.getAttribute(SEARCH_TEXT)) && running instanceof Future) {
            Future search = (Future) running;
            if (!search.isDone()) {
                return null;
            }
            // Removed before get, so even a failed search is forgotten and the next call with that
            // text starts anew; get rethrows a failure of search wrapped in an ExecutionException.
            session.removeAttribute(SEARCH_TEXT);
            session.removeAttribute(SEARCH_RESULT);
            return (LinkedList) search.get();
        }
        final String text = searchStr;
        session.setAttribute(SEARCH_TEXT, searchStr);
        session.setAttribute(SEARCH_RESULT, executor.submit(() -> search(text)));
        LOGGER.log(Level.FINEST, "CVE search started for {0}", searchStr);
        return null;
    }

    /** One map per affected product and CVE: CVEID, VENDOR, PRODUCT, VERSION, SEVERITYNAME, BASESCORE2. */
    private LinkedList search(String text) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMFVAffectedCVE"));
        sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "CVEID"));
        sq.addSelectColumn(new Column("NCMFVAffectedCVE", "VENDOR"));
        sq.addSelectColumn(new Column("NCMFVAffectedCVE", "PRODUCT"));
        sq.addSelectColumn(new Column("NCMFVAffectedCVE", "VERSION"));
        sq.addSelectColumn(new Column("NCMFVSeverityDetails", "SEVERITYNAME"));
        sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "BASESCORE2"));
        sq.addJoin(new Join("NCMFVAffectedCVE", "NCMFVVULNERABILITYDETAILS", new String[] {"VULID"}, new String[] {"VULID"}, Join.INNER_JOIN));
        // The left join keeps CVEs with no severity row; their SEVERITYNAME is null. The inner
        // join drops affected products with no vulnerability row.
        sq.addJoin(new Join("NCMFVVULNERABILITYDETAILS", "NCMFVSeverityDetails", new String[] {"SEVERITYID"}, new String[] {"SEVERITYID"}, Join.LEFT_JOIN));
        // A row matches when any one of the four columns contains the text.
        Criteria cri = new Criteria(new Column("NCMFVVULNERABILITYDETAILS", "CVEID"), text, QueryConstants.CONTAINS, false)
                .or(new Criteria(new Column("NCMFVAffectedCVE", "VENDOR"), text, QueryConstants.CONTAINS, false))
                .or(new Criteria(new Column("NCMFVAffectedCVE", "PRODUCT"), text, QueryConstants.CONTAINS, false))
                .or(new Criteria(new Column("NCMFVAffectedCVE", "VERSION"), text, QueryConstants.CONTAINS, false));
        sq.setCriteria(cri);
        sq.addSortColumn(new SortColumn(new Column("NCMFVVULNERABILITYDETAILS", "CVEID"), true));
        LinkedList list = new LinkedList();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                LinkedHashMap match = new LinkedHashMap();
                // The LinkedHashMap keeps the keys in this fixed order for each match.
                for (String name : new String[] {"CVEID", "VENDOR", "PRODUCT", "VERSION", "SEVERITYNAME", "BASESCORE2"}) {
                    match.put(name, ds.getValue(name));
                }
                list.add(match);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return list;
    }
}
