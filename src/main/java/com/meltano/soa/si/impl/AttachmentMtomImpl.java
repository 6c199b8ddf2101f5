/*
 * Moves file content into and out of MTOM-style SOAP elements. uploadFile wraps each File as an
 * optimized binary text node under an Attachments element, with the file name Base64-encoded
 * beside it. downloadFile reads the bytes back from the first child of a FileContent element,
 * whether the binary arrived as an MTOM part or as inline base64 text. Errors are logged rather
 * than thrown: downloadFile returns null on an IOException, and uploadFile returns whatever
 * attachments were built before a failure.
 */
package com.meltano.soa.si.impl;

import com.meltano.soa.si.AttachmentFactory;
import com.meltano.soa.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.apache.axiom.attachments.utils.DataHandlerUtils;
import org.apache.axiom.attachments.utils.IOUtils;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;

public class AttachmentMtomImpl extends AttachmentFactory{
	  
	private static Logger log = Logger.getLogger(AttachmentMtomImpl.class.getName());
	
	/**
	 * 下载MTOM附件
	 * downloadFile
	 * @param FileContent
	 * @return
	 */
	public static byte[] downloadFile(OMElement FileContent)
    {
		byte[] fByte=null;

		OMNode node=null;

		try{
        	// AxisFault is an IOException subtype, so this is caught below; a null element
        	// therefore yields a null result rather than an exception.
        	if (FileContent == null)
        		throw new AxisFault("Either Image or FileName is null");
        	node=FileContent.getFirstOMChild();
		 
        	// Only a text child is read; an element child or an empty element leaves the result
        	// null.
        	if (node instanceof OMText) {
        		OMText txt = (OMText) node;
	            // For MTOM messages Axiom parser creates the DataHandler
	            // for the relevant part and stores it as CompleteObject
	            DataHandler actualDH;
	            // isOptimized is true when the parser resolved an MTOM part and stored its
	            // DataHandler on the node; otherwise the text is treated as base64 and decoded
	            // into a new DataHandler.
	            if (txt.isOptimized())
	                actualDH = (DataHandler) txt.getDataHandler();
	            else {
	                // For non-optimized messages the DataHandler is created
	                // from the text content of the OMText node.
	                actualDH = (DataHandler) DataHandlerUtils
	                        .getDataHandlerFromText(txt.getText(), null);
	            }
	
	            // The whole stream is read into memory, so a file costs its full size in heap.
	            InputStream is = actualDH.getInputStream();
	            fByte=IOUtils.getStreamAsByteArray(is);
	            is.close();
		        
	        }
		
        } catch (IOException e) {
        	log.error(e);
        	e.printStackTrace();
		} 
        
        return fByte;
    }	
	
	/**
	 * 上传MTOM附件
	 * uploadFile
	 * @param fac
	 * @param omNs
	 * @param fileList
	 * @return
	 */
	public static List uploadFile(OMFactory fac,OMNamespace omNs,List fileList){
		// The wrapper is created before the null check, so a null fileList still returns a list
		// holding one empty Attachments element.
		OMElement attachments=fac.createOMElement("Attachments",omNs);
		List list=new ArrayList();
		try {
			if(fileList!=null){
				for(int i=0;i<fileList.size();i++){
					OMElement attachment=fac.createOMElement("Attachment",omNs);
					OMElement FileName=fac.createOMElement("FileName",omNs);
					OMElement FileContent=fac.createOMElement("FileContent",omNs);
					File file=(File)fileList.get(i);
	
					FileDataSource dataSource=new FileDataSource(file);
					
		            DataHandler expectedDH = new DataHandler(dataSource);
		            // true asks Axiom to optimize the node, so with MTOM enabled on the client it
		            // goes out as a separate binary part instead of inline base64.
		            OMText textData = fac.createOMText(expectedDH, true);
		            // A null entry adds nothing to the wrapper.
		            if(file!=null){
		            	String fileName=file.getName();
		            	log.info("fileName:"+fileName);
		            	// getBytes uses the platform default charset, so the receiver must decode
		            	// with the same charset to recover non-ASCII names.
		            	FileName.setText(Base64.base64_encode(fileName.getBytes()));
		            	FileContent.addChild(textData);
	      	            attachment.addChild(FileName);
	      	            attachment.addChild(FileContent);
			            attachments.addChild(attachment);
		            }
				}
			}else{
				log.error("上传附件列表为空！");
			}
		}catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
        list.add(attachments);
        return list;
	}
	
}
