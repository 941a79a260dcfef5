/*
 * Creates, edits and deletes user accounts and tells new users their login details by email.
 * createUser passes the rows that constructUserDO builds to AuthUtil.createUserAccount, and can
 * then call one of the two HTML mail builders. Each account gets device visibility in one of two
 * forms: a stored select query linked through NCMUserDevicesInfo, or a device group linked through
 * NCMUserDeviceGroupInfo. updateUser and changeUserRole switch an existing account between these
 * two forms as its role changes. deleteUsers checks allowUserDeletion first, then removes the
 * user's schedules and config-automation entries, the user rows and finally the orphaned contact
 * rows. All methods share the one statically looked-up Persistence.
 */
package com.adventnet.ncm.client.admin.usermgmt;

import com.adventnet.authentication.util.AuthUtil;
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
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.report.ReportUtil;
import com.adventnet.ncm.client.schedule.ScheduleUtils;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.devicemgmt.utils.EmailReportUtil;
import com.adventnet.ncm.devicemgmt.utils.NCMScheduleDownload;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no instance state; every method is static and uses the shared persistence field, apart
 * from changeUserRole, which looks up its own.
 */
public class UserManagementUtil {

    private static Logger logger = Logger.getLogger(UserManagementUtil.class.getName());
    /**
     * Set once by the static initializer. If that lookup throws, the error is only logged and the
     * field stays null, so every later method that reads or writes through it fails at its first
     * use.
     */
    private static Persistence persistence = null;

    static {
        try {
            persistence = NCMLookupUtil.getInstance().getPersistence();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while initializing persistence", e);
        }
    }

    /**
     * Builds the full row set for the account, hands it to AuthUtil.createUserAccount and returns
     * the DataObject that call gives back. The welcome mail goes out only after account creation
     * has returned, so no mail is sent when creation throws. The password given here is the same
     * one placed in the mail.
     */
    public static DataObject createUser(String loginName, String password, String roleName, boolean sendEmailToUser, String emailAddress, HttpServletRequest request) throws Exception {
        DataObject dobj = constructUserDO(loginName, password, roleName, emailAddress, request);
        dobj = AuthUtil.createUserAccount(dobj);
        if (sendEmailToUser) {
            sendAccountInfoToUser(loginName, password, emailAddress);
        }
        return dobj;
    }

    /**
     * Sends the welcome message for a locally created account as an HTML mail through
     * EmailReportUtil's asynchronous sender. The message contains the brand and product names, a
     * localized greeting, a table with the login name and password, and a link to the client URL.
     * There is a single recipient, an empty cc list and no attachment. Because the send is
     * asynchronous, mail failures may not surface here.
     */
    public static void sendAccountInfoToUser(final String loginName, final String password, final String emailAddress) throws Exception {
        String fromAddress = NCMClientUtil.getInstance().getDefaultFromAddress();
        String attachmentPath = null;
        final String clientUrl = DownloadRequestUtil.getInstance().getClientURL();
        final String brandName = NCMMessageUtil.getInstance().getBrandName();
        final String productName = NCMMessageUtil.getInstance().getProductName();

        // The inline style block is repeated in each message because the mail is sent as a
        // standalone HTML document. The span classes below must match the class names defined in
        // it.
        StringBuffer userMessage = new StringBuffer()
                .append("<html>")
                .append("<head>")
                .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/> ")
                .append("<style>")
                .append(".brand_Line {font-family: arial, verdana, helvetica, sans-serif;font-size: 18px; font-weight: bold;color: #0178BA;background: #ffffff;border-bottom: 1px solid #cccccc; padding:0px;}")
                .append(".me_Txt {font-family: arial, verdana, helvetica, sans-serif;font-size: 11px; font-weight: bold;color: #4F5050;background: #ffffff;}")
                .append(".dx_Txt {font-family: arial, verdana, helvetica, sans-serif;font-size: 18px; font-weight: bold;color: #000000;background: #ffffff;}")
                .append(".plainTable {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: normal;color: #000000;}")
                .append(".txtBoldBlue {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: bold;color: #124f97;}")
                .append(".plainTxt {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: normal;color: #000000;}")
                .append(".plainTxtBold {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: bold;color: #000000;}")
                .append(".greyTable { width: 75%; padding-top:3px; padding-bottom:7px; background: #f1f1f1; font-size:13px; font-family: arial, verdana, arial, helvetica, sans-serif; border:1px solid #e4e4e4;}")
                .append(".recommendTxt {font-weight: normal; color: #333333;}")
                .append("</style>")
                .append("</head>")
                .append("<body>")
                .append("<br><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"plainTable\">")
                .append("<tr><td class=\"brand_Line\" valign=\"top\"> <span class=\"me_Txt\">" + brandName + "</span><br><span class=\"dx_Txt\">" + productName + "</span></td></tr>")
                .append("<tr><td valign=\"top\"><span class=\"TxtBoldBlue\"><br>" + I18N.getMsg("ncm.UserMgmtUtil.Dear") + " " + loginName + ",</span><br>"
                        + "<br><span class=\"plainTxt\">" + I18N.getMsg("ncm.UserMgmtUtil.WelcomeTo") + " " + productName + " </span>")
                .append("-" + I18N.getMsg("ncm.UserMgmtUtil.NCCMsolution") + " ").append("<br><br>").append(I18N.getMsg("ncm.UserMgmtUtil.YourAccountIn"))
                .append(" ").append(productName).append(I18N.getMsg("ncm.UserMgmtUtil.Created")).append(" ")
                .append("<br> " + "<br><span class=\"plainTxtBold\">").append(I18N.getMsg("ncm.UserMgmtUtil.AccountInfo") + "</span>")
                .append("<table border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"greyTable\">"
                        + "<tr><td width=\"12%\">" + I18N.getMsg("ncm.UserMgmtUtil.Username") + "</td><td width=\"1%\">:</td>")
                .append("<td>" + loginName + "</td></tr><tr><td>" + I18N.getMsg("ncm.UserMgmtUtil.Password") + "</td><td>:</td><td>" + password + "</td></tr>")
                .append("</table><br>")
                .append("<span class=\"plainTxtBold\">" + I18N.getMsg("ncm.UserMgmtUtil.AccessFrom") + " :</span>&nbsp;<a href=\"" + clientUrl + "\">" + clientUrl + "</a>")
                .append("<br> <br><span class=\"recommendTxt\">" + I18N.getMsg("ncm.UserMgmtUtil.Recommend") + productName + ". </span>")
                .append(" <br> <span class=\"TxtBoldBlue\"><br><br>" + productName + "</span></td></tr>")
                .append("</table>")
                .append("</body>")
                .append("</html>");
        // The subject is built from localized pieces, for example "Your <product> Account
        // Information", depending on the resource bundle.
        String subject = I18N.getMsg("ncm.UserMgmtUtil.Your") + " " + productName + " " + I18N.getMsg("ncm.UserMgmtUtil.AccountInfo");
        ArrayList toAddress = new ArrayList();
        toAddress.add(emailAddress);
        ArrayList ccAddress = new ArrayList();
        EmailReportUtil.getInstance().sendEmailAsync(fromAddress, toAddress, ccAddress, subject, userMessage.toString(), attachmentPath);
    }

