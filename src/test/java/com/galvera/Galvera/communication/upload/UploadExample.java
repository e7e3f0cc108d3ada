/*
 * Runs a real upload against a local UploadServer under Robolectric, where nothing starts services
 * or drains the main Looper on its own. Events prints each listener call and keeps it as a string,
 * and host polls that list. host takes the system's place: it idles the main Looper, which
 * delivers HTTP results and receiver reports, and builds each started UploadService by hand.
 * UploadSessionTest reuses Events and host.
 */
package com.galvera.Galvera.communication.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvera.Galvera.communication.ActivityProvider;
import com.galvera.Galvera.communication.http.HttpApi;
import com.galvera.Galvera.core.recording.ContentType;
import com.galvera.Galvera.core.recording.RecordingSession;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.UploadServer;

/**
 * Does the host app's part: uploads the files of -Dfiles=TYPE=path,... to the stand-in upload API,
 * printing each event, then prints where the server stored each file.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

	/** Records each event as "event identifier" and prints it with the item's status and the session's progress. */
	static final class Events extends ArrayList<String> implements UploadListener {
		private void record(final String event, final UploadItem item, final UploadSession session) {
			// Item events become "event identifier", such as "onItemUploadCompleted screen", so a
			// caller can wait for one item. Session events stay as the bare event name.
			final String line = item == null ? event : event + " " + item.item.identifier;
			System.out.println(line + (item == null ? "" : " " + item.status) + " progress " + session.getProgress());
			add(line);
		}

		@Override
		public void onItemUploadProgress(final UploadItem item) {
			record("onItemUploadProgress", item, item.session);
		}

		@Override
		public void onItemUploadFailed(final UploadItem item, final Exception e) {
			record("onItemUploadFailed", item, item.session);
		}

		@Override
		public void onItemUploadCompleted(final UploadItem item) {
			record("onItemUploadCompleted", item, item.session);
		}

		@Override
		public void onUploadSessionReceived(final UploadSession session) {
			record("onUploadSessionReceived", null, session);
		}

		@Override
		public void onUploadStarted(final UploadSession session) {
			record("onUploadStarted", null, session);
		}

		@Override
		public void onUploadProgress(final UploadSession session) {
			record("onUploadProgress", null, session);
		}

		@Override
		public void onUploadFailed(final UploadSession session, final Exception e) {
			record("onUploadFailed", null, session);
		}

		@Override
		public void onUploadCompleted(final UploadSession session) {
			record("onUploadCompleted", null, session);
		}
	}

	/**
	 * Does what Android does: runs the main Looper and each UploadService that was started, until
	 * an event of ends is recorded (true) or the time runs out (false).
	 */
	static boolean host(final Events events, final long timeoutMillis, final String... ends) throws InterruptedException {
		// The deadline uses wall-clock time because HttpApi's worker threads run in real time and
		// are not tied to Robolectric's clock.
		final long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline) {
			// Runs every task posted to the main thread, including HttpApi's result posts and the
			// service receivers' reports.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Robolectric only records startService calls, so each recorded intent is run here by
			// building the service and calling onStartCommand with flags 0 and startId 1. The loop
			// repeats until no intent is left.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
			}
			for (String end : ends) {
				// With no ends given, host never matches and simply runs until the timeout, then
				// returns false.
				if (events.contains(end)) return true;
			}
			// Gives the HTTP threads time to finish before the next round.
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void upload() throws Exception {
		ShadowLog.stream = System.out;
		final UploadServer server = new UploadServer(new File(System.getProperty("uploads", "target/uploads")));
		HttpApi.baseUrl = server.getBaseUrl();
		HttpApi.accessToken = "example-token";
		// Set before any session starts, because starting an item's service needs an activity.
		ActivityProvider.setActivity(Robolectric.buildActivity(Activity.class).setup().get());

		final RecordingSession recording = new RecordingSession("example-" + System.currentTimeMillis());
		// The property looks like SCREEN=/a.mp4,MICROPHONE=/b.m4a, and each type must be an exact
		// enum name. Splitting with a limit of 2 keeps any '=' inside a path.
		for (String file : System.getProperty("files", "").split(",")) {
			final String[] typeAndPath = file.split("=", 2);
			final ContentType type = ContentType.valueOf(typeAndPath[0]);
			// Several files of one type pile up in order, but requestFile only ever hands out the
			// first one.
			if (!recording.filesByType.containsKey(type)) recording.filesByType.put(type, new ArrayList<String>());
			recording.filesByType.get(type).add(typeAndPath[1]);
		}
		final Events events = new Events();
		UploadManager.addListener(events);
		recording.uploadSession.start();
		// The result is ignored, so the report below prints after completion, after any failure,
		// or after two minutes.
		host(events, 120000, "onUploadCompleted", "onUploadFailed", "onItemUploadFailed");
		for (UploadItem item : recording.uploadSession.items) {
			// Prints where the server would keep the file, whether or not it was written.
			System.out.println(item.item + " " + item.status + ": " + server.getFile(recording.id, item.item.identifier));
		}
		server.stop();
	}
}
