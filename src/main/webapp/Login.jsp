<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign up</h1>
<form method="post" action="SchemaAction">
<input type="hidden" name="Cmd" value="CreateUser">
<input type="hidden" name="PartnerCode" value="<%= com.telvefen.jsp.util.Globals.getPartnerCode(application) %>">
<input type="hidden" name="Referer" value="UserHome.jsp">
<p>Email <input type="text" name="EmailAddress"></p>
<p>Password <input type="password" name="Password"></p>
<p>Password again <input type="password" name="Password2"></p>
<p>First name <input type="text" name="FirstName"></p>
<p>Last name <input type="text" name="LastName"></p>
<p><input type="submit" value="Sign up"></p>
</form>
<h1>Go on as an existing user</h1>
<form method="get" action="UserHome.jsp">
<p>User id <input type="text" name="UID"></p>
<p>Password <input type="password" name="Password"> <input type="submit" value="Go on"></p>
</form>
</body>
</html>
