/*
 * Picks an asynchronous or a synchronous SOAP envelope builder by a flag and returns the list that
 * builder produces.
 */
package com.meltano.soa.si;

import com.meltano.soa.si.impl.AsynSoapMessageImpl;
import com.meltano.soa.si.impl.SynSoapMessageImpl;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SoapMessageFactory implements SoapMessageService {
	private static Logger log = Logger.getLogger(SoapMessageFactory.class.getName());
	public SoapMessageFactory() {

	}

	public List createSOAPEnvelope(boolean isAsyn, String wsdlUrl, Map parameters, Map soapMsg,String uuid) throws Exception {
		log.info("in SoapMessageFactory");
		// Only the asynchronous builder receives uuid, so uuid matters only when isAsyn is true;
		// the synchronous path ignores it.
		if (isAsyn)
			return AsynSoapMessageImpl.createSoapMessage(wsdlUrl, parameters, soapMsg,uuid);
		else
			return SynSoapMessageImpl.createSoapMessage(wsdlUrl, parameters, soapMsg);
	}
}
