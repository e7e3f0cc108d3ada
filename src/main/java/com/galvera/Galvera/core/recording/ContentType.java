/*
 * Kinds of recorded file; identifier is the lowercase name, such as screen_trimmed.
 */
package com.galvera.Galvera.core.recording;

public enum ContentType {
	SCREEN, SCREEN_TRIMMED, CAMERA, CAMERA_TRIMMED, MICROPHONE, MICROPHONE_TRIMMED, THUMBNAIL;

	public final String identifier = name().toLowerCase();
}
