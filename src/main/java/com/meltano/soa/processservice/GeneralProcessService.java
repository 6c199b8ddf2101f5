/*
 * Receives a business request, answers it immediately and leaves the processing to a worker thread
 * that gets the message and its Axis2 context. getHeader reads the attachment transfer type and
 * the callback endpoint details from the SOAP header. getMsg flattens the body into messageMap and
 * picks out service and routing values, reading attachments either inline or from SwA parts by
 * content ID. startWorkflow then uses serviceName to start a workflow, passes messageMap to the
 * execute method of the class configured for the new activity, and records the callback details
 * for the process instance. The calls depend on fields set earlier, so getHeader must come before
 * getMsg, and getMsg before startWorkflow.
 */
package com.meltano.soa.processservice;

import com.meltano.soa.util.AttachmentConstant;
import com.meltano.soa.util.Base64;
import com.meltano.spi.SPIFactory;
import com.meltano.spi.api.WorkflowManager;
import com.meltano.spi.bean.StartWorkflowReturnBean;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * Purpose: 实现该服务，完成业务对象解析，业务对象验证，附件验证，通过业务服务名称查找该服务 启动流程待确认...
 */
public class GeneralProcessService {

	private static Logger logger = Logger.getLogger(GeneralProcessService.class
			.getName());

	/** 当前消息上下文 */
	private MessageContext msgCtx = null;

	/** 消息解析保存Map */
	private Map messageMap = new HashMap();

	/** 服务名称 */
	private String serviceName = "";

	/**
	 * Decoded from the ClientFlowInfo leaf and written to the CLIENTFLOWINFO column.
	 */
	private String clientFlowInfo = "";

	/**
	 * Set from the NameSpace leaf as raw text; process uses it as the reply namespace.
	 */
	private String nameSpace = "";

	private String methodName = "";

	private String parmName = "";
	
	private String soapAction = "";
	
	/**
	 * These callback fields are filled from the children of the callbackinfo header and written
	 * unchanged into TD_SOA_CALLBACKINFO; any that are absent stay as empty strings.
	 */
	private String callbackNameSpace = "";

	private String callbackMethodname = "";

	private String callbackParmname = "";
	
	private String callbackSoapaction = "";
	
	private String callbackReplyTo = "";
	
	private String callbackPortType = "";
	
	/** 路径 */
	private StringBuffer path = new StringBuffer();

	/** 附件列表 */
	private List attachmentList = new ArrayList();

	/** 附件传送方式 */
	private String attachType = "";

	/**
	 * Returns without waiting for the worker thread, so the caller gets the acknowledgement even
	 * if processing fails later.
	 */
	public OMElement process(OMElement ele) {

		logger.info("进入通用流程服务   come in general process service...");
		logger.debug("收到的消息：" + ele);
		String result = "received";

		/** 获取当前消息上下文，用于SwA获取附件内容 */
		msgCtx = MessageContext.getCurrentMessageContext();
		System.out.println("  msgctx===" + msgCtx);
		// Loads the envelope and every MIME attachment part now, while the request stream is still
		// readable, so the SwA lookups that use msgCtx later can find their content IDs.
		msgCtx.getEnvelope().buildWithAttachments();
		msgCtx.getAttachmentMap().getAllContentIDs();
		Thread thread = new Thread(new ProcessServiceImpl( ele, msgCtx));

		thread.start();

		OMFactory fac = OMAbstractFactory.getOMFactory();
		// nameSpace is filled only by getMsg; while it is still empty, the return element is
		// created with no namespace.
		OMNamespace omNs = "".equals(nameSpace) ? null : fac.createOMNamespace(nameSpace, "tns");
		OMElement backEle = fac.createOMElement("return", omNs);
		backEle.setText(result);

		return backEle;
	}

	/**
	 * 获取消息头，将附件传送方式和回调信息保存到成员变量中
	 * @param ele
	 * @param msgCtx
	 */
	public void getHeader(OMElement ele, MessageContext msgCtx) {
		// Uses the context passed in rather than the msgCtx field, and ignores ele.
		logger.info("解析消息头");
		SOAPEnvelope env = msgCtx.getEnvelope();
		logger.info("SOAP Envelope:" + env);
		Iterator it = env.getHeader().getChildElements();
		OMElement callBack = null;
		while (it.hasNext()) {
			OMElement cbtemp = (OMElement) it.next();
			/** 分别判断是否是附件传送方式，或回调信息 */
			if (cbtemp.getLocalName().equalsIgnoreCase("attachmentType")) {
				attachType = cbtemp.getText();
			}
			if (cbtemp.getLocalName().equalsIgnoreCase("callbackinfo")) {
				callBack = cbtemp;
			}
			// This check sits inside the header loop, so once callbackinfo has been seen its
			// children are read again for each later header element, and the same values are
			// simply reassigned.
			if (callBack != null) {
				Iterator itparm = callBack.getChildElements();
				while (itparm.hasNext()) {
					OMElement tempparm = (OMElement) itparm.next();
					logger.debug("tempparm text:" + tempparm.getText()
							+ "  tempparm localname:" + tempparm.getLocalName());
					if (tempparm.getLocalName().equalsIgnoreCase("namespace")) {
						callbackNameSpace = tempparm.getText();
					}
					if (tempparm.getLocalName().equalsIgnoreCase("methodname")) {
						callbackMethodname = tempparm.getText();
					}

					if (tempparm.getLocalName().equalsIgnoreCase("parmname")) {
						callbackParmname = tempparm.getText();
					}
					
					if (tempparm.getLocalName().equalsIgnoreCase("soapaction")) {
						callbackSoapaction = tempparm.getText();
					}
					
					if (tempparm.getLocalName().equalsIgnoreCase("ReplyTo")) {
						callbackReplyTo = tempparm.getText();
					}
					
					if (tempparm.getLocalName().equalsIgnoreCase("portType")) {
						callbackPortType = tempparm.getText();
					}

					logger.debug("callbackNameSpace:" + callbackNameSpace);
					logger.debug("callbackMethodname:" + callbackMethodname);
					logger.debug("callbackParmname:" + callbackParmname);
					logger.debug("callbackSoapaction:" + callbackSoapaction);
					logger.debug("callbackReplyTo:" + callbackReplyTo);
				}			
			}
			
		}
		logger.info("附件传送方式：" + attachType);
	}

