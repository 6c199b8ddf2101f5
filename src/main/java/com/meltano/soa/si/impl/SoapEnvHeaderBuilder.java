/*
 * Builds the SOAP header elements for a request: a message ID, a callback element from
 * CallBackSoapHeader, the attachment transfer type, and an attachmentsInfo block that lists
 * attachment names. createSoapHeader prefixes each attachment file name with the message ID and
 * delegates the list element to createAttachmentsInfo.
 */
package com.meltano.soa.si.impl;

import com.meltano.soa.util.AttachmentConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.log4j.Logger;

public class SoapEnvHeaderBuilder {

	private static Logger log = Logger
			.getLogger(SoapEnvHeaderBuilder.class.getName());
	/**
	 * Separator placed between the message ID and the original file name.
	 */
	private final String fileNotation = "_";
	
	public SoapEnvHeaderBuilder() {

	}

	/**
	 * 生成请求soap头
	 * 
	 * @param fac
	 *            OMFactory对象
	 * @param soapMsg
	 *            soap消息头信息
	 * @param uuid
	 *            消息ID
	 * @param parameters
	 *            入参,一般主要是附件
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<OMElement> createSoapHeader(SOAPFactory fac, Map soapMsg,
			String uuid, Map parameters) {
		// Returns the elements in the order MessageID, callback, attachmentType, attachmentsInfo;
		// with no 'attachment' entry, the list holds an empty attachmentsInfo. Each item of the
		// 'attachment' list is an Object array whose first item is the file name. For example,
		// uuid 'abc' and file 'a.pdf' give 'abc_a.pdf'.
		List eleList = new ArrayList();
		Map callbackinfo = (Map) soapMsg.get("callback");
		log.info("callbackMap:"+callbackinfo);
		CallBackSoapHeader callBackSoapHeader = new CallBackSoapHeader(
				callbackinfo);
		OMElement callback = callBackSoapHeader.createCallBackElement(fac);

		OMNamespace attachmentTypeNs = fac.createOMNamespace(
				"http://meltano.com/CallbackInfo", "cb");
		//添加头文件附件传输标识符
		OMElement attachType = fac.createOMElement("attachmentType",
				attachmentTypeNs);
		String attachmentType = (String)soapMsg.get("attachmentType");
		attachType.setText(attachmentType);
		OMElement messageId = fac.createOMElement("MessageID", attachmentTypeNs);
		messageId.setText(uuid);
		int j = 0;
		List attachments = new ArrayList();
		if (parameters.get("attachment") != null) {
			attachments = (List) parameters.get("attachment");
		}
		log.info("附件个数：" + attachments.size());
		Object[] attachs = null;
		String[] fileName = new String[attachments.size()];

		if (attachments != null) {
			for (int i = 0; i < attachments.size(); i++) {
				attachs = (Object[]) attachments.get(i);
				System.out.println("attachs[0]=" + attachs[0]
						+ " uuid=" + uuid);
				fileName[j++] = uuid + fileNotation + attachs[0];
				log.info("附件名：" + fileName[j - 1]);
			}
			OMElement attachmentsEle = createAttachmentsInfo(fac,
					attachmentTypeNs, fileName);
			eleList.add(messageId);
			eleList.add(callback);
			eleList.add(attachType);
			eleList.add(attachmentsEle);
		}
		// For FTP transfer, the attachment entry is removed from the caller's map, so a body later
		// built from the same map gets no attachment node from it.
		if(attachmentType.equalsIgnoreCase(AttachmentConstant.FTP)){
			parameters.remove("attachment");
		}
		return eleList;
	}

	/**
	 * 根据附件列表生成附件头节点
	 * 
	 * @param fac
	 *            OMFactory对象
	 * @param omNs
	 *            所属命名空间
	 * @param fileName
	 *            附件列表,主要是附件名
	 * @return
	 */
	public OMElement createAttachmentsInfo(SOAPFactory fac, OMNamespace omNs,
			String fileName[]) {
		// Adds one attachmentName child per name, in array order; an empty array yields an empty
		// attachmentsInfo.
		OMElement attachmentsInfo = fac.createOMElement("attachmentsInfo",
				omNs);

		OMElement tmpFile = null;
		for (int i = 0; i < fileName.length; i++) {
			tmpFile = fac.createOMElement("attachmentName", omNs);
			tmpFile.setText(fileName[i]);
			attachmentsInfo.addChild(tmpFile);
		}
		return attachmentsInfo;
	}
}
