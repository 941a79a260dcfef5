/*
 * Guards report and schedule-result downloads by checking the requested path against the caller's
 * login, found through the SSO cookie. doFilter builds the path, looks up the login ID with
 * getLoginIDUsingSSOID, and, for users that are not admin, allows schedule results only to the
 * user who created that schedule. For those users it also denies the two "_For" report paths and
 * any path outside the server area. Any exception while checking redirects to the ember index
 * page. After these checks, any path containing "Report_For" also needs the session flag
 * isAPIClient set to true before the request goes down the chain.
 */
package com.adventnet.ncm.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.ncm.api.NCMScopeUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Report Authentication Filter to check if the current user has permission to access the requested report.
 */
public class ReportAuthenticationFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(ReportAuthenticationFilter.class.getName());

    /**
     * These locations are matched with contains, so they can occur anywhere in the path, including
     * after the context path.
     */
    public static final String SCHEDULE_REPORT_LOCATION = "schedule_results/report";
    public static final String SCHEDULE_BACKUP_LOCATION = "schedule_results/backup";
    public static final String SCHEDULE_COMPLIANCE_LOCATION = "schedule_results/compliancecheck";
    public static final String SCHEDULE_SYNC_LOCATION = "schedule_results/syncconfig";
    public static final String SEC_AUDIT_NIPPER_LOCATION = "server/DeviceConfigurationReport_For";
    public static final String DEV_CONF_NIPPER_LOCATION = "server/SecurityAuditReport_For";
    
    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String requestedURL = getNormalizedPath(request);
        // Passing false means no session is created here, so session and isAPIClient may be null
        // further down.
        HttpSession session = request.getSession(false);
        Object isAPIClient = session != null ? session.getAttribute("isAPIClient") : null;
        try{
            // Without a Cookie header no SSO value can be read, so the caller is sent to the index
            // page before any lookup.
            if(request.getHeader("cookie") == null){
                LOGGER.log(Level.SEVERE, "### User is not authorized to access this report ###");
                ((HttpServletResponse) res).sendRedirect("/apiclient/ember/index.jsp");
                return;
            }
            String cookies = request.getHeader("cookie");
            // A null login ID results when there is no NFA__SSO cookie or the account lookup
            // fails; it is passed to isAdminServer unchanged.
            Long loginID = getLoginIDUsingSSOID(cookies);
            if(!NCMUserMgmtUtil.getInstance().isAdminServer(loginID)){
                String parentDirectory = null;
                String fileName = null;
                if(requestedURL.contains(SCHEDULE_REPORT_LOCATION) || requestedURL.contains(SCHEDULE_BACKUP_LOCATION) || requestedURL.contains(SCHEDULE_COMPLIANCE_LOCATION) || requestedURL.contains(SCHEDULE_SYNC_LOCATION)){
                    // The order of the checks matters: report, then compliance, then sync; backup
                    // is chosen only when none of the other three occur.
                    parentDirectory = requestedURL.contains(SCHEDULE_REPORT_LOCATION) ? SCHEDULE_REPORT_LOCATION : requestedURL.contains(SCHEDULE_COMPLIANCE_LOCATION) ? SCHEDULE_COMPLIANCE_LOCATION : requestedURL.contains(SCHEDULE_SYNC_LOCATION) ? SCHEDULE_SYNC_LOCATION : SCHEDULE_BACKUP_LOCATION;
                    String[] splitURL = requestedURL.split("/");
                    // With an empty context path, "/schedule_results/report/17/out.pdf" splits
                    // into "", "schedule_results", "report", "17", "out.pdf", so index 3 gives
                    // "17". A path with fewer segments throws here, and the catch block redirects.
                    fileName = splitURL[3];
                    Long scheduleCreatedUser = NCMScopeUtil.getInstance().getCreatedUserForScheduleAudit(parentDirectory, fileName);
                    // A schedule with no recorded creator is denied in the same way as one created
                    // by another user.
                    if(scheduleCreatedUser == null || !scheduleCreatedUser.equals(loginID)){
                        LOGGER.log(Level.SEVERE, "### User is not authorized to access this report ###");
                        APIError.unAuthorizedAccess(request, (HttpServletResponse) res);
                        return;
                    }
                }
                else if(requestedURL.contains(SEC_AUDIT_NIPPER_LOCATION) || requestedURL.contains(DEV_CONF_NIPPER_LOCATION)){
                    LOGGER.log(Level.SEVERE, "### User is not authorized to access this report ###");
                    APIError.unAuthorizedAccess(request, (HttpServletResponse) res);
                    return;
                }
                else if(!requestedURL.startsWith(NCMServerUtil.SERVER_HOME + File.separator + "server") && !requestedURL.contains("server/")){
                    LOGGER.log(Level.SEVERE, "### User is not authorized to access this report ###");
                    APIError.unAuthorizedAccess(request, (HttpServletResponse) res);
                    return;
                }
            }
        }
        catch(Exception e){
            // Exceptions from the lookups or from path splitting end in a redirect, and the
            // request never reaches the chain.
            LOGGER.log(Level.SEVERE, "Exception in report authentication filter : ", e);
            ((HttpServletResponse) res).sendRedirect("/apiclient/ember/index.jsp");
            return;
        }
        LOGGER.log(Level.INFO, "Report Authentication Filter URI = "+requestedURL);
        // This check also applies to admin users. The flag is read as a string, so only a value
        // whose text is "true" (in any case) lets the request pass.
        if(requestedURL.contains("Report_For") && (session == null || isAPIClient == null || !Boolean.parseBoolean(isAPIClient.toString()))){
            ((HttpServletResponse) res).sendRedirect("/apiclient/ember/index.jsp");
            return;
        }
        filterChain.doFilter(req, res);
    }

    /**
     * The query string is not included. A null servlet path or path info adds nothing, so the
     * result is at least the context path.
     */
    private static String getNormalizedPath(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        return request.getContextPath() + (servletPath != null ? servletPath : "") + (pathInfo != null ? pathInfo : "");
    }

    /**
     * Returns null when the cookie is missing or malformed, or when no account is found.
     * Exceptions are logged and never thrown.
     */
    private Long getLoginIDUsingSSOID(String cookies) {
        Long loginID=null;
        try {
            if(cookies!=null){
                String[] cookieParams=cookies.split(";");
                for(int i=0;i<cookieParams.length;i++){
                    // For "a=1; NFA__SSO=xyz" the segments are "a=1" and " NFA__SSO=xyz". Only the
                    // name is trimmed and compared case-insensitively, which gives the value
                    // "xyz".
                    String paramName=cookieParams[i].split("=")[0].trim();
                    if(paramName!=null && paramName.equalsIgnoreCase("NFA__SSO")){
                        // A cookie with no "=" leaves no second element. The exception is caught
                        // by the outer catch, so the result is null.
                        String sessionSSO=cookieParams[i].split("=")[1];
                        try{
                            if(sessionSSO!=null){
                                DataObject accountObj=AuthDBUtil.getAccountDOForSSOID(sessionSSO, "System");
                                if(accountObj!=null && accountObj.containsTable("AaaLogin")){
                                    // The login ID is taken from the first AaaLogin row of the
                                    // account found for this SSO value.
                                    loginID=(Long)accountObj.getFirstValue("AaaLogin", "LOGIN_ID");
                                    break;
                                }
                            }
                        }
                        catch(DataAccessException e){
                            LOGGER.log(Level.SEVERE,"### Exception while fetching account details : ", e);
                        }
                        // Only the first NFA__SSO cookie is tried, whether or not its lookup gave
                        // a login ID.
                        break;
                    }
                }
            }
        } 
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "### Exception in getLoginIDUsingSSOID : ", ex);
        }
        return loginID;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }    
}
