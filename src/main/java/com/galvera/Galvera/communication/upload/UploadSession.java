/*
 * Groups the upload items of one recording session and fans their events out to session listeners.
 * start() builds the items from the recording's files when none were restored, POSTs the session
 * description to /sessions and, once the server answers, uploads each unfinished item. All items
 * share one lazily created listener that forwards item events and raises session-level progress
 * and completion. toJson and fromJson save and restore status, items and server session data,
 * writing an in-flight UPLOADING state as RESUMED.
 */
package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.core.UploadSessionData;
import com.galvera.Galvera.core.recording.ContentType;
import com.galvera.Galvera.core.recording.RecordingSession;
import com.galvera.Galvera.communication.http.HttpApi;
import com.galvera.Galvera.communication.http.HttpApi.HttpMethod;
import com.galvera.Galvera.communication.http.ResponseCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadSession {
	/**
	 * Saved JSON stores these names and valueOf reads them back, so the spelling INTIAL must stay
	 * as it is.
	 */
	public enum UploadStatus {
		INTIAL, STARTED, UPLOADING, RESUMED, COMPLETED, FAILED
	}

	/**
	 * Package-visible so UploadManager can remove listeners directly.
	 */
	ArrayList<UploadListener> listeners = new ArrayList<UploadListener>();
	public ArrayList<UploadItem> items = new ArrayList<UploadItem>();
	public RecordingSession mediaSession;
	public UploadStatus status;
	public UploadSessionData sessionData;

	/**
	 * One instance serves every item of this session.
	 */
	private UploadListener itemListener = null;

	private UploadListener getItemListener() {
		if (itemListener == null) {
			itemListener = new UploadListener() {

				@Override
				public void onItemUploadProgress(UploadItem item) {
					for (UploadListener listener : listeners) {
						listener.onItemUploadProgress(item);
					}
					// Each item report also fires a session progress event, so listeners get
					// onUploadProgress as often as any running transfer reports.
					for (UploadListener listener : listeners) {
						listener.onUploadProgress(UploadSession.this);
					}
				}

				@Override
				public void onItemUploadFailed(UploadItem item, Exception e) {
					for (UploadListener listener : listeners) {
						listener.onItemUploadFailed(item, e);
					}
				}

				@Override
				public void onItemUploadCompleted(UploadItem item) {
					for (UploadListener listener : listeners) {
						listener.onItemUploadCompleted(item);
					}

					// With three items, two COMPLETED and one UPLOADING, nothing fires; only the
					// last item to finish raises onUploadCompleted, and a FAILED item keeps it
					// from firing.
					boolean completed = true;
					for (UploadItem currentItem : items) {
						completed = currentItem.status == UploadStatus.COMPLETED ? completed : false;
					}

					if (completed) {
						for (UploadListener listener : listeners) {
							listener.onUploadCompleted(UploadSession.this);
						}
					}
				}

				@Override
				public void onUploadSessionReceived(UploadSession session) {
					// Not used in this use case
				}

				@Override
				public void onUploadStarted(UploadSession session) {
					// Not used in this use case
				}

				@Override
				public void onUploadProgress(UploadSession session) {
					// Not used in this use case
				}

				@Override
				public void onUploadFailed(UploadSession session, Exception e) {
					// Not used in this use case
				}

				@Override
				public void onUploadCompleted(UploadSession session) {
					// Not used in this use case
				}
			};
		}
		return itemListener;
	}

	protected UploadSession(final RecordingSession session) {
		mediaSession = session;
		status = UploadStatus.INTIAL;
	}

	public final double getProgress() {
		double progress = 0;
		final long bytesTotal = getTotalBytes();
		final long bytesUploaded = getBytesUploaded();
		// With 300 of 1200 bytes the result is 0.25; a total of 0 gives 0 instead of dividing.
		if (bytesTotal != 0) progress = (double) bytesUploaded / bytesTotal;
		return progress;
	}

	public final void addListener(final UploadListener listener) {
		listeners.add(listener);
	}

	public final void fromJson(final JSONObject obj) {
		try {
			status = UploadStatus.valueOf(obj.getString("status"));
			final JSONArray uploadItems = obj.getJSONArray("upload_items");
			// Items are appended, so calling this on a session that already has items adds more; a
			// JSONException stops parsing, keeping items read so far and skipping session data.
			for (int i = 0; i < uploadItems.length(); i++) {
				final JSONObject item = uploadItems.getJSONObject(i);
				final UploadItem uploadItem = new UploadItem(this, item);
				uploadItem.listener = getItemListener();
				items.add(uploadItem);
			}

			if (obj.has("upload_session_data")) {
				sessionData = new UploadSessionData(obj.getJSONObject("upload_session_data"));
			}
		} catch (final JSONException e) {
		}
	}

	public final long getBytesUploaded() {
		long bytesUploaded = 0;
		for (UploadItem item : items) {
			bytesUploaded += item.bytesUploaded;
		}
		return bytesUploaded;
	}

	public final long getTotalBytes() {
		long totalBytes = 0;
		for (UploadItem item : items) {
			totalBytes += item.totalBytes;
		}
		return totalBytes;
	}

	public final void reset() {
		listeners.clear();
		for (UploadItem item : items) {
			// Items keep running but report to nothing; start() only sets the shared listener on
			// items it creates, so existing items stay detached.
			item.listener = null;
		}
	}

	public final void start() {
		status = UploadStatus.STARTED;
		for (UploadListener listener : listeners) {
			// Listeners hear of the start before the POST is sent.
			listener.onUploadStarted(this);
		}

		JSONObject sessionObj = new JSONObject();

		// Items are built only when none exist, so restored items are reused as they are.
		if (items.size() == 0) {
			ContentType audio = null;
			ContentType video = this.mediaSession.getVideoType();

			// Audio prefers the camera track, then the microphone track, using the trimmed types
			// when the video is the trimmed screen.
			if (video == ContentType.SCREEN_TRIMMED) {
				if (this.mediaSession.filesByType.containsKey(ContentType.CAMERA_TRIMMED) && this.mediaSession.getFiles(ContentType.CAMERA_TRIMMED).size() > 0) {
					audio = ContentType.CAMERA_TRIMMED;
				} else if (this.mediaSession.filesByType.containsKey(ContentType.MICROPHONE_TRIMMED) && this.mediaSession.getFiles(ContentType.MICROPHONE_TRIMMED).size() > 0) {
					audio = ContentType.MICROPHONE_TRIMMED;
				}

			} else {
				if (this.mediaSession.filesByType.containsKey(ContentType.CAMERA) && this.mediaSession.getFiles(ContentType.CAMERA).size() > 0) {
					audio = ContentType.CAMERA;
				} else if (this.mediaSession.filesByType.containsKey(ContentType.MICROPHONE) && this.mediaSession.getFiles(ContentType.MICROPHONE).size() > 0) {
					audio = ContentType.MICROPHONE;
				}
			}

			// A thumbnail is added only with a video, so items run video, thumbnail, audio; with
			// neither video nor audio the POST carries an empty file list.
			if (video != null) {
				UploadItem uploadVideoItem = new UploadItem(this, video);
				uploadVideoItem.listener = getItemListener();
				items.add(uploadVideoItem);

				if (this.mediaSession.getFiles(ContentType.THUMBNAIL).size() > 0) {
					UploadItem uploadThumbnailItem = new UploadItem(this, ContentType.THUMBNAIL);
					uploadThumbnailItem.listener = getItemListener();
					items.add(uploadThumbnailItem);
				}
			}

			if (audio != null) {
				UploadItem uploadAudioItem = new UploadItem(this, audio);
				uploadAudioItem.listener = getItemListener();
				items.add(uploadAudioItem);
			}
		}

		try {
			sessionObj.put("id", mediaSession.id);
			sessionObj.put("client_metadata", mediaSession.clientMetadata);
			sessionObj.put("developer_metadata", mediaSession.developerMetadata);

			final JSONArray files = new JSONArray();
			for (UploadItem item : items) {
				// The server learns each file by the same identifier each item later sends in its
				// upload URL.
				files.put(item.item.identifier);
			}

			sessionObj.put("files", files);
		} catch (final JSONException e1) {
		}

		HttpApi.request(HttpMethod.POST, "/sessions", sessionObj, new ResponseCallback() {

			@Override
			public void onSuccess(Object result) {
				JSONObject res = (JSONObject) result;
				sessionData = new UploadSessionData(res);
				for (UploadListener listener : listeners) {
					listener.onUploadSessionReceived(UploadSession.this);
				}

				// Uploads begin only after the server has answered the session POST and
				// sessionData is stored; items restored as COMPLETED are not sent again.
				for (UploadItem item : items) {
					if (item.status != UploadStatus.COMPLETED) item.upload();
				}
			}

			@Override
			public void onFailure(Exception e) {
				// On failure no item is started and the session status stays STARTED.
				for (UploadListener listener : listeners) {
					listener.onUploadFailed(UploadSession.this, e);
				}
			}

			@Override
			public void onBytesTransferred(long bytesTransferred) {
			}
		});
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

			final JSONArray uploadItems = new JSONArray();
			for (UploadItem item : items) {
				uploadItems.put(item.toJson());
			}
			obj.put("upload_items", uploadItems);

			if (sessionData != null) {
				obj.put("upload_session_data", sessionData.toJson());
			}
		} catch (final JSONException e) {
		}

		return obj;
	}
}
