<%-- The page of a report type: the views its view list names (NAME.views=VIEW?a=1&b=2;...), one below
     the other, each with the page's parameters and its own. --%><%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.client.view.web.*" %><%
ViewContext vc = (ViewContext) request.getAttribute("VIEW_CTX");
for (String view : vc.getModel().getProperty("views").split(";")) {
    String[] nameAndParams = view.split("\\?", 2);
    ShowViewTag tag = new ShowViewTag();
    tag.setPageContext(pageContext);
    tag.setViewName(nameAndParams[0]);
    tag.setViewParams(nameAndParams.length > 1 ? nameAndParams[1] : null);
    tag.doStartTag();
}
%>
