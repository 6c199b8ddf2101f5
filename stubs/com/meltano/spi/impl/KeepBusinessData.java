/*
 * Stand-in for the workflow engine behind com.meltano.spi (a host program this project does not have):
 * the default activity class ("InvokeClassPath") that takes the business data a process service
 * hands over and keeps it with the instance (WF_STUB_INSTANCE.DATA).
 */
package com.meltano.spi.impl;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;

public class KeepBusinessData {

	public static void execute(String procInsId, String busiId, Document doc, Map businessMap) {
		TableWorkflowManager.update("update WF_STUB_INSTANCE set DATA=? where PROCINSID=?", render(doc, businessMap), procInsId);
	}

	/** the document, then one line per field and per attachment (name=content) */
	static String render(Document doc, Map data) {
		StringBuilder text = new StringBuilder(doc == null ? "" : doc.asXML());
		if (data != null) {
			for (Object entry : new TreeMap(data).entrySet()) {
				Object value = ((Map.Entry) entry).getValue();
				if (value instanceof List) {
					for (Object attachment : (List) value) {
						Object[] file = (Object[]) attachment;
						byte[] content = file[1] instanceof byte[] ? (byte[]) file[1] : String.valueOf(file[1]).getBytes(StandardCharsets.UTF_8);
						text.append('\n').append(file[0]).append('=').append(new String(content, StandardCharsets.UTF_8));
					}
				} else {
					text.append('\n').append(((Map.Entry) entry).getKey()).append('=').append(value);
				}
			}
		}
		return text.toString();
	}
}
