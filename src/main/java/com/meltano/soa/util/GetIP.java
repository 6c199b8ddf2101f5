/*
 * Returns appHost trimmed when it is set and not blank; otherwise the local host's address, or the
 * loopback address if the local name can't be resolved.
 */
package com.meltano.soa.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 本应用对外的主机地址: soa.prop 中的 appHost, 未配置时为本机地址
 */
public class GetIP {

	public static String getIPAddress() {
		String appHost = Configurator.load().getProperty("appHost");
		if (appHost != null && !appHost.trim().equals("")) {
			return appHost.trim();
		}
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
