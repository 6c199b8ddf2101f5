/*
 * Invokes a web service synchronously or asynchronously and records the outcome. The boolean
 * overload adds up attachment sizes and switches to FTP transfer above a configured limit. It
 * builds the envelope through SoapMessageFactory. On the asynchronous path it uploads attachments
 * to FTP before invoking and deletes them again on failure. The id overload wraps that call with a
 * status row, and the OMElement overload wraps the id overload with a random id.
 */
package com.meltano.soa.si;

import com.meltano.soa.si.impl.AsynchronousInvokeImpl;
import com.meltano.soa.si.impl.SynchronousInvokeImpl;
import com.meltano.soa.util.AttachmentConstant;
import com.meltano.soa.util.Configurator;
import com.meltano.soa.util.FtpUpfile;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;
import java.util.UUID;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

public class InvokeServiceFactory implements InvokeService{
	private static Logger logger = Logger.getLogger(InvokeServiceFactory.class.getName());	
	/**
	 * These are set from Configurator only in the asynchronous FTP branch, and rollbackAttachments
	 * reads them. On an instance that has not run that branch, rollback connects with empty
	 * strings and port 0.
	 */
	String ftpIp = "";
	String ftpPortStr = "";
	int  ftpPort = 0;
	String  ftpUser = "";
	String ftpPassword = "";
	public InvokeServiceFactory() {
	}

	public OMElement invokeService(boolean isAsyn, String wsdlUrl,Map parameters, Map soapMsg) throws Exception {    
		logger.info("in InvokeServiceFacoty");
		
		// Masking with Long.MAX_VALUE clears the sign bit, so the id is never negative; for
		// example, a draw of -1 becomes 9223372036854775807.
		long randomValue = (new SecureRandom()).nextLong() & Long.MAX_VALUE;
		System.out.println("random:" + randomValue);
		String randomId = Long.toString(randomValue);
		// The reply built below is always the text "received" and does not show whether the call
		// succeeded; the outcome is kept only in the database row for randomId.
		invokeService(isAsyn, wsdlUrl, parameters, soapMsg,randomId);
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac.createOMNamespace("http://com.meltano","cc");
		OMElement ele = fac.createOMElement("return",omNs);
		ele.setText("received");
		return ele;
	}

	public boolean invokeService(boolean isAsyn, String wsdlUrl,Map parameters, Map soapMsg,boolean returnResult)
			throws Exception {
		logger.info("in InvokeServiceFacoty boolean");
		
		String msgId = UUID.randomUUID().toString();
		List attachmentsList = new ArrayList();
		if(parameters.containsKey("attachment")&&parameters.get("attachment")!=null)
			attachmentsList = (List)parameters.get("attachment");
		boolean ftpSend =false;
		boolean result = true;
		int attachmentsSize = 0;
		List attachmentsFile = new ArrayList();
		List attachmentsFileName = new ArrayList();
		for(int i=0;i<attachmentsList.size();i++)
		{
			// Each entry must be an Object[] with a name at index 0 and a byte[] at index 1. The
			// text before the first "#" in the name becomes the file name, and a name without "#"
			// throws.
			Object[] attachments = (Object[])attachmentsList.get(i);
			attachmentsSize = attachmentsSize+ ((byte[])(attachments[1])).length;
			System.out.println("附件大小"+i+"="+attachmentsSize);
			String tmpName = (String)attachments[0];
			attachmentsFileName.add(tmpName.substring(0,tmpName.indexOf("#")));
			attachmentsFile.add(attachments[1]);
		}
		
		int attachSize = Integer.parseInt(Configurator.load().getProperty(AttachmentConstant.FTPATTACHSIZE));
		System.out.println("附件大小="+attachmentsSize);
		if(soapMsg.get("attachmentType")==null) soapMsg.put("attachmentType", AttachmentConstant.MTOM);
		// FTPATTACHSIZE is in kilobytes: with 2048, a total above 2,097,152 bytes switches to FTP.
		// soapMsg is the caller's map, so the caller sees these attachmentType changes.
		if(attachmentsSize>attachSize*1024) {
			soapMsg.put("attachmentType", AttachmentConstant.FTP);
			ftpSend = true;
		}
				
		SoapMessageService sms = new SoapMessageFactory();
		
		// Index 0 holds the envelope; there is a MessageContext only when the list has a second
		// element.
		List list = sms.createSOAPEnvelope(isAsyn,wsdlUrl,parameters, soapMsg,msgId);
		SOAPEnvelope soapEnv = (SOAPEnvelope) list.get(0);
		MessageContext mc = null;
		if(list.size()>1)
			mc = (MessageContext) list.get(1);
		logger.info(soapEnv);
		
		if (isAsyn){
			
			//FTP操作
			if(ftpSend){
				ftpIp = Configurator.load().getProperty(AttachmentConstant.FTPIP);
				
				ftpPortStr = Configurator.load().getProperty(AttachmentConstant.FTPPORT);
				ftpPort = Integer.parseInt(ftpPortStr);
				ftpUser = Configurator.load().getProperty(AttachmentConstant.FTPUSER);
				ftpPassword = Configurator.load().getProperty(AttachmentConstant.FTPPASSWORD);
				FtpUpfile fuf = new FtpUpfile(ftpIp,ftpPort,ftpUser,ftpPassword);
				logger.info("transfer attachments begin in FTP");
				fuf.login();
				for(int i=0;i<attachmentsFile.size();i++)
			     {
					try {
						// The msgId prefix keeps each call's files apart, and rollbackAttachments
						// rebuilds the same paths.
						String remotePath = Configurator.load().getProperty(AttachmentConstant.FTPSERVERPATH)+"/"+msgId+"_"+attachmentsFileName.get(i);					
						System.out.println("remotePath="+remotePath);
						boolean transferResult = 
							fuf.upFile((byte[])attachmentsFile.get(i),remotePath);
						if(!transferResult)
						{
							result = false;
							break;
						}
							
					} catch (Exception e) {
						e.printStackTrace();
						result = false;
						break;
					}
			     }
				fuf.logout();
				if(!result)
					rollbackAttachments(attachmentsFile.size(),msgId,attachmentsFileName);
				logger.info(attachmentsFile.size()+"个附件发送完成！");
			}
			// The service is invoked only if every upload succeeded. An exception from the call
			// sets result to false but, unlike a false return, starts no rollback.
			boolean invokeServiceResult = true;
			if (result) {
				try
				{
					invokeServiceResult = AsynchronousInvokeImpl
							.InvokeService(parameters, soapEnv, soapMsg, mc);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					result = false;
				}
			}
			
			if(result&&ftpSend&&(!invokeServiceResult))
			{
				rollbackAttachments(attachmentsFile.size(),msgId,attachmentsFileName);
			}
			
			if(result && invokeServiceResult)
				return result;
			else
				return false;
				
		}
		else
		{
			// Nothing is uploaded by FTP here, even when ftpSend is set, and the synchronous
			// result is returned unchanged.
			return SynchronousInvokeImpl.InvokeService(parameters, soapEnv,soapMsg,mc);
		}
			
	}

