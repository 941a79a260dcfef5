<%-- The page of the CLI actions: the connection form, the last response and any error. --%><%@ page contentType="text/html;charset=UTF-8" %><%!
static String esc(Object o) { return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }
%><html><body>
<div class="error"><%= esc(request.getAttribute("error")) %></div>
<pre class="response"><%= esc(request.getAttribute("response")).replace("&lt;br>", "<br>") %></pre>
<form method="post" action="CLIAction.do">
Host <input name="host" value="<%= esc(request.getAttribute("host")) %>"/> Port <input name="port" value="<%= esc(request.getAttribute("port")) %>"/>
Login <input name="name"/> Password <input type="password" name="password"/> Prompt <input name="prompt"/>
<input type="hidden" name="submit" value="true"/><input type="submit" value="Connect"/>
</form>
<form method="post" action="CLIResultAction.do">
<input type="hidden" name="host" value="<%= esc(request.getAttribute("host")) %>"/><input type="hidden" name="port" value="<%= esc(request.getAttribute("port")) %>"/>
Command <input name="command"/> <input type="submit" value="Send"/>
</form>
</body></html>
