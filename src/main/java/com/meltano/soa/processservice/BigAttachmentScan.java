/*
 * Holds one class-wide Vector of attachments, created on first request, and passes a file list to
 * an overload that also takes ip, port and login details.
 */
package com.meltano.soa.processservice;

import java.util.List;
import java.util.Vector;

public class BigAttachmentScan implements Runnable {
	private static Vector attachmentsVec = null;

	public static Vector getAttachmentVec() {
		// The Vector is built only on the first call, so every later caller gets the same shared
		// one.
		if (attachmentsVec == null)
			attachmentsVec = new Vector();
		return attachmentsVec;
	}

	/**
	 * 根据文件名结合下载大附件
	 * 
	 * @param fileList
	 */

	public void getAttachments(List fileList) {
		String ip = "";
		String port = "";
		String userName = "";
		String password = "";
		// Forwards the list with empty strings as the ip, port, user name and password.
		getAttachments(fileList, ip, port, userName, password);
	}

	public void getAttachments(List fileList, String ip, String port,
			String userName, String password) {

	}

	public void run() {

	}
}
