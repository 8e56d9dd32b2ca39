<%@ page contentType="text/plain; charset=UTF-8" %><%@ taglib uri="/schema" prefix="schema" %><%@ taglib uri="/logic" prefix="logic" %><%--
  Mail body of a book share (BSID): plain text, or HTML with HTML=1; SMTPMail fetches both.
--%><% String strBase = request.getRequestURL().toString(); strBase = strBase.substring(0, strBase.lastIndexOf('/') + 1); %><schema:transaction><schema:bookShare id="share"><logic:if test="${param.HTML != '1'}">${share.shareSet.message}

${share.book.user.firstName} ${share.book.user.lastName} shares the book "${share.book.title}" with you:
<%= strBase %>GuestAccess?BS=${share.id}&Dest=GuestView.jsp
</logic:if><logic:if test="${param.HTML == '1'}"><html><body>
<p>${share.shareSet.message}</p>
<p>${share.book.user.firstName} ${share.book.user.lastName} shares the book
<a href="<%= strBase %>GuestAccess?BS=${share.id}&amp;Dest=GuestView.jsp">${share.book.title}</a> with you.</p>
</body></html>
</logic:if></schema:bookShare></schema:transaction>
