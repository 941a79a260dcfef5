/*
 * Handles the rebranding settings form and writes the result to persistence. One request either
 * restores the default product title or saves company, brand, product, contact and website values
 * as a new NCMRebranding row. It also updates the NCMContainer view title, uploads an optional
 * product logo, and shows or hides the support tab. The support tab is toggled by adding or
 * deleting the ACTabChildConfig row that links the NCMSupportView view under NCMMainTab. After
 * persisting changes, the action clears the persistence cache, refreshes the rebranding object,
 * writes a user audit entry and redirects to the root view.
 */
package com.adventnet.ncm.client.admin;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;

public class NCMRebranding extends Action {
    /**
     * Shared by all the static helpers, so their failures are logged under this class name.
     */
    private static Logger logger = Logger.getLogger(NCMRebranding.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        // Rows matching this LIKE criteria are deleted before either branch runs. The restore path
        // leaves them removed, and the save path replaces them with the single row built below.
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        Criteria delCriteria = new Criteria(new Column("NCMRebranding", "COMPANYNAME"), "*", QueryConstants.LIKE);
        persistence.delete(delCriteria);
        Criteria titleCriteria = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), "NCMContainer", QueryConstants.EQUAL);
        DataObject viewConfigDO = persistence.get("ViewConfiguration", titleCriteria);
        // This is the NCMContainer configuration row; both branches rewrite only its TITLE column.
        Row viewConfigRow = viewConfigDO.getFirstRow("ViewConfiguration");
        // Only the presence of RESTORE_DEFAULT matters, not its value, so an empty string still
        // restores the defaults.
        if (request.getParameter("RESTORE_DEFAULT") != null) {
            viewConfigRow.set("TITLE", "DeviceExpert");
            viewConfigDO.updateRow(viewConfigRow);
            persistence.update(viewConfigDO);
            // The cache is cleared after the title update so the restored title is read back from
            // persistence. The support tab is then re-added if it is missing.
            CacheManager.getCacheRepository().clearCachedData();
            enableSupportTab(); //Enabling support tab
            NCMMessageUtil.getInstance().updateRebrandingObject();
            String userName = request.getUserPrincipal().getName();
            String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
            ImportUsersUtil.getInstance();
            ImportUsersUtil.userAudit(userName, userName, ipAddress, " ", I18N.getMsg("ncm.useraudit.rebrand_restore", new Object[0]));
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        }
        // A fresh data object is used so the row below is inserted as new rather than merged with
        // the deleted ones.
        DataObject rebrandDO = new WritableDataObject();
        Row rebrandRow = new Row("NCMRebranding");
        rebrandRow.set("COMPANYNAME", request.getParameter("COMPANYNAME"));
        rebrandRow.set("BRANDNAME", request.getParameter("BRANDNAME"));
        rebrandRow.set("PRODUCTNAME", request.getParameter("PRODUCTNAME"));
        rebrandRow.set("EMAILID", request.getParameter("EMAILID"));
        rebrandRow.set("PHONENUMBER", request.getParameter("PHNUMBER"));
        rebrandRow.set("WEBSITE", request.getParameter("WEBSITE"));
        // The view title follows the submitted product name. A missing PRODUCTNAME parameter sets
        // it to null.
        viewConfigRow.set("TITLE", request.getParameter("PRODUCTNAME"));
        viewConfigDO.updateRow(viewConfigRow);
        // The title is persisted before the support-tab toggle. If that toggle throws its
        // RuntimeException, execute exits with the new title already saved and no rebranding row
        // added.
        persistence.update(viewConfigDO);
        // A missing or exactly "false" ENABLESUPPORT keeps the support page visible, and any other
        // value hides it. The check is case-sensitive, so "FALSE" or "on" both lead to the hide
        // branch.
        if (request.getParameter("ENABLESUPPORT") == null) {
            rebrandRow.set("HIDESUPPORTPAGE", Boolean.valueOf(false));
            enableSupportTab(); //Enable support tab
        } else if (request.getParameter("ENABLESUPPORT").equals("false")) {
            rebrandRow.set("HIDESUPPORTPAGE", Boolean.valueOf(false));
            enableSupportTab(); //Enable support tab
        } else {
            System.out.println(" INTO ENABLE SUPPORT ");
            rebrandRow.set("HIDESUPPORTPAGE", Boolean.valueOf(true));
            disableSupportTab();//Disable support tab
        }
        // Same three-way rule as ENABLESUPPORT: null or "false" shows the links, and anything else
        // such as "true" hides them.
        if (request.getParameter("ENABLELINKS") == null) {
            rebrandRow.set("HIDELINKS", Boolean.valueOf(false));
        } else if (request.getParameter("ENABLELINKS").equals("false")) {
            rebrandRow.set("HIDELINKS", Boolean.valueOf(false));
        } else {
            rebrandRow.set("HIDELINKS", Boolean.valueOf(true));
        }
        rebrandDO.addRow(rebrandRow);
        // The row is stored before the logo upload. A rejected or failed image therefore never
        // undoes the saved text settings.
        persistence.add(rebrandDO);
        storeRebrandingImage(request, form, "PRODUCTLOGO");
        // The rebranding object is refreshed only after both the row and the logo are stored, so
        // it reads the new values.
        NCMMessageUtil.getInstance().updateRebrandingObject();
        CacheManager.getCacheRepository().clearCachedData();
        String userName = request.getUserPrincipal().getName();
        String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
        ImportUsersUtil.getInstance();
        ImportUsersUtil.userAudit(userName, userName, ipAddress, " ", I18N.getMsg("ncm.useraudit.rebrand_settings", new Object[0]));
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }

    /**
     * The upload is buffered fully in memory before the size check, so an oversized file is read
     * completely and then discarded. Any exception is only logged and leaves the request message
     * unset; it is never propagated to execute.
     */
    private static void storeRebrandingImage(HttpServletRequest request, ActionForm form, String imageName) {
        FileOutputStream fos = null;
        String fileName = null;
        try {
            DynaActionForm imageForm = (DynaActionForm) form;
            Map params = imageForm.getMap();
            // The FormFile is removed from the form map, so the uploaded entry is consumed and not
            // left in the form for later use.
            FormFile formFile = (FormFile) params.remove(imageName);
            // Only PRODUCTLOGO maps to the product logo file name, and every other image name
            // writes the login/report image.
            if (imageName.equals("PRODUCTLOGO")) {
                fileName = "rebrand_product_logo.gif";
            } else {
                fileName = "rebrand_login_report.gif";
            }
            InputStream imageStream = formFile.getInputStream();
            byte[] imageBytes;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The stream is copied in 4096-byte chunks. For example, a 10000-byte upload takes
                // reads of 4096, 4096 and 1808 bytes, then read returns -1.
                byte[] buf = new byte[4096];
                int n;
                while ((n = imageStream.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
                imageBytes = bos.toByteArray();
            } finally {
                imageStream.close();
                formFile.destroy();
            }
            // 51200 is 50 × 1024 bytes, matching the 50kb message. A 51199-byte file is accepted
            // and a 51200-byte one is rejected.
            if (imageBytes.length < 51200) {
                // An empty upload, meaning no file was chosen, writes nothing but still reports
                // success, so the existing image on disk is kept.
                if (imageBytes.length != 0) {
                    String home = System.getProperty("server.dir");
                    // The file is written under the server.dir system property inside the
                    // ocean_blue theme's images folder. A new FileOutputStream replaces any
                    // existing file with the same name.
                    File file = new File(home + File.separator + "webapps" + File.separator + "ncm" + File.separator + "themes" + File.separator + "ocean_blue" + File.separator + "images" + File.separator + fileName);
                    try {
                        fos = new FileOutputStream(file);
                        fos.write(imageBytes);
                    } finally {

                        if (fos != null) {
                            fos.close();
                        }
                    }
                }
                request.setAttribute("message", "Successfully updated the changes");
            } else {
                request.setAttribute("message", "Image size should not exceed 50kb");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while saving the logo file  " + ex.getMessage());
        }
    }

    /**
     * The ViewConfiguration number of NCMSupportView is looked up first, because ACTabChildConfig
     * refers to child views by that number rather than by name. Every tab link to that view is
     * deleted. Failures are rethrown as RuntimeException after logging.
     */
    public static void disableSupportTab() {
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ViewConfiguration"));
            selectQuery.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME_NO"));
            Criteria cri = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), "NCMSupportView", QueryConstants.EQUAL);
            selectQuery.setCriteria(cri);
            DataObject dataObj = persistence.get(selectQuery);
            Long viewNameNumber = (Long) dataObj.getFirstValue("ViewConfiguration", "VIEWNAME_NO");
            Criteria delCriteria = new Criteria(new Column("ACTabChildConfig", "CHILDVIEWNAME"), viewNameNumber, QueryConstants.EQUAL);
            persistence.delete(delCriteria);
            // The cache is cleared so the tab layout is read again without the deleted link.
            CacheManager.getCacheRepository().clearCachedData();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Issue in disabling support tab ::>>> " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The tab link is inserted only when no ACTabChildConfig row yet points to NCMSupportView, so
     * repeated calls never add duplicates.
     */
    private static void enableSupportTab() {
        ArrayList list = new ArrayList();
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ViewConfiguration"));
            selectQuery.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME_NO"));
            Criteria cri = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), "NCMSupportView", QueryConstants.EQUAL);
            selectQuery.setCriteria(cri);
            DataObject dataObj = persistence.get(selectQuery);
            Long viewNameNumber = (Long) dataObj.getFirstValue("ViewConfiguration", "VIEWNAME_NO");
            Criteria selCri = new Criteria(new Column("ACTabChildConfig", "CHILDVIEWNAME"), viewNameNumber, QueryConstants.EQUAL);
            dataObj = persistence.get("ACTabChildConfig", selCri);
            if (dataObj.isEmpty()) {
                ArrayList viewNameList = new ArrayList();
                viewNameList.add("NCMMainTab");
                viewNameList.add("NCMSupportView");
                SelectQuery queryImpl = new SelectQueryImpl(new Table("ViewConfiguration"));
                queryImpl.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME_NO"));
                // A single IN query fetches the view numbers of both NCMMainTab and
                // NCMSupportView.
                Criteria cri1 = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), (String[]) viewNameList.toArray(new String[viewNameList.size()]), QueryConstants.IN);
                queryImpl.setCriteria(cri1);
                DataObject supObj = persistence.get(queryImpl);
                for (Iterator it = supObj.get("ViewConfiguration", "VIEWNAME_NO"); it.hasNext(); ) {
                    list.add(it.next());
                }
                DataObject supDO = new WritableDataObject();
                Row supRow = new Row("ACTabChildConfig");
                // The first value becomes the parent VIEWNAME and the second the CHILDVIEWNAME.
                // The new row therefore depends on the query returning NCMMainTab's row before
                // NCMSupportView's.
                supRow.set("VIEWNAME", list.get(0));
                supRow.set("CHILDVIEWNAME", list.get(1));
                // The support view is placed at child index 6 under the main tab.
                supRow.set("CHILDINDEX", 6);
                supDO.addRow(supRow);
                persistence.add(supDO);
                CacheManager.getCacheRepository().clearCachedData();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Issue in enabling support tab ::  " + e.getMessage(), e);
            // Wrapping the exception lets execute fail rather than continue after a partial
            // support-tab change.
            throw new RuntimeException(e);
        }
    }
}
