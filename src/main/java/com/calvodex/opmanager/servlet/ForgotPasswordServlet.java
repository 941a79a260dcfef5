/*
 * Handles password recovery for users with local sign-in, through three actions: mailing a
 * recovery link, opening that link, and setting a new password. A POST with action sendLink checks
 * the user, the mailed address and per-user send limits. It then mails a link that carries a
 * random token and stores the user details under that token in forgotPasswordTokenCache. A GET or
 * POST with action forgotPassAuth looks the token up and forwards to the change password page,
 * while a POST with action changePassword checks the token again, applies the password policy and
 * saves the new password. Tokens expire fifteen minutes after they are stored, and one
 * UserRecoveryDetails row per user counts link sends so the send option can be throttled and
 * locked.
 */
package com.calvodex.opmanager.servlet;

import com.adventnet.authentication.PasswordException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.i18n.AdventNetResourceBundle;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.AdminApiHandler;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OPMJsonUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.PasswordPolicyUtil;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.smtp.SmtpMailer;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.opmanager.server.util.CommonUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Declares no fields, so nothing is kept per instance between requests; the state lives in the
 * shared token cache, the recovery table and the per-thread API context.
 */
public class ForgotPasswordServlet extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        String action = request.getParameter("action");
        if ("forgotPassAuth".equals(action)) {
            processRequest(request, response);
        } else {
            writeResponse(MessageFormat.format(NmsUtil.GetString("webclient.api.xml.unsupportedmethod"), "POST"), false, response);
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    /**
     * Checks if forgot password is enabled and if system is demo.
     *
     * @param request HttpServletRequest.
     * @param response HttpServletResponse.
     * @returns true on success verification
     *          false on fail verification.
     */
    private boolean performBasicValidations(HttpServletRequest request, HttpServletResponse response, boolean isSendResponse) {
        // Starts as passing and each check can only clear it. The policy check runs only while it
        // still passes, so a demo setup reports the demo message and not the disabled one.
        boolean result = true;
        try {
            String message = "";
            // Check if system is demo
            if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
                OpManagerLogger.printLog(2, "ForgotPasswordServlet.performBasicValidations() : This functionality is blocked in demo setup");
                message = NmsUtil.GetString("webclient.api.demoopmanager.notauthmsg");
                result = false;
            }
            // Check if forgot password option is enabled
            Map policyDetails = PasswordPolicyUtil.getInstance().getPasswordPolicy();
            // The policy flag is cast straight to Boolean. When the demo check has already failed,
            // the short-circuit on the next line keeps it from being unboxed.
            Boolean showForgotPassword = (Boolean) policyDetails.get("showForgotPassword");
            if (result && !showForgotPassword) {
                OpManagerLogger.printLog(2, "ForgotPasswordServlet.performBasicValidations() : Forgot Password option has been disabled in settings");
                message = NmsUtil.GetString("webclient.login.forgotpass.optiondisabled");
                result = false;
            }
            // Write response
            if (!result) {
                // JSON callers get the message written as an error reply. The link-opening path
                // instead stores it as the authMessage request attribute for the page it forwards
                // to.
                if (isSendResponse) {
                    writeResponse(message, false, response);
                } else {
                    request.setAttribute("authMessage", message);
                }
            }
        } catch (Exception ex) {
            // A failure here returns false without writing any reply or attribute, so the caller
            // just stops.
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.performBasicValidations() :: Exception occured", ex);
            result = false;
        }
        return result;
    }

    /**
     * Redirects incoming http request based on action params
     *
     * @param request HttpServletRequest.
     * @param response HttpServletResponse.
     */
    private void processRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            String action = request.getParameter("action");
            // The action string drives the switch. A value that matches no case writes nothing,
            // and a null value makes the string switch throw, which the catch below logs, also
            // with no reply.
            switch (action) {
                case "sendLink":  // to generate and verify link
                    verifyAndgenerateLink(request, response);
                    break;
                case "forgotPassAuth":    // to verify recovery link
                    verifyLinkAndRedirect(request, response);
                    break;
                case "changePassword":    // to change password for a user
                    verifyAndChangePassword(request, response);
                    break;
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.processRequest() :: Exception occured", ex);
        }
    }

    /**
     * Verifies user details and sends recovery link to specified email id
     *
     * @param request HttpServletRequest.
     * @param response HttpServletResponse.
     */
    private void verifyAndgenerateLink(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Validations
            if (!performBasicValidations(request, response, true)) {
                return;
            }
            Map result = new HashMap();
            // Check if mail server configured
            if (isMailServerConfigured()) {
                String userName = request.getParameter("uname");
                String emailId = request.getParameter("emailId");
                // Get user details
                Long userId = MickeyLiteUtil.getUserId(userName, null);
                if (userId == null) {
                    OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndgenerateLink() : No such user exists");
                    writeResponse(NmsUtil.GetString("webclient.login.forgotpass.invalid"), false, response);
                } else {
                    String userType = UserUtil.getInstance().getPropertyForUser(userId, "AUTH_METHOD");
                    // Checks for local authentication
                    if (userType != null && "local".equalsIgnoreCase(userType)) {
                        if (((FrameworkUtil.getProductId() == 4) && (FrameworkUtil.getProductContext() == 2)) || NmsUtil.isMSPProbe) {  // Checks if the user is central user and is being accessed from the probe side
                            // Central users stop here with their own message, before the lock
                            // checks run.
                            if (UserUtil.getInstance().isCentralUser(userId)) {
                                OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndgenerateLink() : Users added from Central cannot be edited from probe :: User Id : " + userId);
                                writeResponse(NmsUtil.GetString("webclient.usermanagement.probe.centraluseredit"), false, response);
                                return;
                            }
                        }
                        // Check if account for user is locked
                        if (isUserAccountLocked(userName)) {
                            OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndgenerateLink() :The account for the user " + userId + " is locked.");
                            writeResponse(NmsUtil.GetString("webclient.login.accountlocked.message"), false, response);
                            return;
                        }
                        // Check if link send option for user is locked
                        if (isUserRecoveryOptionLocked(userId)) {
                            OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndgenerateLink() :The option to send recovery link is locked for the user :" + userId);
                            writeResponse(NmsUtil.GetString("webclient.login.forgotpass.locked"), false, response);
                            return;
                        }
                        Properties userContactProperties = UserContactInfoUtil.getInstance().getLoginContactDetails(userId);
                        // A user with no contact properties, or none under the eId key, is refused
                        // with the generic invalid message.
                        if (userContactProperties.size() == 0 || userContactProperties.getProperty("eId") == null) {
                            OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndgenerateLink() :No emailId is configured for the user : " + userId);
                            writeResponse(NmsUtil.GetString("webclient.login.forgotpass.invalid"), false, response);
                        } else if (!emailId.equals(userContactProperties.getProperty("eId"))) {
                            OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndgenerateLink() :The emailId's does not match for the user :" + userId);
                            writeResponse(NmsUtil.GetString("webclient.login.forgotpass.invalid"), false, response);
                        } else {
                            // send link to mail id
                            Map<String, Object> userMap = new HashMap<>();
                            userMap.put("userId", userId);
                            userMap.put("userName", userName);
                            userMap.put("emailId", emailId);
                            // check if the link already sent to user
                            Map<String, Object> userAuthTokenDetails = getAuthTokenDetailsFromUserId(userMap);
                            // Check the last attempt time to check if user is attempting so many times
                            Map<String, Object> userLockOutDetails = getUserLockOutTimeAndAttemptDetails(userId);
                            // A positive timeLeft means the cooldown after the last send has not
                            // run out. The caller gets a success reply with the remaining seconds
                            // and attempts left, but no new mail is sent and no counter changes.
                            if (userLockOutDetails != null && userLockOutDetails.get("timeLeft") != null && (Long) userLockOutDetails.get("timeLeft") > 0) {
                                OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndgenerateLink() :Recovery link is already sent for the user :" + userId);
                                result.put("status", "Success");
                                result.put("message", NmsUtil.GetString("webclient.login.forgotpass.linksent.success"));
                                result.put("timeLeft", userLockOutDetails.get("timeLeft"));
                                result.put("totalAttempts", userLockOutDetails.get("totalAttemptsLeft"));
                                sendResponse(response, result);
                            } else {
                                // generate authToken for users
                                String authToken = getRandomAuthToken();
                                // The mail is sent first. Only on success is the old token
                                // dropped, the new one cached and the attempt counted, so a failed
                                // send leaves the previous link valid and uses no attempt.
                                if (sendMail(getSendLinkContent(userMap, authToken, request), emailId)) {
                                    if (userAuthTokenDetails != null) {
                                        removeFromAuthTokenCache((String) userAuthTokenDetails.get("authToken"));
                                    }
                                    userMap.put("authToken", authToken);
                                    addOrUpdateAuthTokenForUser(userMap);
                                    OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndgenerateLink() :Recovery link sent successfully for the user :" + userId);
                                    // Read again after the attempt was recorded, so the reply
                                    // shows the new cooldown. After a first send that is about 59
                                    // seconds and 2 attempts left.
                                    userLockOutDetails = getUserLockOutTimeAndAttemptDetails(userId);
                                    result.put("status", "Success");
                                    result.put("message", NmsUtil.GetString("webclient.login.forgotpass.linksent.success"));
                                    result.put("timeLeft", userLockOutDetails.get("timeLeft"));
                                    result.put("totalAttempts", userLockOutDetails.get("totalAttemptsLeft"));
                                    sendResponse(response, result);
                                    return;
                                }
                                // Reached only when sendMail returned false, because the success
                                // branch returns before this line.
                                OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndgenerateLink() :Failed to send email for the user :" + userId);
                                writeResponse(NmsUtil.GetString("webclient.login.forgotpass.mailnotsent"), false, response);
                            }
                        }
                    } else {
                        OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndgenerateLink() : This option is applicable only for Local authentication users :: User Id : " + userId);
                        writeResponse(NmsUtil.GetString("webclient.login.forgotpass.invalid"), false, response);
                    }
                }
            } else {
                OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndgenerateLink() :Mail Server is not configured");
                writeResponse(NmsUtil.GetString("webclient.login.forgotpass.servernotconfigured"), false, response);
            }
        } catch (Exception ex) {
            // Any exception in the steps above, including one rethrown from getSendLinkContent,
            // ends with the generic unknown-error reply.
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.verifyAndgenerateLink() :: Exception occured while sending link ", ex);
            writeResponse(NmsUtil.GetString("webclient.general.unknownerror"), false, response);
        }
    }

    /**
     * Prepares mail content based on user details
     *
     * @param userAuthTokenDetails User details
     * @param authToken random authToken generated for user
     * @param request used to set the client address in the thread local
     * @return Properties mail content properties
     */
    private Properties getSendLinkContent(Map<String, Object> userAuthTokenDetails, String authToken, HttpServletRequest request) {
        Properties mailDetails = new Properties();
        try {
            // The cast to primitive long unboxes the Long that verifyAndgenerateLink stored under
            // userId.
            long userId = (long) userAuthTokenDetails.get("userId");
            String userLocale = getUserLocale(userId);
            // Puts the user's saved locale, user name and client address on the API thread local
            // while the content is built.
            setAPIThreadLocal(userLocale, (String) userAuthTokenDetails.get("userName"), request);
            // The link carries the raw token as userUID together with the forgotPassAuth action,
            // which doGet accepts. Opening it therefore leads to verifyLinkAndRedirect.
            String changePasswordURL = getServerURL() + "/user/changePassword?action=forgotPassAuth&userUID=" + authToken;
            String mailContent = "";
            // getting productname
            Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
            // The product name is used in both the subject and the body. In the body, a name
            // longer than 50 characters is cut to its first 50 followed by three dots, so a
            // 60-character name shows as 53 characters.
            String productName = rebrandProps.getProperty("productName");
            // Set mail subject
            mailDetails.setProperty("mailSubject", MessageFormat.format(NmsUtil.GetString("webclient.forgotpass.sendlinkmail.subject"), productName));
            // set notification mail id
            mailDetails.setProperty("notificationMailId", rebrandProps.getProperty("notificationMailId"));
            // set mail content
            mailContent = FailOverUtil.getContentsAsString(FileConstants.HTML_DIR + "forgotPassword_SendLink_Template.html");
            // replace template file
            mailContent = mailContent.replaceAll("%productName%", productName.length() > 50 ? productName.substring(0, 50) + "..." : productName);
            // Each placeholder is replaced by a localized string. Only the user name and the link
            // come from this request.
            mailContent = mailContent.replaceAll("%userName%", MessageFormat.format(NmsUtil.GetString("webclient.forgotpass.sendlinkmail.userdetails"), userAuthTokenDetails.get("userName")));
            mailContent = mailContent.replaceAll("%title%", NmsUtil.GetString("webclient.forgotpass.sendlinkmail.title"));
            mailContent = mailContent.replaceAll("%mailContent%", NmsUtil.GetString("webclient.forgotpass.sendlinkmail.content"));
            mailContent = mailContent.replaceAll("%changePassword%", NmsUtil.GetString("webclient.forgotpass.sendlinkmail.changepassword"));
            mailContent = mailContent.replaceAll("%ignoreContent%", NmsUtil.GetString("webclient.forgotpass.sendlinkmail.ignorecontent"));
            mailContent = mailContent.replaceAll("%urlDetails%", NmsUtil.GetString("webclient.forgotpass.sendlinkmail.urldetails"));
            mailContent = mailContent.replaceAll("%forgotPasswordLink%", changePasswordURL);
            mailDetails.setProperty("mailContent", mailContent);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.getSendLinkContent() :: Exception occured while generating recovery link mail content ", ex);
            // The failure is rethrown unchecked, so no properties are returned and the caller's
            // catch sends the unknown-error reply without sending any mail.
            throw new IllegalStateException(ex);
        } finally {
            // Always cleared, even on failure, so it does not carry over to the next request
            // handled by this thread. On failure the exception reaches the caller and no
            // properties are returned.
            APIThreadLocal.remove();
        }
        return mailDetails;
    }

    /**
     * Sends mail to the given email id using the primary or secondary mail server
     *
     * @param mailDetails mail details
     * @param emailId email id for the user
     * @return true if mail sent successfully else false
     */
    private boolean sendMail(Properties mailDetails, String emailId) {
        boolean result = false;
        try {
            MailServerHandler.getInstance();
            Properties priMailServerSettings = MailServerHandler.getPrimaryMailServer();
            Properties secMailServerSettings = MailServerHandler.getSecondaryMailServer();
            // The message always goes to this single recipient.
            String[] emailIds = {emailId};
            String notifyMailId = mailDetails.getProperty("notificationMailId");
            // With neither server configured it returns false at once, before any connection is
            // tried.
            if (priMailServerSettings == null && secMailServerSettings == null) {
                return false;
            }
            if (priMailServerSettings == null) {
                priMailServerSettings = secMailServerSettings;
                secMailServerSettings = null;
            }
            // With no primary, the secondary is used in its place. Otherwise the secondary is
            // tried only when the primary fails checkMailServer. An exception while sending
            // through the primary does not fall back to the secondary.
            if (priMailServerSettings != null) {
                String server = priMailServerSettings.getProperty("mailservername");
                String port = priMailServerSettings.getProperty("mailserverport");
                String username = priMailServerSettings.getProperty("mailusername");
                String passWord = priMailServerSettings.getProperty("mailpassword");
                String time = priMailServerSettings.getProperty("timeout");
                // When a server has no fromemailid setting, the notification address from the mail
                // details is used as the sender.
                String frommailid = priMailServerSettings.getProperty("fromemailid", notifyMailId);
                boolean isSecureMode = false;
                isSecureMode = Boolean.valueOf(priMailServerSettings.getProperty("securemode"));
                boolean isTlsMode = Boolean.valueOf(priMailServerSettings.getProperty("tlsMode"));
                // checkMailServer is run with the same settings first. Only when it passes is an
                // SmtpMailer built and the HTML body sent.
                if (MailServerHandler.checkMailServer(server, port, username, passWord, isSecureMode, time, isTlsMode)) {
                    SmtpMailer mailer = null;
                    try {
                        mailer = new SmtpMailer(server, frommailid, emailIds, mailDetails.getProperty("mailSubject"), null, username, passWord, port, isSecureMode, isTlsMode);
                        mailer.sendMessage(null, mailDetails.getProperty("mailContent"), "HTML");
                        result = true;
                        OpManagerLogger.printLog(2, "ForgotPasswordServlet :sendMail:: Mail has been sent successfully using primary mail server settings");
                    } catch (Exception ex) {
                        result = false;
                        OpManagerLogger.printErr(1, "ForgotPasswordServlet :sendMail:: Exception occurred while sending mail ", ex);
                    }

                } else if (secMailServerSettings != null) {
                    server = secMailServerSettings.getProperty("mailservername");
                    port = secMailServerSettings.getProperty("mailserverport");
                    username = secMailServerSettings.getProperty("mailusername");
                    passWord = secMailServerSettings.getProperty("mailpassword");
                    time = secMailServerSettings.getProperty("timeout");
                    frommailid = secMailServerSettings.getProperty("fromemailid", notifyMailId);
                    isSecureMode = Boolean.valueOf(secMailServerSettings.getProperty("securemode"));
                    isTlsMode = Boolean.valueOf(secMailServerSettings.getProperty("tlsMode"));
                    // The secondary server gets the same check-then-send sequence with its own
                    // settings and sender fallback.
                    if (MailServerHandler.checkMailServer(server, port, username, passWord, isSecureMode, time, isTlsMode)) {
                        SmtpMailer mailer = null;
                        try {
                            mailer = new SmtpMailer(server, frommailid, emailIds, mailDetails.getProperty("mailSubject"), null, username, passWord, port, isSecureMode, isTlsMode);
                            mailer.sendMessage(null, mailDetails.getProperty("mailContent"), "HTML");
                            result = true;
                            OpManagerLogger.printLog(2, "ForgotPasswordServlet :sendMail:: has been sent successfully using secondary mail server settings");
                        } catch (Exception ex) {
                            result = false;
                            OpManagerLogger.printErr(1, "ForgotPasswordServlet :sendMail:: Exception occurred while sending mail ", ex);
                        }
                    } else {
                        // The secondary failed its check, so false is returned and the caller
                        // reports that the mail was not sent.
                        result = false;
                        OpManagerLogger.printLog(1, "ForgotPasswordServlet :sendMail:: Failed to send mail ");
                    }

                } else {
                    // The primary failed its check and no secondary exists, so false is returned.
                    result = false;
                    OpManagerLogger.printLog(1, "ForgotPasswordServlet :sendMail:: Failed to send mail ");
                }
            }
        } catch (Exception ex) {
            result = false;
            OpManagerLogger.printErr(1, "ForgotPasswordServlet :sendMail:: Exception occurred while sending mail ", ex);
        }
        return result;
    }

    /**
     * Checks whether the account is locked for the user
     *
     * @param userName user name
     * @return true if account locked else false
     */
    private boolean isUserAccountLocked(String userName) {
        boolean result = false;
        try {
            // Check if the account is locked
            Map userLockDetails = PasswordPolicyUtil.getInstance().getLoginAtemptedDetails(userName);
            if (userLockDetails != null) {
                if (userLockDetails.get("isAccountLocked") != null && "true".equalsIgnoreCase((String) userLockDetails.get("isAccountLocked"))) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            // A failure to read the details counts as locked, so the request is refused.
            result = true;
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.isUserAccountLocked() :: Exception occured while fetching account lock details ", ex);
        }
        return result;
    }

    /**
     * Verifies the user auth token validity and redirects to the change password page
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    private void verifyLinkAndRedirect(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Check for valid auth token
            String authToken = request.getParameter("userUID");
            // This lookup removes expired tokens and returns null for them. verifyUserAuthToken
            // then reports null as invalid or expired.
            Map<String, Object> userMap = getDetailsFromAuthTokenCache(authToken);
            // Runs with false so that failures set authMessage instead of writing JSON. The
            // forwarded page receives it.
            boolean result = performBasicValidations(request, response, false);
            // Because of the short-circuit, a failed basic validation skips the token check, and
            // authMessage keeps the validation message.
            if (result && verifyUserAuthToken(userMap, request, response, false)) {
                request.setAttribute("isValidAuth", true);
                // A valid link gives the page the user's saved language and user name. An invalid
                // one gives only the server default language.
                request.setAttribute("userLanguage", getUserLocale((long) userMap.get("userId")));
                request.setAttribute("userName", (String) userMap.get("userName"));
            } else {
                request.setAttribute("isValidAuth", false);
                request.setAttribute("userLanguage", getUserLocale());
            }
            // The same page is forwarded to in both cases, and isValidAuth carries the outcome.
            RequestDispatcher dispatcher = request.getRequestDispatcher("/apiclient/ember/ChangePassword.jsp");
            dispatcher.forward(request, response);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.verifyLinkAndRedirect() :: Exception occured  ", ex);
        }
    }

    /**
     * Adds auth token details into the auth token cache
     *
     * @param authToken auth token
     * @param userMap user details
     */
    private void addToAuthTokenCache(String authToken, Map<String, Object> userMap) {
        // Stores the user map under its token in the forgotPasswordTokenCache region. The remove,
        // get and getAll calls below use the same region.
        ITOMCacheUtil.getInstance().put("forgotPasswordTokenCache", authToken, userMap);
    }

    /**
     * Removes an auth token from the auth token cache
     *
     * @param authToken auth token
     */
    private void removeFromAuthTokenCache(String authToken) {
        // Called when a new token replaces an old one, after a successful password change, and by
        // the expiry check.
        ITOMCacheUtil.getInstance().remove("forgotPasswordTokenCache", authToken);
    }

    /**
     * Gets user details for the auth token, also removes auth token from the cache if not valid
     *
     * @param authToken auth token
     * @return userMap user details
     */
    private Map<String, Object> getDetailsFromAuthTokenCache(String authToken) {
        Map<String, Object> userTokenDetails = (Map<String, Object>) ITOMCacheUtil.getInstance().get("forgotPasswordTokenCache", authToken);
        // A token is valid for 15 minutes after updatedTime: 15 * 60 * 1000 is 900,000 ms. A token
        // stored at time T is dropped by the first lookup after T + 900,000, and stale entries
        // leave the cache only through lookups like this one.
        if (userTokenDetails != null && System.currentTimeMillis() > ((Long) userTokenDetails.get("updatedTime") + (15 * 60 * 1000))) {
            userTokenDetails = null;
            removeFromAuthTokenCache(authToken);
        }
        return userTokenDetails;
    }

    /**
     * Generates a random auth token
     *
     * @return auth token
     */
    private String getRandomAuthToken() {
        // The lower-cased secure random key is both the cache key and the userUID in the mailed
        // URL.
        return ITOMSecurityUtil.getInstance().getSecureRandomKey().toLowerCase();
    }

    /**
     * Add or modify auth token details for the user in the auth token cache
     *
     * @param userMap user details
     */
    private void addOrUpdateAuthTokenForUser(Map<String, Object> userMap) {
        // updatedTime goes into the map before caching because the expiry check reads it from the
        // cached map.
        userMap.put("updatedTime", System.currentTimeMillis());
        addToAuthTokenCache((String) userMap.get("authToken"), userMap);
        // The send is counted in the database each time a new token is stored.
        addUserRecoveryDetails(userMap);
    }

    /**
     * Gets auth token and details based on the user details
     *
     * @param userMap user details
     */
    private Map<String, Object> getAuthTokenDetailsFromUserId(Map<String, Object> userMap) {
        // Scans every cached token. verifyAndgenerateLink removes the token found here before it
        // stores a new one.
        Map<Object, Map<String, Object>> authTokenMap = ITOMCacheUtil.getInstance().getAll("forgotPasswordTokenCache");
        if (authTokenMap != null) {
            // Keeps only entries whose userId equals the given user's. It returns the details of
            // the first match in the collected map's iteration order, or null when the region is
            // missing or holds no token for this user.
            Map<Object, Map<String, Object>> result = authTokenMap.entrySet().stream()
                    .filter(e -> (long) e.getValue().get("userId") == (long) userMap.get("userId"))
                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
            if (result != null && !result.isEmpty()) {
                return result.get(result.keySet().stream().findFirst().get());
            }
        }
        return null;
    }

    /**
     * Writes map into servlet response, serialized to JSON
     *
     * @param response HttpServletResponse
     * @param details Map to be serialized
     */
    private void sendResponse(HttpServletResponse response, Map details) {
        try {
            // The map is turned into JSON and written with the json type. A failure is only
            // logged.
            String jsonData = APIUtil.getInstance().mapToJSON(details);
            OPMJsonUtil.getInstance().writeOutputResponse(jsonData, response, "json");
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet :sendResponse:: Exception occurred ", ex);
        }
    }

    /**
     * Checks if mail server is configured
     *
     * @return true if mail server configured else false
     */
    private boolean isMailServerConfigured() {
        MailServerHandler.getInstance();
        Properties priMailServerSettings = MailServerHandler.getPrimaryMailServer();
        Properties secMailServerSettings = MailServerHandler.getSecondaryMailServer();
        // Either server alone is enough. This matches sendMail, which uses the secondary in place
        // of a missing primary.
        if (priMailServerSettings == null && secMailServerSettings == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the lock out details for options to send mail for a user
     *
     * @param userId user Id
     * @return user attempted details details
     */
    private Map getUserLockOutTimeAndAttemptDetails(Long userId) {
        // Stays null when the user has no recovery row or the read fails. verifyAndgenerateLink
        // then treats the user as having no cooldown.
        Map<String, Object> result = null;
        try {
            DataObject userRecoveryDO = getUserRecoveryOptionDO(userId);
            if (userRecoveryDO != null && !userRecoveryDO.isEmpty()) {  // check for row
                result = new HashMap<>();
                Row row = userRecoveryDO.getFirstRow("UserRecoveryDetails");
                // TOTALATTEMPTS runs from 1 to 3, as addUserRecoveryDetails keeps it.
                int totalAttempts = (int) row.get("TOTALATTEMPTS");
                Long lastAttemptTime = (Long) row.get("LAST_ATTEMPTED_TIME");
                Long timeLeft = 0L;
                // calculate time left to attempt
                if (totalAttempts == 1) {
                    // After one send the cooldown is 60 seconds from the last attempt. If that
                    // send was 30,500 ms ago, 60,000 - 30,500 leaves 29,500 ms.
                    timeLeft = (lastAttemptTime + 60 * 1000) - System.currentTimeMillis();
                } else if (totalAttempts == 2) {
                    // After two sends the cooldown is 120 seconds. At three, neither branch
                    // applies and timeLeft stays 0, and the one-hour lock in
                    // isUserRecoveryOptionLocked applies instead.
                    timeLeft = (lastAttemptTime + (2 * 60 * 1000)) - System.currentTimeMillis();
                }
                // Milliseconds become whole seconds, rounded down, and a positive remainder under
                // one second shows as 1. So 29,500 gives 29, 400 gives 1, and a passed deadline
                // gives 0.
                timeLeft = timeLeft > 0 ? (timeLeft < 1000 ? 1 : timeLeft / 1000) : 0;
                // Attempts left is 3 minus the count, so after two sends it is 1.
                result.put("totalAttemptsLeft", 3 - totalAttempts);
                result.put("timeLeft", timeLeft);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.getUserLockOutTimeAndAttemptDetails() :: Exception occured while fetching recovery option attempt details ", ex);
        }
        return result;
    }

    /**
     * Checks whether the option to send mail for a user is locked
     *
     * @param userId user Id
     * @return true if the recovery option is locked else false
     */
    private boolean isUserRecoveryOptionLocked(Long userId) {
        // Starts as locked, so an exception while reading the row's values keeps the option
        // locked. A failed database read instead returns null from getUserRecoveryOptionDO and
        // goes to the else branch.
        boolean result = true;
        try {
            DataObject userRecoveryDO = getUserRecoveryOptionDO(userId);
            if (userRecoveryDO != null && !userRecoveryDO.isEmpty()) {
                Row row = userRecoveryDO.getFirstRow("UserRecoveryDetails");
                // Unlocked while fewer than 3 sends are recorded, or once an hour (3,600,000 ms)
                // has passed since the last one. A third send at T stays locked until T +
                // 3,600,000.
                if ((int) row.get("TOTALATTEMPTS") < 3 || System.currentTimeMillis() >= (Long) row.get("LAST_ATTEMPTED_TIME") + (60 * 60 * 1000)) {
                    result = false;
                }
            } else {
                // No row means no sends recorded yet, so the option is open.
                result = false;
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.isUserRecoveryOptionLocked() :: Exception occured while fetching recovery option lock out details ", ex);
        }
        return result;
    }

    /**
     * Returns the DO containing user recovery details for the user
     *
     * @param userId user Id
     * @return userRecoveryDO
     */
    private DataObject getUserRecoveryOptionDO(Long userId) {
        DataObject userRecoveryDO = null;
        try {
            // Fetches the UserRecoveryDetails rows whose USERID equals the given id, and callers
            // read only the first row. A failed read is logged and returns null, which every
            // caller handles like a missing row.
            userRecoveryDO = DataAccess.get("UserRecoveryDetails", new Criteria(Column.getColumn("UserRecoveryDetails", "USERID"), userId, QueryConstants.EQUAL));
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.getUserRecoveryOptionDO() :: Exception occured ", ex);
        }
        return userRecoveryDO;
    }

    /**
     * Updates or inserts row in the userRecoveryDetails table
     *
     * @param userMap user details
     */
    private void addUserRecoveryDetails(Map<String, Object> userMap) {
        try {
            // check if data already exists
            Long userId = (Long) userMap.get("userId");
            DataObject userRecoveryDO = getUserRecoveryOptionDO(userId);
            if (userRecoveryDO != null && !userRecoveryDO.isEmpty()) {  // check for row
                Row row = userRecoveryDO.getFirstRow("UserRecoveryDetails");
                // The count cycles 1, 2, 3 and back to 1, since (3 % 3) + 1 is 1. A send made
                // after the one-hour lock has expired therefore starts a new round.
                row.set("TOTALATTEMPTS", ((int) row.get("TOTALATTEMPTS") % 3) + 1);
                // The last attempt time is reset on every send, which restarts the cooldown and
                // lock windows.
                row.set("LAST_ATTEMPTED_TIME", System.currentTimeMillis());
                userRecoveryDO.updateRow(row);
                DataAccess.update(userRecoveryDO);
            } else {  // the row is added for the first time
                // A user's first send, or one made while the read failed, inserts a new row with a
                // count of 1.
                DataObject dataObject = DataAccess.constructDataObject();
                Row userRow = new Row("UserRecoveryDetails");
                userRow.set("USERID", userId);
                userRow.set("TOTALATTEMPTS", 1);
                userRow.set("LAST_ATTEMPTED_TIME", System.currentTimeMillis());
                dataObject.addRow(userRow);
                DataAccess.add(dataObject);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.addUserRecoveryDetails() :: Exception occured while trying to add/update user recovery details", ex);
        }
    }

    /**
     * Deletes the row from the userRecoveryDetails table
     *
     * @param userId user Id
     */
    private void deleteUserRecoveryDetails(Long userId) {
        try {
            // Removing the row after a successful change clears the count and any lock, so the
            // next recovery starts at the first attempt.
            DataAccess.delete(new Criteria(new Column("UserRecoveryDetails", "USERID"), userId, QueryConstants.EQUAL));
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.deleteUserRecoveryDetails() :: Exception occured while trying to delete user recovery details", ex);
        }
    }

    /**
     * Checks whether the recovery link generated is a valid one
     *
     * @param userMap user details
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param sendResponse to write into outputstream
     * @return true if the auth token details are valid and the account is not locked
     */
    private boolean verifyUserAuthToken(Map<String, Object> userMap, HttpServletRequest request, HttpServletResponse response, boolean sendResponse) {
        try {
            // A null map covers both an unknown token and one that getDetailsFromAuthTokenCache
            // found expired.
            if (userMap == null) {
                OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyUserAuthToken() :AuthToken is not valid/expired");
                if (sendResponse) {
                    writeResponse(NmsUtil.GetString("webclient.login.forgotpass.authToken.invalid"), false, response);
                } else {
                    request.setAttribute("authMessage", NmsUtil.GetString("webclient.login.forgotpass.authToken.invalid"));
                }
                return false;
            } else if (isUserAccountLocked((String) userMap.get("userName"))) {
                OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyUserAuthToken() :The account for the user " + userMap.get("userId") + " is locked.");
                if (sendResponse) {
                    writeResponse(NmsUtil.GetString("webclient.login.accountlocked.message"), false, response);
                } else {
                    request.setAttribute("authMessage", NmsUtil.GetString("webclient.login.accountlocked.message"));
                }
                return false;
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.verifyUserAuthToken() :: Exception occured while verifying user auth token details ", ex);
            // Any exception during the checks counts as an invalid token, with no reply or
            // attribute written.
            return false;
        }
        return true;
    }

    /**
     * Verifies auth token and changes password for user
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    private void verifyAndChangePassword(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Run validations
            if (!performBasicValidations(request, response, true)) {
                return;
            }
            String newPassword = request.getParameter("newPassword");
            String authToken = request.getParameter("userUID");
            Map<String, Object> userMap = getDetailsFromAuthTokenCache(authToken);
            // Passing true makes a token failure write a JSON error here. Nothing more happens in
            // that case.
            if (verifyUserAuthToken(userMap, request, response, true)) {
                try {
                    String userName = (String) userMap.get("userName");
                    Long userId = (Long) userMap.get("userId");
                    // The thread local is set before the policy check and cleared in the finally
                    // below, whatever the outcome.
                    setAPIThreadLocal(getUserLocale(userId), userName, request);
                    // -1 means the password meets the policy. Any other code is turned into its
                    // policy message and sent back without changing anything.
                    int isPasswordValidCode = PasswordPolicyUtil.getInstance().isPasswordValid(userName, newPassword);
                    if (isPasswordValidCode != -1) {
                        OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndChangePassword() : Password validation failed with error code : " + isPasswordValidCode);
                        writeResponse(PasswordPolicyUtil.getInstance().getErrorMessage(isPasswordValidCode), false, response);
                        return;
                    }
                    boolean status = MickeyLiteUtil.changePassword(userName, "NULL", newPassword);
                    if (status) {
                        // On success the recovery row and the token are removed. The link cannot
                        // be used twice, and the send count starts over.
                        deleteUserRecoveryDetails((Long) userMap.get("userId"));
                        removeFromAuthTokenCache(authToken);
                        UserUtil.getInstance().changePasswordPostHandle(request, userId, userName, newPassword, "NULL");
                        // When the super admin's password changes and the default-password flag is
                        // not yet set, the flag is updated.
                        if (ITOMAAAUtil.getSuperAdminUserName().equals(userName) && !CommonUtil.isPWDChanged) {
                            CommonUtil.getInstance();
                            CommonUtil.updateDefAdminPWDStatus("true");
                        }
                        // The confirmation mail goes to the address stored with the token. Its
                        // result is not checked, so a mail failure still reports success.
                        sendMail(getChangePasswordContent(userName), (String) userMap.get("emailId"));
                        OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndChangePassword() : Password for the user : " + userId + " is changed successfully");
                        writeResponse(NmsUtil.GetString("webclient.password.update.success"), true, response);
                        return;
                    }
                    OpManagerLogger.printLog(2, "ForgotPasswordServlet.verifyAndChangePassword() : Password update failed for the user : " + userId);
                    // A false return from changePassword gives the policy message for the fixed
                    // code 5442, the same one used for unexpected exceptions below.
                    writeResponse(PasswordPolicyUtil.getInstance().getErrorMessage(5442), false, response);
                } catch (PasswordException pe) {
                    OpManagerLogger.printErr(1, "ForgotPasswordServlet.verifyAndChangePassword(): Password Exception occured while changing password : ", pe);
                    // The exception message is mapped to a policy error code, so the reply carries
                    // a policy message.
                    int errorCode = AdminApiHandler.getInstance().getPasswdExErrorCode(pe.getMessage());
                    writeResponse(PasswordPolicyUtil.getInstance().getErrorMessage(errorCode), false, response);
                } catch (Exception ex) {
                    OpManagerLogger.printErr(1, "ForgotPasswordServlet.verifyAndChangePassword() :: Exception occured while changing password : ", ex);
                    writeResponse(PasswordPolicyUtil.getInstance().getErrorMessage(5442), false, response);
                } finally {
                    APIThreadLocal.remove();
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.verifyAndChangePassword() :: Exception occured while changing password : ", ex);
            writeResponse(NmsUtil.GetString("webclient.general.unknownerror"), false, response);
        }
    }

    /**
     * Returns the mail content based on the password changed user
     *
     * @param userName User name
     * @return mail content
     */
    private Properties getChangePasswordContent(String userName) {
        Properties mailDetails = new Properties();
        try {
            String mailContent = "";
            // getting productname
            Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
            String productName = rebrandProps.getProperty("productName");
            Properties defaultBrandProps = StartupHandlerUtil.getInstance().loadProperties(FileConstants.DEFAULTBRANDPROP_PROPERTIES);

            //Get Support Mail ID
            Properties startupProperties = StartupHandlerUtil.getInstance().getStartupProperties();
            // The support address comes from startup properties and falls back to a built-in
            // default when SUPPORT_MAIL_ID is unset.
            String supportMailId = startupProperties.getProperty("SUPPORT_MAIL_ID", "support@vendor.example");
            // Set mail subject
            mailDetails.setProperty("mailSubject", MessageFormat.format(NmsUtil.GetString("webclient.forgotpass.changepassword.subject"), productName));
            // set notification mail id
            mailDetails.setProperty("notificationMailId", rebrandProps.getProperty("notificationMailId"));
            // set mail content
            mailContent = FailOverUtil.getContentsAsString(FileConstants.HTML_DIR + "changePassword_successMail_template.html");
            // replace template file
            mailContent = mailContent.replaceAll("%productName%", productName.length() > 50 ? productName.substring(0, 50) + "..." : productName);
            mailContent = mailContent.replaceAll("%userName%", MessageFormat.format(NmsUtil.GetString("webclient.forgotpass.sendlinkmail.userdetails"), userName));
            mailContent = mailContent.replaceAll("%mailContent%", NmsUtil.GetString("webclient.forgotpass.changepassword.content"));
            mailContent = mailContent.replaceAll("%ignoreContent%", MessageFormat.format(NmsUtil.GetString("webclient.forgotpass.changepassword.ignorecontent"), supportMailId));
            mailContent = mailContent.replaceAll("%auto_generated_email%", MessageFormat.format(NmsUtil.GetString("webclient.start.email.auto.generated"),
                    defaultBrandProps.getProperty("trayDisplayName", "CalvoDex OpManager")));
            mailDetails.setProperty("mailContent", mailContent);
        } catch (Exception ex) {
            // A failure is only logged, and the properties set so far are returned to the caller.
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.getChangePasswordContent() :: Exception occured while fetching change password mail content : ", ex);
        }
        return mailDetails;
    }

    /**
     * Writes a message into the HttpServletResponse outputstream
     *
     * @param message message
     * @param isSuccess true if success else false
     * @param response HttpServletResponse
     */
    private void writeResponse(String message, boolean isSuccess, HttpServletResponse response) {
        try {
            Map result = new HashMap();
            // Success replies carry status and message at the top level. Failures nest the message
            // under an error map.
            if (isSuccess) {
                result.put("status", "Success");
                result.put("message", message);
            } else {
                Map errorMap = new HashMap();
                errorMap.put("message", message);
                result.put("error", errorMap);
            }
            sendResponse(response, result);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ForgotPasswordServlet.writeResponse() :: Exception occured while writing response : ", ex);
        }
    }

    /**
     * Returns the selected locale by the user
     *
     * @return userLocale
     */
    private String getUserLocale() {
        // Passing null skips the per-user lookup and gives the server default.
        return getUserLocale(null);
    }

    /**
     * Returns the selected locale by the user
     *
     * @param userId user Id
     * @return userLocale
     */
    private String getUserLocale(Long userId) {
        // Defaults to the server's language and country joined by an underscore. A user's saved
        // sellang value replaces it when present.
        String userLocale = NmsUtil.language + "_" + NmsUtil.country;
        if (userId != null) {
            Properties property = OpManagerDBUtil.getInstance().getWebClientStateProps(userId);
            userLocale = property.getProperty("sellang", userLocale);
        }
        return userLocale;
    }

    /**
     * Sets APIThreadLocal
     *
     * @param userLocale user locale
     * @param userName user name
     * @param request HttpServletRequest
     */
    private void setAPIThreadLocal(String userLocale, String userName, HttpServletRequest request) {
        Properties threadlocalProp = new Properties();
        threadlocalProp.setProperty("userLocale", userLocale);
        // The client address is the request's remote host. Callers remove this thread local in a
        // finally once they are done.
        threadlocalProp.setProperty("clientAddress", request.getRemoteHost());
        threadlocalProp.setProperty("USERNAME", userName);
        threadlocalProp.setProperty("isForgotPasswordFlow", "true");
        // The resource bundle for the locale is loaded before the thread local is set.
        AdventNetResourceBundle.getInstance().loadBundleForLocale(userLocale);
        APIThreadLocal.set(threadlocalProp);
    }

    /**
     * Builds the server URL used in the recovery link
     *
     * @return server url
     */
    private String getServerURL() throws UnknownHostException {
        // On an MSP central install, the NAT settings URL is returned whole when one is set.
        if (NmsUtil.isMSPCentral) {
            String url = MSPUtil.getInstance().getNATSettingsUrl();
            if (url != null) {
                return url;
            }
        }
        // Otherwise the host starts as this machine's canonical name, with a trailing dot removed.
        String host = InetAddress.getLocalHost().getCanonicalHostName();
        host = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        String serverHost = System.getProperty("nms.server.host");
        // A nms.server.host system property wins unless it is the wildcard 0.0.0.0.
        host = (serverHost != null && !serverHost.equals("0.0.0.0")) ? serverHost : host;

        // When isMickeyFosEnabled is true, getHostNameOrVip replaces whatever host was chosen
        // above.
        host = ITOMFosUtil.getInstance().isMickeyFosEnabled() ? ITOMFosUtil.getInstance().getHostNameOrVip() : host;
        String port = System.getProperty("webserver.port");
        String protocol = NmsUtil.getProtocolName();
        return protocol + "://" + host + ":" + port;
    }

}