	public void invokeService(boolean isAsyn, String wsdlUrl,Map parameters, Map soapMsg,String id)
			throws Exception {
		// A null or empty id skips both the insert and the update. The row starts at -1 and
		// becomes 1 or 0 afterwards; if the call throws, it stays at -1 and the exception
		// propagates.
		if(id!=null&&(!"".equals(id)))
		{
			PreparedDBUtil pdb = new PreparedDBUtil();
			String sql = "insert into TD_SOA_INVOKERESULT (businessid,result) values(?,?)";
			pdb.preparedInsert(sql);
			pdb.setString(1, id);
			pdb.setInt(2, -1);
			pdb.executePrepared();
		}
		boolean result = invokeService(isAsyn, wsdlUrl, parameters, soapMsg, true);
		if(id!=null&&(!"".equals(id)))
		{
			PreparedDBUtil pdb = new PreparedDBUtil();
			String updateSql = 
				"update TD_SOA_INVOKERESULT set result =? where businessid=?";
			pdb.preparedUpdate(updateSql);
			if(result)
				pdb.setInt(1, 1);
			else 
				pdb.setInt(1, 0);
			pdb.setString(2, id);
			pdb.executePrepared();
		}
	}
	
	//FTP服务器上附件回滚
	public void rollbackAttachments(int attachmentsNum,String msgId,List attachmentsFileName)
	{
		// Deletes msgId_name for the first attachmentsNum names. A failed delete is logged and the
		// loop moves on, a failed login ends the rollback, and nothing is thrown to the caller.
		try {
			FtpUpfile fuf = new FtpUpfile(ftpIp,ftpPort,ftpUser,ftpPassword);
			fuf.login();
			logger.info("回滚FTP服务器上附件");
			for(int i=0;i<attachmentsNum;i++)
			{
				try {
					String remotePath = Configurator.load().getProperty(AttachmentConstant.FTPSERVERPATH)+"/"+msgId+"_"+attachmentsFileName.get(i);					
					System.out.println("*** remotePath="+remotePath);
					fuf.deleteRemoteFile(remotePath);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("FTP服务器上附件回滚失败.");
				}
			}
			logger.info("FTP服务器上附件回滚完成.");
			fuf.logout();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("FTP服务器上附件回滚失败.", e);
		}
	}
	
	public static void main(String[] args)
	{
		InvokeServiceFactory isf = new InvokeServiceFactory();
		List list = new ArrayList();
		list.add("08017业务调度平台安装维护手册.doc");
		try {
			isf.rollbackAttachments(1, "6f6b00ef-cdc1-40fe-bcda-0b0d9b770a8d", list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
