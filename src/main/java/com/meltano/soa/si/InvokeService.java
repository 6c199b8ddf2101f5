/*
 * Contract for calling a web service by WSDL URL, either tracked under a caller-supplied id or
 * returning an OMElement reply.
 */
package com.meltano.soa.si;

import java.util.Map;

import org.apache.axiom.om.OMElement;

public interface InvokeService {
    public void invokeService(boolean isAsyn,
                              String wsdlUrl, Map parameters, Map soapMsg, String id)
            throws Exception;

    public OMElement invokeService(boolean isAsyn,
                                   String wsdlUrl, Map parameters, Map soapMsg)
            throws Exception;
}
