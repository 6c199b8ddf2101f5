/*
 * Publishes a service description to a UDDI registry from a submitted form. doPost copies the
 * request parameters into a map and into the session's Service object, then checks that the target
 * registry host and port are this application's own or a registered one. It sends the built
 * description XML as a serialized string to the registry's receiver servlet, publishes a tModel
 * and a business service over SOAP, marks matching rows in two database tables and redirects to a
 * result page. The config field is filled by doPost and read by isKnownRegistry, so that check
 * depends on doPost having loaded it first.
 */
package com.meltano.soa.uddi;

import com.meltano.soa.util.Configurator;
import com.meltano.soa.util.Service;
import com.frameworkset.common.poolman.DBUtil;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DesTransport extends HttpServlet {

    /**
     * Reloaded from Configurator on each POST; isKnownRegistry reads appHost and appPort from it,
     * so it stays null until the first doPost.
     */
    private Properties config = null;
    private static Logger logger =  Logger.getLogger(DesTransport.class.getName());
    
 	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// GET only prints a fixed HTML page naming the servlet class; publishing happens through
		// POST.
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		
		 out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		  out.println("<HTML>");
		  out.println("  <HEAD><TITLE>A Servlet</TITLE></HEAD>");
		  out.println("  <BODY>");
		  out.print("    This is ");
		  out.print(this.getClass());
		  out.println(", using the GET method");
		  out.println("  </BODY>");
		  out.println("</HTML>");
		  out.flush();
		  out.close();
	}

	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		logger.debug("desTransport.doPost ");
		response.setContentType("text/html;charset=GB2312");
		// The request encoding must be set before the first parameter is read, as the loop below
		// does, or the form values are decoded with the container's default instead of GB2312.
		request.setCharacterEncoding("GB2312");
		config = Configurator.load();

		String serKey = "";
		String appName = config.getProperty("appName");
		// The session must already hold a Service under "serviceobject": it receives every
		// parameter through setDescription and later builds the description XML, so a missing
		// attribute makes the loop throw a NullPointerException.
		Service s = (Service)request.getSession().getAttribute("serviceobject");
		Enumeration e = request.getParameterNames();
		String nameTmp = "";
		String valueTmp = "";
		Map paraMap = new HashMap();
		
		boolean hasAsy = false;
		
		while(e.hasMoreElements())
		{
		    nameTmp = e.nextElement().toString();
		    valueTmp = request.getParameter(nameTmp);
		    logger.debug("destransport111 name:" + nameTmp + " value:" +  valueTmp);
		    // The asy flag is rewritten before it is stored: "1" becomes the supports-asynchronous
		    // text and any other value the not-supported text, so both paraMap and the Service see
		    // the text, not the digit.
		    if(nameTmp.equals("asy"))
		    {
		        logger.debug("destransport222 name:" + nameTmp);
		        hasAsy = true;
		        if(valueTmp.equals("1"))
		        {
		            logger.debug("destransport valuetmp:" + valueTmp);
		            valueTmp = "支持异步";
		        }else{
		        	logger.debug("destransport valuetmp:" + valueTmp);
		            valueTmp = "不支持异步";
		        }
		    }
		    paraMap.put(nameTmp, valueTmp);
		    s.setDescription(nameTmp,valueTmp);
		}
		
		// Each of these parameters is required: a missing one makes get return null and toString
		// throw, ending the request without a response page.
		String serviceName = paraMap.get("servicename").toString();
		String serviceKey = paraMap.get("servicekey").toString();
		String description = paraMap.get("description").toString();
		String category = paraMap.get("category").toString();
		String wsdl = paraMap.get("wsdl").toString();
		String xml = paraMap.get("xml").toString();
		String uddiType = paraMap.get("uddiType").toString();
		// asy stays "0" only when the form sent no asy field; when sent, it holds the rewritten
		// text from the loop.
		String asy = "0";
        if(hasAsy)
        {
        	asy = paraMap.get("asy").toString();
		}
        String tmodelkey = paraMap.get("tmodelkey").toString();
		String businesskey = paraMap.get("businesskey").toString();
		String regport = paraMap.get("regport").toString();
		// uddiType holds the registry host. Unless host and port match this application or a
		// TD_SOA_REGCENTER row, an error page is written and nothing is sent or published.
		if (!isKnownRegistry(uddiType, regport)) {
			printError("注册中心未登记，服务注册失败！请先登记该注册中心！", response);
			return;
		}
		
		String desXML = s.constructXML(uddiType, xml);
		logger.debug("destransport servicekey:" +  serviceKey);
		logger.debug("destransport asy:" +  asy  + " category:" + category);
		URL url = new URL("http://" + uddiType + ":" + regport + "/" + appName + "/receiver");
		URLConnection urlCon = url.openConnection();
		urlCon.setDoOutput(true);
		urlCon.setUseCaches(false);
		
		InputStream inputStream = null;
		try
		{
		// Any failure while opening the stream, writing the XML or getting the reply ends the
		// request with the connection error page, before any SOAP publishing.
		OutputStream outStream = urlCon.getOutputStream();
		ObjectOutputStream objout   = new ObjectOutputStream(outStream);
		logger.debug("desXML:" +  desXML);
		objout.writeObject(desXML);
		inputStream = urlCon.getInputStream();
		}catch(Exception e1)
		{
		    String content = "注册中心服务器连接不上，服务注册失败！请检查配置文件确保正确配置！";
		    logger.info(content);
		    printError(content,response);
		    return;
		}
		ObjectInputStream objInput = new ObjectInputStream(inputStream);
		String backObj = null;
		// The reply is only logged; if its class cannot be resolved backObj stays null and
		// publishing continues.
		try {
			backObj = (String) objInput.readObject();
			logger.debug("DesTransport.return object:" + backObj);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		
		String tModelName = wsdl.indexOf("?") > -1 ? wsdl.substring(0,wsdl.indexOf("?")) : wsdl;
		HashMap tModelMap = new HashMap();
		tModelMap.put("tModelName",tModelName);
		logger.debug("tModelName:" + tModelName);
		tModelMap.put("overviewDocURL",wsdl);
		tModelMap.put("category",category);
		
		HashMap serviceMap = new HashMap();
		serviceMap.put("tModelName",tModelName);
		serviceMap.put("serviceName",serviceName);
		serviceMap.put("serviceKey",serviceKey);
		serviceMap.put("description",description);
		serviceMap.put("bindingWSDL",wsdl);
		serviceMap.put("bindingXML",xml);
		serviceMap.put("category",category);
		
		logger.debug("destransport before saveTModel");
		try {
			UDDIv3SOAPTModel v3TModel = new UDDIv3SOAPTModel();
			// Order matters: the tModel is published first because its returned key becomes
			// interfaceTModel in serviceMap and is passed to publishBusinessService, whose
			// returned key is then written to the flow map.
			String interfaceTModel = v3TModel.publishTModelBySOAP(serviceMap,uddiType,regport,tmodelkey,businesskey);
			logger.debug("destransport after saveTModel. interfaceTModel:" + interfaceTModel);
			
			//设置interfaceTModel
			serviceMap.put("interfaceTModel",interfaceTModel);
			logger.debug("destransport before savebusinessservice");
			UDDIv3SOAPService v3Service = new UDDIv3SOAPService();
			serKey = v3Service.publishBusinessService(serviceMap,uddiType,regport,businesskey,tmodelkey,interfaceTModel);
			logger.debug("destransport after savebusinessservice");
			setFlowState(serviceName);
			this.updateFlowMap(serviceName,serKey,uddiType,regport);
		} catch (Exception e2) {
			response.sendRedirect("../uddi/error.jsp");	
			e2.printStackTrace();
			return;
		}
		
		// A non-empty servicekey from the form leads to the search page; otherwise the summary
		// page gets each value URL-encoded as UTF-8.
		if(serviceKey != null && !serviceKey.equals("")){
			response.sendRedirect("../servicesearch/centerFrame1.jsp");
		}else{
			response.sendRedirect("../uddi/publishend.jsp?uddiType="+URLEncoder.encode(uddiType, "UTF-8")+"&name="+URLEncoder.encode(serviceName, "UTF-8")+"&description="+URLEncoder.encode(description, "UTF-8")
					+"&category="+URLEncoder.encode(category, "UTF-8")+"&businesskey="+URLEncoder.encode(serviceKey, "UTF-8")+"&wsdl="+URLEncoder.encode(wsdl, "UTF-8"));
		}
	}
	
	/**
	 * 修改数据库服务状态字段
	 * 作用：标识被注册
	 * @param serviceName ：服务名称
	 */
	public void setFlowState(String serviceName)
	{
	    try{
	    DBUtil db = new DBUtil();
	    String sql ="";
        // The LIKE pattern wraps the name in %, so every process whose name contains it is
        // updated, not only an exact match; failures are only logged.
        sql =  "update tb_process set publishstate=3 where p_name like '%" + escapeSql(serviceName) + "%'";
        db.executeUpdate(sql);
	    }catch(Exception e)
	    {
	        logger.error(e.getMessage(),e);
	    }
	}
	/**
	 * 保存serviceKey
	 * @param serviceName  服务名称
	 * @param uddiType     注册服务器地址
	 * @param regPort      注册服务器端口
	 */
	public void updateFlowMap(String serviceName,String servicekey,String uddiType,String regPort)
	{
	    try{
	    DBUtil db = new DBUtil();
	    String sql ="";
        // Same containment match on SERVICE_NAME, so one call may set the key, host and port on
        // several flow rows.
        sql =  "update td_soa_service_flow_map set SERVICEKEY='" + escapeSql(servicekey) + "',REGISTERIP='" + escapeSql(uddiType) + "',REGISTERPORT='" + escapeSql(regPort) + "' where SERVICE_NAME like '%" + escapeSql(serviceName) + "%'";
        db.executeUpdate(sql);
	    }catch(Exception e)
	    {
	        logger.error(e.getMessage(),e);
	    }
	}
	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(String value)
	{
	    // Doubles each single quote so the value stays one literal inside the quoted SQL, e.g.
	    // O'Neil becomes O''Neil; null is returned as is and then concatenated as the text null.
	    return value == null ? null : value.replace("'", "''");
	}
	/**
	 * 注册中心是否为本应用配置的或已登记(TD_SOA_REGCENTER)的注册中心
	 */
	private boolean isKnownRegistry(String host, String port) {
		// Host and port must both match for the configured pair to be accepted without a database
		// lookup. Otherwise they are bound to the query and any row means known; a SQLException
		// counts as unknown.
		if (host.equals(config.getProperty("appHost")) && port.equals(config.getProperty("appPort")))
			return true;
		try {
			PreparedDBUtil db = new PreparedDBUtil();
			db.preparedSelect("select * from TD_SOA_REGCENTER where URL=? and REGPORT=?");
			db.setString(1, host);
			db.setString(2, port);
			db.executePrepared();
			return db.size() > 0;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public void printError(String content,HttpServletResponse response)
	{
		try{
		    // Writes the message into a minimal HTML body and closes the writer, so callers return
		    // right after it without further output.
		    PrintWriter out = response.getWriter();
		    out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		    out.println("<HTML>");
		    out.println("  <HEAD><TITLE>ERROR</TITLE></HEAD>");
		    out.println("  <BODY>");
		    out.print(content);
		    out.println("  </BODY>");
		    out.println("</HTML>");
		    out.flush();
		    out.close();
		}catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Initialization of the servlet. <br>
	 *
	 * @throws ServletException if an error occurs
	 */
	public void init() throws ServletException {
	}

}
