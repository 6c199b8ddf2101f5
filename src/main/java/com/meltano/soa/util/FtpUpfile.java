/*
 * Wraps one FTPClient per instance. Callers must call login first, then any of the upload,
 * download and delete methods, and then logout. A failed upload returns false, while a failed
 * download, delete or login throws IOException with the server's reply.
 */
package com.meltano.soa.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

/**
 * FTP 上传、下载、删除附件(二进制方式, 文件名用 UTF-8)
 */
public class FtpUpfile {
	private static Logger logger = Logger.getLogger(FtpUpfile.class.getName());
	private String ip;
	private int port;
	private String user;
	private String password;
	private FTPClient ftp = new FTPClient();

	public FtpUpfile(String ip, int port, String user, String password) {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public void login() throws IOException {
		// The control encoding must be set before connect for UTF-8 file names to be sent
		// correctly.
		ftp.setControlEncoding("UTF-8");
		ftp.connect(ip, port);
		if (!ftp.login(user, password)) {
			// A rejected login closes the connection before throwing, so the client is not left
			// connected.
			ftp.disconnect();
			throw new IOException("FTP login failed: " + user + "@" + ip + ":" + port);
		}
		// Binary type keeps the bytes unchanged, with no line-ending conversion.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		// In passive mode the client opens each data connection itself.
		ftp.enterLocalPassiveMode();
	}

	public boolean upFile(byte[] content, String remotePath) throws IOException {
		logger.debug("upload " + remotePath);
		return ftp.storeFile(remotePath, new ByteArrayInputStream(content));
	}

	public byte[] downFile(String remotePath) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ftp.retrieveFile(remotePath, out)) {
			throw new IOException("FTP download failed: " + remotePath + " " + ftp.getReplyString());
		}
		return out.toByteArray();
	}

	public void deleteRemoteFile(String remotePath) throws IOException {
		if (!ftp.deleteFile(remotePath)) {
			throw new IOException("FTP delete failed: " + remotePath + " " + ftp.getReplyString());
		}
	}

	public void logout() throws IOException {
		// The finally block disconnects even when logout fails.
		try {
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}
}