    /**
     * Same layout and delivery as sendAccountInfoToUser. The differences are three extra localized
     * sentences after the account-created line, which lead into the account table, and no closing
     * recommendation line. The login name and password are still listed in the table.
     */
    public static void sendADAccountInfoToUser(final String loginName, final String password, final String emailAddress) throws Exception {
        String fromAddress = NCMClientUtil.getInstance().getDefaultFromAddress();
        String attachmentPath = null;
        final String clientUrl = DownloadRequestUtil.getInstance().getClientURL();
        final String brandName = NCMMessageUtil.getInstance().getBrandName();
        final String productName = NCMMessageUtil.getInstance().getProductName();

        StringBuffer userMessage = new StringBuffer()
                .append("<html>")
                .append("<head>")
                .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/> ")
                .append("<style>")
                .append(".brand_Line {font-family: arial, verdana, helvetica, sans-serif;font-size: 18px; font-weight: bold;color: #0178BA;background: #ffffff;border-bottom: 1px solid #cccccc; padding:0px;}")
                .append(".me_Txt {font-family: arial, verdana, helvetica, sans-serif;font-size: 11px; font-weight: bold;color: #4F5050;background: #ffffff;}")
                .append(".dx_Txt {font-family: arial, verdana, helvetica, sans-serif;font-size: 18px; font-weight: bold;color: #000000;background: #ffffff;}")
                .append(".plainTable {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: normal;color: #000000;}")
                .append(".txtBoldBlue {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: bold;color: #124f97;}")
                .append(".plainTxt {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: normal;color: #000000;}")
                .append(".plainTxtBold {font-family: arial, verdana, helvetica, sans-serif;font-size: 13px;font-weight: bold;color: #000000;}")
                .append(".greyTable { width: 75%; padding-top:3px; padding-bottom:7px; background: #f1f1f1; font-size:13px; font-family: arial, verdana, arial, helvetica, sans-serif; border:1px solid #e4e4e4;}")
                .append(".recommendTxt {font-weight: normal; color: #333333;}")
                .append("</style>")
                .append("</head>")
                .append("<body>")
                .append("<br><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"plainTable\">")
                .append("<tr><td class=\"brand_Line\" valign=\"top\"> <span class=\"me_Txt\">" + brandName + "</span><br><span class=\"dx_Txt\">" + productName + "</span></td></tr>")
                .append("<tr><td valign=\"top\"><span class=\"TxtBoldBlue\"><br>" + I18N.getMsg("ncm.UserMgmtUtil.Dear") + " " + loginName + ",</span><br>"
                        + "<br><span class=\"plainTxt\">" + I18N.getMsg("ncm.UserMgmtUtil.WelcomeTo") + " " + productName + " </span>")
                .append("-" + I18N.getMsg("ncm.UserMgmtUtil.NCCMsolution") + "  ").append("<br><br>").append(I18N.getMsg("ncm.UserMgmtUtil.YourAccountIn")).append(productName)
                .append(" " + I18N.getMsg("ncm.UserMgmtUtil.Created") + ". ").append(I18N.getMsg("ncm.UserMgmtUtil.YoucanuseWindowsDomain") + " " + productName + "."
                        + I18N.getMsg("ncm.UserMgmtUtil.Ifdomainauth")).append(I18N.getMsg("ncm.UserMgmtUtil.UseFollowing") + "")
                .append(productName + ".<br> " + "<br><span class=\"plainTxtBold\">").append(I18N.getMsg("ncm.UserMgmtUtil.AccountInfo") + "</span>")
                .append("<table border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"greyTable\">"
                        + "<tr><td width=\"12%\">" + I18N.getMsg("ncm.UserMgmtUtil.Username") + "</td><td width=\"1%\">:</td>")
                .append("<td>" + loginName + "</td></tr><tr><td>" + I18N.getMsg("ncm.UserMgmtUtil.Password") + "</td><td>:</td><td>" + password + "</td></tr>")
                .append("</table><br>")
                .append("<span class=\"plainTxtBold\">" + I18N.getMsg("ncm.UserMgmtUtil.AccessFrom") + " :</span>&nbsp;<a href=\"" + clientUrl + "\">" + clientUrl + "</a>")
                .append(" <br> <span class=\"TxtBoldBlue\"><br><br>" + productName + "</span></td></tr>")
                .append("</table>")
                .append("</body>")
                .append("</html>");
        String subject = I18N.getMsg("ncm.UserMgmtUtil.Your") + " " + productName + " " + I18N.getMsg("ncm.UserMgmtUtil.AccountInfo");
        ArrayList toAddress = new ArrayList();
        toAddress.add(emailAddress);
        ArrayList ccAddress = new ArrayList();
        EmailReportUtil.getInstance().sendEmailAsync(fromAddress, toAddress, ccAddress, subject, userMessage.toString(), attachmentPath);
    }

