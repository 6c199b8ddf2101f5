/*
 * Checks AttachmentFactory round trips: a temporary file uploaded as MTOM or as SwA is read back
 * byte for byte. Any other transport type is refused with an error message.
 */
package com.meltano.soa.si;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.context.MessageContext;
import org.junit.Test;

/** Attachments put into a message and read back, as MTOM and as SwA. */
public class AttachmentFactoryTest {
	OMFactory fac = OMAbstractFactory.getOMFactory();
	OMNamespace ns = fac.createOMNamespace("http://processservice.soap.acme.example", "ns");

	List upload(String type, byte[] content) throws Exception {
		File file = File.createTempFile("attachment", ".txt");
		Files.write(file.toPath(), content);
		// uploadFile returns a list whose first entry is the attachments element. For SwA, the
		// second entry is the MessageContext that holds the attachment.
		return new AttachmentFactory().uploadFile(type, fac, ns, Collections.singletonList(file));
	}

	/**
	 * Walks from the attachments element to its first attachment and then to that attachment's
	 * FileContent child, which downloadFile decodes.
	 */
	static OMElement fileContent(List uploaded) {
		OMElement attachments = (OMElement) uploaded.get(0);
		OMElement attachment = (OMElement) attachments.getChildElements().next();
		return (OMElement) attachment.getChildrenWithLocalName("FileContent").next();
	}

	@Test
	public void mtomAndSwaAttachmentsAreReadBack() throws Exception {
		assertArrayEquals("mtom".getBytes(), new AttachmentFactory().downloadFile(true, fileContent(upload("MTOM", "mtom".getBytes()))));
		List swa = upload("swa", "swa".getBytes());
		// SwA content is read from the current message context, so the context returned by upload
		// is made current before downloadFile(false, ...).
		MessageContext.setCurrentMessageContext((MessageContext) swa.get(1));
		assertArrayEquals("swa".getBytes(), new AttachmentFactory().downloadFile(false, fileContent(swa)));
	}

	@Test
	public void otherAttachmentTypesAreRefused() throws Exception {
		try {
			upload("FTP", "x".getBytes());
		} catch (Exception e) {
			assertEquals("没有输入正确的附件传输类型", e.getMessage());
			// Returning here ends the test as passed. Falling through to the AssertionError means
			// no exception was thrown.
			return;
		}
		throw new AssertionError("no exception");
	}
}