	/**
	 * 获取消息，并存放于Map中
	 * 
	 * @param ele
	 */
	public void getMsg(OMElement ele) throws Exception {
		// Works like a depth-first flattening: leaves go into messageMap keyed by path plus local
		// name, for example "Order.Item.Id". Exceptions propagate to the caller.
		logger.info("解析消息");
		if (ele.getChildren().hasNext()) {

			Iterator msgIterator = ele.getChildElements();
			while (msgIterator.hasNext()) {
			
				OMElement tmpEle = (OMElement) msgIterator.next();

				logger.debug("节点类型:" + tmpEle.getType() + " localname:"
						+ tmpEle.getLocalName());
				/** 如果节点名为Attachments则为附件节点，将其放入List后放在map中 */
				/** =========================================================== */
				if (tmpEle.getLocalName().equalsIgnoreCase("Attachments")) {

					Iterator attachmentIt = tmpEle.getChildElements();

					while (attachmentIt.hasNext()) {
						OMElement tmpAtt = (OMElement) attachmentIt.next();

						Iterator fileIt = tmpAtt.getChildElements();
						// Here the file name is Base64-decoded, with the platform default charset
						// applied to the decoded bytes.
						String attFileName = new String(Base64
								.base64_decode(((OMElement) fileIt.next())
										.getText()));
						logger.debug("AttFileName:" + attFileName);
						/** 如果不是启用swa功能 */
				
						byte[] attContent = null;
						// A case-sensitive comparison: an attachType that differs from
						// AttachmentConstant.SWA only in case takes this inline branch.
						if (attachType != null && !attachType.equals(AttachmentConstant.SWA)) {

							OMText binaryNode = (OMText) ((OMElement) fileIt
									.next()).getFirstOMChild();
							binaryNode.setOptimize(true);

							DataHandler dataHandler = (DataHandler) binaryNode
									.getDataHandler();

							InputStream inputStream = null;
							ByteArrayOutputStream out = null;

							try {
								inputStream = dataHandler.getInputStream();
								out = new ByteArrayOutputStream();
								int k;
								while ((k = inputStream.read()) != -1) {
									out.write(k);
								}
							} catch (IOException e) {
								e.printStackTrace();
								// Rethrown after printing, so one unreadable inline attachment
								// aborts the whole getMsg call.
								throw e;
							}

							// 获取附件内容
							attContent = out.toByteArray();
							// 加入附件列表
							Object[] tmp = new Object[] { attFileName,
									attContent };
							attachmentList.add(tmp);
						} else if (attachType != null
								&& attachType.equals(AttachmentConstant.SWA)) {
							logger.info("使用SWA下载附件");
							Attachments attachments = msgCtx.getAttachmentMap();
							// In SwA mode, the second child's text is the MIME content ID, and the
							// bytes come from the attachment map of the current message.
							String attId = ((OMElement) fileIt.next()).getText();
							DataHandler dataHandler = attachments
									.getDataHandler(attId);
							try {
								InputStream is = dataHandler.getInputStream();
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								int l;
								while ((l = is.read()) != -1) {
									baos.write(l);
								}
								is.close();
								attContent = baos.toByteArray();
								Object[] tmpAttachment = new Object[] {
										attFileName, attContent };
								attachmentList.add(tmpAttachment);
							} catch (IOException e) {
								// Unlike the inline branch, a read failure here is only printed;
								// that attachment is skipped and parsing goes on.
								e.printStackTrace();
							}
						}

					}
					logger.info("附件个数：" + attachmentList.size());
					// Stored under the lowercase key "attachment". The list is an instance field,
					// so several Attachments elements all add to one list.
					messageMap.put("attachment", attachmentList);
				} else if (!tmpEle.getChildElements().hasNext()) {
					/** 如果没有子节点了，则将节点加入map */
					logger.debug("取到叶子节点 :" + tmpEle);
					logger.debug("key:" + path + tmpEle.getText() + " value:"
							+ tmpEle.getText());
					messageMap.put(path + tmpEle.getLocalName(), tmpEle
							.getText());
					// Leaf names are matched at any depth, so if several elements share one of
					// these names, the last one read sets the field.
					if (tmpEle.getLocalName().equalsIgnoreCase("ServiceName")) {
						serviceName = new String(Base64.base64_decode(tmpEle
								.getText()));
					}
					if (tmpEle.getLocalName().equalsIgnoreCase("ClientFlowInfo")) {
						clientFlowInfo = new String(Base64.base64_decode(tmpEle
								.getText()));
					}
					if (tmpEle.getLocalName().equalsIgnoreCase("NameSpace")) {
						nameSpace = tmpEle.getText();
					}
					if (tmpEle.getLocalName().equalsIgnoreCase("MethodName")) {
						methodName = tmpEle.getText();
					}
					if (tmpEle.getLocalName().equalsIgnoreCase("ParmName")) {
						parmName = tmpEle.getText();
					}
					if (tmpEle.getLocalName().equalsIgnoreCase("SoapAction")) {
						soapAction = tmpEle.getText();
					}
					
				} else {
					logger.debug("取到复杂节点 !");
					/**
					 * 如果有子节点，继续深度遍历
					 */
					path.append(tmpEle.getLocalName() + ".");
					/** 如果节点类型不是attachment，则继续递归遍历元素 */
					getMsg(tmpEle);
					path.setLength(path.length() - tmpEle.getLocalName().length() - 1);
				}
			}
		}
	}



