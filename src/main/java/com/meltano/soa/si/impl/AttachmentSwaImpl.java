/*
 * Handles SwA attachments, where file bytes travel as MIME parts outside the SOAP body and the XML
 * carries only their content IDs. buildSwaAttachment registers each file on a new MessageContext
 * and writes an Attachment element holding the Base64 file name and that ID. The caller must send
 * the envelope with this same context for the parts to go out. downloadFile does the reverse on
 * the receiving side, looking the ID up among the attachments of the message currently being
 * processed.
 */
package com.meltano.soa.si.impl;

import com.meltano.soa.si.AttachmentFactory;
import com.meltano.soa.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import java.io.InputStream;

import org.apache.axiom.attachments.utils.IOUtils;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

public class AttachmentSwaImpl extends AttachmentFactory{
	  
	private static Logger log = Logger.getLogger(AttachmentSwaImpl.class.getName());
	
	/**
	 * 下载SWA附件
	 * downloadFile
	 * @param FileContent
	 * @return
	 */
	public static byte[] downloadFile(OMElement FileContent) throws IOException
    {
		byte[] fByte=null;
		// getCurrentMessageContext is bound to the thread handling an Axis2 message, so this works
		// only during service processing. The element's text must be a content ID present in that
		// message's attachment map.
		DataHandler dataHandler = MessageContext.getCurrentMessageContext().getAttachmentMap().getDataHandler(FileContent.getText());
		InputStream in = dataHandler.getInputStream();
		try {
			fByte = IOUtils.getStreamAsByteArray(in);
		} finally {
			// Closed in finally so the attachment stream is released even when reading fails.
			in.close();
		}
	    return fByte;
   }	
	
	/**
	 * 上传SWA附件
	 * uploadFile
	 * @param fac
	 * @param omNs
	 * @param fileList
	 * @return
	 */
	public static List uploadFile(OMFactory fac,OMNamespace omNs,List fileList){
		 log.info("in AttachmentSwaImpl uploadFile");
		List buildAttList=new ArrayList();
        try {
        	// Any failure, including a null fileList, is printed and an empty list is returned
        	// instead of the two-entry result.
        	buildAttList=buildSwaAttachment(fac,omNs,fileList);
        } catch (Exception e) {
             e.printStackTrace();  
        }
        
        return buildAttList;
	}
	
	/**
	 * 构造SWA附件
	 * buildSwaAttachment
	 * @param fac
	 * @param omNs
	 * @param fileList
	 * @return
	 * @throws Exception
	 */
	public static List buildSwaAttachment(OMFactory fac,OMNamespace omNs, List fileList) throws Exception {
		OMElement attachments=fac.createOMElement("Attachments",omNs);
		List returnList=new ArrayList();
        OptionsConstants oc=new OptionsConstants();
        
        String modulePath=oc.getConfigurationContextPath();
       
		// A configuration context and client are built from the module path and torn down before
		// returning.
		ConfigurationContext configContext =ConfigurationContextFactory.createConfigurationContextFromFileSystem(modulePath, null);
		ServiceClient sender = new ServiceClient(configContext,null); 

		sender.createClient(ServiceClient.ANON_OUT_IN_OP);
		MessageContext mc	= new MessageContext();
		
		for(int i=0;i<fileList.size();i++){
			File tmpFile=(File)fileList.get(i);
			FileDataSource fileDataSource = new FileDataSource(tmpFile);
			DataHandler dataHandler = new DataHandler(fileDataSource);
			// addAttachment returns the content ID under which the part will be sent. Storing that
			// ID in FileContent is what lets downloadFile find the bytes again.
			String attachmentID = mc.addAttachment(dataHandler);
			OMElement attachment=fac.createOMElement("Attachment",omNs);
			OMElement FileName=fac.createOMElement("FileName",omNs);
			OMElement FileContent=fac.createOMElement("FileContent",omNs);
			log.info("attchName:"+tmpFile.getName());
			FileName.setText(Base64.base64_encode(tmpFile.getName().getBytes()));
		    FileContent.setText(attachmentID);
		    attachment.addChild(FileName);
		    attachment.addChild(FileContent);
            attachments.addChild(attachment);
		}
		
		returnList.add(attachments);
		// The second entry is the context holding the attachments. It must reach the sending code,
		// which uses it in place of a fresh MessageContext and switches to SwA options.
		returnList.add(mc);
		sender.cleanup();
		configContext.terminate();
		return returnList;
	}
	

}
