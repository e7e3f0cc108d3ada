package com.galvera.Galvera.core;

import org.json.JSONObject;

/**
 * The upload API's answer to the session POST, kept as it came.
 */
public final class UploadSessionData {
	private final JSONObject data;

	public UploadSessionData(final JSONObject data) {
		this.data = data;
	}

	/**
	 * Returns the stored object itself, so any change to it shows here too.
	 */
	public final JSONObject toJson() {
		return data;
	}
}
