package com.meltano.soa;

import com.frameworkset.common.poolman.DBUtil;
import com.meltano.soa.util.Configurator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Starts the application as the start command does (once per test run) and drives it over HTTP.
 */
public class TestSupport {
	/**
	 * Relative URLs given to http are resolved against this base.
	 */
	public static final String APP = "http://localhost:8080/app";

	public static void start() throws Exception {
		Launcher.start();
	}

	public static File webapp() {
		return new File(Configurator.load().getProperty("appFilePath"));
	}

	/** the folder the FTP server keeps attachments in */
	public static File ftpFolder() {
		return new File(new File(webapp().getParentFile(), "ftp"), Configurator.load().getProperty("ftpServerPath"));
	}

	/** the answer's status line code, Location and body of a request (form parameters as name, value, ...) */
	public static String[] http(String method, String url, String... form) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url.startsWith("http") ? url : APP + url).openConnection();
		// Redirects are not followed, so callers see the 302 status and its Location.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		// form holds name, value pairs. An odd count throws on form[i + 1]. Only values are
		// encoded, and both encoding and body use GB2312.
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "GB2312"));
			}
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes("GB2312"));
			}
		}
		int status = con.getResponseCode();
		String type = String.valueOf(con.getContentType());
		// Takes everything after "charset=", e.g. "text/html; charset=GBK" gives "GBK". A missing
		// Content-Type becomes the text "null" and falls back to UTF-8.
		String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Bodies of 4xx/5xx answers come from the error stream, which may be null. Then the body
		// is empty.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			if (in != null) {
				int b;
				while ((b = in.read()) != -1) {
					bytes.write(b);
				}
			}
		}
		// Location is null when the header is absent.
		return new String[] { String.valueOf(status), con.getHeaderField("Location"), bytes.toString(charset) };
	}

	/** publishes a process (tb_process row pid) as service name through BuildSchema; the reply */
	public static String publish(String name, String pid) throws Exception {
		// Upserts the process row with '1' in its third column, so publishing can be repeated
		// across runs.
		sql("merge into TB_PROCESS key (P_ID) values ('" + pid + "','" + name + "','1')");
		return http("POST", "/BuildSchema", "op", "constructSchema", "mgr_name", name, "pid", pid,
				"inParmNameAndParmTypeSet", "parm,ParmType", "toParmNameAndParmTypeSet", "parmResponse,ParmResponseType",
				"inParaSet", "ParmType@AMOUNT,string,;", "toParaSet", "ParmResponseType@RESULTINFO,string,;")[2];
	}

	public static void sql(String sql) throws SQLException {
		new DBUtil().executeUpdate(sql);
	}

	/** the first column of the first row, or null */
	public static String value(String sql) throws SQLException {
		DBUtil db = new DBUtil();
		db.executeSelect(sql);
		// db.size() counts rows, so no rows gives null instead of an index error.
		return db.size() == 0 ? null : db.getString(0, 0);
	}

	/** waits up to 30 s for a non-null answer */
	public static <T> T await(Callable<T> condition) throws Exception {
		// 150 tries × 200 ms = 30 s. Boolean.FALSE counts as not yet reached, so boolean
		// conditions can be polled too.
		for (int i = 0; i < 150; i++) {
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("not reached in time");
	}

	/**
	 * The port is free again once the socket closes, so a later connection to it normally gets
	 * refused.
	 */
	public static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
