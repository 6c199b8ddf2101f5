/*
 * Downloads named attachments from an FTP server whose address, port, user and password come from
 * Configurator properties, and returns each one as a pair of display name and file bytes. A stored
 * name has UUIDLength prefix characters before the real name and '#'-separated parts after it. The
 * text before the first '#' is the file name on the server. tmpStoreFile writes bytes into a fixed
 * local directory, and main runs a fetch on two sample names.
 */
package com.meltano.soa.processservice;

import com.meltano.soa.util.AttachmentConstant;
import com.meltano.soa.util.Configurator;
import com.meltano.soa.util.FtpUpfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 取出生成附件
 * 
 */
public class FetchFtpAttachments {
	private Logger log = Logger.getLogger(FetchFtpAttachments.class);
	private boolean flag = true;
	private Vector attachmentsList = new Vector();

	public FetchFtpAttachments() {

	}

	public FetchFtpAttachments(Vector attachments) {
		this.attachmentsList = attachments;
	}

	/**
	 * 从 FTP 获取附件
	 * 
	 * @param attachNames
	 * @return List 2维list。 1维记录一个附件，2维为一个数组，含文件名和文件
	 */
	public List fetchAttachments(List attachNames) {
		List resultList = new ArrayList();

		String ftpIp = Configurator.load()
				.getProperty(AttachmentConstant.FTPIP);
		String ftpPortStr = Configurator.load()
				.getProperty(AttachmentConstant.FTPPORT);
		// This parse runs before the try, so a missing or non-numeric port throws
		// NumberFormatException directly rather than IllegalStateException.
		int ftpPort = Integer.parseInt(ftpPortStr);
		String ftpUser = Configurator.load()
				.getProperty(AttachmentConstant.FTPUSER);
		String ftpPassword = Configurator.load()
				.getProperty(AttachmentConstant.FTPPASSWORD);

		FtpUpfile ftp = new FtpUpfile(ftpIp, ftpPort, ftpUser, ftpPassword);

		try {
			for (Object fileName : attachNames) {
				// Each attachment gets its own login and logout.
				ftp.login();
				log.info("filename=" + fileName);
				// 取得文件名，文件名存储时，都以#分隔存储名和原名
				String tmpFN = fileName.toString();
				Object[] tmpAttach = new Object[2];
				// 去掉前 37 位前缀(UUID 加下划线)
				tmpAttach[0] = tmpFN.substring(AttachmentConstant.UUIDLength);

				// For example, "ID_a.doc#ATTACH_NAME#x" fetches "ID_a.doc", while element 0 keeps
				// the '#' suffix. A name without '#' makes indexOf return -1 and substring throw.
				String fetchName = tmpFN.substring(0, tmpFN.indexOf("#"));
				System.out.println("fetchname=" + fetchName + " fullname="
						+ tmpFN);

				tmpAttach[1] = ftp.downFile(Configurator
						.load().getProperty(AttachmentConstant.FTPSERVERPATH)
						+ "/" + fetchName);
				log.info("fileSize=" + ((byte[]) tmpAttach[1]).length);
				resultList.add(tmpAttach);

				ftp.logout();
			}

			return resultList;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure discards every file already fetched and is rethrown unchecked.
			throw new IllegalStateException("FTP附件下载失败", e);
		}
	}

	/**
	 * 持久化文件
	 * 
	 * @param file
	 * @param content
	 */
	public void tmpStoreFile(String file, byte[] content) {
		String path = "D:/tomcat_zzz/tmp/";
		System.out.println("持久化到" + path);
		try {
			// The canonical target must lie under base, so "../x" is refused. The refusal is a
			// FileNotFoundException, printed like any write error, so the caller gets no signal.
			String base = new File(path).getCanonicalPath();
			File target = new File(path + file).getCanonicalFile();
			if (!target.getPath().startsWith(base + File.separator)) {
				throw new FileNotFoundException("invalid file name: " + file);
			}
			FileOutputStream fos = new FileOutputStream(target);
			fos.write(content);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		List fileList = new ArrayList();
		String f1 = "9bf140fe-5d90-47c7-b9b1-de778908456f_08017业务调度平台安装维护手册.doc#ATTACH_NAME#材料3";
		String f2 = "9bf140fe-5d90-47c7-b9b1-de778908456f_090513_补丁更新记录_张三.xls#ATTACH_NAME#材料3";
		fileList.add(f1);
		fileList.add(f2);
		FetchFtpAttachments ffa = new FetchFtpAttachments();
		ffa.fetchAttachments(fileList);
	}

}
