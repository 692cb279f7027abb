<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.servicedesk.utils.ServiceDeskUtil,com.calvodex.servicedesk.security.XSSEncoder" %>
<html><body><h3><%= XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString(request.getParameter("ErrorMsg"))) %></h3></body></html>
