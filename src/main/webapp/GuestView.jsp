<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/schema" prefix="schema" %>
<%@ taglib uri="/logic" prefix="logic" %>
<%-- What a guest sees: the folder and/or book that GuestAccess put in the session (FID, BID) --%>
<html>
<head><title>Shared with you</title></head>
<body>
<schema:transaction>
<logic:if test="${not empty sessionScope.FID}">
<schema:folder id="folder">
<h1>Pictures: ${folder.name}</h1>
<schema:forEachImage id="image">
<p><img src="ImageEdit?Cmd=GetImage&amp;ID=${image.id}&amp;width=320&amp;height=240" alt="${image.caption}"><br>${image.caption}</p>
</schema:forEachImage>
</schema:folder>
</logic:if>
<logic:if test="${not empty sessionScope.BID}">
<schema:book id="book">
<h1>Book: ${book.title}</h1>
<schema:forEachPage id="page">
<p><img src="BookEdit?Cmd=RenderPrintPage&amp;ID=${page.id}&amp;width=600&amp;height=400" alt="Page ${page.sortOrder}"></p>
</schema:forEachPage>
</schema:book>
</logic:if>
</schema:transaction>
</body>
</html>
