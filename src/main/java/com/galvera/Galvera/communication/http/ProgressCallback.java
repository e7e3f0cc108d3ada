/*
 * Gets the running byte count of a request, then its result or failure.
 */
package com.galvera.Galvera.communication.http;

public interface ProgressCallback {
	public void onBytesTransferred(final long bytesTransferred);

	public void onSuccess(final Object result);

	public void onFailure(final Exception e);
}
