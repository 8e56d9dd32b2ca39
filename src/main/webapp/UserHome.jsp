<%@ page contentType="text/html; charset=UTF-8" import="com.telvefen.jsp.beans.schema.User" %>
<%@ taglib uri="/schema" prefix="schema" %>
<%@ taglib uri="/logic" prefix="logic" %>
<%@ taglib uri="/client" prefix="client" %>
<%@ include file="WEB-INF/ClientCaps.jspf" %>
<%
	String strCategory = request.getParameter("Category");
	if (strCategory != null && strCategory.length() == 0) strCategory = null;
%>
<html>
<head><title>Home</title></head>
<body>
<schema:transaction>
<schema:user id="user">
<% User cUser = (User) pageContext.getAttribute("user"); %>
<h1>Welcome ${user.firstName} ${user.lastName}</h1>
<p>Your user id: ${user.id} &middot; <a href="Example.jsp">Tag examples</a> &middot; <a href="Login.jsp">Sign in</a></p>

<h2>Folders</h2>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="CreateFolder"><input type="hidden" name="Referer" value="UserHome.jsp">
New folder <input type="text" name="FolderName"> <input type="submit" value="Create folder"></form>
<logic:chooseOne>
<logic:when test="${user.folderCount}">
<schema:forEachFolder id="folder">
<h3>${folder.name}</h3>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="RenameFolder"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="FID" value="${folder.id}">
<input type="text" name="Caption" value="${folder.name}"> <input type="submit" value="Rename folder"></form>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="DeleteFolder"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="FID" value="${folder.id}">
<input type="checkbox" name="Erase" value="1"> erase <input type="submit" value="Delete folder"></form>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="ShareFolder"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="FolderID" value="${folder.id}">
Entries <input type="text" name="EntryIDs" value="${user.addressBookEntries.stream().map(e->e.id).reduce((a,b)->a+=','+=b).orElse('')}">
Subject <input type="text" name="Subject"> Greeting <input type="text" name="Greeting"> Expires (seconds since 1970) <input type="text" name="Expires">
<input type="submit" value="Share folder"></form>
<logic:chooseOne>
<logic:when test="${empty folder.images}"><p>No pictures in this folder.</p></logic:when>
<logic:otherwise>
<form method="post" action="BookEdit"><input type="hidden" name="Cmd" value="CreateBook"><input type="hidden" name="Referer" value="UserHome.jsp">
<input type="hidden" name="ImageIDs" value="${folder.images.stream().map(i->i.id).reduce((a,b)->a+=','+=b).orElse('')}">
<input type="hidden" name="ProductID" value="110"><input type="hidden" name="CoverID" value="100">
Title <input type="text" name="Title"> Caption <input type="text" name="Caption">
Layout <select name="LayoutID"><option value="101">one picture a page</option><option value="102">two pictures a page</option></select>
Background <input type="text" name="Background"> <input type="submit" value="Make an album of these pictures"></form>
<form method="post" action="BookEdit"><input type="hidden" name="Cmd" value="CreateCalendar"><input type="hidden" name="Referer" value="UserHome.jsp">
<input type="hidden" name="ImageIDs" value="${folder.images.stream().map(i->i.id).reduce((a,b)->a+=','+=b).orElse('')}">
<input type="hidden" name="ProductID" value="130"><input type="hidden" name="PackageID" value="30">
Title <input type="text" name="Title"> Months <input type="text" name="NumMonths" value="12"> from month <input type="text" name="StartMonth" value="1">
year <input type="text" name="StartYear" value="2025"> Event (m/d,note) <input type="text" name="E1"> <input type="submit" value="Make a calendar of these pictures"></form>
<schema:forEachImage id="image">
<div>
<img src="ImageEdit?Cmd=GetImage&amp;ID=${image.id}&amp;width=120&amp;height=90" alt=""> ${image.caption}
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="RenameImage"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="IID" value="${image.id}"><input type="hidden" name="FID" value="${folder.id}">
<input type="text" name="Caption" value="${image.caption}"> <input type="submit" value="Rename picture"></form>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="DeleteImage"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="IID" value="${image.id}"><input type="hidden" name="FID" value="${folder.id}">
<input type="checkbox" name="Erase" value="1"> erase <input type="submit" value="Delete picture"></form>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="MoveImage"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="IID" value="${image.id}"><input type="hidden" name="SFID" value="${folder.id}">
to <select name="DFID"><schema:forEachFolder id="dest"><option value="${dest.id}">${dest.name}</option></schema:forEachFolder></select>
<input type="checkbox" name="Move" value="1"> move <input type="checkbox" name="Erase" value="1"> erase the original <input type="submit" value="Copy picture"></form>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="CreateSession"><input type="hidden" name="IID" value="${image.id}"><input type="hidden" name="FID" value="${folder.id}">
<input type="submit" value="Edit picture"></form>
<form method="post" action="BookEdit"><input type="hidden" name="Cmd" value="CreateCard"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="ImageID" value="${image.id}">
<input type="hidden" name="ProductID" value="120"><input type="hidden" name="PackageID" value="20">
Title <input type="text" name="Title"> Greeting <input type="text" name="Greeting"> <input type="submit" value="Make a card"></form>
</div>
</schema:forEachImage>
</logic:otherwise>
</logic:chooseOne>
</schema:forEachFolder>
<h3>Upload pictures</h3>
<client:control id="uploader" type="Uploader" width="400" height="300">
<form method="post" action="Upload" enctype="multipart/form-data"><input type="hidden" name="UserId" value="${user.id}">
Folder <select name="PartnerData"><schema:forEachFolder id="target"><option value="${target.id}">${target.name}</option></schema:forEachFolder></select>
<input type="file" name="File1"> <input type="file" name="File2"> <input type="file" name="File3"> <input type="submit" value="Upload"></form>
</client:control>
</logic:when>
<logic:otherwise><p>You have no folders yet.</p></logic:otherwise>
</logic:chooseOne>

