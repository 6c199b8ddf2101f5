/*
 * Sends a prepared SOAP envelope in one blocking out-in exchange with Axis2 and reports whether it
 * succeeded. InvokeService reads the endpoint and SOAP action from the option map in soapMsg. It
 * builds a ServiceClient over a configuration context loaded from the file system and executes an
 * anonymous out-in operation. Afterwards, release cleans up the client and terminates its
 * configuration context.
 */
package com.meltano.soa.si.impl;

import com.meltano.soa.si.InvokeServiceFactory;
import com.meltano.soa.util.AttachmentConstant;

import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

public class SynchronousInvokeImpl extends InvokeServiceFactory {
	private static Logger log = Logger.getLogger(SynchronousInvokeImpl.class.getName());
	public SynchronousInvokeImpl() {
	}

	/**
	 * Returns true when the request is sent and a response body is read, and false on an
	 * AxisFault; other exceptions propagate. A supplied MessageContext, as produced for
	 * attachments, is reused and switches the options to SwA; otherwise a fresh context and plain
	 * options are used.
	 */
	public static boolean InvokeService(Map parameters, SOAPEnvelope soapEnv, Map soapMsg, MessageContext messageContext) {
		boolean resp = true;
		OMElement returnMsg = null;
		MessageContext mc = null;
		OperationClient mepClient = null;
		ServiceClient sender = null;
		try {
			sender = new ServiceClient();
			Map option = (Map) soapMsg.get("option");
			EndpointReference targetEPR = new EndpointReference(String.valueOf(option.get("targetEPR")));
			String soapAction = String.valueOf(option.get("soapAction"));
			OptionsConstants optionsConstants = new OptionsConstants();
			Options options = messageContext == null ? optionsConstants.createOptions(targetEPR, soapAction)
					: optionsConstants.createOptions(targetEPR, soapAction, AttachmentConstant.SWA);
			ConfigurationContext configContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(
					optionsConstants.getConfigurationContextPath(), null);
			// The initial default client is discarded in favour of one bound to the loaded
			// configuration.
			sender.cleanup();
			sender = new ServiceClient(configContext, null);
			sender.setOptions(options);
			mepClient = sender.createClient(ServiceClient.ANON_OUT_IN_OP);
			mc = messageContext == null ? new MessageContext() : messageContext;
		} catch (AxisFault e) {
			log.error("failed to create the ServiceClient");
			e.printStackTrace();
			resp = false;
			return false;
		}
		try {
			mc.setEnvelope(soapEnv);
			mepClient.addMessageContext(mc);
			mepClient.execute(true);
			// Blocks until the reply arrives, then reads the first element of the response body.
			MessageContext response = mepClient.getMessageContext("In");
			SOAPBody body = response.getEnvelope().getBody();
			returnMsg = body.getFirstElement();
		} catch (AxisFault e) {
			log.error("failed to send the request");
			resp = false;
			return false;
		} finally {
			// Runs on success and on send failure; a failure while creating the client returns
			// earlier, without reaching this point.
			release(sender);
		}
		return resp;
	}

	/** 释放调用用过的 ServiceClient 及其配置上下文 */
	static void release(ServiceClient sender) {
		// Takes the configuration context from the client before cleaning the client up, then
		// terminates that context; a fault here is logged, not thrown.
		try {
			ConfigurationContext context = sender.getServiceContext().getConfigurationContext();
			sender.cleanup();
			context.terminate();
		} catch (AxisFault e) {
			log.error("failed to release the ServiceClient", e);
		}
	}


}
