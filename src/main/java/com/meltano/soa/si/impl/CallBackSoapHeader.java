/*
 * Copies six callback settings out of a map when constructed, then turns them into a SOAP header
 * block. createCallBackElement builds a "callbackinfo" element in a fixed namespace with prefix
 * "cb", holding one text child per stored setting, so the constructor's values are what the header
 * carries.
 */
package com.meltano.soa.si.impl;

import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.log4j.Logger;

public class CallBackSoapHeader {
	  
    private static Logger log = Logger.getLogger(CallBackSoapHeader.class.getName());
    private String ReplyTo;
    private String namespace;
    private String methodname;
    private String parmname;
    private String soapaction;
    private String porttype;
    
    /**
     * 保存回调数据
     * CallBackSoapHeader
     * @param callbackinfo
     */
    public  CallBackSoapHeader(Map callbackinfo){
    	// String.valueOf turns a missing key or null value into the text "null", so every field is
    	// non-null and the header then shows "null" instead of failing.
    	this.ReplyTo=String.valueOf(callbackinfo.get("replayto"));//回调使用的replayto
    	this.namespace=String.valueOf(callbackinfo.get("namespace"));
    	this.methodname=String.valueOf(callbackinfo.get("methodname"));//回调使用的方法名 
    	this.parmname=String.valueOf(callbackinfo.get("parmname"));//回调使用的参数名 
    	this.soapaction=String.valueOf(callbackinfo.get("soapaction"));//回调使用的soapaction 
    	// Map keys are case-sensitive: this one is read as "portType", while the others are
    	// lowercase.
    	this.porttype=String.valueOf(callbackinfo.get("portType"));//回调使用的porttype 
	}
    
    /**
     * 构造Header中的回调数据节点
     * createCallBackElement
     * @param fac
     * @return
     */
    public  OMElement  createCallBackElement(SOAPFactory fac){
    	log.info("构造Header中的回调数据");
    	OMNamespace callbackNs = fac.createOMNamespace("http://callback.example/CallbackInfo", "cb");
    	OMElement callbackinfo = fac.createOMElement("callbackinfo", callbackNs); 
		try {
			OMElement replyTo = fac.createOMElement("ReplyTo", callbackNs);
	    	replyTo.addChild(fac.createOMText(ReplyTo));

			OMElement nameSpace = fac.createOMElement("namespace", callbackNs);
	    	nameSpace.addChild(fac.createOMText(namespace));

	        OMElement methodName = fac.createOMElement("methodname", callbackNs);
	        methodName.addChild(fac.createOMText(methodname));

	        OMElement headerparmname = fac.createOMElement("parmname", callbackNs);
	        headerparmname.addChild(fac.createOMText(parmname));
			
			OMElement soapAction = fac.createOMElement("soapaction", callbackNs);
	        soapAction.addChild(fac.createOMText(soapaction));
			
			log.info("porttype:"+porttype);
			OMElement portType = fac.createOMElement("portType", callbackNs);
	        portType.addChild(fac.createOMText(porttype));
			
			// Children are attached only after all six are built, in this fixed order, which is
			// their order inside the header.
			callbackinfo.addChild(replyTo);
			callbackinfo.addChild(nameSpace);
			callbackinfo.addChild(methodName);
			callbackinfo.addChild(headerparmname);
			callbackinfo.addChild(soapAction);
			callbackinfo.addChild(portType);
		} catch (Exception e) {
			// Errors are only logged, so the element is still returned, possibly with some or none
			// of its children.
			log.error(e);
			e.printStackTrace();
		}
		
		return callbackinfo;
    }
    
}
