<%@ page contentType="text/html; charset=UTF-8" %>
<div class="region">A region made from the template WEB-INF/regions/Box.jsp</div>
