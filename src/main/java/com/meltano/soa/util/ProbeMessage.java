package com.meltano.soa.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class ProbeMessage {
	private String servletPath = "/uddiv3soap/services/UDDI_Inquiry_Port";
	private static Logger logger = Logger.getLogger(ProbeMessage.class.getName());

	public boolean sendMsg(String host, String port) throws UnknownHostException, IOException {
		logger.info("start send msg");
		if (host.contains("//")) {
			host = host.substring(host.indexOf("//") + 2);
		}
		logger.debug("host:" + host);
		boolean result = false;
		int p = 0;
		// A null or empty port skips the probe, and the method returns false.
		if (port != null && !port.equals("")) {
			try {
				p = new Integer(port);
				
				Socket socket = new Socket();
				SocketAddress endpoint = new InetSocketAddress(host,p);
				long time=System.currentTimeMillis();  
				// A timeout, a refused connection, an unresolvable host, a non-numeric or
				// out-of-range port all end in the catch below and yield false, so these cases
				// never reach the caller as exceptions.
				socket.connect(endpoint,200);
				result = socket.isConnected();
				time=System.currentTimeMillis()-time;  
				logger.debug("连接时间是："+time);
				socket.close();
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		String host = "172.16.17.59";
		String port = "9080";
		boolean res = false;
		ProbeMessage probe = new ProbeMessage();
		try {
			res = probe.sendMsg(host, port);
			System.out.println(res);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		res = false;
		if (!res) {
			System.out.println("********** false");

		}
		if (res == true) {
			System.out.println("\nthis uddi can be used");
		} else {
			System.out.println("cann't be used");
		}
	}

}
