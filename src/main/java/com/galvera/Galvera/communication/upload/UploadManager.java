/*
 * Keeps a process-wide list of upload listeners and attaches each to every upload session: a new
 * session gets the whole list when created, and adding or removing a listener also updates the
 * sessions already held by recording sessions.
 */
package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.core.recording.RecordingSession;
import com.galvera.Galvera.core.recording.RecordingSessions;

import java.util.ArrayList;

public final class UploadManager {

	private static ArrayList<UploadListener> listeners = new ArrayList<UploadListener>();

	public static UploadSession createSession(final RecordingSession session) {
		final UploadSession uploadSession = new UploadSession(session);
		for (UploadListener listener : listeners) {
			uploadSession.addListener(listener);
		}
		return uploadSession;
	}

	private static ArrayList<UploadSession> getSessions() {
		// Gathered fresh on each call from all recording sessions, not kept here.
		final ArrayList<UploadSession> sessions = new ArrayList<UploadSession>();
		for (RecordingSession media : RecordingSessions.getAll()) {
			sessions.add(media.uploadSession);
		}
		return sessions;
	}

	public static void addListener(final UploadListener listener) {
		listeners.add(listener);
		for (UploadSession session : getSessions()) {
			session.addListener(listener);
		}
	}

	public static void removeListener(final UploadListener listener) {
		// ArrayList.remove drops only the first match, so a listener added twice stays attached
		// once.
		listeners.remove(listener);
		for (UploadSession session : getSessions()) {
			session.listeners.remove(listener);
		}
	}
}
