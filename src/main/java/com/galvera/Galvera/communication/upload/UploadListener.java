/*
 * Upload events at two levels, each item (one file) and the whole session, covering progress,
 * failure and completion for both, plus the session's start and its server answer.
 */
package com.galvera.Galvera.communication.upload;

public interface UploadListener {
	public void onItemUploadProgress(final UploadItem item);

	public void onItemUploadFailed(final UploadItem item, final Exception e);

	public void onItemUploadCompleted(final UploadItem item);

	public void onUploadSessionReceived(final UploadSession session);

	public void onUploadStarted(final UploadSession session);

	public void onUploadProgress(final UploadSession session);

	public void onUploadFailed(final UploadSession session, final Exception e);

	public void onUploadCompleted(final UploadSession session);
}
