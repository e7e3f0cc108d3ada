/*
 * File length in bytes; File.length gives 0 when the path doesn't exist.
 */
package com.galvera.Galvera.core;

import java.io.File;

public final class TextUtils {
	public static long getFileSize(final String path) {
		return new File(path).length();
	}
}
