/*
 * Runs one file transfer per intent on the IntentService worker thread and reports back through a
 * ResultReceiver. startUpload begins the chain by requesting the item's file; onHandleIntent then
 * reads the target URL, token, file path, offsets and status from the intent extras, streams the
 * file from its start offset in a PUT, and sends progress every 300 ms from a timer, then a
 * RESPONSE or an ERROR. UploadReceiver turns those result codes back into UploadServiceCallback
 * calls on its handler's thread.
 */
package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.galvera.Galvera.communication.ActivityProvider;
import com.galvera.Galvera.communication.http.HttpApi;
import com.galvera.Galvera.communication.http.ProgressCallback;
import com.galvera.Galvera.communication.http.ProgressEntity;
import com.galvera.Galvera.communication.upload.UploadSession.UploadStatus;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadService extends IntentService {
	/**
	 * STATUS_RUNNING is sent before the request, but UploadReceiver has no case for it, so it
	 * reaches no callback.
	 */
	private static final int STATUS_RUNNING = 1;
	private static final int RESPONSE = 2;
	private static final int PROGRESS = 3;
	private static final int ERROR = 4;

	public UploadService() {
		super("GalveraUploadService");
	}

	static final class UploadReceiver extends ResultReceiver {
		private UploadServiceCallback callback;
		private UploadItem item;

		public UploadReceiver(final Handler handler, final UploadItem item, final UploadServiceCallback callback) {
			super(handler);
			this.callback = callback;
			this.item = item;
		}

		@Override
		protected final void onReceiveResult(final int resultCode, final Bundle resultData) {
			// With no callback every result is dropped.
			if (callback != null) {
				switch (resultCode) {
					case PROGRESS:
						// bytes_completed already includes the start offset, so it is the absolute
						// position in the file.
						callback.onProgress(resultData.getLong("bytes_completed"));
						break;
					case RESPONSE:
						callback.onResponse(resultData.getInt("status_code"), resultData.getString("response"));
						break;
					case ERROR:
						// Only the message crosses the Bundle, so the callback gets a new
						// Exception carrying that text and none of the original type or stack.
						callback.onError(new Exception(resultData.getString("error")));
						break;
				}
			}
		}
	}

	public static void startUpload(final UploadItem item, final UploadServiceCallback callback) {
		// The current activity is passed along with the item and callback to the request for the
		// item's file.
		final Activity activity = ActivityProvider.getActivity();
		item.submit(new UploadStartCallback(callback, item, activity));
	}

	@Override
	protected void onHandleIntent(final Intent data) {
		final String accessToken = data.getStringExtra("access_token");
		final String file = data.getStringExtra("file");
		final String assetId = data.getStringExtra("id");
		final String name = data.getStringExtra("item_Identifier");
		final String url = data.getStringExtra("target");
		final ResultReceiver receiver = data.getParcelableExtra("result_receiver");
		// Missing counts default to 0, so an intent without bytes_completed sends the whole file.
		final long total = data.getLongExtra("bytes_total", 0);
		final long startPosition = data.getLongExtra("bytes_completed", 0);
		final long rangeStop = total - 1;
		final Bundle progressResult = new Bundle();
		progressResult.putLong("bytes_total", total);
		progressResult.putLong("bytes_completed", startPosition);

		// The status extra must hold the name of an UploadStatus constant, or valueOf throws.
		UploadStatus status = UploadStatus.valueOf(data.getStringExtra("status"));

		Timer timer = null;
		FileInputStream fis = null;
		HttpClient httpclient = null;
		try {
			fis = new FileInputStream(file);
			fis.skip(startPosition);
			// With total 1000 and start 400, the entity is 600 bytes and RESUMED sends "bytes
			// 400-999/1000".
			final InputStreamEntity reqEntity = new InputStreamEntity(fis, total - startPosition);
			final ProgressEntity progressEntity = new ProgressEntity(reqEntity, new ProgressCallback() {

				@Override
				public void onBytesTransferred(long bytesTransferred) {
					// Locked because the timer thread copies this Bundle while the upload thread
					// writes it.
					synchronized (progressResult) {
						progressResult.putLong("bytes_completed", startPosition + bytesTransferred);
					}
				}

				@Override
				public void onSuccess(Object result) {
				}

				@Override
				public void onFailure(Exception e) {
				}
			});
			final HttpPut httpPut = new HttpPut(url);

			httpPut.setHeader("Authorization", "Bearer " + accessToken);
			httpPut.setHeader("ETag", assetId);
			httpPut.setHeader("Content-Disposition", String.format("name=\"%s\"; filename=\"%s\"", "asset_data", name));
			switch (status) {
				case INTIAL:
					httpPut.setHeader("Content-Type", "application/octet-stream");
					break;
				case STARTED:
					httpPut.setHeader("Content-Range", String.format("bytes */%d", total));
					break;
				case RESUMED:
					httpPut.setHeader("Content-Range", String.format("bytes %d-%d/%d", startPosition, rangeStop, total));
				default:
					break;
			}

			httpPut.setEntity(progressEntity);
			httpclient = new DefaultHttpClient();
			// One client is built per intent and its connections are shut down in finally.
			receiver.send(STATUS_RUNNING, new Bundle());
			timer = new Timer();
			TimerTask progressCheckerTimerTask = new TimerTask() {
				@Override
				public void run() {
					// The receiver gets a copy, as the upload thread goes on writing progressResult.
					synchronized (progressResult) {
						receiver.send(PROGRESS, new Bundle(progressResult));
					}
				}
			};
			final long progressTaskInterval = 300;
			// First report after 300 ms, then every 300 ms until cancelled.
			timer.schedule(progressCheckerTimerTask, progressTaskInterval, progressTaskInterval);
			final HttpResponse response = httpclient.execute(httpPut);
			final int statusCode = response.getStatusLine().getStatusCode();
			final String responseString = HttpApi.readResponse(response);
			// Cancelled only after the body is read, so no new progress reports are scheduled
			// after RESPONSE is sent.
			timer.cancel();
			timer.purge();

			final Bundle resultBundle = new Bundle();
			resultBundle.putInt("status_code", statusCode);
			resultBundle.putString("response", responseString);
			receiver.send(RESPONSE, resultBundle);
		} catch (Exception e) {
			// Stop the progress reports of the failed request
			if (timer != null) {
				timer.cancel();
			}
			e.printStackTrace();
			final Bundle resultData = new Bundle();
			resultData.putString("error", e.getMessage());
			receiver.send(ERROR, resultData);
		} finally {
			// The entity closes the stream once written; a request that fails before that leaves it
			// open.
			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException e1) {
				}
			}
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}
	}

	public interface UploadServiceCallback {
		public void onResponse(final int statusCode, final String responseString);

		public void onProgress(final long transferredBytes);

		public void onError(final Exception e);
	}
}
