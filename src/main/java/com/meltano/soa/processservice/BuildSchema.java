/*
 * Servlet that publishes a process as a web service and builds its XML Schema. doPost dispatches
 * on the "op" parameter. constructSchema first records the service through publishSoa and then,
 * only for a new service, feeds parameter maps to ConstructSchema. examineSchema builds the same
 * maps, writes the resulting document to a per-pid temp file and returns its URL. cancelPublishSOA
 * and the rollback in constructSchema undo a publication by deleting the mapping row, resetting
 * publishstate to '1' and calling deleteSchema. Every SQL value passes through escapeSql.
 */
package com.meltano.soa.processservice;

import com.meltano.config.ConfigManager;
import com.meltano.soa.util.GetIP;
import com.frameworkset.common.poolman.DBUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class BuildSchema extends HttpServlet {
	
	
	/**
	 * Shared by all requests; used for the database and publishing errors, while DOM and transform
	 * errors go to printStackTrace.
	 */
	private static Logger logger = Logger  
			.getLogger(BuildSchema.class.getName());
	
	
	public void destroy() {
		super.destroy();
	}


	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST are handled the same way.
		doPost(request,response);
	}


	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html;charset=GB2312");
		response.getWriter();
		
		// op must be supplied, since equals is called on it; an unrecognised value matches no
		// branch and leaves the response body empty.
		String op = request.getParameter("op");
		if (op.equals("constructSchema") ){
			constructSchema(request,response);
		}else if (op.equals("cancelPublishSOA")) {
			cancelPublishSOA(request,response);
		}else if (op.equals("checkschema")) {
			try {
				examineSchema(request,response);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}else if (op.equals("cancel")) {
			delTempSchemaFile(request,response);
		}
	}

	/**
	 * 构建Schema文件和发布Schema文件为webservice
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void constructSchema(HttpServletRequest request,HttpServletResponse response) throws IOException{
		// Stays null if an exception is thrown before publishSoa returns, so the catch block then
		// skips the rollback and only prints the failure text.
		String tmp = null;
		try{
			response.setContentType("text/html;charset=GB2312");
			//输入输出参数名和参数类型String
			String inParmNameAndParmTypeSet =request.getParameter("inParmNameAndParmTypeSet");
			// Each ';'-separated entry must contain a comma, split at the first one into name and
			// type: "ID,string;AMT,double" gives ID→string and AMT→double. An entry without a
			// comma, including the single "" from an empty parameter, throws
			// StringIndexOutOfBoundsException and ends in the catch block below.
			String[] inParmNameAndParmType = inParmNameAndParmTypeSet.split(";");
			String toParmNameAndParmTypeSet =request.getParameter("toParmNameAndParmTypeSet");
			String[] toParmNameAndParmType = toParmNameAndParmTypeSet.split(";");
			//Schema 文档的名字
			String schemaFileName = request.getParameter("mgr_name").toString();
			
			//2.构建Schema文档，req、resp元素定义下的所有子元素
			String inParaInAll = null;
			//获取输出参数的全部信息属性名 get parameter from the web page
			String toParaInAll = null;
			//定义一个存放输入参数的xml文件
			String path = ConfigManager.getInstance().getConfigValue(
			"appFilePath")
			+ "/schema/temp/";
			
			String pid =request.getParameter("pid");
			// getName keeps only the last path segment of pid+".xml", so the file always resolves
			// inside the temp directory; a missing pid yields "null.xml".
			File tempSchemaFile = new File(path, new File(pid+".xml").getName());
			//先删除之前输入的记录
			if (tempSchemaFile.exists()) {
				if (tempSchemaFile.canWrite()) {
					tempSchemaFile.delete();
				}
			}
			LinkedHashMap mapParaReq = new LinkedHashMap();
			//2.1构造输入参数的map
			for (int i = 0; i < inParmNameAndParmType.length; i++) {
				String paraname = inParmNameAndParmType[i].substring(0,inParmNameAndParmType[i].indexOf(","));
				String paratype = inParmNameAndParmType[i].substring(inParmNameAndParmType[i].indexOf(",")+1);
				mapParaReq.put(paraname, paratype);
			}
			
			//2.2构造输出参数的map
			LinkedHashMap mapParaResp = new LinkedHashMap();
			for (int i = 0; i < toParmNameAndParmType.length; i++) {
				String paraname = toParmNameAndParmType[i].substring(0,toParmNameAndParmType[i].indexOf(","));
				String paratype = toParmNameAndParmType[i].substring(toParmNameAndParmType[i].indexOf(",")+1);
				mapParaResp.put(paraname, paratype);
			}

			//发布服务
			tmp = publishSoa(request,response);
			// An already registered service skips the whole schema build; the response is just the
			// existing-service message from publishSoa.
			if (tmp.equals("该服务已经存在!")) {
				System.out.println("文件已经存在，改名");
			}else {
				
				//3.构建Schema文档，req、resp元素定义下的所有子元素
				
				ConstructSchema cs = new ConstructSchema();
				// createDocumentFile runs only when fileIsExist reports false; otherwise the
				// element calls below go to the file that is already there.
				boolean flag = cs.fileIsExist(schemaFileName);
				if (!flag) {
					cs.createDocumentFile(schemaFileName, mapParaReq);
				}else {
					System.out.println("文件已经存在，改名");
				}
				// Name,type pairs with a trailing comma, so they splice directly in front of the
				// pairs of the first group.
				String initInParmReq = "SERVICENAME,string,CLIENTFLOWINFO,string,";
				//2.3获取输入参数的信息
				StringBuilder stringBulid = new StringBuilder(request.getParameter("inParaSet")) ;
				int stringBulidLength = stringBulid.length();
				//如果输入参数的set超过了1,说明由子元素的存在，
				if (stringBulidLength > 0) {
					//找出第一个'@'的位置
					int indexResq = stringBulid.indexOf("@")+1;
					// Inserts right after the first '@': "TPBODY@A,string,;" becomes
					// "TPBODY@SERVICENAME,string,CLIENTFLOWINFO,string,A,string,;". Later groups
					// get nothing extra, and with no '@' indexOf gives -1, so the text goes at
					// position 0.
					inParaInAll = stringBulid.insert(indexResq, initInParmReq).toString();
				}else {
					//没有其他输入参数，仅仅附带这两个参数
					inParaInAll = stringBulid.append("@"+initInParmReq).toString();
				}
				
				if (!"".equals(inParaInAll)) {
					String[] inputPara = inParaInAll.split(";");
					for (int i = 0; i < inputPara.length; i++) {
						LinkedHashMap mapParaElementReq = new LinkedHashMap();
						String []inputParaSub = inputPara[i].split("@");
						String complexName = inputParaSub[0];//complextName,eg .eg.TPBODY
						// Drops the last character, expected to be the trailing comma; each group
						// therefore needs text after its '@' or index 1 is out of range.
						String tempSet = inputParaSub[1].substring(0,inputParaSub[1].length()-1);
						String [] inputParaSubElementNameAndTypeSet = tempSet.split(",");
						//如果有子元素存在,construct the map about parameter's sub element
						for (int c = 0; c < (inputParaSubElementNameAndTypeSet.length); c=c+2) {
							String elementName = inputParaSubElementNameAndTypeSet[c];
							String elementType = inputParaSubElementNameAndTypeSet[c+1];
							mapParaElementReq.put(elementName, elementType);
						}
						cs.createComplexParaElementReq(schemaFileName,complexName,mapParaElementReq);
					}
				}
				
				// The top-level output parameters are added before the output groups below.
				cs.createComplexParaResp(schemaFileName, mapParaResp);
				
				String initToParmResp = "CLIENTFLOWINFO,string,";//初始化的输出参数
				
				//2.4获取输出参数的信息
				StringBuilder stringBulidResp = new StringBuilder(request.getParameter("toParaSet")) ;
				int stringBulidRespLength = stringBulidResp.length();
				//如果输入参数的set超过了1,说明由子元素的存在，
				if (stringBulidRespLength > 0) {
					//找出第一个'@'的位置
					int indexResp = stringBulidResp.indexOf("@")+1;
					// Same splice as for input, but with the single CLIENTFLOWINFO pair.
					toParaInAll = stringBulidResp.insert(indexResp, initToParmResp).toString();
				}else {
					//仅仅有两个初始化参数的存在
					toParaInAll = stringBulidResp.append("@"+initToParmResp).toString();
				}
				
				if (!"".equals(toParaInAll)) {
					String [] outputPara = toParaInAll.split(";");
					for (int i = 0; i < outputPara.length; i++) {
						LinkedHashMap mapParaElementResp = new LinkedHashMap();
						String [] outputParaSub = outputPara[i].split("@");
						String complexName = outputParaSub[0];//complextName,eg .eg.TPBODY
						String tempSet = outputParaSub[1].substring(0,outputParaSub[1].length()-1);
						String [] outputParaSubElementNameAndTypeSet = tempSet.split(",");
						//如果有子元素存在,construct the map about parameter's sub element
						for (int c = 0; c <(outputParaSubElementNameAndTypeSet.length); c=c+2) {
							String elementName = outputParaSubElementNameAndTypeSet[c];
							String elementType = outputParaSubElementNameAndTypeSet[c+1];
							mapParaElementResp.put(elementName, elementType);
						}
						// Output groups go through the same createComplexParaElementReq call as
						// input groups, each with its own fresh map.
						cs.createComplexParaElementReq(schemaFileName,complexName,mapParaElementResp);
					}
				}
				
				
			}
			response.getWriter().print(tmp);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			// Rollback runs only when publishSoa succeeded and a later schema step threw; an
			// existing service or a publish failure is left untouched.
			if ("服务发布成功！".equals(tmp)) {
				//Schema 构建失败，撤销刚才的发布
				try {
					String name = request.getParameter("mgr_name");
					// The mapping row is keyed by the name with '~' replaced by '#', matching what
					// publishSoa stored, while deleteSchema receives the raw name.
					new DBUtil().executeDelete("delete from td_soa_service_flow_map where service_name='"+escapeSql(name.replaceAll("~", "#"))+"'");
					new DBUtil().executeUpdate("update tb_process set publishstate='1' where p_id='"+escapeSql(request.getParameter("pid"))+"'");
					new ConstructSchema().deleteSchema(name);
				} catch (SQLException e1) {
					logger.error(e1.getMessage(), e1);
				}
			}
			// Printed after tmp was already written if the exception came from that last print;
			// otherwise it is the only output.
			response.getWriter().print("发布失败！");
		}
		
	}
	
	
	/**
	 * 取消发布Schema文件和删除Schema文件
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void cancelPublishSOA(HttpServletRequest request,HttpServletResponse response) throws IOException {
		response.setContentType("text/html;charset=GB2312");
		String tmp = "";
		String schemaFileName = request.getParameter("mgr_name");
		// Reads "pId", unlike the other handlers, which read "pid".
		String pid =request.getParameter("pId");
		String sql = "select * from td_soa_service_flow_map where service_name='"+escapeSql(schemaFileName.replaceAll("~", "#"))+"'";
		try {
			DBUtil db = new DBUtil();
			db.executeSelect(sql);
			// Nothing changes and an empty body is returned when no mapping row exists for the
			// service.
			if (db.size()>0) {
				sql= "delete from td_soa_service_flow_map where service_name='"+escapeSql(schemaFileName.replaceAll("~", "#"))+"'";
				db.executeDelete(sql);
				sql = "update tb_process set publishstate='1' where p_id='"+escapeSql(pid)+"'";
				db.executeUpdate(sql);
				//删除Schema文件
				ConstructSchema cs = new ConstructSchema();
				boolean flag = cs.fileIsExist(schemaFileName);
				// The success text is set only when the schema file existed; with no file the row
				// is still deleted and the state reset, but the body is empty.
				if (flag) {
					cs.deleteSchema(schemaFileName);
					tmp = "取消流程发布为服务";
				}
			}
		} catch (SQLException e) {
			// Any SQL failure on the select, delete or update lands here, after whatever
			// statements already ran.
			tmp = "操作失败";
			logger.error(e.getMessage(), e);
		}
		
		response.getWriter().print(tmp);
		
	}
	
	/**
	 * 发布Schema文件为webservice
	 * @param request
	 * @param response
	 */
	public String publishSoa(HttpServletRequest request, HttpServletResponse response) {
		String tmp = "";
		String post_mgr_name = request.getParameter("mgr_name");  //流程代码
		String pid = request.getParameter("pid");
		// '#' is stored in place of '~', both in the service name and in the WSDL path.
		post_mgr_name = post_mgr_name.replaceAll("~", "#");
		String WSDL_ADDRESS = "http://"+GetIP.getIPAddress()+":"+request.getServerPort()+request.getContextPath()+"/BuilderWSDLServlet/"+post_mgr_name+"?wsdl";
		String PORTTYPE = "processPortType";
		String OPERATION = "process";
		DBUtil db = new DBUtil();
		String sql = "select * from td_soa_service_flow_map where service_name='"+escapeSql(post_mgr_name)+"'";
		try{
			db.executeSelect(sql);
			// An existing mapping still sets publishstate to '2', then returns the message that
			// constructSchema compares against to skip the schema build.
			if(db.size()>0){
				sql = "update tb_process set publishstate='2' where p_id='"+escapeSql(pid)+"'";
				db.executeUpdate(sql);
				return "该服务已经存在!";
			}else{
				// created_time comes from the database-side sysdate; the port type and operation
				// are fixed strings.
				sql = "insert into td_soa_service_flow_map(service_name,mgrname,created_time,WSDL_ADDRESS,PORTTYPE,OPERATION) values('"+escapeSql(post_mgr_name)+"','"+escapeSql(post_mgr_name)+"',sysdate,'"+escapeSql(WSDL_ADDRESS)+"','"+PORTTYPE+"','"+OPERATION+"')";
				db.executeInsert(sql);
				//修改流程表中的发布标识
				sql = "update tb_process set publishstate='2' where p_id='"+escapeSql(pid)+"'";
				db.executeUpdate(sql);
				tmp = "服务发布成功！";
			}
		}catch (Exception e) {
			// A failure after the insert leaves that row in place, since no rollback is issued
			// here.
			tmp = "发布失败！";
			logger.error(e.getMessage(), e);
		}
		// Never returns null: one of the two messages or, for a new service, the success text that
		// constructSchema's catch block checks.
		return tmp;
	}

	
	public void examineSchema(HttpServletRequest request,HttpServletResponse response) throws IOException, ParserConfigurationException{
		Document doc = null;
		String path = ConfigManager.getInstance().getConfigValue(
		"appFilePath")
		+ "/schema/temp/";
		String pid =request.getParameter("pid");
		// Same per-pid path as constructSchema and delTempSchemaFile, so all three operate on one
		// file.
		File tempSchemaFile = new File(path, new File(pid+".xml").getName());
		if (tempSchemaFile.exists()) {
			// Unlike the other two handlers, deletes without checking canWrite.
			tempSchemaFile.delete();
		}
		//输入输出参数名和参数类型String
		String inParmNameAndParmTypeSet =request.getParameter("inParmNameAndParmTypeSet");
		String[] inParmNameAndParmType = inParmNameAndParmTypeSet.split(";");
		String toParmNameAndParmTypeSet =request.getParameter("toParmNameAndParmTypeSet");
		String[] toParmNameAndParmType = toParmNameAndParmTypeSet.split(";");
		//Schema 文档的名字
		String schemaFileName = request.getParameter("mgr_name").toString();
		
		//2.构建Schema文档，req、resp元素定义下的所有子元素
		String inParaInAll = null;
		//获取输出参数的全部信息属性名 get parameter from the web page
		String toParaInAll = null;
		
		
		LinkedHashMap mapParaReq = new LinkedHashMap();
		//2.1构造输入参数的map
		for (int i = 0; i < inParmNameAndParmType.length; i++) {
			String paraname = inParmNameAndParmType[i].substring(0,inParmNameAndParmType[i].indexOf(","));
			String paratype = inParmNameAndParmType[i].substring(inParmNameAndParmType[i].indexOf(",")+1);
			mapParaReq.put(paraname, paratype);
		}
		
		//2.2构造输出参数的map
		LinkedHashMap mapParaResp = new LinkedHashMap();
		for (int i = 0; i < toParmNameAndParmType.length; i++) {
			String paraname = toParmNameAndParmType[i].substring(0,toParmNameAndParmType[i].indexOf(","));
			String paratype = toParmNameAndParmType[i].substring(toParmNameAndParmType[i].indexOf(",")+1);
			mapParaResp.put(paraname, paratype);
		}

		//3.构建Schema文档，req、resp元素定义下的所有子元素
		
		ConstructSchema cs = new ConstructSchema();
		String initInParmReq = "SERVICENAME,string,CLIENTFLOWINFO,string,";
		//2.3获取输入参数的信息
		StringBuilder stringBulid = new StringBuilder(request.getParameter("inParaSet")) ;
		int stringBulidLength = stringBulid.length();
		//如果输入参数的set超过了1,说明由子元素的存在，
		if (stringBulidLength > 0) {
			//找出第一个'@'的位置
			int indexResq = stringBulid.indexOf("@")+1;
			// The spliced strings are passed whole to examineSchemaFormat; unlike constructSchema,
			// they are not split into groups here.
			inParaInAll = stringBulid.insert(indexResq, initInParmReq).toString();
		}else {
			//没有其他输入参数，仅仅附带这两个参数
			inParaInAll = stringBulid.append("@"+initInParmReq).toString();
		}
		String initToParmResp = "CLIENTFLOWINFO,string,";//初始化的输出参数
		
		//2.4获取输出参数的信息
		StringBuilder stringBulidResp = new StringBuilder(request.getParameter("toParaSet")) ;
		int stringBulidRespLength = stringBulidResp.length();
		//如果输入参数的set超过了1,说明由子元素的存在，
		if (stringBulidRespLength > 0) {
			//找出第一个'@'的位置
			int indexResp = stringBulidResp.indexOf("@")+1;
			toParaInAll = stringBulidResp.insert(indexResp, initToParmResp).toString();
		}else {
			//仅仅有两个初始化参数的存在
			toParaInAll = stringBulidResp.append("@"+initToParmResp).toString();
		}
		
		// Nothing is written to disk before this; the whole schema is first built in memory as a
		// Document.
		doc = cs.examineSchemaFormat(schemaFileName,mapParaReq,mapParaResp,inParaInAll,toParaInAll);
		try {
			 // An IOException from the writer propagates out of the method, since only transformer
			 // errors are caught.
			 FileWriter fw=new FileWriter(tempSchemaFile);  
		        TransformerFactory tf= TransformerFactory.newInstance();  
		        DOMSource dsource=new DOMSource(doc);  
		        Transformer tformer = tf.newTransformer();  
		        StreamResult result =new StreamResult(fw);  
		        tformer.transform(dsource,result);  
		        // The writer is closed only on success; after a transform exception it stays open,
		        // yet the URL is still returned.
		        fw.close();  
		        
		} catch (TransformerConfigurationException e) {  
	        e.printStackTrace();  
	    } catch (TransformerFactoryConfigurationError e) {  
	        e.printStackTrace();  
	    } catch (TransformerException e) {  
	        e.printStackTrace();  
	    }
		// URLEncoder turns spaces into '+', which is valid only in query strings, so they are
		// rewritten as %20 for this path segment.
		String respPath = "http://"+request.getServerName()+":"+request.getServerPort()+request.getContextPath()+"/schema/temp/"+URLEncoder.encode(tempSchemaFile.getName(), "UTF-8").replace("+", "%20");
		response.getWriter().print(respPath);
	}
	
	public void delTempSchemaFile(HttpServletRequest request,HttpServletResponse response){
		String path = ConfigManager.getInstance().getConfigValue(
				"appFilePath")
				+ "/schema/temp/";
		String pid =request.getParameter("pid");
		// Writes nothing to the response; a missing or read-only file is silently left as is.
		File tempSchemaFile = new File(path, new File(pid+".xml").getName());
		if (tempSchemaFile.exists()) {
			if (tempSchemaFile.canWrite()) {
				tempSchemaFile.delete();
			}
		}
	}
	
	
	/**
	 * Initialization of the servlet. <br>
	 *
	 * @throws ServletException if an error occurs
	 */
	public void init() throws ServletException {

	}

	// Doubles single quotes so a value stays inside its SQL string literal
	private static String escapeSql(String value) {
		// Doubling keeps a quote inside its literal, e.g. it's becomes it''s; null passes through
		// and is concatenated as the text null.
		return value == null ? null : value.replace("'", "''");
	}

}
