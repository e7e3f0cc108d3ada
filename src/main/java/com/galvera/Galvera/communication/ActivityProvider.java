package com.galvera.Galvera.communication;

import android.app.Activity;

/**
 * Holds the activity that the host app hands in; uploads start their service from it.
 */
public final class ActivityProvider {
	/**
	 * Null until the host app calls setActivity; a later call replaces the earlier activity.
	 */
	private static Activity activity;

	public static void setActivity(final Activity current) {
		activity = current;
	}

	public static Activity getActivity() {
		return activity;
	}
}
