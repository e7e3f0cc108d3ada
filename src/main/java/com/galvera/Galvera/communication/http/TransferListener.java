/*
 * Gets HttpApi.execute's raw response, or its exception so the upload can retry.
 */
package com.galvera.Galvera.communication.http;

public interface TransferListener {
	public void handleHttpResponse(final Object result);

	public void retryUpload(final Exception e);

	public void onBytesSent(final long transferredBytes);
}