	/** 启动流程 */
	public void startWorkflow(Document doc) throws Exception {
		// If SPIFactory returns no WorkflowManager, the method returns without doing anything and
		// without raising an error.
		try {
			logger.info("启动流程");
			WorkflowManager workflow = SPIFactory
					.getWorkflowManagerInstance();
			if (workflow != null) {
				/** 启动流程 */
				StartWorkflowReturnBean bean = workflow.startWorkflowNotCompleteFirstActWrapper(serviceName);
				String busiId = bean.getBusinessId();
				String procInsId = bean.getProcInsId();
				String actInsId = bean.getActInsId();
				
				// The activity's extended attribute InvokeClassPath names the class whose execute
				// method receives the business data.
				String actClassName = workflow.getActivityExtentValue(
						actInsId,"InvokeClassPath");
			
				
				logger.info("保存业务数据");
				saveBusinessData(actClassName,procInsId,actInsId,busiId, doc, messageMap);
				
				logger.info("保存回调信息");
				// Runs only after saveBusinessData succeeds; if that throws, no callback row is
				// written.
				saveCallbackInfo(procInsId);

			}

		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		}

	}

	public void saveBusinessData(String actClassName,String procInsId,String actInsId,String busiId, Document doc, Map businessMap)
			throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {

		// Loads the class through this class's loader and looks up a public execute(String,
		// String, Document, Map).
		ClassLoader c1 = this.getClass().getClassLoader();
		Class c = c1.loadClass(actClassName);
		Method m = c.getMethod("execute", String.class,String.class,
				Document.class, Map.class);
		logger.info("businessMap:" + businessMap);
		// Passes procInsId, busiId, doc and the map, but not actInsId; Method.invoke ignores its
		// first argument, here the class name string, only when execute is static.
		m.invoke(actClassName,procInsId,busiId, doc, businessMap);
	}

	/**
	 * 保存流程回调信息至TD_SOA_CALLBACKINFO表
	 * @param procInsId
	 */
	 public void saveCallbackInfo(String procInsId) throws SQLException {
		 // The nine placeholders are bound in column order: the five callback fields, procInsId,
		 // clientFlowInfo, callbackPortType and serviceName.
		 String sql = "insert into TD_SOA_CALLBACKINFO(CALLBACKNAMESPACE,CALLBACKMETHODNAME,CALLBACKPARMNAME,CALLBACKSOAPACTION,CALLBACKREPLYTO,PROCINSID,CLIENTFLOWINFO,CALLBACKPORTTYPE,INVOKEDSERVICENAME) values(?,?,?,?,?,?,?,?,?)";
		 logger.info("sql  : " + sql);
		 PreparedDBUtil dbUtil = new PreparedDBUtil();
		
		 try {
				dbUtil.preparedInsert(sql);
				dbUtil.setString(1, callbackNameSpace);
				dbUtil.setString(2, callbackMethodname);
				dbUtil.setString(3, callbackParmname);
				dbUtil.setString(4, callbackSoapaction);
				dbUtil.setString(5, callbackReplyTo);
				dbUtil.setString(6, procInsId);
				dbUtil.setString(7, clientFlowInfo);
				dbUtil.setString(8, callbackPortType);
				dbUtil.setString(9, serviceName);
				dbUtil.executePrepared();
			} catch (SQLException e) {

				e.printStackTrace();
				// The failure is printed and then rethrown, so startWorkflow passes it on to its
				// own caller.
				throw e;
			}
	 }
}
