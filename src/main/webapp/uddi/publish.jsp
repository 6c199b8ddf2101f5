<%@ page contentType="text/html;charset=GB2312" pageEncoding="UTF-8" import="com.meltano.soa.util.Service,com.meltano.soa.util.Configurator,java.util.Properties" %>
<%
	String servicename = request.getParameter("servicename");
	String wsdl = request.getParameter("wsdl");
	Service s = new Service(servicename, wsdl);
	session.setAttribute("serviceobject", s);
	Properties soaConfig = Configurator.load();
	String host = soaConfig.getProperty("appHost");
	String port = soaConfig.getProperty("appPort");
%>
<html>
<head><title>服务注册</title></head>
<body>
<form method="post" action="DesTransport">
<table>
<tr><td>服务名称</td><td><input name="servicename" value="<%=servicename%>"></td></tr>
<tr><td>服务描述</td><td><input name="<%=servicename%>"></td></tr>
<tr><td>注册描述</td><td><input name="description"></td></tr>
<tr><td>服务类别</td><td><input name="category"></td></tr>
<tr><td>WSDL</td><td><input name="wsdl" value="<%=wsdl%>"></td></tr>
<tr><td>描述文件</td><td><input name="xml" value="http://<%=host%>:<%=port%>/<%=soaConfig.getProperty("appName")%>/soaconfig/<%=host%>/<%=servicename%>.xml"></td></tr>
<tr><td>注册中心地址</td><td><input name="uddiType" value="<%=host%>"></td></tr>
<tr><td>注册中心端口</td><td><input name="regport" value="<%=port%>"></td></tr>
<tr><td>分类tModelKey</td><td><input name="tmodelkey"></td></tr>
<tr><td>businessKey</td><td><input name="businesskey"></td></tr>
<tr><td>serviceKey(更新时)</td><td><input name="servicekey"></td></tr>
<tr><td>支持异步</td><td><input type="checkbox" name="asy" value="1"></td></tr>
<%
	String[] porttypes = s.getPorttypenames();
	for (int i = 0; i < porttypes.length; i++) {
%>
<tr><td>端口类型 <%=porttypes[i]%></td><td><input name="<%=porttypes[i]%>"></td></tr>
<%
		String[] ops = (String[]) s.getOperation().get(porttypes[i]);
		for (int j = 0; j < ops.length; j++) {
%>
<tr><td>操作 <%=ops[j]%></td><td><input name="<%=ops[j]%>"></td></tr>
<%
			String[] parms = (String[]) s.getParmname().get(ops[j]);
			for (int k = 0; k < parms.length; k++) {
%>
<tr><td>参数 <%=parms[k]%></td><td><input name="<%=parms[k]%>"></td></tr>
<%
			}
		}
	}
%>
</table>
<input type="submit" value="注册">
</form>
</body>
</html>
