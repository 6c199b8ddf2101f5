package com.meltano.soa.processservice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TestFetchAttachments {
	List fileList = new ArrayList();
	
	@Test
	public void testFetch(){
		StringBuffer f1 = new StringBuffer();
		f1.append("2d0da91c-c0e9-43d2-8533-112ea7fb854f_08017业务调度平台安装维护手册.doc"+"#ATTACH_NAME#"+"材料3");
		fileList.add(f1.toString());
		
		
		FetchFtpAttachments fetch = new FetchFtpAttachments();
		fetch.fetchAttachments(fileList);
	}
	
}
