<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/schema" prefix="schema" %>
<%@ taglib uri="/logic" prefix="logic" %>
<%@ taglib uri="/client" prefix="client" %>
<%@ taglib uri="/regions" prefix="regions" %>
<%@ taglib uri="/site" prefix="site" %>
<%@ taglib uri="/telvefen" prefix="telvefen" %>
<%@ include file="WEB-INF/ClientCaps.jspf" %>
<html>
<head><title>Tag examples</title></head>
<body>
<h1>Tag examples</h1>

<h2>regions</h2>
<regions:define id="box" template="/WEB-INF/regions/Box.jsp"/>
<regions:render region="box"/>
<regions:render region="box" role="admin"/>

<h2>site</h2>
<p>Folders of the site: <site:forEachDir id="dir" item="dirFile" path="."><span class="dir">${dir}</span> </site:forEachDir></p>
<p>Pages of the site: <site:forEachFile id="file" item="fileFile" path="." filter="^.*\.jsp$"><span class="file">${file}</span> </site:forEachFile></p>

<h2>client</h2>
<client:ifcaps test="hasUploader|!isIE"><p>No upload control, or not Internet Explorer.</p></client:ifcaps>
<client:ifcaps test="hasUploader|isIE"><p>Upload control in Internet Explorer.</p></client:ifcaps>
<form method="get" action="Example.jsp">Expression (a|b, !a, a number, a caps key) <input type="text" name="caps"> <input type="submit" value="Test"></form>
<p>Its value: <client:ifcaps test="${param.caps}"><span id="caps">true</span></client:ifcaps></p>

<h2>logic</h2>
<p>chooseOne: <logic:chooseOne><logic:when test="1">one-first </logic:when><logic:when test="true">one-second </logic:when><logic:otherwise>one-otherwise</logic:otherwise></logic:chooseOne></p>
<p>chooseAny: <logic:chooseAny><logic:when test="0">any-zero </logic:when><logic:when test="1">any-first </logic:when><logic:when test="true">any-second </logic:when><logic:otherwise>any-otherwise</logic:otherwise></logic:chooseAny></p>

<h2>telvefen</h2>
<form method="get" action="Example.jsp">Editing session <input type="text" name="SID" value="${sessionScope.SID}"> <input type="submit" value="Show its picture's size"></form>
<logic:if test="${!empty param.SID}">
<schema:transaction><telvefen:pxdirect id="pxd"><telvefen:session id="info" session="${param.SID}">
<% com.telvefen.jsp.tags.telvefen.PxSessionTag.SessionInfo info = (com.telvefen.jsp.tags.telvefen.PxSessionTag.SessionInfo) pageContext.getAttribute("info"); %>
<p id="size"><%= info.iImageWidth %> x <%= info.iImageHeight %></p>
</telvefen:session></telvefen:pxdirect></schema:transaction>
</logic:if>
</body>
</html>
