/*
 * Prepares a callback to the process that started a workflow instance and then fires it.
 * creatorInfo must run first: it reads the instance's callback row and the invoked service's
 * mapping row, then fills the shared procId, wsdlUrl, soapMsg and attachmap fields.
 * startCallbackServer merges business values into attachmap, makes the asynchronous call with
 * those fields, and deletes the callback row once the call returns. SQL is built by string
 * concatenation, with single quotes doubled by escapeSql.
 */
package com.meltano.soa.si.impl;

import com.meltano.soa.si.InvokeService;
import com.meltano.soa.si.InvokeServiceFactory;
import com.meltano.soa.util.ElementStruct;
import com.meltano.soa.util.SchemaParser;
import com.frameworkset.common.poolman.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 用于构建并启动回调服务，并在回调完成以后，删除回调相关的参数
 *
 */
public class CallbackInfoCreator {

	private static Logger logger = Logger.getLogger(CallbackInfoCreator.class.getName());
	
	/**
	 * Passed as the first argument of invokeService; nothing here changes it from true.
	 */
	private boolean isAsyn = true;//是否跨域异步
	private String wsdlUrl = "";
	/**
	 * Keys follow the pattern path,minOccurs,maxOccurs, the same form creatorInfo returns, so
	 * callers can supply values under the returned names.
	 */
	private Map attachmap = new HashMap();//(String)callback类型的参数名,（String）对应的值
	private Map soapMsg = new HashMap();
	private String procId = "";
	
	/**
	 * 构造并返回回调过程中需要的信息
	 * @param procInsId
	 * @return List
	 */
	public List creatorInfo(String procInsId){
		procId =procInsId;
		List outlist = new ArrayList();
		try {
			Map options = new HashMap();
			Map callback = new HashMap();
			Map operations = new HashMap();
			String callbackInfoSql = "select * from TD_SOA_CallbackInfo where PROCINSID='"+escapeSql(procInsId)+"'";//获取流程实例的回调参数
			logger.info("callbackInfoSql : "+callbackInfoSql);
			DBUtil dbUtil = new DBUtil();
			// Only the first matching row is used for every value read below.
			dbUtil.executeSelect(callbackInfoSql);
			
			//各种回调需要的namespace、porttype、replyto以及缓存的客户流程标识
			String namespace =dbUtil.getString(0, "CALLBACKNAMESPACE");
			String soapaction =dbUtil.getString(0, "CALLBACKSOAPACTION");
			String replyTo =dbUtil.getString(0, "CALLBACKREPLYTO");
			String clientFlowInfo =dbUtil.getString(0, "CLIENTFLOWINFO");
			 
			String serviceNameInvoked =dbUtil.getString(0, "INVOKEDSERVICENAME");

			/**通过被调用服务名找到服务名对应的服务地址, * 服务地址，porttype，operation等*/
			DBUtil dbUtil1 = new DBUtil();
			String serviceSql = "select * from TD_SOA_SERVICE_FLOW_MAP where SERVICE_NAME='"+escapeSql(serviceNameInvoked)+"'";
			dbUtil1.executeSelect(serviceSql);
			String localServicePortType = dbUtil1.getString(0, "PORTTYPE");
			String localServiceOperation = dbUtil1.getString(0, "OPERATION");
			String localServiceAddr = dbUtil1.getString(0, "WSDL_ADDRESS");
			
			/**构造回调需要传送的参数*/
			attachmap.put("processResponse.parmResponse.CLIENTFLOWINFO,1,1", clientFlowInfo);
			logger.info("attachmap : "+attachmap);
			
			/**构造回调需要的wsdl*/
			logger.info(" replyTo :"+replyTo+" soapaction:"+soapaction);
			// The reply address is the call's endpoint, and the WSDL URL is that address plus
			// ?wsdl, so a replyTo of X becomes X?wsdl.
			wsdlUrl=replyTo+"?wsdl";
			options.put("targetEPR", replyTo);
			options.put("soapAction", soapaction);

			operations.put("porttypename", localServicePortType);
			operations.put("operationname", localServiceOperation);
			operations.put("serviceAddr", localServiceAddr);
			
			operations.put("namespace", namespace);
			soapMsg.put("option", options);
			// An empty callback map and isCallback=true are passed through soapMsg to the invoker.
			soapMsg.put("callback", callback);
			soapMsg.put("operations", operations);
			soapMsg.put("isCallback", new Boolean(true));
			
			/**通过本地服务地址解析得到回调参数*/
			SchemaParser sp = new SchemaParser(localServiceAddr);
			// The schema of the local operation's out message gives the fields the callback
			// carries.
			ElementStruct es = sp.getOperationMessageStruct("out", localServicePortType, localServiceOperation);
			List resultList = sp.getAllSchemaEle(es);
			
			for(int i=0;i<resultList.size();i++){
				ElementStruct tmpes = (ElementStruct)resultList.get(i);
				String minOccurs = tmpes.getMinOccurs();
				String maxOccurs = tmpes.getMaxOccurs();
				logger.info("输出参数："+((ElementStruct)resultList.get(i)).getMapname());
				// Each entry is "mapname,min,max"; a field with minOccurs 1 and maxOccurs 1 gives
				// "name,1,1", the same form as the CLIENTFLOWINFO key above.
				outlist.add(tmpes.getMapname()+","+minOccurs+","+maxOccurs);
			}
			
			return outlist;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after an exception; the list holds whatever entries were added before it.
		return outlist;
	}
	
	/**
	 * 打开异步调用服务，并在服务完成以后，删除回调数据
	 * @param busmap
	 */
	public void startCallbackServer(Map busmap){
		InvokeService is = new InvokeServiceFactory();	

		try {
			// putAll overwrites existing keys, so busmap can replace the CLIENTFLOWINFO value set
			// by creatorInfo.
			attachmap.putAll(busmap); 
			is.invokeService(isAsyn , wsdlUrl, attachmap, soapMsg);
			logger.info("回调完成，清除回调数据");
			// Deletion runs only after invokeService returns normally; if the call throws, the row
			// stays in place.
			if(!"".equals(procId)&&procId!=null){
				deleCallbackInfo(procId);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
		} 
	}
	
	/**
	 * 删除回调数据
	 * @param procInsId
	 */
	public void deleCallbackInfo(String procInsId){
		try {
			DBUtil db = new DBUtil();
			String sql = "delete TD_SOA_CallbackInfo where PROCINSID='"+escapeSql(procInsId)+"'";
			db.executeDelete(sql);
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
		} 
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value){
		// String.valueOf turns null into the text "null". Doubling quotes turns a'b into a''b, so
		// the value stays inside the quoted literal.
		return String.valueOf(value).replace("'", "''");
	}
}
