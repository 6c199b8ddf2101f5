/*
 * Contract for reading attachment bytes from an OMElement and for building attachment elements
 * from a file list by transfer type.
 */
package com.meltano.soa.si;

import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

public interface AttachmentService {
    public byte[] downloadFile(boolean isMtom, OMElement fileContent)
            throws Exception;

    public List uploadFile(String attachmentType, OMFactory fac,
                           OMNamespace omNs, List fileList) throws Exception;
}
