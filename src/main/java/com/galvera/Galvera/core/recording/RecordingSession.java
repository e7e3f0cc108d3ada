/*
 * Holds one recording's id, metadata and file paths keyed by content type. Building one creates
 * its UploadSession and adds it to the RecordingSessions list. getFiles gives an empty list for a
 * type with no entry. getVideoType prefers trimmed screen video over untrimmed. requestFile
 * answers its callback at once, with the first path of the type or a FileNotFoundException.
 */
package com.galvera.Galvera.core.recording;

import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.communication.upload.UploadSession;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class RecordingSession {
	public String id;
	public JSONObject clientMetadata = new JSONObject();
	public JSONObject developerMetadata = new JSONObject();
	public HashMap<ContentType, ArrayList<String>> filesByType = new HashMap<ContentType, ArrayList<String>>();
	public UploadSession uploadSession;

	public RecordingSession(final String id) {
		this.id = id;
		// The field initializers have already run and id is set, so createSession sees this
		// session with its id but with filesByType still empty.
		uploadSession = UploadManager.createSession(this);
		RecordingSessions.getAll().add(this);
	}

	public final ArrayList<String> getFiles(final ContentType type) {
		final ArrayList<String> files = filesByType.get(type);
		return files != null ? files : new ArrayList<String>();
	}

	public final ContentType getVideoType() {
		if (getFiles(ContentType.SCREEN_TRIMMED).size() > 0) return ContentType.SCREEN_TRIMMED;
		if (getFiles(ContentType.SCREEN).size() > 0) return ContentType.SCREEN;
		return null;
	}

	public final void requestFile(final ContentType type, final ResultCallback callback) {
		final ArrayList<String> files = getFiles(type);
		if (files.size() > 0) {
			callback.onSuccess(type, files.get(0));
		} else {
			callback.onFailure(type, new FileNotFoundException("No " + type.identifier + " file"));
		}
	}
}
