/*
 * Empty placeholder test class whose only test method has no body.
 */
package com.meltano.soa.si.impl;

public class QueryInvokeResultTest {

	public QueryInvokeResultTest() {
	}
	
	public void getResultTest(){
		
	}
}
