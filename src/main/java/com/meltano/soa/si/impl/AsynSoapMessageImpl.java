/*
 * Builds the outgoing SOAP 1.1 envelope for an asynchronous call. Header blocks come from
 * SoapEnvHeaderBuilder and the body element from SoapEnvBodyBuilder, and both go into one default
 * envelope. The result is a list whose first entry is the envelope. An optional second entry is
 * the MessageContext the body builder returned, which matches the envelope and optional context
 * that AsynchronousInvokeImpl.InvokeService accepts.
 */
package com.meltano.soa.si.impl;

import com.meltano.soa.si.SoapMessageFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

public class AsynSoapMessageImpl  extends SoapMessageFactory{
	  
	private static Logger log = Logger.getLogger(AsynSoapMessageImpl.class.getName());

	/**
	 * 创建异步调用时的SOAP消息
	 * createSoapMessage
	 * @param wsdlUrl
	 * @param parameters
	 * @param soapMsg
	 * @param messageId
	 * @return
	 * @throws Exception
	 */
	public static List createSoapMessage(String wsdlUrl, Map parameters,
			Map soapMsg, String messageId) throws Exception  {
		log.info("in AsynSoapMessageImpl.createSoapMessage");
		
		MessageContext mc=null;
		SOAPFactory soapFac = OMAbstractFactory.getSOAP11Factory();
		SOAPEnvelope soapEnv = soapFac.getDefaultEnvelope();
		List returnList=new ArrayList();
		try {
			// 处理Header信息
			SoapEnvHeaderBuilder sehb = new SoapEnvHeaderBuilder();
			List header = sehb.createSoapHeader(soapFac, soapMsg, messageId,parameters);
			// Header elements are added in the order the builder returned them.
			for (int i = 0; i < header.size(); i++) {
				soapEnv.getHeader().addChild((OMElement) header.get(i));
			}

			// 处理Body信息
			SoapEnvBodyBuilder soapEnvBodyBuilder = new SoapEnvBodyBuilder();
			List content = soapEnvBodyBuilder.createSoapEnvBody(soapFac,
					parameters, wsdlUrl, soapMsg);
			log.info("list content.size="+content.size());
			OMElement soapEnvBody = (OMElement) content.get(0);
			// Only a two-entry result carries a MessageContext; with one entry mc stays null and
			// the returned list holds just the envelope.
			if(content.size()>1)
				mc = (MessageContext) content.get(1);
			// Builds the full element tree before it is attached to the envelope body.
			soapEnvBody.build();
			soapEnv.getBody().addChild(soapEnvBody);
			log.info("Envelope="+soapEnv);
			returnList.add(soapEnv);
			if(mc!=null)
				returnList.add(mc);

		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			// Errors are logged and rethrown, so a caller gets either the full list or an
			// exception.
			throw e;
		}
		return returnList;
	}

}
