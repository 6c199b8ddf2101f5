/*
 * Assembles a complete SOAP 1.1 envelope by placing the body from SoapEnvBodyBuilder into a
 * default envelope. It returns that envelope paired with the first attachment MessageContext, or
 * with null when there is none.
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

public class SynSoapMessageImpl extends SoapMessageFactory {
	private static Logger log = Logger.getLogger(SynSoapMessageImpl.class.getName());
	public SynSoapMessageImpl() {

	}

	public static List createSoapMessage(String wsdlUrl,Map parameters, Map soapMsg) throws Exception{
		MessageContext mc = null;
		SOAPFactory soapFac = OMAbstractFactory.getSOAP11Factory();
		SOAPEnvelope soapEnv = soapFac.getDefaultEnvelope();
		List returnList = new ArrayList();
		try {
			SoapEnvBodyBuilder soapEnvBodyBuilder = new SoapEnvBodyBuilder();
			List content = soapEnvBodyBuilder.createSoapEnvBody(soapFac, parameters, wsdlUrl, soapMsg);
			// Index 0 is the body root. Index 1 is present only when an attachment upload returned
			// a MessageContext.
			OMElement soapEnvBody = (OMElement) content.get(0);
			if(content.size()>1){
				mc = (MessageContext) content.get(1);
            }
			// Fully builds the element tree before it is added under the envelope body.
			soapEnvBody.build();
			soapEnv.getBody().addChild(soapEnvBody);
			
			// no MessageContext is returned when there are no attachments
			if (mc != null) {
				mc.setEnvelope(soapEnv);
			}
			
			// Callers get [envelope, context]; failures are logged and rethrown rather than
			// returning a partial list.
			returnList.add(soapEnv);
			returnList.add(mc);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			throw e;
		}
		return returnList;
	}
}
