/*
 * Acknowledges an incoming callback message at once with a fixed reply, while the handling runs on
 * a new thread that gets the message and its Axis2 context. getHeader stores the attachmentType
 * header in attachType. getMap then walks the body depth-first, putting each leaf's text into
 * messageMap under its dotted element path and each inline attachment into attachmentList as a
 * file name and byte array pair. getHeader has to run before getMap, because attachType decides
 * whether attachment bytes are read. messageMap is static, so all instances share it, while path,
 * attachmentList and attachType belong to each instance.
 */
package com.meltano.soa.processservice;

import com.meltano.soa.util.AttachmentConstant;
import com.meltano.soa.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

public class GeneralCallbackService {
	private Logger log = Logger.getLogger(GeneralCallbackService.class.getName());
	
	/** 节点类型 */
	private final int TEXTNODE_TYPE = 4;
	
	/**
	 * Static, so entries from every instance land in one map, and a later message overwrites
	 * entries that have equal keys.
	 */
	private static Map messageMap = new HashMap();
	
	/**
	 * Holds the Base64-decoded text of the last ClientFlowInfo leaf that getMap met, turned into a
	 * String with the platform default charset.
	 */
	private String clientFlowInfo = "";
	
	/** 路径 */
	private StringBuffer path = new StringBuffer();
	
	//附件列表
	private List attachmentList = new ArrayList();
	
	//附件传送类型
	private String attachType = "";
	
	/**
	 * If an IOException escapes, its trace is printed and null is returned as the response
	 * element.
	 */
	public OMElement process(OMElement element) {
		log.info("*************  进入通用回调1111 ***************");
		OMElement ele = null;
		try {
			ele = generalCacllbackService(element);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ele;
	}
	
	public OMElement generalCacllbackService(OMElement element) throws IOException {
		log.info("*************  进入通用回调2222 ***************");
		MessageContext msgCtx = MessageContext.getCurrentMessageContext();
		// Builds the whole envelope, attachments included, on the request thread, and
		// getAllContentIDs makes Axiom read every MIME part, so the worker thread is handed a
		// fully read message.
		msgCtx.getEnvelope().buildWithAttachments();
		msgCtx.getAttachmentMap().getAllContentIDs();
		
		// The thread is not joined, so the reply below goes out whatever the worker later does.
		Thread thread = new Thread(new CallbackServiceImpl(element,msgCtx));
		thread.start();
		
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac.createOMNamespace("http://com.meltano","cc");
		OMElement ele = fac.createOMElement("received",omNs);
		ele.setText("received");
		
		return ele;
	}
	
	
	/**
	 * A case-insensitive match on attachmentType stores that header's text, so when several are
	 * present the last one wins.
	 */
	public void getHeader(MessageContext msgCtx) {
		SOAPHeader header = msgCtx.getEnvelope().getHeader();
		Iterator it = header.getChildElements();
		while(it.hasNext()) {
			OMElement tmpHeaderEle = (OMElement) it.next();
			if(tmpHeaderEle.getLocalName() != null && tmpHeaderEle.getLocalName().equalsIgnoreCase("attachmentType")){
				attachType = tmpHeaderEle.getText();
			}
	    }
		log.info("附件类型：" + attachType);
	}
	
	/**
	 * Each child takes one of three paths: a child named Attachments (in any case) has its
	 * attachments collected, a childless child has its text stored, and any other child is
	 * recursed into with its name added to path. An exception is logged and ends the walk, and
	 * whatever was stored before it stays in place.
	 */
	public void getMap(OMElement ele)  {

		try {
			/** 判断元素是否有子元素，有就深度遍历，直到子元素没有子元素为止存放
			 *  于map中，遇到附件节点将其存放于List中，再将key=Attachments，value=LIst
			 *  放入map*/
			if(ele.getChildren().hasNext()){
				
				Iterator msgIterator = ele.getChildElements();
				while(msgIterator.hasNext()) {
					OMElement tmpEle = (OMElement) msgIterator.next();
					log.info("节点类型:" + tmpEle.getType() + " localname:" + tmpEle.getLocalName());
					
					/** 如果节点名为Attachments则为附件节点，将其放入List后放在map中
					 * ==========================================================*/
					if(tmpEle.getLocalName().equalsIgnoreCase("Attachments")){
						Iterator attachmentIt = tmpEle.getChildElements();
						
						while(attachmentIt.hasNext()) {
							OMElement tmpAtt = (OMElement)attachmentIt.next();
							
							Iterator fileIt = tmpAtt.getChildElements();
							//获取附件文件名
							String attFileName = ((OMElement) fileIt.next()).getText();
							log.info("AttFileName:" + attFileName);
							
							// A null attachType skips both branches, so nothing is collected for
							// this entry.
							if(attachType != null && !attachType.equalsIgnoreCase(AttachmentConstant.SWA)){
								OMText binaryNode = (OMText) ((OMElement)fileIt.next()).getFirstOMChild();
								binaryNode.setOptimize(true);
					    		
								DataHandler dataHandler = (DataHandler)binaryNode.getDataHandler();
								
								InputStream inputStream = null;
								ByteArrayOutputStream out = null;
									
								try {
									inputStream = dataHandler.getInputStream();
									out = new ByteArrayOutputStream();
									int k;
									// Copies the stream one byte per read call until read returns
									// -1.
									while((k=inputStream.read())!=-1) {
										out.write(k);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								//获取附件内容
					    		byte[] attContent = out.toByteArray();
								
					    		Object[] tmp = new Object[]{attFileName,attContent};
					    		attachmentList.add(tmp);
							}else if(attachType != null && attachType.equalsIgnoreCase(AttachmentConstant.SWA)){
								//TODO:使用swa模式下载附件
							}

						}
						/** 将key:Attachments value:附件list 放入map */
						messageMap.put("Attachments", attachmentList);
					}else if(!tmpEle.getChildElements().hasNext()){
						/** 如果没有子节点了，则将节点加入map */
						log.info("取到叶子节点 :" + tmpEle);
						log.info("key:" + path + tmpEle.getText() + " value:" + tmpEle.getText());
						// The key is the path of the enclosing elements plus the local name: with
						// path "Order.Item." and leaf Id, the key is "Order.Item.Id".
						messageMap.put(path + tmpEle.getLocalName(), tmpEle.getText());
						if(tmpEle.getLocalName().equalsIgnoreCase("ClientFlowInfo")) {
							clientFlowInfo = new String(Base64.base64_decode(tmpEle.getText()));
						}
					}else {
						log.info("取到复杂节点 !");
						//如果有子节点，继续深度遍历
						path.append(tmpEle.getLocalName() + ".");
						/** 如果节点类型不是attachment，则继续递归遍历元素 */
						getMap(tmpEle);
						// Removes the "name." that was just appended: "Order.Item." minus the 5
						// characters of "Item." leaves "Order.", so the next sibling gets the
						// right prefix.
						path.setLength(path.length() - tmpEle.getLocalName().length() - 1);
						
					}
				}
			}
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}

	}
}