    /**
     * Builds, without saving anything, the rows for a new account. The rows are AaaUser, optional
     * contact info, AaaLogin, AaaAccount, AaaPassword and their link, the authorized role, the
     * operator approvers, an account-owner profile and one device-visibility link. Rows refer to
     * each other through the key values of the new, unsaved rows, so all of them must go into the
     * same DataObject. The request may be null; the else branches below then choose defaults by
     * role name alone.
     */
    public static DataObject constructUserDO(String loginName, String password, String roleName, String emailAddress, HttpServletRequest request) throws Exception {
        String fromAddress = NCMClientUtil.getInstance().getDefaultFromAddress();
        String attachmentPath = null;
        String clientUrl = DownloadRequestUtil.getInstance().getClientURL();

        // create AaaUser
        DataObject dobj = persistence.constructDataObject();
        // Only FIRST_NAME is set, using the login name. No separate display name is taken.
        Row userRow = new Row("AaaUser");
        userRow.set("FIRST_NAME", loginName);
        dobj.addRow(userRow);

        //create cont info
        if (emailAddress != null) {
            Row aciRow = new Row("AaaContactInfo");
            aciRow.set("EMAILID", emailAddress);
            dobj.addRow(aciRow);

            Row auciRow = new Row("AaaUserContactInfo");
            // Links the contact row to the user row through the key values the two new rows carry,
            // not through stored ids.
            auciRow.set("USER_ID", userRow.get("USER_ID"));
            auciRow.set("CONTACTINFO_ID", aciRow.get("CONTACTINFO_ID"));
            dobj.addRow(auciRow);
        }

        // create AaaLogin
        Row loginRow = new Row("AaaLogin");
        loginRow.set("NAME", loginName);
        if (loginName.indexOf("\\") != -1) {
            String domain = loginName.substring(0, loginName.indexOf("\\"));
            loginRow.set("DOMAINNAME", domain);
        }
        dobj.addRow(loginRow);

        // create AaaAccount
        Row accRow = new Row("AaaAccount");
        // The service and profile names are fixed, so every account made here gets the same
        // service, account profile and password profile.
        accRow.set("SERVICE_ID", AuthUtil.getServiceId("System"));
        accRow.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId("Profile 2"));
        dobj.addRow(accRow);


        // create AaaPassword
        Row passwordRow = new Row("AaaPassword");
        passwordRow.set("PASSWORD", password);
        passwordRow.set("PASSWDPROFILE_ID", AuthUtil.getPasswordProfileId("Profile 2"));
        dobj.addRow(passwordRow);

        //create AaaAccPassword
        Row accPassRow = new Row("AaaAccPassword");
        accPassRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
        accPassRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
        dobj.addRow(accPassRow);


        // create AaaAuthorizedRole
        Row authRoleRow1 = new Row("AaaAuthorizedRole");
        authRoleRow1.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
        // Exactly one role row is added per account. updateUser and changeUserRole later replace
        // this single row by reading the first AaaAuthorizedRole row.
        authRoleRow1.set("ROLE_ID", AuthUtil.getRoleId(roleName));
        dobj.addRow(authRoleRow1);

        // The exact string "Operator" decides whether approver rows are written. Any other role
        // name, including a different letter case, gets none.
        if (roleName.equals("Operator")) {
            String[] authorityUsers = null;
            if (request != null) {
                // SELECTEDUSERS carries approver login ids as decimal strings. Each one becomes
                // one NCMApprovalUsers row, and duplicates in the parameter give duplicate rows.
                authorityUsers = request.getParameterValues("SELECTEDUSERS");
            } else { // without a request, admin becomes the approver
                Long login_id = NCMUserMgmtUtil.getInstance().getLoginID("admin");
                // The catch covers only the conversion of the admin login id to text. A failure
                // there is printed and the method carries on.
                try {
                    authorityUsers = new String[1];
                    authorityUsers[0] = login_id.toString();
                } catch (Exception ee) {
                    ee.getMessage();
                    ee.printStackTrace();
                }
            }
            // A null or empty approver list writes no approval rows. The operator account is still
            // created.
            if (authorityUsers != null && authorityUsers.length > 0) {
                for (int i = 0; i < authorityUsers.length; i++) {
                    Row appRow = new Row("NCMApprovalUsers");
                    appRow.set("OPERATOR_LOGIN_ID", loginRow.get("LOGIN_ID"));
                    appRow.set("APPROVER_LOGIN_ID", new Long(authorityUsers[i]));
                    dobj.addRow(appRow);
                }
            }

        }

        int noOfSubAccounts = -1;

        Row accOwnerProfileRow = new Row("AaaAccOwnerProfile");
        accOwnerProfileRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
        // The value -1 is written as given into ALLOWED_SUBACCOUNT for every new account.
        accOwnerProfileRow.set("ALLOWED_SUBACCOUNT", new Integer(noOfSubAccounts));
        dobj.addRow(accOwnerProfileRow);

        Boolean standAloneInvocation = null;
        if (request != null) {
            // The StandAloneInvocation attribute, when it is Boolean.TRUE, gives a
            // non-administrator the same all-device query as an administrator. If the attribute is
            // missing or false, the role-based branch below is used.
            standAloneInvocation = (Boolean) request.getAttribute("StandAloneInvocation");
        }

