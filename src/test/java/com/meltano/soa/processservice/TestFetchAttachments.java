/*
 * Checks FetchFtpAttachments against a test FTP server. A stored file comes back with its content
 * intact, and a list naming a file absent from the server fails with IllegalStateException instead
 * of returning fewer results.
 */
package com.meltano.soa.processservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.meltano.soa.TestSupport;
import com.meltano.soa.util.Configurator;
import com.meltano.soa.util.FtpUpfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class TestFetchAttachments {
	List fileList = new ArrayList();
	
	/** puts a file on the FTP server under ftpServerPath */
	static void upload(String name, byte[] content) throws Exception {
		// Starts the test FTP server first, then logs in with the configured ftpIP, ftpPort,
		// ftpUser and ftpPassword.
		TestSupport.start();
		Properties config = Configurator.load();
		FtpUpfile ftp = new FtpUpfile(config.getProperty("ftpIP"), Integer.parseInt(config.getProperty("ftpPort")),
				config.getProperty("ftpUser"), config.getProperty("ftpPassword"));
		ftp.login();
		ftp.upFile(content, config.getProperty("ftpServerPath") + "/" + name);
		ftp.logout();
	}

	@Test
	public void testFetch() throws Exception {
		byte[] content = "安装维护手册".getBytes("UTF-8");
		upload("2d0da91c-c0e9-43d2-8533-112ea7fb854f_08017业务调度平台安装维护手册.doc", content);
		StringBuffer f1 = new StringBuffer();
		// Names have the form storedName#label#title. The expected result drops the stored name's
		// prefix up to and including the first underscore and keeps the rest.
		f1.append("2d0da91c-c0e9-43d2-8533-112ea7fb854f_08017业务调度平台安装维护手册.doc"+"#ATTACH_NAME#"+"材料3");
		fileList.add(f1.toString());
		
		FetchFtpAttachments fetch = new FetchFtpAttachments();
		List fetched = fetch.fetchAttachments(fileList);
		assertEquals(1, fetched.size());
		assertEquals("08017业务调度平台安装维护手册.doc#ATTACH_NAME#材料3", ((Object[]) fetched.get(0))[0]);
		assertArrayEquals(content, (byte[]) ((Object[]) fetched.get(0))[1]);
		// The list now holds the uploaded file plus one that was never uploaded.
		fileList.add("2d0da91c-c0e9-43d2-8533-112ea7fb854f_missing.doc#ATTACH_NAME#材料4");
		try {
			fetch.fetchAttachments(fileList);
			fail("a missing attachment must not pass as a shorter list");
		} catch (IllegalStateException expected) {
		}
	}
	
}
