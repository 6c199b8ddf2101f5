/*
 * Handles a SOAP callback message on a worker thread and hands its data to a workflow manager to
 * complete a waiting activity. doTasks runs the steps in a fixed order. It reads header fields
 * first, because the attachment type and attachment names found there drive the attachment-file
 * download. It then flattens the body into a key/value map and, during the same pass, collects
 * MTOM or SwA attachments. All these steps share instance state: messageMap, attachmentList, path
 * and the header values. An instance therefore serves one message and is not reused.
 */
package com.meltano.soa.processservice;

import com.meltano.soa.util.AttachmentConstant;
import com.meltano.soa.util.Base64;
import com.meltano.spi.SPIFactory;
import com.meltano.spi.api.WorkflowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class CallbackServiceImpl implements Runnable {

	private Logger log = Logger.getLogger(CallbackServiceImpl.class.getName());
	private final int TEXTNODE_TYPE = 4;
	/**
	 * Keys are dotted element paths for leaf values, plus "Attachments", which maps to a list of
	 * {fileName, bytes} arrays.
	 */
	private Map messageMap = new HashMap();
	/**
	 * Base64-decoded text of the ClientFlowInfo leaf, of the form "processId#activityInstanceId".
	 */
	private String clientFlowInfo = "";
	/**
	 * Prefix of dotted parent names, built up and taken apart while getMap recurses.
	 */
	private StringBuffer path = new StringBuffer();
	private List attachmentList = new ArrayList();
	private String attachType = "";
	private OMElement ele = null;
	private MessageContext msgCtx = null;
	private String msgId = "";
	private List<String> attachmentsName = new ArrayList<String>();

	public CallbackServiceImpl() {
		super();
	}

	/**
	 * Both arguments are needed before run; doTasks reads the envelope and attachments from
	 * msgCtx.
	 */
	public CallbackServiceImpl(OMElement ele, MessageContext msgCtx) {
		super();
		this.ele = ele;
		this.msgCtx = msgCtx;
	}

	public void run() {
		doTasks(ele);
	}

	public void doTasks(OMElement element) {
		SOAPEnvelope env = msgCtx.getEnvelope();
		log.info("SOAP Envelope:" + env);
		Document document = null;
		try {
			document = DocumentHelper.parseText(element.toString());
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		// The header must be read before fetchAttachments, which depends on attachType and
		// attachmentsName.
		getHeader(msgCtx);
		try {
			fetchAttachments();
		} catch (Exception e) {
			log.error("使用FTP下载附件出现异常,消息号为'" + msgId + "'的消息调用此流程服务异常结束.", e);
			return;
		}
		getMap(element);
		// Without a '#' separator no process and activity pair can be formed, so the callback is
		// dropped after logging.
		if (clientFlowInfo.indexOf("#") < 0) {
			log.error("回调消息中没有有效的ClientFlowInfo,消息号为'" + msgId + "'的回调无法完成.");
			return;
		}
		// For example, a decoded value of "p1#a7" gives procId "p1" and actInsId "a7". Any text
		// after a second '#' is ignored.
		String procId = clientFlowInfo.split("#")[0];
		String actInsId = clientFlowInfo.split("#")[1];
		WorkflowManager workflow = SPIFactory.getWorkflowManagerInstance();
		if(workflow != null){
			// The map is passed to the workflow manager only when attachments were gathered;
			// otherwise only the parsed document is passed.
			if (!messageMap.containsKey("Attachments")) {
				workflow.callbackComplete(procId, actInsId, document);
			} else {
				workflow.callbackComplete(procId, actInsId, document, messageMap);
			}
		}
		log.info("clientflowinfo:" + clientFlowInfo);
		log.info("*********** 通用回调服务 结束*******************");
	}

	/**
	 * Local names are matched without regard to case. msgId stays "" and attachType keeps its
	 * previous value if the matching headers are absent.
	 */
	public void getHeader(MessageContext msgCtx) {
		SOAPHeader header = msgCtx.getEnvelope().getHeader();
		Iterator it = header.getChildElements();
		OMElement attachmentsInfo = null;
		while (it.hasNext()) {
			OMElement tmpHeaderEle = (OMElement) it.next();
			if (tmpHeaderEle.getLocalName() != null
					&& tmpHeaderEle.getLocalName()
							.equalsIgnoreCase("attachmentType"))
				attachType = tmpHeaderEle.getText();
			if (tmpHeaderEle.getLocalName().equalsIgnoreCase("MessageID")) {
				String str = tmpHeaderEle.getText();
				if (str != null) {
					msgId = str;
				}
			}
			// 获取header中attachmentsInfo节点
			if (tmpHeaderEle.getLocalName().equalsIgnoreCase("attachmentsInfo")) {
				attachmentsInfo = tmpHeaderEle;
			}

			// This is true only in the iteration where the current header is attachmentsInfo.
			// Names that are empty are skipped.
			if (attachmentsInfo == tmpHeaderEle) {
				// 获取attachmentsInfo节点子节点
				Iterator attachChildren = attachmentsInfo.getChildElements();
				while (attachChildren.hasNext()) {
					OMElement tmpAttach = (OMElement) attachChildren.next();
					if (tmpAttach.getLocalName()
							.equalsIgnoreCase("attachmentName")
							&& tmpAttach.getText() != null
							&& !tmpAttach.getText().equals("")) {
						attachmentsName.add(tmpAttach.getText());
					}
				}
			}
		}
		log.info("附件类型：" + attachType);
	}

	/**
	 * Walks the element depth-first. A per-element exception is caught below and logged, which
	 * leaves the map only partly filled.
	 */
	public void getMap(OMElement ele) {
		try {
			if (ele.getChildren().hasNext()) {
				Iterator msgIterator = ele.getChildElements();
				while (msgIterator.hasNext()) {
					OMElement tmpEle = (OMElement) msgIterator.next();
					log.info("节点类型:" + tmpEle.getType() + " localname:"
							+ tmpEle.getLocalName());

					if (tmpEle.getLocalName().equalsIgnoreCase("Attachments")) {

						Iterator attachmentIt = tmpEle.getChildElements();

						while (attachmentIt.hasNext()) {
							OMElement tmpAtt = (OMElement) attachmentIt.next();
							Iterator fileIt = tmpAtt.getChildElements();
							// Each attachment entry is expected to hold the file name as its first
							// child. Its second child holds either inline binary content (MTOM) or
							// an attachment content ID (SwA).
							String attFileName = ((OMElement) fileIt.next())
									.getText();
							log.info("AttFileName:" + attFileName);
							byte[] attContent = null;

							if (attachType != null
									&& attachType.equalsIgnoreCase(AttachmentConstant.MTOM)) {

								// In the MTOM case, the binary data is the first child node of the
								// second element and is read through its DataHandler.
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
								}

								// Runs after the catch as well, so the bytes read before an
								// IOException are kept.
								attContent = out.toByteArray();
								Object[] tmp = { attFileName,
										attContent };

								attachmentList.add(tmp);
							} else if (attachType != null
									&& attachType.equalsIgnoreCase(AttachmentConstant.SWA)) {
								log.info("使用SWA下载附件");
								// In the SwA case, the second child's text is the content ID,
								// looked up in the message's attachment map.
								Attachments attachments = msgCtx
										.getAttachmentMap();
								String attId = ((OMElement) fileIt.next())
										.getText();

								DataHandler dataHandler = attachments
										.getDataHandler(attId);
								try {
									InputStream is = dataHandler
											.getInputStream();
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									int l;
									while ((l = is.read()) != -1) {
										baos.write(l);
									}
									attContent = baos.toByteArray();

									Object[] tmpAttachment = { attFileName,
											attContent };
									attachmentList.add(tmpAttachment);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}
						// This replaces any earlier "Attachments" entry with the current list
						// object.
						messageMap.put("Attachments", attachmentList);
					} else {
						if (!tmpEle.getChildElements().hasNext()) {
							log.info("取到叶子节点 :" + tmpEle);
							log.info("key:" + path + tmpEle.getText()
									+ " value:" + tmpEle.getText());

							// 叶子节点以"父节点名.节点名"为键存入
							messageMap.put(path + tmpEle.getLocalName(),
									tmpEle.getText());

							if (tmpEle.getLocalName().equalsIgnoreCase(
									"ClientFlowInfo")) {
								clientFlowInfo = new String(
										Base64.base64_decode(tmpEle.getText()));
							}
						} else {
							log.info("取到复杂节点 !");
							path.append(tmpEle.getLocalName() + ".");
							getMap(tmpEle);
							// Undoes the earlier append by dropping the name and its dot. For
							// example, "order." has length 6, minus 5 for the name and 1 for the
							// dot, leaving length 0.
							path.setLength(path.length() - tmpEle.getLocalName().length() - 1);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public void fetchAttachments() {

		// Only the FTP attachment type triggers a download. The downloaded list replaces
		// attachmentList, and it is added to the map only when it is non-empty.
		if (attachType.equals(AttachmentConstant.FTP)) {
			if (attachmentList.size() > 0) {
				log.info("使用FTP下载附件");
			}
			FetchFtpAttachments fetch = new FetchFtpAttachments();
			attachmentList = fetch.fetchAttachments(attachmentsName);

			if (attachmentList.size() > 0) {
				messageMap.put("Attachments", attachmentList);
				log.info("FTP下载附件完成，共有" + attachmentList.size() + "个附件.");
			}
		}
	}
}