<h2>Find pictures by caption</h2>
<form method="get" action="UserHome.jsp">Caption <input type="text" name="Caption"> <input type="submit" value="Find"></form>
<logic:if test="${!empty param.Caption}">
<schema:forEachImage id="found" filter="%${param.Caption}%"><p class="found">${found.caption}</p></schema:forEachImage>
</logic:if>

<h2>Books</h2>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="CreateBook"><input type="hidden" name="Referer" value="UserHome.jsp">
Title <input type="text" name="BookTitle"> Caption <input type="text" name="Caption">
Package <select name="PackageID"><option value="10">album, one picture a page</option><option value="11">album, two pictures a page</option></select>
<input type="submit" value="Create book"></form>
<form method="get" action="UserHome.jsp">Show <select name="Category"><option value="">all</option><option>Album</option><option>Card</option><option>Calendar</option></select> <input type="submit" value="Show"></form>
<logic:if test="${!empty sessionScope['com.telvefen.jsp.BookDesignContext']}">
<form method="post" action="BookEdit"><input type="hidden" name="Cmd" value="SaveSession"><input type="submit" value="Save the book being edited"></form>
</logic:if>
<logic:if test="<%= !cUser.hasBooks(strCategory) %>"><p>No books.</p></logic:if>
<schema:forEachBook id="book" filter="<%= strCategory %>">
<h3>${book.title}</h3>
<logic:if test="${empty book.pages}"><p>No pages.</p></logic:if>
<schema:forEachPage id="page">
<div>
<img src="BookEdit?Cmd=RenderPrintPage&amp;ID=${page.id}&amp;width=150&amp;height=100" alt="">
<a href="BookEdit?Cmd=GetPrintPageXML&amp;ID=${page.id}">layout ${page.layoutId}</a>
<form method="post" action="BookEdit"><input type="hidden" name="Cmd" value="EditPage"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="Page" value="${page.id}"><input type="hidden" name="BookID" value="${book.id}">
<input type="submit" value="Edit page"></form>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="DeletePage"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="PageID" value="${page.id}">
<input type="submit" value="Delete page"></form>
</div>
</schema:forEachPage>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="RenameBook"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="BookID" value="${book.id}">
<input type="text" name="BookTitle" value="${book.title}"> <input type="submit" value="Rename book"></form>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="ReorderPages"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="BookID" value="${book.id}">
Page order <input type="text" name="PageOrder" value="${book.pages.stream().map(p->p.id).reduce((a,b)->a+=','+=b).orElse('')}">
Title <input type="text" name="Title"> Render options <input type="text" name="RenderOpt"> <input type="submit" value="Reorder pages"></form>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="DeleteBook"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="BookID" value="${book.id}">
<input type="checkbox" name="Erase" value="1"> erase <input type="submit" value="Delete book"></form>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="EditBook"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="BookID" value="${book.id}">
<input type="submit" value="Make current book"></form>
<form method="post" action="BookEdit"><input type="hidden" name="Cmd" value="EditBook"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="BookID" value="${book.id}">
<input type="submit" value="Edit book"></form>
<form method="post" action="BookEdit"><input type="hidden" name="Cmd" value="SetBookOptions"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="ID" value="${book.id}">
Cover colour <input type="text" name="Color" value="${book.coverColor}"> type <input type="text" name="Type" value="${book.coverType}">
<input type="checkbox" name="Laminiation" value="1"> lamination <input type="checkbox" name="SlipCase" value="1"> slip case <input type="submit" value="Set options"></form>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="ShareBook"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="BookID" value="${book.id}">
Entries <input type="text" name="EntryIDs" value="${user.addressBookEntries.stream().map(e->e.id).reduce((a,b)->a+=','+=b).orElse('')}">
Subject <input type="text" name="Subject"> Greeting <input type="text" name="Greeting"> Expires (seconds since 1970) <input type="text" name="Expires">
<input type="submit" value="Share book"></form>
</schema:forEachBook>

