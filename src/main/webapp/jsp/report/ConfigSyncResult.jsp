<%-- The result of a sync of startup and running configurations: the devices that have no sync
     operation and those whose sync failed (names NCMConfigSyncAction keeps in the session), above
     the table of the synced devices. --%><%@ page contentType="text/html;charset=UTF-8" import="java.util.*" %><%
String[][] lists = {{"NOT_SUPPORTED_DEVICES_LIST", "Devices without a sync operation"}, {"FAILED_DEVICES_LIST", "Devices whose sync failed"}};
for (String[] list : lists) {
    List names = (List) session.getAttribute(list[0]);
    if (names != null && !names.isEmpty()) {
%><p class="<%= list[0] %>"><%= list[1] %>: <%= String.join(", ", names).replace("&", "&amp;").replace("<", "&lt;") %></p><%
    }
}
%><jsp:include page="/components/jsp/viewcreation/TableView.jsp"/>
