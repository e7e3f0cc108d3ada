/*
 * Turns the file path that a RecordingSession hands out for an upload item into an Intent that
 * starts UploadService from the given activity. The intent carries what the service needs to send
 * the file: the token, a target URL made of HttpApi.baseUrl and the item's upload path, the file's
 * size, the bytes already sent, and a ResultReceiver. That receiver sends the service's reports
 * back to the item and the UploadServiceCallback on the main thread. A failed file request goes to
 * the callback's onError.
 */
package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.core.TextUtils;
import com.galvera.Galvera.core.recording.ContentType;
import com.galvera.Galvera.core.recording.ResultCallback;
import com.galvera.Galvera.communication.http.HttpApi;
import com.galvera.Galvera.communication.upload.UploadService.UploadServiceCallback;
import com.galvera.Galvera.communication.upload.UploadSession.UploadStatus;

/**
 * Starts the UploadService for an item once its file is known; with no file the item retries.
 */
final class UploadStartCallback implements ResultCallback {
	private final UploadServiceCallback callback;
	private final UploadItem item;
	private final Activity activity;

	UploadStartCallback(final UploadServiceCallback callback, final UploadItem item, final Activity activity) {
		this.callback = callback;
		this.item = item;
		this.activity = activity;
	}

	@Override
	public void onSuccess(final ContentType data, final String filePath) {
		final Intent intent = new Intent(activity, UploadService.class);
		intent.putExtra("access_token", HttpApi.accessToken);
		intent.putExtra("file", filePath);
		intent.putExtra("id", item.session.mediaSession.id);
		intent.putExtra("item_Identifier", item.item.identifier);
		intent.putExtra("target", HttpApi.baseUrl + item.getUploadUrl());
		intent.putExtra("result_receiver", new UploadService.UploadReceiver(new Handler(Looper.getMainLooper()), item, callback));
		// File.length gives 0 for a path that does not exist, so a file missing at this point is
		// sent as bytes_total 0 rather than an error.
		intent.putExtra("bytes_total", TextUtils.getFileSize(filePath));
		intent.putExtra("bytes_completed", item.bytesUploaded);
		// The item is UPLOADING by now; the service needs to know whether it sends from an offset.
		intent.putExtra("status", (item.bytesUploaded > 0 ? UploadStatus.RESUMED : UploadStatus.INTIAL).name());
		activity.startService(intent);
	}

	@Override
	public void onFailure(final ContentType data, final Exception e) {
		callback.onError(e);
	}
}
