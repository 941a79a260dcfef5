<%-- The page of a view that has no page of its own: its title and the values its controller left
     in the request. --%><%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.adventnet.client.view.web.ViewContext" %><%
ViewContext vc = (ViewContext) request.getAttribute("VIEW_CTX");
%><div class="view" id="<%= vc.getUniqueId() %>">
<h2><%= vc.getTitle() %></h2>
<table class="viewAttributes"><%
List names = Collections.list(request.getAttributeNames());
Collections.sort(names);
for (Object n : names) {
    String name = (String) n;
    if (name.startsWith("javax.") || name.startsWith("org.apache.") || name.startsWith("VIEWCTX_") || name.equals("VIEW_CTX") || name.equals("ROOT_VIEW")) {
        continue;
    }
    String value = String.valueOf(request.getAttribute(name)).replace("&", "&amp;").replace("<", "&lt;");
%><tr><td><%= name %></td><td><%= value %></td></tr><%
}
%></table>
</div>
