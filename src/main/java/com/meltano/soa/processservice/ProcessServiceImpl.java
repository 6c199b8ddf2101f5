/*
 * Handles one incoming SOAP request that starts a workflow. run, or doTasks directly, first reads
 * the SOAP header for the message id, the attachment transport and the callback endpoint. It then
 * downloads FTP attachments, deletes them from the FTP server and flattens the body into
 * messageMap. startWorkflow starts a process instance and passes a dom4j copy of the request and
 * messageMap to the execute method of the class named on the started activity. It then stores the
 * callback endpoint in TD_SOA_CALLBACKINFO. The instance fields are shared state that getHeader
 * and getMsg fill and the save methods read, so those calls must run in that order and one
 * instance serves one request.
 */
package com.meltano.soa.processservice;

import com.meltano.soa.util.AttachmentConstant;
import com.meltano.soa.util.Base64;
import com.meltano.soa.util.Configurator;
import com.meltano.soa.util.FtpUpfile;
import com.meltano.spi.SPIFactory;
import com.meltano.spi.api.WorkflowManager;
import com.meltano.spi.bean.StartWorkflowReturnBean;
import com.frameworkset.common.poolman.DBUtil;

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
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class ProcessServiceImpl implements Runnable {
	private static Logger logger = Logger.getLogger(ProcessServiceImpl.class
			.getName());
	/**
	 * Set only by the two-argument constructor. With the no-arg constructor it stays null, so
	 * getHeader and the SWA path cannot run, but delAttachments can.
	 */
	private MessageContext msgCtx = null;
	private OMElement methodEle = null;
	/**
	 * Flattened request body: dotted element paths map to leaf text, and the key attachment holds
	 * the list of {file name, byte[]} pairs.
	 */
	private Map messageMap = new HashMap();

	private String serviceName = "";
	private String clientFlowInfo = "";
	private String nameSpace = "";
	private String methodName = "";
	private String parmName = "";
	private String soapAction = "";
	/**
	 * Dotted prefix of the element getMsg is walking. It grows before each recursive call and is
	 * trimmed back after it, so it is empty again once the walk returns.
	 */
	private StringBuffer path = new StringBuffer();
	/**
	 * Each entry is an Object[] of {decoded file name, byte[] content}.
	 */
	private List attachmentList = new ArrayList();
	/**
	 * Raw attachmentName header values of the form storedName#..., used both to download files
	 * from FTP and to delete them there.
	 */
	private List<String> attachmentsName = new ArrayList<String>();
	private String attachType = "";
	private String msgId = "";

	private String callbackNameSpace = "";
	private String callbackMethodname = "";
	private String callbackParmname = "";
	private String callbackSoapaction = "";
	private String callbackReplyTo = "";
	private String callbackPortType = "";

	public ProcessServiceImpl() {

	}

	/**
	 * Captures the body element and message context so that run can process them later on another
	 * thread.
	 */
	public ProcessServiceImpl(OMElement ele, MessageContext mc) {
		this.methodEle = ele;
		this.msgCtx = mc;
	}

	/**
	 * The order is required. getHeader fills attachType and attachmentsName before
	 * fetchAttachments uses them. FTP files are deleted only after a successful download, since a
	 * failed download returns early and leaves them on the server. getMsg fills serviceName and
	 * clientFlowInfo before startWorkflow saves them.
	 */
	public void doTasks(OMElement ele) {

		try {
			// The body is copied into dom4j before anything else, so a parse failure is logged by
			// the outer catch before any download, deletion or workflow start.
			Document document = DocumentHelper.parseText(ele.toString());

			this.getHeader(ele, this.msgCtx);

			try {
				this.fetchAttachments();
			} catch (Exception e) {
				logger.error("使用FTP下载附件出现异常,消息号为'" + this.msgId
						+ "'的消息调用此流程服务异常结束.", e);
				return;
			}
			delAttachments(attachmentsName);
			this.getMsg(ele);
			this.startWorkflow(document);
		} catch (Exception e) {
			logger.error(
					"error in com.meltano.soa.processservice.ProcessServiceImpl",
					e);
		}
	}

	/**
	 * 解析消息头
	 */
	public void getHeader(OMElement ele, MessageContext msgCtx) {
		logger.info("解析消息头");
		logger.info("msgCtx:" + msgCtx);
		SOAPEnvelope env = msgCtx.getEnvelope();
		logger.info("SOAP Envelope:" + env);

		// Header elements are matched by local name, ignoring case and namespace; when a name
		// repeats, the last value wins.
		Iterator it = env.getHeader().getChildElements();
		OMElement callBack = null;
		OMElement attachmentsInfo = null;
		// 遍历 Header 节点
		while (it.hasNext()) {
			OMElement cbtemp = (OMElement) it.next();
			if (cbtemp.getLocalName().equalsIgnoreCase("attachmentType")) {
				this.attachType = cbtemp.getText();
			}
			if (cbtemp.getLocalName().equalsIgnoreCase("MessageID")) {
				this.msgId = cbtemp.getText();
			}
			if (cbtemp.getLocalName().equalsIgnoreCase("callbackinfo")) {
				callBack = cbtemp;
			}
			if (cbtemp.getLocalName().equalsIgnoreCase("attachmentsInfo")) {
				attachmentsInfo = cbtemp;
			}

			// Once callbackinfo has been seen, its children are read again on every later header
			// element, which only reassigns the same values.
			if (callBack != null) {
				Iterator itparm = callBack.getChildElements();
				while (itparm.hasNext()) {
					OMElement tempparm = (OMElement) itparm.next();
					logger.debug("tempparm text:" + tempparm.getText()
							+ "  tempparm localname:"+ tempparm.getLocalName());
					if (tempparm.getLocalName().equalsIgnoreCase("namespace")) {
						callbackNameSpace = tempparm.getText();
					}
					if (tempparm.getLocalName()
							.equalsIgnoreCase("methodname")) {
						callbackMethodname = tempparm.getText();
					}
					if (tempparm.getLocalName().equalsIgnoreCase("parmname")) {
						callbackParmname = tempparm.getText();
					}
					if (tempparm.getLocalName()
							.equalsIgnoreCase("soapaction")) {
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

			if (attachmentsInfo != null) {
				Iterator attachChildren = attachmentsInfo.getChildElements();
				while (attachChildren.hasNext()) {
					OMElement tmpAttach = (OMElement) attachChildren.next();
					// Empty attachmentName values are skipped.
					if (tmpAttach.getLocalName().equalsIgnoreCase(
							"attachmentName")
							&& tmpAttach.getText() != null
							&& !tmpAttach.getText().equals("")) {
						attachmentsName.add(tmpAttach.getText());
					}
				}
				// Cleared after one pass so that later header elements do not add the same names
				// to attachmentsName again.
				attachmentsInfo = null;
			}

		}
		logger.info("附件传送方式：" + attachType + " 附件名列表大小:"
				+ attachmentsName.size());
	}

	/**
	 * 解析消息体
	 */
	public void getMsg(OMElement ele) throws Exception {
		// Walks the body recursively. For <Info><Code>A1</Code></Info> under ele, Info has
		// children, so path becomes Info. and the leaf is stored under key Info.Code with value
		// A1. An Attachments element at any depth is handled separately and is not flattened.
		logger.info("解析消息");

		if (ele.getChildren().hasNext()) {
			Iterator msgIterator = ele.getChildElements();
			// 遍历所有节点元素
			while (msgIterator.hasNext()) {
				OMElement tmpEle = (OMElement) msgIterator.next();
				logger.debug("节点类型:" + tmpEle.getType() + " localname:"
						+ tmpEle.getLocalName());

				if (tmpEle.getLocalName().equalsIgnoreCase("Attachments")) {
					Iterator attachmentIt = tmpEle.getChildElements();
					while (attachmentIt.hasNext()) {

						// Each child of Attachments is read by position: the first element is the
						// Base64 file name and the second carries the content, as MTOM binary or
						// as an SWA content id.
						OMElement tmpAtt = (OMElement) attachmentIt.next();
						Iterator fileIt = tmpAtt.getChildElements();
						// 获取附件名称
						String attFileName = new String(Base64
								.base64_decode(((OMElement) fileIt.next())
										.getText()));
						logger.debug("AttFileName:" + attFileName);
						// 获取附件内容
						byte[] attContent = null;

						// MTOM: the content is the binary text node of the second element, copied
						// byte by byte through its DataHandler.
						if (this.attachType != null && this.attachType.equals(AttachmentConstant.MTOM)) {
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
								int value;
								while ((value = inputStream.read()) != -1) {
									out.write(value);
								}
							} catch (IOException e) {
								e.printStackTrace();
								throw e;
							}
							attContent = out.toByteArray();
							Object[] attachment = { attFileName, attContent };
							attachmentList.add(attachment);
						} else if (this.attachType != null
								&& this.attachType.equals(AttachmentConstant.SWA)) {
							// SWA: the second element's text is the id used to look up the part in
							// the message's attachment map. An IOException here is printed and
							// that attachment is left out.
							logger.info("使用SWA下载附件");
							Attachments attachments = this.msgCtx
									.getAttachmentMap();// 取出附件
							String attId = ((OMElement) fileIt.next())
									.getText();

							DataHandler dataHandler = null;
							dataHandler = attachments.getDataHandler(attId);
							try {
								InputStream is = dataHandler.getInputStream();
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								int value;
								while ((value = is.read()) != -1) {
									baos.write(value);
								}
								is.close();
								attContent = baos.toByteArray();
								Object[] tmpAttachment = { attFileName,
										attContent };
								attachmentList.add(tmpAttachment);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else if (this.attachType != null
								&& this.attachType.equals(AttachmentConstant.FTP) && attachmentList.isEmpty()) {
							// FTP: downloads only while attachmentList is still empty, so a list
							// that fetchAttachments already filled is kept rather than fetched
							// again.
							logger.info("使用FTP下载附件");
							FetchFtpAttachments fetch = new FetchFtpAttachments();
							attachmentList = fetch
									.fetchAttachments(attachmentsName);
						}
					}
					logger.info("附件个数：" + attachmentList.size());
					// Replaces any earlier attachment entry, including the one stored by
					// fetchAttachments.
					messageMap.put("attachment", attachmentList);

				} else if (tmpEle.getChildElements().hasNext()) {
					logger.debug("取到复杂节点 !");
					// append returns the same buffer, so path and this.path remain one object.
					path = this.path.append(tmpEle.getLocalName() + ".");
					this.getMsg(tmpEle);
					// Removes the name plus its dot, for example Info. (5 characters), which
					// restores the prefix for the next sibling.
					path.setLength(path.length() - tmpEle.getLocalName().length() - 1);
				} else {
					logger.debug("取到叶子节点 :" + tmpEle);
					logger.debug("key:" + path + tmpEle.getText() + " value:"
							+ tmpEle.getText());
					// Keys are path plus local name, so leaves with the same name under one parent
					// overwrite each other.
					messageMap.put(path + tmpEle.getLocalName(), tmpEle
							.getText());

					// ServiceName and ClientFlowInfo arrive Base64-encoded and are decoded with
					// the platform default charset; the other routing fields are taken as plain
					// text.
					if (tmpEle.getLocalName().equalsIgnoreCase("ServiceName")) {
						this.serviceName = new String(Base64
								.base64_decode(tmpEle.getText()));
					}
					if (tmpEle.getLocalName().equalsIgnoreCase("ClientFlowInfo")) {
						this.clientFlowInfo = new String(Base64
								.base64_decode(tmpEle.getText()));
					}

					if (tmpEle.getLocalName().equalsIgnoreCase("NameSpace")) {
						this.nameSpace = tmpEle.getText();
					}
					if (tmpEle.getLocalName().equalsIgnoreCase("MethodName")) {
						this.methodName = tmpEle.getText();
					}
					if (tmpEle.getLocalName().equalsIgnoreCase("ParmName")) {
						this.parmName = tmpEle.getText();
					}
					if (tmpEle.getLocalName().equalsIgnoreCase("SoapAction")) {
						this.soapAction = tmpEle.getText();
					}
				}
			}
		}
	}

	/**
	 * 启动流程
	 */
	public void startWorkflow(Document doc) throws Exception {

		try {
			logger.info("启动流程");
			WorkflowManager workflow = SPIFactory
					.getWorkflowManagerInstance();
			StartWorkflowReturnBean bean = null;

		
			// If no WorkflowManager is available, the method returns without starting a process or
			// saving anything.
			if (workflow != null) {
				// serviceName from the body selects the process. The returned ids link the
				// business data and the callback row to the new instance.
				bean = workflow.startWorkflowNotCompleteFirstActWrapper(serviceName);
				String busiId = bean.getBusinessId();
				String procInsId = bean.getProcInsId();
				String actInsId = bean.getActInsId();
				// The class to call comes from the InvokeClassPath extended value of the started
				// activity.
				String actClassName = workflow.getActivityExtentValue(actInsId,
						"InvokeClassPath");

				logger.info("保存业务数据");
				this.saveBusinessData(actClassName, procInsId, actInsId, busiId, doc,
						messageMap);

				// Runs after the business data is saved, so an exception from execute means no
				// callback row is written.
				logger.info("保存回调信息");
				// 保存回调信息
				this.saveCallbackInfo(procInsId);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// Rethrown so that doTasks logs it.
			throw e1;
		}
	}

	/**
	 * 保存业务数据
	 * 
	 * @param actClassName
	 * @param procInsId
	 * @param actInsId
	 * @param doc
	 * @param businessMap
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public void saveBusinessData(String actClassName, String procInsId,
			String actInsId, String busiId, Document doc, Map businessMap)
			throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// 返回ProcessServiceImpl本类的类加载器
		ClassLoader classLoader = this.getClass().getClassLoader();
		// 使用类加载器将类加载到jvm内
		Class actClass = classLoader.loadClass(actClassName);
		// execute must be public with exactly (String, String, Document, Map). It receives
		// procInsId, busiId, the parsed request and businessMap, and any exception it throws
		// arrives wrapped in InvocationTargetException.
		Method excuteMethod = actClass.getMethod("execute", String.class,
				String.class, Document.class, Map.class);
		logger.info("businessMap:" + businessMap);
		excuteMethod.invoke(actClassName, procInsId, busiId, doc, businessMap);
	}

	/**
	 * 保存回调信息
	 * 
	 * @param procInsId
	 */
	public void saveCallbackInfo(String procInsId) throws SQLException {
		// Each value is inlined as an SQL literal after passing through escapeSql. The callback
		// fields default to empty strings, so only a null procInsId would be written, as the text
		// null.
		String sql = "insert into TD_SOA_CALLBACKINFO(CALLBACKNAMESPACE,CALLBACKMETHODNAME,CALLBACKPARMNAME,CALLBACKSOAPACTION,CALLBACKREPLYTO,PROCINSID,CLIENTFLOWINFO,CALLBACKPORTTYPE,INVOKEDSERVICENAME)"
				+ " values('"
				+ escapeSql(callbackNameSpace)
				+ "','"
				+ escapeSql(callbackMethodname)
				+ "','"
				+ escapeSql(callbackParmname)
				+ "','"
				+ escapeSql(callbackSoapaction)
				+ "','"
				+ escapeSql(callbackReplyTo)
				+ "','"
				+ escapeSql(procInsId)
				+ "','"
				+ escapeSql(clientFlowInfo)
				+ "','"
				+ escapeSql(callbackPortType) + "','" + escapeSql(serviceName) + "')";

		logger.info("sql " + " : " + sql);
		DBUtil dbUtil = new DBUtil();
		try {
			// A SQLException is printed and rethrown to startWorkflow.
			dbUtil.executeInsert(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubling each quote keeps the value inside its literal: O'Neil becomes O''Neil. null is
		// returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 使用FTP传送附件的方式
	 */
	public void fetchAttachments() {
		// Runs only for the FTP transport, and stores the downloaded list under attachment before
		// getMsg walks the body.
		if (this.attachType.equals(AttachmentConstant.FTP)) {
			logger.info("使用FTP下载附件");
			FetchFtpAttachments fetch = new FetchFtpAttachments();
			// FTP下载过来的附件存放在attachmentList
			attachmentList = fetch.fetchAttachments(attachmentsName);
			// 将下载下来的附件存入消息Map
			messageMap.put("attachment", attachmentList);
			logger.info("FTP下载附件完成，共有" + attachmentList.size() + "个附件.");
		}
	}

	/**
	 * 删除FTP服务器上相应附件
	 */
	public void delAttachments(List attachmentsName) {
		try {

			// If the port is missing or not numeric, or the login fails, the outer catch ends the
			// method with none of the files deleted.
			String ftpIp = Configurator.load().getProperty(AttachmentConstant.FTPIP);
			String ftpPortStr = Configurator.load().getProperty(AttachmentConstant.FTPPORT);
			int ftpPort = Integer.parseInt(ftpPortStr);
			String ftpUser = Configurator.load().getProperty(AttachmentConstant.FTPUSER);
			String ftpPassword = Configurator.load().getProperty(AttachmentConstant.FTPPASSWORD);
			FtpUpfile fuf = new FtpUpfile(ftpIp, ftpPort, ftpUser, ftpPassword);
			fuf.login();
			logger.debug("删除FTP服务器上附件");
			// Each name is handled on its own, so one bad entry is logged and skipped without
			// stopping the rest.
			for (int i = 0; i < attachmentsName.size(); i++) {
				try {
					String fileName = (String) attachmentsName.get(i);
					// Keeps the part before the first #, so abc_report.doc#Attachment#fujian3
					// gives abc_report.doc. A name without # throws here and is skipped by the
					// inner catch.
					String baseName = fileName.substring(0, fileName.indexOf("#"));
					// Only bare file names are deleted, so the remote path stays inside the
					// configured FTP server directory.
					if (!isPlainFileName(baseName)) {
						logger.error("附件名称无效,FTP服务器上附件删除失败:" + baseName);
						continue;
					}
					String remotePath = Configurator.load().getProperty(
							AttachmentConstant.FTPSERVERPATH)
							+ "/"
							+ baseName;
					System.out.println("*** remotePath="
							+ remotePath);
					fuf.deleteRemoteFile(remotePath);

				} catch (Exception e) {
					e.printStackTrace();
					logger.error("FTP服务器上附件删除失败.");
				}
			}
			logger.debug("FTP服务器上附件删除完成.");
			fuf.logout();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("FTP服务器上附件删除失败.", e);
		}

	}

	/**
	 * 判断附件名是否为不含目录部分的文件名
	 */
	private static boolean isPlainFileName(String name) {
		// Rejects empty names, any / or \ separator, and . or .. on their own. For example,
		// docs/a.doc and .. are refused, while a.doc is accepted.
		return name.length() > 0 && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && !name.equals(".")
				&& !name.equals("..");
	}

	/**
	 * Thread entry point; it needs the two-argument constructor to have set methodEle and msgCtx.
	 */
	public void run() {
		doTasks(methodEle);
	}
}
