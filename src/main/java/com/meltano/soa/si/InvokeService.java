package com.meltano.soa.si;

import java.util.Map;

import org.apache.axiom.om.OMElement;

public abstract interface InvokeService {
    public abstract void invokeService(boolean isAsyn,
                                       String wsdlUrl, Map parameters, Map soapMsg, String id)
            throws Exception;

    public abstract OMElement invokeService(boolean isAsyn,
                                            String wsdlUrl, Map parameters, Map soapMsg)
            throws Exception;
}
