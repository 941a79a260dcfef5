<%-- The page of the forgot-password link (ForgotPasswordServlet, action forgotPassAuth): a new password
     for the user of the link, sent back with action changePassword; else why the link is refused. --%><%@ page contentType="text/html;charset=UTF-8" %><%!
static String esc(Object o) { return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }
%><html><head><title>Change password</title></head><body>
<% if (Boolean.TRUE.equals(request.getAttribute("isValidAuth"))) { %>
<form method="post" action="<%= request.getContextPath() %>/user/changePassword">
<input type="hidden" name="action" value="changePassword"/><input type="hidden" name="userUID" value="<%= esc(request.getParameter("userUID")) %>"/>
User <%= esc(request.getAttribute("userName")) %> New password <input type="password" name="newPassword"/>
<input type="submit" value="Change password"/>
</form>
<% } else { %><p><%= esc(request.getAttribute("authMessage")) %></p><% } %>
</body></html>
