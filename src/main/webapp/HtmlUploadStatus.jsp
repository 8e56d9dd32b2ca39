<%@ page contentType="text/html; charset=UTF-8" import="com.telvefen.api.JPxUploadHandler,com.telvefen.jsp.util.UploadHandler" %>
<%
	UploadHandler.HtmlUploadInfo info = (UploadHandler.HtmlUploadInfo) session.getAttribute(com.telvefen.jsp.util.Globals.strUploadInfoPropName);
%>
<html>
<head><title>Upload status</title></head>
<body>
<h1>Upload status</h1>
<% if (info == null) { %>
<p>No upload.</p>
<% } else { %>
<table id="status">
<tr><th>File</th><th>Size</th><th>Result</th></tr>
<% for (int i = 0; i < info.m_aUploadStatus.length; i++) { JPxUploadHandler.HtmlUploadStatus s = info.m_aUploadStatus[i]; %>
<tr><td><%= s.m_strUsersFileName.replace("&", "&amp;").replace("<", "&lt;") %></td><td><%= s.m_lFileSize %></td><td><%= s.m_strResult %></td></tr>
<% } %>
</table>
<% } %>
<p><a href="UserHome.jsp">Home</a></p>
</body>
</html>
