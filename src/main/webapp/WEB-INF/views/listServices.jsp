<%@ page session="false" contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="java.util.Map" %>
<html>
<head><title>Available services</title></head>
<body>
<%
	for (Object name : ((Map) request.getAttribute("servicemap")).keySet()) {
%>
<p><a href="<%=name%>?wsdl"><%=name%></a></p>
<%
	}
%>
</body>
</html>
