<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>服务注册失败</title></head>
<body><p>服务注册失败！注册中心拒绝了该服务或连接不上。</p></body>
</html>
