/*
 * Servlet that adds, updates or deletes a user from request parameters once the caller proves a
 * current login name and password. doGet and doPost both run processRequest, then print a Result
 * element. Its code is 0 on success, 1 for a DataAccessException with a reason chosen by TYPE, and
 * 2 for any other exception, whose reason is mapped from one of the marker strings. processRequest
 * checks TYPE first, then resolves login ids, then checks the current password, and only then
 * calls UserManagementUtil.
 */
package com.adventnet.ncm.client.admin.usermgmt;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserManagementHandler extends HttpServlet {


    /**
     * These three strings are exception messages that getErrorMessage matches to turn a failure
     * into a readable reason.
     */
    private static final String INVALID_CURRENT_USERNAME = "INVALID_CURRENT_USERNAME";
    private static final String INVALID_CURRENT_PASSWORD = "INVALID_CURRENT_PASSWORD";
    private static final String INVALID_TYPE = "INVALID_TYPE";

    @Override
    public void init(ServletConfig config) throws ServletException {
    	super.init(config);
    }

    /**
     * Destroys the servlet.
     */
    public void destroy() {

    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        PrintWriter out = null;
        response.setContentType("text/html;charset=utf-8");
        out = response.getWriter();
        String loginName=request.getParameter("LOGINNAME");
        String password=request.getParameter("PASSWORD");
        request.setAttribute("StandAloneInvocation", new Boolean(true));
        String roleName = request.getParameter("ROLENAME"); 
        String emailAddress = request.getParameter("EMAILID");
        String type = request.getParameter("TYPE");
        
        String currentUserName = request.getParameter("CURRENT_LOGINNAME");
        String currentPassword = request.getParameter("CURRENT_PASSWORD");
        
        
        // TYPE is validated before any database access. A null or unknown value fails at once with
        // code 2 and "Invalid type specified."
        if(type == null || !(type.equals("ADD") || type.equals("UPDATE") || type.equals("DELETE"))) {
            throw new Exception(INVALID_TYPE);
        }
        
        
        
        Long loginId = null;
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        
        
        // This is null when no login has that name, as expected for ADD. For UPDATE and DELETE the
        // null is passed on to the later calls.
        loginId = getLoginId(loginName);
        
        Long currentloginId = getLoginId(currentUserName);
        
        
        
        // The caller must name an existing login; otherwise processing stops with "Invalid current
        // login name."
        if(currentloginId == null) {
            throw new Exception(INVALID_CURRENT_USERNAME);
        }
        
        
        // Walks AaaPassword to AaaAccPassword to AaaAccount to find the password row of the
        // current login's account.
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AaaPassword"));
        Column column2 = new Column("AaaPassword", "*");
        
        queryImpl.addSelectColumn(column2);
        Join join = new Join("AaaPassword", "AaaAccPassword",
                            new String[]{"PASSWORD_ID"},
                             new String[]{"PASSWORD_ID"},
                             Join.INNER_JOIN);
        
        queryImpl.addJoin(join);
        join = new Join("AaaAccPassword", "AaaAccount",
                             new String[]{"ACCOUNT_ID"},
                             new String[]{"ACCOUNT_ID"},
                             Join.INNER_JOIN);
        queryImpl.addJoin(join);
        
        Criteria passcriteria = new Criteria(new Column("AaaAccount", "LOGIN_ID"), currentloginId, QueryConstants.EQUAL);

        queryImpl.setCriteria(passcriteria);
        
        
        DataObject passdobj = persistence.get(queryImpl);
        String salt =(String) passdobj.getFirstValue("AaaPassword", "SALT");
        String encStoredPasswd = (String)passdobj.getFirstValue("AaaPassword", "PASSWORD");
        // Encrypts the supplied current password with the stored salt so it can be compared to the
        // stored encrypted value.
        String encCurrentPassWord = AuthUtil.getEncryptedPassword(currentPassword, salt);
        
        // On a mismatch the operation stops before any user change, and the reply is code 2 with
        // "Invalid current password."
        if(!encCurrentPassWord.equals(encStoredPasswd)){
            throw new Exception(INVALID_CURRENT_PASSWORD);
        }
        
        
        if(type != null && type.equals("ADD")) {
            // Users created this way never trigger a notification email, because sendEmail is
            // passed as false.
            UserManagementUtil.createUser(loginName, password, roleName, false, emailAddress, request);
        }
        else if(type != null && type.equals("UPDATE")) {
            
            UserManagementUtil.updateUserInfo(loginId, loginName, password, roleName,emailAddress, request);
        }
        else if(type != null && type.equals("DELETE")) {
            getContactInfoId(loginId);
            // Deletion works by USER_ID, so the login row is read first to map the login id to its
            // user id.
            UserManagementUtil.deleteUser((Long) persistence.get("AaaLogin", new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstValue("AaaLogin", "USER_ID"));
        }
    }
    
    /**
     * Returns null when no login has that name; otherwise it returns the LOGIN_ID of the first
     * matching row.
     */
    private Long getLoginId(String loginName) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        
        Criteria loginIdCriteria = new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
        DataObject dobj = persistence.get("AaaLogin", loginIdCriteria);
        if(dobj.isEmpty()) {
            return null;
        }
        Long loginId = (Long)dobj.getFirstValue("AaaLogin", "LOGIN_ID");
        return loginId;
    }
    
    /**
     * Finds the contact-info id of a login by joining AaaUserContactInfo to AaaLogin on USER_ID.
     */
    private Long getContactInfoId(Long loginId) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        
        SelectQueryImpl queryImpl= new SelectQueryImpl(new Table("AaaUserContactInfo"));
        Column column = new Column("AaaUserContactInfo", "*");
        queryImpl.addSelectColumn(column);
        Join join = new Join("AaaUserContactInfo", "AaaLogin",
                            new String[]{"USER_ID"},
                             new String[]{"USER_ID"},
                             Join.INNER_JOIN);
        queryImpl.addJoin(join);
        Criteria loginIdCriteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);

        queryImpl.setCriteria(loginIdCriteria);
        DataObject dataObject = persistence.get(queryImpl);
        return (Long)dataObject.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
    }
    
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Same flow as doPost, except that this method also prints the stack trace on failure.
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        String msgKey = "Success";
        String type=request.getParameter("TYPE");
        try {
            processRequest(request, response);
            out.println(getOutputMessage(type,true));
        } catch (Exception e) {
            msgKey = "Failure";
            String message=null;
            System.out.println(e);
            e.printStackTrace();
            // A DataAccessException maps to code 1 with a TYPE-specific reason; for example, a
            // failing ADD replies "User already exists."
            if(e instanceof DataAccessException) {
                message=getOutputMessage(type,false);
                out.println(message);
                System.out.println(message);
            }
            else {
                message=getErrorMessage(type,e);
                out.println(message);
                System.out.println(message);
            }
        }
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        String msgKey = "Success";
        String type=request.getParameter("TYPE");
        try {
            processRequest(request, response);
            out.println(getOutputMessage(type,true));
        } catch (Exception e) {
            msgKey = "Failure";
            String message=null;
            System.out.println(e);
            if(e instanceof DataAccessException) {
                message=getOutputMessage(type,false);
                out.println(message);
                System.out.println(message);
            }
            else {
                message=getErrorMessage(type,e);
                out.println(message);
                System.out.println(message);
            }
        }
    }
    /**
     * Error code 1 pairs with the failure reason for each TYPE. Example: UPDATE with isSuccess
     * false gives <Result><code>1</code><reason>User does not exists.</reason></Result>. An
     * unrecognized TYPE leaves message null, which string concatenation renders as "null".
     */
    private String getOutputMessage(String type,boolean isSuccess) {
        String message=null;
        int errorCode=isSuccess?0:1;
        if(type !=null && type.equals("ADD")) {
            message=isSuccess?"User added successfully.":"User already exists.";
        }
        else if(type !=null && type.equals("UPDATE")) {
            message=isSuccess?"User updated successfully.":"User does not exists.";
        }
        else if(type !=null && type.equals("DELETE")) {
            message=isSuccess?"User deleted successfully.":"User does not exists.";
        }
        message="<Result><code>"+errorCode+"</code><reason>"+message+"</reason></Result>";
        return message;
    }
    /**
     * Always returns code 2. The three marker messages map to fixed reasons, and anything else
     * becomes a generic text naming TYPE, for example "Error occurred while executing the
     * operation ADD."
     */
    private String getErrorMessage(String type,Exception ex) {
        String message=ex.getMessage();
        if(message!=null && message.equals(INVALID_CURRENT_USERNAME)){
            message="Invalid current login name.";
        }
        else if(message !=null && message.equals(INVALID_CURRENT_PASSWORD)) {
            message="Invalid current password.";
        }
        else if(message !=null && message.equals(INVALID_TYPE)) {
            message="Invalid type specified.";
        }
        else {
               message="Error occurred while executing the operation "+type+".";
        }
        message="<Result><code>2</code><reason>"+message+"</reason></Result>"; 
        return message;
    }
    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    public String getServletInfo() {
        return "Short description";
    }

}
