/*
 * Routes attachment transfers to an MTOM or SwA implementation and keeps no state. downloadFile
 * chooses by a boolean flag. uploadFile compares the type string with AttachmentConstant.MTOM or
 * SWA, ignoring case, and throws an Exception for any other value.
 */
package com.meltano.soa.si;

import com.meltano.soa.si.impl.AttachmentMtomImpl;
import com.meltano.soa.si.impl.AttachmentSwaImpl;
import com.meltano.soa.util.AttachmentConstant;

import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

public class AttachmentFactory implements AttachmentService {

	public AttachmentFactory() {
	}

	public byte[] downloadFile(boolean isMtom, OMElement FileContent)
			throws Exception {
		if (isMtom)
			return AttachmentMtomImpl.downloadFile(FileContent);
		else
			return AttachmentSwaImpl.downloadFile(FileContent);
	}

	public List uploadFile(String attachmentType, OMFactory fac,
			OMNamespace omNs, List fileList) throws Exception {
		if (attachmentType.equalsIgnoreCase(AttachmentConstant.MTOM)) {
			return AttachmentMtomImpl.uploadFile(fac, omNs, fileList);
		} else if (attachmentType.equalsIgnoreCase(AttachmentConstant.SWA)) {
			return AttachmentSwaImpl.uploadFile(fac, omNs, fileList);
		} else
			throw new Exception("没有输入正确的附件传输类型");
	}
}
