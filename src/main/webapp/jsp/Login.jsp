<%-- The sign-in page of the form login (j_security_check). --%>
<html><head><title>Sign in</title></head><body>
<% if (request.getParameter("error") != null) { %><p>Invalid user name or password.</p><% } %>
<form method="post" action="j_security_check">
User name <input type="text" name="j_username"/> Password <input type="password" name="j_password"/>
<% if (com.adventnet.ncm.importusers.ImportUsersUtil.isAuthEnabled(com.adventnet.ncm.importusers.ImportUsersUtil.LDAP_AUTHENTICATOR)) { %>
Domain <select name="domainName"><option value="local">Local</option><option value="LDAP">LDAP</option></select>
<% } %>
<input type="submit" value="Sign in"/>
</form>
<form method="post" action="<%= request.getContextPath() %>/ForgotPasswordServlet"><input type="hidden" name="action" value="sendLink"/>
Forgot password? User name <input type="text" name="uname"/> E-mail <input type="text" name="emailId"/> <input type="submit" value="Send link"/>
</form>
</body></html>
