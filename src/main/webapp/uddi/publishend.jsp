<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>服务注册完成</title></head>
<body>
<p>服务注册成功</p>
<table>
<tr><td>服务名称</td><td><%=request.getParameter("name")%></td></tr>
<tr><td>服务描述</td><td><%=request.getParameter("description")%></td></tr>
<tr><td>服务类别</td><td><%=request.getParameter("category")%></td></tr>
<tr><td>WSDL</td><td><%=request.getParameter("wsdl")%></td></tr>
<tr><td>注册中心</td><td><%=request.getParameter("uddiType")%></td></tr>
</table>
</body>
</html>
