/*
 * Answer to a file request: the path for a content type, or why none.
 */
package com.galvera.Galvera.core.recording;

public interface ResultCallback {
	public void onSuccess(final ContentType data, final String filePath);

	public void onFailure(final ContentType data, final Exception e);
}
