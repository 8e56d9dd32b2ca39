<%@ page contentType="text/html; charset=UTF-8" %>
<%
	Throwable t = (Throwable) session.getAttribute(com.telvefen.jsp.util.Globals.strErrorObjectPropName);
	String strMessage = (t == null) ? "Unknown error" : t.getMessage();
	if (strMessage == null) strMessage = t.toString();
%>
<html>
<head><title>Error</title></head>
<body>
<h1>Error</h1>
<p id="message"><%= strMessage.replace("&", "&amp;").replace("<", "&lt;") %></p>
<p><a href="UserHome.jsp">Home</a> <a href="Login.jsp">Sign in</a></p>
</body>
</html>
