<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,com.telvefen.jsp.tags.telvefen.PxSessionTag" %>
<%@ taglib uri="/schema" prefix="schema" %>
<%@ taglib uri="/telvefen" prefix="telvefen" %>
<%
	String strSID = (String) session.getAttribute("SID");
	String strJnl = request.getParameter("Jnl");
	if (strJnl == null) strJnl = "";
	String strJnlHtml = strJnl.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
%>
<html>
<head><title>Edit picture</title></head>
<body>
<h1>Edit picture</h1>
<% if (strSID == null) { %>
<p>No picture is being edited.</p>
<% } else { %>
<schema:transaction>
<telvefen:pxdirect>
<telvefen:session id="info" session="<%= strSID %>">
<% PxSessionTag.SessionInfo info = (PxSessionTag.SessionInfo) pageContext.getAttribute("info"); %>
<p id="size">Picture size: <%= info.iImageWidth %> x <%= info.iImageHeight %></p>
</telvefen:session>
</telvefen:pxdirect>
</schema:transaction>
<p><img id="edited" src="ImageEdit?Cmd=GetEditedImage&amp;SID=<%= strSID %>&amp;Jnl=<%= URLEncoder.encode(strJnl, "UTF-8") %>&amp;width=400&amp;height=-1"></p>
<form method="post" action="ImageEdit">
<input type="hidden" name="Cmd" value="SetSessionJournal">
<input type="hidden" name="SID" value="<%= strSID %>">
<p>Journal <input type="text" name="Jnl" value="<%= strJnlHtml %>"> <input type="submit" value="Keep edits"></p>
</form>
<form method="post" action="ImageEdit">
<input type="hidden" name="Cmd" value="SaveSessionImage">
<input type="hidden" name="SID" value="<%= strSID %>">
<input type="hidden" name="IID" value="<%= session.getAttribute("IID") %>">
<input type="hidden" name="FID" value="<%= session.getAttribute("FID") %>">
<input type="hidden" name="dest" value="UserHome.jsp">
<p><input type="submit" value="Save as a new picture"></p>
</form>
<% } %>
</body>
</html>
