<%@ page contentType="text/html;charset=UTF-8" isErrorPage="true" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<% Object message = request.getAttribute("ErrorMsg"); %>
<html><body><h3><%= XSSEncoder.getInstance().encodeHTML(String.valueOf(message != null ? message : request.getAttribute("javax.servlet.error.message"))) %></h3></body></html>
