/*
 * Process-wide list that each RecordingSession adds itself to when constructed; getAll returns the
 * list itself.
 */
package com.galvera.Galvera.core.recording;

import java.util.ArrayList;

public final class RecordingSessions {
	private static final ArrayList<RecordingSession> sessions = new ArrayList<RecordingSession>();

	public static ArrayList<RecordingSession> getAll() {
		return sessions;
	}
}
