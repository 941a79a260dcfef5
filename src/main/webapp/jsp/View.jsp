<%-- The page of a view that has no page of its own: its title, the MESSAGE it is given, the values
     its controller left in the request (the rows of a DataObject column by column, byte and stream
     values as text) and the view the view list names as its child. --%><%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.adventnet.client.view.web.*,com.adventnet.persistence.*" %><%!
static String text(Object v) throws Exception {
    if (v instanceof java.io.InputStream) {
        v = ((java.io.InputStream) v).readAllBytes();
    }
    String s = v instanceof byte[] ? new String((byte[]) v, "UTF-8") : String.valueOf(v);
    return s.replace("&", "&amp;").replace("<", "&lt;");
}
%><%
ViewContext vc = (ViewContext) request.getAttribute("VIEW_CTX");
%><div class="view" id="<%= vc.getUniqueId() %>">
<h2><%= vc.getTitle() %></h2><%
if (request.getParameter("MESSAGE") != null) {
%><p class="message"><%= text(request.getParameter("MESSAGE")) %></p><%
}
%>
<table class="viewAttributes"><%
List names = Collections.list(request.getAttributeNames());
Collections.sort(names);
for (Object n : names) {
    String name = (String) n;
    if (name.startsWith("javax.") || name.startsWith("org.apache.") || name.startsWith("VIEWCTX_") || name.equals("VIEW_CTX") || name.equals("ROOT_VIEW")) {
        continue;
    }
    Object value = request.getAttribute(name);
    if (value instanceof DataObject) {
        DataObject dobj = (DataObject) value;
%><tr><th colspan="2"><%= name %></th></tr><%
        for (Object table : dobj.getTableNames()) {
            for (Iterator rows = dobj.getRows((String) table); rows.hasNext();) {
                Row row = (Row) rows.next();
                for (Object column : row.getColumns()) {
%><tr><td><%= table %>.<%= column %></td><td><pre><%= text(row.get((String) column)) %></pre></td></tr><%
                }
            }
        }
        continue;
    }
%><tr><td><%= name %></td><td><%= text(value) %></td></tr><%
}
%></table>
</div><%
String child = vc.getModel().getProperty("child");
if (child != null) {
    String url = WebViewAPI.prepareView(ViewContext.getViewContext(child, request), request, response);
    out.flush();
    request.getRequestDispatcher(url).include(request, response);
    request.setAttribute("VIEW_CTX", vc);
}
%>