<h2>Address book</h2>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="CreateAddressBookEntry"><input type="hidden" name="Referer" value="UserHome.jsp">
Name <input type="text" name="DisplayName0"> Email <input type="text" name="EmailAddress0"><br>
Name <input type="text" name="DisplayName1"> Email <input type="text" name="EmailAddress1"> <input type="submit" value="Add"></form>
<logic:chooseOne>
<logic:when test="${user.addressBookEntryCount}">
<schema:forEachAddress id="entry">
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="EditAddressBookEntry"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="EntryID" value="${entry.id}">
${entry.id}: <input type="text" name="DisplayName" value="${entry.displayName}"> <input type="text" name="EmailAddress" value="${entry.emailAddress}"> <input type="submit" value="Change"></form>
<form method="post" action="SchemaAction"><input type="hidden" name="Cmd" value="DeleteAddressBookEntry"><input type="hidden" name="Referer" value="UserHome.jsp"><input type="hidden" name="EntryID" value="${entry.id}">
<input type="checkbox" name="Erase" value="1"> erase <input type="submit" value="Delete"></form>
</schema:forEachAddress>
</logic:when>
<logic:otherwise><p>Your address book is empty.</p></logic:otherwise>
</logic:chooseOne>

<logic:if test="${!empty cookie.SSID}">
<h2>Just shared</h2>
<schema:forEachFolderShare id="fshare"><p class="share">Folder ${fshare.folder.name} with ${fshare.entry.displayName}</p></schema:forEachFolderShare>
<schema:forEachBookShare id="bshare"><p class="share">Book ${bshare.book.title} with ${bshare.entry.displayName}</p></schema:forEachBookShare>
</logic:if>
</schema:user>
</schema:transaction>
</body>
</html>
