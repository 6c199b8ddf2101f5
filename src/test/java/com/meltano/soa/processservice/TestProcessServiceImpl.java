/*
 * Uploads two files to the test FTP server and passes their names, each with an
 * #Attachment#fujian3 suffix, to delAttachments. It then checks that neither file remains in the
 * local folder behind the server.
 */
package com.meltano.soa.processservice;

import static org.junit.Assert.assertFalse;

import com.meltano.soa.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TestProcessServiceImpl {
	@Test
	  public void delAttachments() throws Exception {
		TestFetchAttachments.upload("bda8a763-e125-448d-ac53-714744e7bb26_08017业务调度平台安装维护手册.doc", new byte[] { 1 });
		TestFetchAttachments.upload("bda8a763-e125-448d-ac53-714744e7bb26_090513_补丁更新记录_张三.xls", new byte[] { 2 });
		List files = new ArrayList();
		
		StringBuffer f1 = new StringBuffer();
		f1.append("bda8a763-e125-448d-ac53-714744e7bb26_08017业务调度平台安装维护手册.doc"+"#Attachment#"+"fujian3");
		StringBuffer f2 = new StringBuffer();
		f2.append("bda8a763-e125-448d-ac53-714744e7bb26_090513_补丁更新记录_张三.xls"+"#Attachment#"+"fujian3");
		files.add(f1.toString());
		files.add(f2.toString());
		
		// The no-arg constructor is enough, since delAttachments reads only the configuration and
		// its argument, not the message context.
		ProcessServiceImpl psi = new ProcessServiceImpl();
		psi.delAttachments(files);
		assertFalse(new File(TestSupport.ftpFolder(), "bda8a763-e125-448d-ac53-714744e7bb26_08017业务调度平台安装维护手册.doc").exists());
		assertFalse(new File(TestSupport.ftpFolder(), "bda8a763-e125-448d-ac53-714744e7bb26_090513_补丁更新记录_张三.xls").exists());
	}
}
