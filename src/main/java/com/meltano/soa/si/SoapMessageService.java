/*
 * Contract for building the SOAP envelope list from a WSDL URL, parameters, message settings and a
 * message id.
 */
package com.meltano.soa.si;

import java.util.List;
import java.util.Map;

public interface SoapMessageService {
    public List createSOAPEnvelope(boolean isAsyn,
                                   String wsdlUrl, Map parameters, Map soapMsg,
                                   String uuid)
            throws Exception;
}
