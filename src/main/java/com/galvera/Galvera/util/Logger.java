/*
 * Writes debug messages to Android's log under the tag Galvera.
 */
package com.galvera.Galvera.util;

import android.util.Log;

public final class Logger {
	public static void log(final String message) {
		Log.d("Galvera", message);
	}
}
