/*
 * Wraps java.util.Base64; the MIME decoder skips line breaks in its input.
 */
package com.meltano.soa.util;

/**
 * Base64 编码与解码
 */
public class Base64 {

	public static String base64_encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] base64_decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
