<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/schema" prefix="schema" %>
<html>
<head><title>Home</title></head>
<body>
<schema:transaction>
<schema:user id="user">
<h1>Welcome ${user.firstName} ${user.lastName}</h1>
<p>Your user id: ${user.id}</p>
</schema:user>
</schema:transaction>
</body>
</html>
