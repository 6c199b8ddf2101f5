package com.meltano.soa.si;

import java.util.List;
import java.util.Map;

public abstract interface SoapMessageService {
    public abstract List createSOAPEnvelope(boolean isAsyn,
                                            String wsdlUrl, Map parameters, Map soapMsg,
                                            String uuid)
            throws Exception;
}
