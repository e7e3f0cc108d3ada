package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.core.recording.ContentType;
import com.galvera.Galvera.core.recording.ResultCallback;
import com.galvera.Galvera.core.TextUtils;
import com.galvera.Galvera.communication.http.HttpApi;
import com.galvera.Galvera.communication.http.HttpApi.HttpMethod;
import com.galvera.Galvera.communication.http.TransferListener;
import com.galvera.Galvera.communication.upload.UploadService.UploadServiceCallback;
import com.galvera.Galvera.communication.upload.UploadSession.UploadStatus;
import com.galvera.Galvera.util.Logger;

import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadItem implements TransferListener, UploadServiceCallback {
	public ContentType item;
	public UploadStatus status;
	public JSONObject response;
	/**
	 * Absolute offset in the file, taken from progress reports and from a 308 Range answer;
	 * upload() uses it as the start of the next Content-Range.
	 */
	public long bytesUploaded;
	/**
	 * Stays 0 until the file size is known; UploadSession sums it across items for overall
	 * progress.
	 */
	public long totalBytes;

	/**
	 * Counts failures over the item's whole life; nothing in this class resets it, so the limit is
	 * shared by all retries.
	 */
	private int retryCount;
	private final int maxRetries = 5;

	UploadSession session;
	UploadListener listener;

	protected UploadItem(final UploadSession session, final ContentType item) {
		this.session = session;
		this.item = item;
		this.status = UploadStatus.INTIAL;
		this.bytesUploaded = 0;
		this.totalBytes = 0;

		// totalBytes is set only when requestFile reports success; on failure the trace is printed
		// and the size stays 0.
		submit(new ResultCallback() {

			@Override
			public void onFailure(ContentType data, Exception e) {
				e.printStackTrace();
			}

			@Override
			public void onSuccess(ContentType data, String filePath) {
				totalBytes = TextUtils.getFileSize(filePath);
			}
		});
	}

	/**
	 * On a missing or bad field the catch is empty, leaving status or item null; bytesUploaded is not
	 * restored and starts at 0.
	 */
	protected UploadItem(final UploadSession session, final JSONObject obj) {
		this.session = session;
		try {
			status = UploadStatus.valueOf(obj.getString("status"));
			item = ContentType.valueOf(obj.getString("item_identifier"));
			totalBytes = obj.optLong("total_bytes");
		} catch (JSONException e) {
		}
	}

	private void beginUpload() {
		// Marked UPLOADING before handing off, so a toJson taken during the transfer records
		// RESUMED.
		status = UploadStatus.UPLOADING;
		UploadService.startUpload(this, this);
	}

	protected final String getUploadUrl() {
		// The item identifier goes in the query string and again in the Content-Disposition
		// filename.
		return "/sessions/" + session.mediaSession.id + "/files" + "?identifier=" + item.identifier;
	}

	/**
	 * Any status other than 200 puts the item in STARTED state and goes through retryUpload, so its
	 * waits and limit apply.
	 */
	@Override
	public final void onResponse(final int statusCode, final String responseString) {
		switch (statusCode) {
			case HttpStatus.SC_OK:
				status = UploadStatus.COMPLETED;
				try {
					response = new JSONObject(responseString);
				} catch (final JSONException e) {
				}
				if (listener != null) listener.onItemUploadCompleted(this);
				break;

			default:
				status = UploadStatus.STARTED;
				retryUpload(new Exception("HTTP " + statusCode + ": " + responseString));
				break;
		}
	}

	@Override
	public final void onBytesSent(final long transferredBytes) {
	}

	protected final void submit(final ResultCallback callback) {
		session.mediaSession.requestFile(item, callback);
	}

	@Override
	public final void retryUpload(final Exception e) {
		// Waits double from 2 seconds: counts 0 to 4 pass and give waits of 2, 4, 8, 16 and 32
		// seconds; the sixth failure sees 5, which is not below 5, and marks the item FAILED.
		if (retryCount++ < maxRetries) {
			Logger.log("Upload failed " + e.toString() + "! Retrying in " + Math.round(Math.pow(2, retryCount)) + " seconds");
			final java.util.Timer timer = new java.util.Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// A retry first asks the server how much it holds, then sends the rest.
					status = UploadStatus.STARTED;
					upload();
					timer.cancel();
				}
			};
			// Each retry gets its own Timer, cancelled once its task has run; the task calls
			// upload(), which reads the current status to choose headers.
			timer.schedule(timerTask, 1000 * Math.round(Math.pow(2, retryCount)));
		} else {
			status = UploadStatus.FAILED;
			if (listener != null) listener.onItemUploadFailed(this, e);
		}
	}

	@Override
	public final void handleHttpResponse(final Object result) {
		final HttpResponse response = (HttpResponse) result;
		final int statusCode = response.getStatusLine().getStatusCode();
		switch (statusCode) {
			case 308:
				// With "bytes=0-999" the part after "-" is 999 and bytesUploaded becomes 1000, the
				// next byte to send; an end of 0 leaves it at 0.
				final Header rangeHeader = response.getLastHeader("Range");
				if (rangeHeader != null) {
					final String value = rangeHeader.getValue();
					final String[] parts = value.split("-");
					bytesUploaded = Long.parseLong(parts[1]);
					if (bytesUploaded > 0) bytesUploaded++;

				}

				// Starts the transfer even without a Range header, keeping the earlier
				// bytesUploaded.
				beginUpload();

				break;

			// Any other code leaves the status unchanged and starts nothing.
			default:
		}
	}

	public final JSONObject toJson() {
		final JSONObject obj = new JSONObject();

		try {
			switch (status) {
				case UPLOADING:
					obj.put("status", UploadStatus.RESUMED.name());
					break;

				default:
					obj.put("status", status.name());
					break;
			}

			obj.put("item_identifier", item.name());
			obj.put("total_bytes", totalBytes);
		} catch (final JSONException e) {
		}

		return obj;
	}

	@Override
	public void onProgress(final long bytesUploaded) {
		// The service already adds the start offset, so the value replaces the count rather than
		// adding to it.
		this.bytesUploaded = bytesUploaded;
		if (listener != null) listener.onItemUploadProgress(this);
	}

	@Override
	public void onError(final Exception e) {
		retryUpload(e);
	}

	public final void upload() {
		if (status == UploadStatus.INTIAL) {
			beginUpload();
		} else {
			final HttpUriRequest request = HttpApi.createRequest(HttpMethod.PUT, getUploadUrl());
			final long rangeStart = bytesUploaded;
			// With bytesUploaded 400 and totalBytes 1000, RESUMED sends "bytes 400-999/1000".
			final long rangeStop = totalBytes - 1;

			request.setHeader("ETag", session.mediaSession.id);
			request.setHeader("Content-Disposition", String.format("name=\"%s\"; filename=\"%s\"", "asset_data", item.identifier));
			switch (status) {
				case INTIAL:
					request.setHeader("Content-Type", "application/octet-stream");
					break;
				case STARTED:
					request.setHeader("Content-Range", String.format("bytes */%d", totalBytes));
					break;
				case RESUMED:
					request.setHeader("Content-Range", String.format("bytes %d-%d/%d", rangeStart, rangeStop, totalBytes));
				default:
					break;
			}

			// The item itself is passed as the listener for the reply.
			HttpApi.execute(request, this);
		}
	}
}