        // Administrators, and standalone callers, see devices through a stored query. The query
        // selects all Resources rows that are not simulated and have a matching NCMResourcesInfo
        // row. Because it is stored as a query rather than as a fixed list, devices added later
        // are covered too.
        if (roleName.equals("Administrator") || (standAloneInvocation != null && standAloneInvocation)) {
            // create NCMUserDevicesInfo
            SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
            sq.addSelectColumn(new Column("Resources", "*"));
            Join join = new Join("Resources", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            Criteria cri = new Criteria(new Column("Resources", "SIMULATED"), new Boolean(false), QueryConstants.EQUAL);
            sq.setCriteria(cri);
            // addSelectQueryIntoDO stores the query definition inside the same DataObject and
            // returns the row that holds its QUERYID. NCMUserDevicesInfo then points at that
            // query.
            Row sq_row = QueryUtil.addSelectQueryIntoDO(sq, dobj);
            Row devicesRow = new Row("NCMUserDevicesInfo");
            devicesRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
            devicesRow.set("QUERY_ID", sq_row.get("QUERYID"));
            dobj.addRow(devicesRow);
        } else {
            // create NCMUserDevicesInfo || NCMUserDeviceGroupInfo
            Boolean isImportUserCall = null;
            if (request != null) {
                isImportUserCall = (Boolean) request.getAttribute("ImportUserInvocation");
            }
            // Imported users always get the default device group from ReportUtil, whatever the
            // device chooser in the request says.
            if (isImportUserCall != null && isImportUserCall) {
                Object dg_id = ReportUtil.getInstance().getDefaultDeviceGroupID();
                Row dgRow = new Row("NCMUserDeviceGroupInfo");
                dgRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
                dgRow.set("DEVICE_GROUP_ID", dg_id);
                dobj.addRow(dgRow);
            } else {
                Boolean dg_selected = null;
                Long deviceGrpId = null;
                if (request != null) {
                    // With a request, the device chooser decides between a group and an explicit
                    // device query. Without one, dg_selected is forced to true and a fixed group
                    // name is used instead.
                    dg_selected = DeviceChooserUtil.getInstance().isDeviceGroupSelected(request);
                } else if (roleName.equals("Operator")) {
                    dg_selected = true;
                    //Constructing dataobject for Operator
                    SelectQuery selectquery = new SelectQueryImpl(new Table("NCMDeviceGroup"));
                    selectquery.addSelectColumn(new Column("NCMDeviceGroup", "*"));
                    // Looks up the shared group named "Operator Group". It is created on first
                    // need and then re-read, because createOperatorPowerUserGroup returns nothing
                    // and logs its own errors instead of throwing.
                    Criteria cri = new Criteria(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"), "Operator Group", QueryConstants.EQUAL);
                    selectquery.setCriteria(cri);
                    DataObject DO = persistence.get(selectquery);
                    if (DO.isEmpty()) {
                        createOperatorPowerUserGroup(loginName, roleName);
                    }
                    DO = persistence.get(selectquery);
                    deviceGrpId = (Long) DO.getFirstValue("NCMDeviceGroup", "DEVICE_GROUP_ID");
                    // A null id here means the group still does not exist after the creation
                    // attempt, so the whole user construction is aborted rather than leaving the
                    // account without device rows.
                    if (deviceGrpId == null) {
                        throw new Exception("Device group not available: Operator Group");
                    }

                } else {
                    // Any role that is not Administrator or Operator reaches this branch when
                    // there is no request, and is given the shared "Power Group".
                    dg_selected = true;
                    // creating dataobject for power user
                    SelectQuery selectquery = new SelectQueryImpl(new Table("NCMDeviceGroup"));
                    selectquery.addSelectColumn(new Column("NCMDeviceGroup", "*"));
                    Criteria cri = new Criteria(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"), "Power Group", QueryConstants.EQUAL);
                    selectquery.setCriteria(cri);
                    DataObject DO = persistence.get(selectquery);
                    if (DO.isEmpty()) {
                        createOperatorPowerUserGroup(loginName, roleName);
                    }
                    DO = persistence.get(selectquery);
                    deviceGrpId = (Long) DO.getFirstValue("NCMDeviceGroup", "DEVICE_GROUP_ID");
                    if (deviceGrpId == null) {
                        throw new Exception("Device group not available: Power Group");
                    }
                }

                if (dg_selected) {
                    // The system property check.ncm.standalone chooses where the group id comes
                    // from. When it is "true", the id is read from the device chooser; otherwise
                    // it comes from the DEVICEGROUPSELECTION request attribute. Without a request,
                    // the group found above is used.
                    boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
                    Object dg_id = null;
                    if (request != null) {
                        dg_id = isStandAlone ? DeviceChooserUtil.getInstance().getDeviceGroupId(request) : request.getAttribute("DEVICEGROUPSELECTION");
                    } else {
                        dg_id = deviceGrpId;
                    }
                    Row dgRow = new Row("NCMUserDeviceGroupInfo");
                    dgRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
                    dgRow.set("DEVICE_GROUP_ID", dg_id);
                    dobj.addRow(dgRow);
                } else {
                    // Reached only when a request is present and the chooser reports individual
                    // devices. The chooser's query is stored as this user's own device query.
                    SelectQuery newSQ = DeviceChooserUtil.getInstance().getSelectQuery(request);
                    Row sq_row = QueryUtil.addSelectQueryIntoDO(newSQ, dobj);
                    Row devicesRow = new Row("NCMUserDevicesInfo");
                    devicesRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
                    devicesRow.set("QUERY_ID", sq_row.get("QUERYID"));
                    dobj.addRow(devicesRow);
                }
            }
        }
        return dobj;
    }

    /**
     * Applies edits to an existing login. Role, approvers and device visibility change only for
     * logins not named "admin"; the email address is updated for every login. The login is read
     * together with all related rows by LOGIN_ID. The tables in optionaltables may have no rows,
     * so a user without contact info or either device link is still found. The request must not be
     * null for non-admin users, because it is read directly.
     */
    public static void updateUser(Long loginId, String loginName, String roleName, String emailaddress, HttpServletRequest request) throws Exception {
        List tables = new ArrayList();
        tables.add("AaaLogin");
        tables.add("AaaAccount");
        tables.add("AaaAuthorizedRole");
        tables.add("AaaRole");
        tables.add("AaaUser");
        tables.add("AaaUserContactInfo");
        tables.add("AaaContactInfo");
        tables.add("NCMUserDevicesInfo");
        tables.add("NCMUserDeviceGroupInfo");
        tables.add("NCMApprovalUsers");

        List optionaltables = new ArrayList();
        optionaltables.add("NCMUserDevicesInfo");
        optionaltables.add("NCMUserDeviceGroupInfo");
        optionaltables.add("AaaUserContactInfo");
        optionaltables.add("AaaContactInfo");
        optionaltables.add("NCMApprovalUsers");

        Column col = new Column("AaaLogin", "LOGIN_ID");
        Criteria criteria = new Criteria(col, loginId, QueryConstants.EQUAL);
        DataObject dobj = persistence.get(tables, optionaltables, criteria);
        logger.finest("DataObject in edit is : " + dobj);

        // The login named "admin" keeps its role, approvers and device scope; only its contact
        // email is changed below.
        if (!loginName.equals("admin")) {

            Long roleId = AuthUtil.getRoleId(roleName);
            Row roleRow = dobj.getFirstRow("AaaAuthorizedRole");
            // The old role row and every approval row where this login is the operator are removed
            // first. Approvers are re-added only if the new role is Operator, so changing away
            // from Operator clears them.
            dobj.deleteRow(roleRow);
            criteria = new Criteria(new Column("NCMApprovalUsers", "OPERATOR_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            dobj.deleteRows("NCMApprovalUsers", criteria);

            // New rows go into a separate DataObject, which is added only after dobj's deletions
            // have been saved. This way an unchanged role is removed before its replacement is
            // inserted.
            DataObject newdobj = persistence.constructDataObject();

            roleRow = new Row("AaaAuthorizedRole");
            roleRow.set("ACCOUNT_ID", dobj.getFirstValue("AaaAccount", "ACCOUNT_ID"));
            roleRow.set("ROLE_ID", roleId);
            newdobj.addRow(roleRow);


            // If NCMUserDeviceGroupInfo is present, the user currently sees a device group;
            // otherwise the user is assumed to have an NCMUserDevicesInfo query row.
            boolean dg_used = dobj.containsTable("NCMUserDeviceGroupInfo");
            Boolean standAloneInvocation = (Boolean) request.getAttribute("StandAloneInvocation");
            if (roleName.equals("Administrator") || (standAloneInvocation != null && standAloneInvocation)) {
                // Switching a group-based user to all devices replaces the group link with a newly
                // stored all-device query.
                if (dg_used) {
                    Row dgRow = dobj.getFirstRow("NCMUserDeviceGroupInfo");
                    dobj.deleteRow(dgRow);
                    SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
                    sq.addSelectColumn(new Column("Resources", "*"));
                    Join join = new Join("Resources", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
                    sq.addJoin(join);
                    Criteria cri = new Criteria(new Column("Resources", "SIMULATED"), new Boolean(false), QueryConstants.EQUAL);
                    sq.setCriteria(cri);
                    Row sq_row = QueryUtil.addSelectQueryIntoDO(sq, dobj);
                    Row devicesRow = new Row("NCMUserDevicesInfo");
                    devicesRow.set("LOGIN_ID", loginId);
                    devicesRow.set("QUERY_ID", sq_row.get("QUERYID"));
                    dobj.addRow(devicesRow);
                } else {
                    // The existing stored query is rewritten in place to the all-device query and
                    // saved at once through its own update, separately from dobj. This keeps the
                    // same QUERY_ID, so the NCMUserDevicesInfo row needs no change.
                    long queryId = (Long) dobj.getFirstValue("NCMUserDevicesInfo", "QUERY_ID");
                    DataObject selectQueryDO = QueryUtil.getSelectQueryDO(queryId);
                    SelectQuery modifiedSelectQuery = new SelectQueryImpl(new Table("Resources"));
                    modifiedSelectQuery.addSelectColumn(new Column("Resources", "*"));
                    Join join = new Join("Resources", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
                    modifiedSelectQuery.addJoin(join);
                    Criteria cri = new Criteria(new Column("Resources", "SIMULATED"), new Boolean(false), QueryConstants.EQUAL);
                    modifiedSelectQuery.setCriteria(cri);
                    QueryUtil.updateDOWithSelectQuery(selectQueryDO, modifiedSelectQuery, queryId);
                    persistence.update(selectQueryDO);
                }
            } else {
                // The four cases below cover each pair of the current form (group or query) and
                // the chosen form (group or query). Group to group changes the group id; group to
                // query swaps the link row for a new stored query; query to group swaps it the
                // other way; query to query rewrites the stored query in place.
                boolean dg_selected = DeviceChooserUtil.getInstance().isDeviceGroupSelected(request);
                if (dg_used) {
                    Row dgRow = dobj.getFirstRow("NCMUserDeviceGroupInfo");
                    if (dg_selected) {
                        Object dg_id = DeviceChooserUtil.getInstance().getDeviceGroupId(request);
                        dgRow.set("DEVICE_GROUP_ID", dg_id);
                        dobj.updateRow(dgRow);
                    } else {
                        dobj.deleteRow(dgRow);
                        SelectQuery sq = DeviceChooserUtil.getInstance().getSelectQuery(request);
                        Row sq_row = QueryUtil.addSelectQueryIntoDO(sq, dobj);
                        Row devicesRow = new Row("NCMUserDevicesInfo");
                        devicesRow.set("LOGIN_ID", loginId);
                        devicesRow.set("QUERY_ID", sq_row.get("QUERYID"));
                        dobj.addRow(devicesRow);
                    }
                } else {
                    Row devicesRow = dobj.getFirstRow("NCMUserDevicesInfo");

                    if (dg_selected) {
                        dobj.deleteRow(devicesRow);
                        Object dg_id = DeviceChooserUtil.getInstance().getDeviceGroupId(request);
                        Row dgRow = new Row("NCMUserDeviceGroupInfo");
                        dgRow.set("LOGIN_ID", loginId);
                        dgRow.set("DEVICE_GROUP_ID", dg_id);
                        dobj.addRow(dgRow);
                    } else {
                        // As in the administrator branch, the old query keeps its id and only its
                        // definition is replaced, then saved immediately.
                        long queryId = (Long) dobj.getFirstValue("NCMUserDevicesInfo", "QUERY_ID");
                        DataObject selectQueryDO = QueryUtil.getSelectQueryDO(queryId);
                        SelectQuery modifiedSelectQuery = DeviceChooserUtil.getInstance().getSelectQuery(request);
                        QueryUtil.updateDOWithSelectQuery(selectQueryDO, modifiedSelectQuery, queryId);
                        persistence.update(selectQueryDO);
                    }
                }
                if (roleName.equals("Operator")) {
                    String[] authorityUsers = request.getParameterValues("SELECTEDUSERS");
                    if (authorityUsers != null && authorityUsers.length > 0) {
                        for (int i = 0; i < authorityUsers.length; i++) {
                            // An approver id equal to the operator's own login id is skipped, so
                            // an operator is never stored as its own approver. The ids are
                            // compared as decimal strings, so "007" would not match 7.
                            if (!authorityUsers[i].equals(loginId.toString())) {
                                Row appRow = new Row("NCMApprovalUsers");
                                appRow.set("OPERATOR_LOGIN_ID", loginId);
                                appRow.set("APPROVER_LOGIN_ID", new Long(authorityUsers[i]));
                                newdobj.addRow(appRow);
                            }
                        }
                    }
                }
            }

            // dobj is reassigned to the saved result, so the email step below works on the stored
            // state rather than the pre-save copy.
            dobj = persistence.update(dobj);
            newdobj = persistence.add(newdobj);
        }
        // Either updates the first existing contact row or creates a contact row and its user
        // link. A null emailaddress is written as given in both cases.
        if (dobj.containsTable("AaaContactInfo")) {
            Row row = dobj.getFirstRow("AaaContactInfo");
            row.set("EMAILID", emailaddress);
            dobj.updateRow(row);
        } else {
            Row contactInfo = new Row("AaaContactInfo");
            contactInfo.set("EMAILID", emailaddress);

            Row userContactInfo = new Row("AaaUserContactInfo");
            userContactInfo.set("USER_ID", dobj.getFirstValue("AaaUser", "USER_ID"));
            userContactInfo.set("CONTACTINFO_ID", contactInfo.get("CONTACTINFO_ID"));
            dobj.addRow(contactInfo);
            dobj.addRow(userContactInfo);
        }

        logger.finest("DataObject to be updated is : " + dobj);
        // This second save writes the contact change for every login, including "admin", whose
        // dobj was never saved above.
        persistence.update(dobj);

    }

    /**
     * Changes the password through AuthUtil before the other edits. If updateUser then throws, the
     * new password has already been applied. A null loginId is rejected before any change is made.
     */
    public static void updateUserInfo(Long loginId, String loginName, String newPassword, String roleName, String emailaddress, HttpServletRequest request) throws Exception {
        String serviceName = "System";
        if (loginId == null) {
            throw new DataAccessException("User does not exists.");
        }
        Long userId = AuthUtil.getUserId(loginName);
        AuthUtil.changePassword(loginName, serviceName, newPassword);
        updateUser(loginId, loginName, roleName, emailaddress, request);
    }

    /**
     * Deletes a single user through the same checked path as a bulk delete, with the id converted
     * to its decimal string.
     */
    public static void deleteUser(Long userId) throws Exception {
        deleteUsers(new String[]{userId.toString()});
    }

    /**
     * Deletes users by USER_ID, given as strings. If allowUserDeletion rejects the set, the method
     * returns quietly with nothing changed and no exception. Otherwise it deletes all users in the
     * set or none.
     */
    public static void deleteUsers(String[] userIds) throws Exception {

        if (UserManagementUtil.allowUserDeletion(userIds, null) == false) {
            return;
        }

        ArrayList tableList = new ArrayList();
        tableList.add("AaaLogin");
        tableList.add("AaaUser");
        tableList.add("AaaUserContactInfo");
        tableList.add("AaaContactInfo");

        ArrayList optionalList = new ArrayList();
        optionalList.add("AaaUserContactInfo");
        optionalList.add("AaaContactInfo");

        Criteria crt = new Criteria(new Column("AaaLogin", "USER_ID"), userIds, QueryConstants.IN);
        // Contact rows are fetched before anything is deleted and removed last by their own ids,
        // so finding them does not depend on rows the user deletion may remove.
        DataObject dobj = persistence.get(tableList, optionalList, crt);

        // Runs before the user rows are deleted because it maps user ids to login ids through
        // AaaLogin. Its failures are only logged, so the user deletion goes ahead regardless.
        deleteAllComponentsForUser(userIds);

        Criteria delCrt = new Criteria(new Column("AaaUser", "USER_ID"), userIds, QueryConstants.IN);
        persistence.delete(delCrt);

        Row ciRow = null;
        ArrayList list = new ArrayList();
        // Contact rows are deleted only if at least one was found, so users without contact info
        // trigger no extra delete.
        if (dobj.containsTable("AaaContactInfo")) {
            Iterator itr = dobj.getRows("AaaContactInfo");
            while (itr.hasNext()) {
                ciRow = (Row) itr.next();
                list.add((Long) ciRow.get("CONTACTINFO_ID"));
            }
            Criteria delCrt1 = new Criteria(new Column("AaaContactInfo", "CONTACTINFO_ID"), (Long[]) list.toArray(new Long[list.size()]), QueryConstants.IN);
            persistence.delete(delCrt1);
        }
    }

    /**
     * Collects every NCMSchedule id owned by any of the given logins and passes them to
     * ScheduleUtils in one call. With no matching schedules, an empty array is passed. Any
     * exception is logged at INFO and not rethrown.
     */
    private static void deleteSchedules(String[] loginIds) {
        try {
            Criteria criteria = new Criteria(new Column("NCMSchedule", "LOGIN_ID"), loginIds, QueryConstants.IN);
            DataObject dobj = persistence.get("NCMSchedule", criteria);
            List schIdList = new ArrayList();
            Iterator itr = dobj.getRows("NCMSchedule");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                schIdList.add(row.get("SCHEDULE_ID"));
            }
            // The ids are unboxed into a primitive array because ScheduleUtils.deleteSchedules
            // takes long[].
            long[] schIdArray = new long[schIdList.size()];
            for (int i = 0; i < schIdList.size(); i++) {
                schIdArray[i] = ((Long) schIdList.get(i)).longValue();
            }
            ScheduleUtils.deleteSchedules(schIdArray);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting schedules during User deletion.", e);
        }
    }

    /**
     * Removes what the users own before the users themselves go: first the config-automation
     * schedules, one at a time, then the ordinary schedules. Each config-automation removal has
     * its own catch, so one failing id does not stop the rest. Any outer failure, such as the
     * login lookup, is logged and swallowed.
     */
    private static void deleteAllComponentsForUser(String[] userIds) {
        logger.log(Level.INFO, "Going to delete the User=" + Arrays.toString(userIds));
        try {
            String[] loginIds = getLoginIds(userIds);
            List scheduleIds = getConfigAutomationScheduleIds(loginIds);
            Iterator itr = scheduleIds.iterator();
            while (itr.hasNext()) {
                Long schID = (Long) itr.next();
                try {
                    NCMScheduleDownload.getInstance().removeConfigAutomationSchedule(schID);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while deleting Config Automation entries during User deletion.", ex);
                }
            }
            logger.log(Level.INFO, "Config Automation entries are deleted successfully.");
            UserManagementUtil.deleteSchedules(loginIds);
            logger.log(Level.INFO, "Schedules are deleted successfully.");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting user components during User deletion.", e);
        }
    }

    private static Criteria getCriteria(String tableName, String columnName, Object value) throws Exception {
        Criteria criteria = new Criteria(new Column(tableName, columnName), value, QueryConstants.EQUAL);
        return criteria;
    }

    /**
     * Returns the LOGIN_ID of every AaaLogin row whose USER_ID is in the given set, as decimal
     * strings, so they can be used in IN criteria the same way as the user ids. A user with
     * several logins contributes several ids.
     */
    private static String[] getLoginIds(String[] userIds) throws Exception {
        List loginIds = new ArrayList();
        Iterator itr = persistence.get("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), userIds, QueryConstants.IN)).get("AaaLogin", "LOGIN_ID");
        while (itr.hasNext()) {
            loginIds.add(itr.next().toString());
        }
        return (String[]) loginIds.toArray(new String[loginIds.size()]);
    }

    /**
     * Returns the SCHEDULE_ID values, as stored objects, of every NCMConfigAutomation row owned by
     * the given logins. The list is empty when there are none.
     */
    private static List getConfigAutomationScheduleIds(String[] loginIds) throws Exception {
        Criteria criteria = new Criteria(new Column("NCMConfigAutomation", "LOGIN_ID"), loginIds, QueryConstants.IN);
        DataObject dobj = persistence.get("NCMConfigAutomation", criteria);
        List schIdList = new ArrayList();
        Iterator itr = dobj.getRows("NCMConfigAutomation");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            schIdList.add(row.get("SCHEDULE_ID"));
        }
        return schIdList;
    }

    /**
     * Returns the users list for the role
     *
     * @return ArrayList
     */
    public static ArrayList getUsers(String role) {

        // Joins user, login, account, authorized role and role, filters on the role name with an
        // exact match, and returns the login NAME values rather than FIRST_NAME. The result is
        // empty when no user has the role and null if the query throws.
        try {
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AaaUser"));
            Column column = new Column("AaaUser", "USER_ID");
            queryImpl.addSelectColumn(column);
            column = new Column("AaaUser", "FIRST_NAME");
            queryImpl.addSelectColumn(column);
            SortColumn sortcol = new SortColumn("AaaUser", "FIRST_NAME", true);
            queryImpl.addSortColumn(sortcol);
            column = new Column("AaaLogin", "USER_ID");
            queryImpl.addSelectColumn(column);
            column = new Column("AaaLogin", "LOGIN_ID");
            queryImpl.addSelectColumn(column);
            column = new Column("AaaLogin", "NAME");
            queryImpl.addSelectColumn(column);
            column = new Column("AaaAccount", "ACCOUNT_ID");
            queryImpl.addSelectColumn(column);
            column = new Column("AaaAccount", "LOGIN_ID");
            queryImpl.addSelectColumn(column);
            column = new Column("AaaAuthorizedRole", "ACCOUNT_ID");
            queryImpl.addSelectColumn(column);
            column = new Column("AaaAuthorizedRole", "ROLE_ID");
            queryImpl.addSelectColumn(column);
            column = new Column("AaaRole", "ROLE_ID");
            queryImpl.addSelectColumn(column);
            column = new Column("AaaRole", "NAME");
            queryImpl.addSelectColumn(column);

            Join join = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
            queryImpl.addJoin(join);
            join = new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
            queryImpl.addJoin(join);
            join = new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
            queryImpl.addJoin(join);
            join = new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);
            queryImpl.addJoin(join);


            Criteria criteria = new Criteria(new Column("AaaRole", "NAME"), role, QueryConstants.EQUAL);
            queryImpl.setCriteria(criteria);

            DataObject ownerDO = persistence.get(queryImpl);

            // Names are read from the AaaLogin rows of the fetched DataObject. The FIRST_NAME sort
            // is requested in the query, but the list order is whatever getRows yields.
            Iterator it = ownerDO.getRows("AaaLogin");
            ArrayList al = new ArrayList();
            while (it.hasNext()) {
                Row rw = (Row) it.next();
                String users = (String) rw.get("NAME");
                al.add(users);
            }
            return al;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching the users list for the role=" + role, e);
            return null;
        }
    }

    /**
     * Looks up AaaLogin rows by exact name. It returns 0 when no row matches, the USER_ID of the
     * last row read when several match, and null on any exception. Callers must therefore check
     * for both 0 and null.
     */
    public static Long getUserId(String userName) {
        try {
            Criteria criteria = new Criteria(new Column("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
            DataObject obj = persistence.get("AaaLogin", criteria);
            Iterator it = obj.getRows("AaaLogin");
            Long userId = new Long(0);
            while (it.hasNext()) {
                Row rw = (Row) it.next();
                userId = (Long) rw.get("USER_ID");
            }
            return userId;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching the userid for the username=" + userName, e);
            return null;
        }
    }

    /**
     * Replaces a login's single role by name and adjusts device visibility only for moves into or
     * out of Administrator. Unlike updateUser, it leaves approvers and contact info alone and
     * works for any login, including "admin". It reads its own Persistence instance instead of the
     * static field.
     */
    public static void changeUserRole(String loginName, String roleName) throws Exception {
        List tables = new ArrayList();
        tables.add("AaaLogin");
        tables.add("AaaAccount");
        tables.add("AaaAuthorizedRole");
        tables.add("AaaRole");
        tables.add("AaaUser");
        tables.add("AaaUserContactInfo");
        tables.add("AaaContactInfo");
        tables.add("NCMUserDevicesInfo");
        tables.add("NCMUserDeviceGroupInfo");

        List optionaltables = new ArrayList();
        optionaltables.add("NCMUserDevicesInfo");
        optionaltables.add("NCMUserDeviceGroupInfo");
        optionaltables.add("AaaUserContactInfo");
        optionaltables.add("AaaContactInfo");

        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

        Column col = new Column("AaaLogin", "NAME");
        Criteria criteria = new Criteria(col, loginName, QueryConstants.EQUAL);
        DataObject dobj = persistence.get(tables, optionaltables, criteria);
        logger.finest("DataObject in edit is : " + dobj);

        Long roleId = AuthUtil.getRoleId(roleName);
        // A name with no login gives empty tables here, so the first-row reads below fail and the
        // role change does not happen.
        Long loginId = (Long) dobj.getFirstValue("AaaLogin", "LOGIN_ID");

        Row roleRow = dobj.getFirstRow("AaaAuthorizedRole");
        dobj.deleteRow(roleRow);

        // The previous role name is read from the AaaRole row fetched with the login. That row
        // stays in dobj after the authorized-role link is deleted, so the name is still available.
        roleRow = dobj.getFirstRow("AaaRole");
        String previousRoleName = (String) roleRow.get("NAME");

        DataObject newdobj = persistence.constructDataObject();

        roleRow = new Row("AaaAuthorizedRole");
        roleRow.set("ACCOUNT_ID", dobj.getFirstValue("AaaAccount", "ACCOUNT_ID"));
        roleRow.set("ROLE_ID", roleId);
        newdobj.addRow(roleRow);

        boolean dg_used = dobj.containsTable("NCMUserDeviceGroupInfo");
        // Promotion to Administrator gets the same all-device query handling as in updateUser: a
        // group link is replaced by a new stored query, or an existing query is rewritten in
        // place.
        if (roleName.equals("Administrator")) {
            if (dg_used) {
                Row dgRow = dobj.getFirstRow("NCMUserDeviceGroupInfo");
                dobj.deleteRow(dgRow);
                SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
                sq.addSelectColumn(new Column("Resources", "*"));
                Join join = new Join("Resources", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
                sq.addJoin(join);
                Criteria cri = new Criteria(new Column("Resources", "SIMULATED"), new Boolean(false), QueryConstants.EQUAL);
                sq.setCriteria(cri);
                Row sq_row = QueryUtil.addSelectQueryIntoDO(sq, dobj);
                Row devicesRow = new Row("NCMUserDevicesInfo");
                devicesRow.set("LOGIN_ID", loginId);
                devicesRow.set("QUERY_ID", sq_row.get("QUERYID"));
                dobj.addRow(devicesRow);
            } else {
                long queryId = (Long) dobj.getFirstValue("NCMUserDevicesInfo", "QUERY_ID");
                DataObject selectQueryDO = QueryUtil.getSelectQueryDO(queryId);
                SelectQuery modifiedSelectQuery = new SelectQueryImpl(new Table("Resources"));
                modifiedSelectQuery.addSelectColumn(new Column("Resources", "*"));
                Join join = new Join("Resources", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
                modifiedSelectQuery.addJoin(join);
                Criteria cri = new Criteria(new Column("Resources", "SIMULATED"), new Boolean(false), QueryConstants.EQUAL);
                modifiedSelectQuery.setCriteria(cri);
                QueryUtil.updateDOWithSelectQuery(selectQueryDO, modifiedSelectQuery, queryId);
                persistence.update(selectQueryDO);
            }
        } else if (previousRoleName.equals("Administrator")) {
            Object dg_id = ReportUtil.getInstance().getDefaultDeviceGroupID();
            if (dg_used) {
                Row dgRow = dobj.getFirstRow("NCMUserDeviceGroupInfo");
                dgRow.set("DEVICE_GROUP_ID", dg_id);
                dobj.updateRow(dgRow);
            } else {
                Row devicesRow = dobj.getFirstRow("NCMUserDevicesInfo");
                dobj.deleteRow(devicesRow);
                Row dgRow = new Row("NCMUserDeviceGroupInfo");
                dgRow.set("LOGIN_ID", loginId);
                dgRow.set("DEVICE_GROUP_ID", dg_id);
                dobj.addRow(dgRow);
            }
        }
        // The old role link is deleted in this save before the new one is added, in the same order
        // as updateUser.
        dobj = persistence.update(dobj);
        newdobj = persistence.add(newdobj);
    }

    /**
     * Returns true only when every given USER_ID has a login that is not "admin", not
     * NCM_PLUGIN_API_USER and not the optional userName. It counts those logins with
     * COUNT(LOGIN_ID) and compares the count with the array length. For example, ids {5, 7} where
     * 7 is admin's user give a count of 1 against 2, so false. Repeated ids such as {5, 5} also
     * give false (1 against 2). Any exception gives false.
     */
    public static boolean allowUserDeletion(String[] userIds, String userName) {

        boolean result = false;

        DataSet ds = null;
        Connection conn = null;
        try {

            SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
            sq.addSelectColumn(new Column("AaaLogin", "LOGIN_ID").count());

            // Excluding these names means a set containing a protected account fails the count
            // check as a whole, rather than being partly deleted.
            Criteria cri = new Criteria(new Column("AaaLogin", "NAME"), "admin", QueryConstants.NOT_EQUAL);
            cri = cri.and(new Criteria(new Column("AaaLogin", "NAME"), "NCM_PLUGIN_API_USER", QueryConstants.NOT_EQUAL));
            if (userName != null) {
                cri = cri.and(new Criteria(new Column("AaaLogin", "NAME"), userName, QueryConstants.NOT_EQUAL));
            }
            cri = cri.and(new Criteria(new Column("AaaLogin", "USER_ID"), userIds, QueryConstants.IN));
            sq.setCriteria(cri);

            // The count is run directly through RelationalAPI on a connection that must be
            // released. The finally block closes the DataSet and the connection on every path,
            // including failures.
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            if (ds.next()) {
                int countValue = (Integer) ds.getValue(1);
                result = (countValue == userIds.length); // All selected users are valid for deletion. 
            } else {
                logger.log(Level.SEVERE, "Delete User Data Fetch - Empty resultset is returned");
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while performing delete user data fetching", ex);
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        logger.log(Level.FINEST, "Selected Users For Deletion : " + Arrays.toString(userIds));
        logger.log(Level.FINEST, "User Deletion Allow Status  : " + result);

        return result;
    }

    /**
     * Creates the shared static device group named "Operator Group" for role "Operator", or "Power
     * Group" for any other role, owned by admin and not global. Its stored query starts from
     * NCMUserMgmtUtil's resource query, filtered to primary interfaces and to resources named
     * "operator group" or "power group". Errors are only logged, so callers must re-read the group
     * to learn whether it was created.
     */
    public static void createOperatorPowerUserGroup(String loginName, String roleName) {
        try {
            DataObject dobj = DataAccess.constructDataObject();
            String dg_name = null;
            if (roleName.equals("Operator")) {
                dg_name = "Operator Group";
            } else {
                dg_name = "Power Group";
            }
            String dg_desc = "";
            Boolean isGlobalDG = Boolean.FALSE;


            dobj = persistence.constructDataObject();
            Row dg_row = null;

            SelectQuery sq = NCMUserMgmtUtil.getInstance().getResourceSelectQuery();
            // setCriteria replaces any criteria already on the query returned by
            // getResourceSelectQuery with this primary-interface filter. The name filter is then
            // combined with it by AND.
            Criteria neInterfaceCriteria = new Criteria(new Column("NEInterface", "ISPRIMARY"), Boolean.TRUE, QueryConstants.EQUAL);
            sq.setCriteria(neInterfaceCriteria);

            Column col = new Column("Resources", "RESOURCENAME");
            String value = null;
            if (roleName.equals("Operator")) {
                value = "operator group";
            } else {
                value = "power group";
            }
            int opConst = QueryConstants.EQUAL;
            Criteria cri1 = new Criteria(col, value, opConst);
            Criteria sqCriteria = sq.getCriteria();
            sqCriteria = sqCriteria.and(cri1);
            sq.setCriteria(sqCriteria);

            Long login_id = NCMUserMgmtUtil.getInstance().getLoginID(loginName);
            // The select query is stored in the same DataObject as the group row, so SELECTQUERYID
            // refers to a query that is saved together with the group in the single add below.
            Row sq_row = QueryUtil.addSelectQueryIntoDO(sq, dobj);

            Object sq_id = sq_row.get("QUERYID");
            dg_row = new Row("NCMDeviceGroup");
            dg_row.set("DEVICE_GROUP_NAME", dg_name);
            dg_row.set("DESCRIPTION", dg_desc);
            dg_row.set("SELECTQUERYID", sq_id);
            dg_row.set("GLOBAL_GROUP", isGlobalDG);
            dg_row.set("LOGIN_ID", NCMUserMgmtUtil.getInstance().getLoginID("admin"));
            dg_row.set("DEVICE_GROUP_TYPE", "Static_Group");
            dobj.addRow(dg_row);
            dobj = persistence.add(dobj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while creating default group");
            e.printStackTrace();
        }

    }
}
