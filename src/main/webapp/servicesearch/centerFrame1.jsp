<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>服务更新</title></head>
<body><p>服务已在注册中心更新。</p></body>
</html>
