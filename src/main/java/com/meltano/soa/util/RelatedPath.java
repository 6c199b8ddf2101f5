/*
 * Turns a class's code-source location into a path with forward slashes and a trailing slash; any
 * failure becomes an IllegalStateException.
 */
package com.meltano.soa.util;

import java.io.File;

/**
 * 取得类所在的类路径目录(web应用中为 .../WEB-INF/classes/)
 */
public class RelatedPath {

	public static String getProjectPath(Class c) {
		try {
			File dir = new File(c.getProtectionDomain().getCodeSource()
					.getLocation().toURI());
			return dir.getPath().replace('\\', '/') + "/";
		} catch (Exception e) {
			throw new IllegalStateException("can't find the class path of " + c, e);
		}
	}
}
