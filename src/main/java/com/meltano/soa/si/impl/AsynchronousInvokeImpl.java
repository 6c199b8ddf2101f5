/*
 * Sends a prepared SOAP envelope to the endpoint named in soapMsg, waits for the reply and reports
 * only success or failure. With no MessageContext given, a fresh one is used and MTOM options are
 * set. A supplied context, such as one already holding SwA attachments, is reused and SwA options
 * are set instead. The client is rebuilt from the Axis2 configuration directory given by
 * OptionsConstants and runs an anonymous out-in operation. It is handed to
 * SynchronousInvokeImpl.release once the send phase ends.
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

public class AsynchronousInvokeImpl extends InvokeServiceFactory {
    private static Logger log = Logger.getLogger(AsynchronousInvokeImpl.class
            .getName());

    /**
     * 调用服务时的服务请求
     * 
     * @param parameters
     *            请求参数
     * @param soapEnv
     *            SOAP消息
     * @param soapMsg
     *            服务相关信息
     * @param messageContext
     *            附件信息
     * @return
     */
    public static boolean InvokeService(Map parameters,
            SOAPEnvelope soapEnv, Map soapMsg, MessageContext messageContext) {
        boolean resp = true;
        OMElement returnMsg = null;
        MessageContext mc = null;
        // A caller-supplied context keeps the attachments already added to it, which is why the
        // envelope is set on that same object below.
        if (messageContext == null)
            mc = new MessageContext();
        else
            mc = messageContext;

        OperationClient mepClient = null;
        ServiceClient sender = null;
        try {
            sender = new ServiceClient();

            // 服务请求选项
            Map option = (Map) soapMsg.get("option");
            // soapMsg must hold an "option" map. targetEPR and soapAction are read through
            // String.valueOf, so a missing key becomes the text "null". A missing "option" map
            // throws a NullPointerException, which the AxisFault handler does not catch.
            EndpointReference targetEPR = new EndpointReference(String
                    .valueOf(option.get("targetEPR")));
            String soapAction = String.valueOf(option.get("soapAction"));

            // 根据webservice附件类型初始化option
            OptionsConstants optionsConstants = new OptionsConstants();
            Options options = null;
            if (messageContext == null) {
                options = optionsConstants.createOptions(targetEPR,
                        soapAction, AttachmentConstant.MTOM);
            } else {
                options = optionsConstants.createOptions(targetEPR,
                        soapAction, AttachmentConstant.SWA);
            }

            ConfigurationContext configContext = ConfigurationContextFactory
                    .createConfigurationContextFromFileSystem(optionsConstants
                            .getConfigurationContextPath(), null);
            // The default client made above is cleaned up and replaced by one bound to the
            // file-system configuration; the options and the operation client are attached to this
            // second client.
            sender.cleanup();
            sender = new ServiceClient(configContext, null);
            sender.setOptions(options);
            mepClient = sender.createClient(ServiceClient.ANON_OUT_IN_OP);

        } catch (AxisFault e) {
            // A setup failure returns false before any message is sent.
            log.error("failed to create the ServiceClient", e);
            e.printStackTrace();
            resp = false;
            return false;
        }

        try {
            // 装载SOAP消息
            mc.setEnvelope(soapEnv);
            mepClient.addMessageContext(mc);

            // 向远程服务器发送请求
            mepClient.execute(true);
            // execute(true) blocks until the exchange completes, so the inbound "In" context is
            // available here.
            MessageContext response = mepClient.getMessageContext("In");

            // 获取服务响应消息的消息体
            SOAPBody body = response.getEnvelope().getBody();
            returnMsg = body.getFirstElement();
            // A completed exchange counts as success whatever the reply body contains; the body is
            // not passed back to the caller.
            return resp;
        } catch (AxisFault e) {
            log.error("failed to send the request", e);
            resp = false;
            return false;
        } finally {
            // Runs after both the success and the AxisFault outcome of the send phase.
            SynchronousInvokeImpl.release(sender);
        }
    }
}
