<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="com.meltano.uddi.menu.RegistrationCentreList,com.meltano.uddi.vo.RegistrationCentre,java.util.List" %>
<%
	request.setCharacterEncoding("UTF-8");
	String offset = request.getParameter("offset");
	RegistrationCentreList centres = new RegistrationCentreList();
	centres.initial(null, false, offset == null ? 0 : Long.parseLong(offset), 10, false, request);
	List items = (List) centres.getPageItems();
%>
<html>
<head><title>注册中心列表</title></head>
<body>
<form method="get" action="regcenterlist.jsp">
注册中心名称 <input name="regname" value="<%=request.getParameter("regname") == null ? "" : request.getParameter("regname")%>">
<input type="submit" value="查询">
</form>
<table>
<tr><th>名称</th><th>地址</th><th>端口</th><th>单位</th></tr>
<%
	for (int i = 0; i < items.size(); i++) {
		RegistrationCentre centre = (RegistrationCentre) items.get(i);
%>
<tr><td><%=centre.getRegname()%></td><td><%=centre.getUrl()%></td><td><%=centre.getRegport()%></td><td><%=centre.getBusinessName()%></td></tr>
<%
	}
%>
</table>
<p>共 <%=centres.getItemCount()%> 个注册中心</p>
</body>
</html>
