<%@ page contentType="text/plain; charset=UTF-8" %><%@ taglib uri="/schema" prefix="schema" %><%@ taglib uri="/logic" prefix="logic" %><%--
  Mail body of a folder share (FSID): plain text, or HTML with HTML=1; SMTPMail fetches both.
--%><% String strBase = request.getRequestURL().toString(); strBase = strBase.substring(0, strBase.lastIndexOf('/') + 1); %><schema:transaction><schema:folderShare id="share"><logic:if test="${param.HTML != '1'}">${share.shareSet.message}

${share.folder.user.firstName} ${share.folder.user.lastName} shares the picture folder "${share.folder.name}" with you:
<%= strBase %>GuestAccess?FS=${share.id}&Dest=GuestView.jsp
</logic:if><logic:if test="${param.HTML == '1'}"><html><body>
<p>${share.shareSet.message}</p>
<p>${share.folder.user.firstName} ${share.folder.user.lastName} shares the picture folder
<a href="<%= strBase %>GuestAccess?FS=${share.id}&amp;Dest=GuestView.jsp">${share.folder.name}</a> with you.</p>
</body></html>
</logic:if></schema:folderShare></schema:transaction>
