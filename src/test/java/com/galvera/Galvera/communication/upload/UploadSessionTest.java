/*
 * Tests UploadSession and UploadManager end to end against an UploadServer in a temporary folder,
 * driving the main Looper and started services through UploadExample.host. Before each test, setUp
 * points HttpApi at a new server and sets a fresh activity. After each test, tearDown removes the
 * Events listener from UploadManager and stops the server. The helpers write seeded random files,
 * build recordings with one path per type, and read back what the server stored. The tests cover
 * the full flow, progress order, retry waits, error replies, resuming from saved JSON, and which
 * files a recording uploads.
 */
package com.galvera.Galvera.communication.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvera.Galvera.communication.ActivityProvider;
import com.galvera.Galvera.communication.http.HttpApi;
import com.galvera.Galvera.communication.upload.UploadExample.Events;
import com.galvera.Galvera.communication.upload.UploadSession.UploadStatus;
import com.galvera.Galvera.core.recording.ContentType;
import com.galvera.Galvera.core.recording.RecordingSession;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadSessionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private UploadServer server;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		server = new UploadServer(folder.newFolder("server"));
		HttpApi.baseUrl = server.getBaseUrl();
		HttpApi.accessToken = "test-token";
		ActivityProvider.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@After
	public void tearDown() {
		UploadManager.removeListener(events);
		server.stop();
	}

	private byte[] file(final String name, final int size) throws Exception {
		final byte[] bytes = new byte[size];
		// Seeding with the size makes each file's bytes the same on every run. The returned copy
		// is what the stored file is compared against.
		new Random(size).nextBytes(bytes);
		Files.write(new File(folder.getRoot(), name).toPath(), bytes);
		return bytes;
	}

	private RecordingSession recording(final String id, final Object... typesAndNames) {
		final RecordingSession recording = new RecordingSession(id);
		for (int i = 0; i < typesAndNames.length; i += 2) {
			// The file need not exist yet; the retry test writes late.mp4 only after the upload
			// has started.
			final String path = new File(folder.getRoot(), (String) typesAndNames[i + 1]).getPath();
			// Arguments alternate between a type and a file name. A repeated type replaces its
			// earlier one-element list.
			recording.filesByType.put((ContentType) typesAndNames[i], new ArrayList<String>(Collections.singletonList(path)));
		}
		return recording;
	}

	private byte[] stored(final String id, final ContentType type) throws Exception {
		return Files.readAllBytes(server.getFile(id, type.identifier).toPath());
	}

	@Test
	public void uploadsEveryFileOfARecording() throws Exception {
		final byte[] screen = file("screen.mp4", 400000);
		final byte[] thumbnail = file("t.png", 3000);
		final byte[] camera = file("camera.m4a", 200000);
		// This file is written and set as MICROPHONE, yet the check below expects only screen,
		// thumbnail and camera in the session's files.
		file("mic.m4a", 100);
		final RecordingSession recording = recording("upload", ContentType.SCREEN, "screen.mp4", ContentType.THUMBNAIL, "t.png", ContentType.CAMERA, "camera.m4a", ContentType.MICROPHONE, "mic.m4a");
		UploadManager.addListener(events);

		recording.uploadSession.start();
		assertTrue(UploadExample.host(events, 30000, "onUploadCompleted"));

		// The start event is expected before the session POST's answer arrives.
		assertEquals(Arrays.asList("onUploadStarted", "onUploadSessionReceived"), events.subList(0, 2));
		assertEquals(1, Collections.frequency(events, "onUploadCompleted"));
		// sessionData is the POST's answer, and the server echoes the files array in the order it
		// was posted.
		assertEquals("[\"screen\",\"thumbnail\",\"camera\"]", recording.uploadSession.sessionData.toJson().getJSONArray("files").toString());
		for (UploadItem item : recording.uploadSession.items) {
			assertEquals(UploadStatus.COMPLETED, item.status);
			// Each item's response is the JSON answer to its file PUT, which names the identifier
			// the server stored.
			assertEquals(item.item.identifier, item.response.getString("identifier"));
		}
		assertArrayEquals(screen, stored("upload", ContentType.SCREEN));
		assertArrayEquals(thumbnail, stored("upload", ContentType.THUMBNAIL));
		assertArrayEquals(camera, stored("upload", ContentType.CAMERA));
	}

	@Test
	public void itemProgressReachesListenersBeforeSessionProgress() throws Exception {
		final RecordingSession recording = recording("progress");
		// org.json accepts unquoted keys and values. The item is built from JSON alone, because
		// this recording has no files.
		recording.uploadSession.fromJson(new JSONObject("{status: UPLOADING, upload_items: [{status: UPLOADING, item_identifier: SCREEN}]}"));
		final UploadItem item = recording.uploadSession.items.get(0);
		UploadManager.addListener(events);

		item.onProgress(250);
		assertEquals(Arrays.asList("onItemUploadProgress screen", "onUploadProgress"), events);
		// totalBytes is still unknown (0), so the test expects progress 0 rather than a division
		// by zero.
		assertEquals(0, recording.uploadSession.getProgress(), 0);

		item.totalBytes = 1000;
		assertEquals(250, recording.uploadSession.getBytesUploaded());
		// 250 bytes out of 1000 gives 0.25.
		assertEquals(0.25, recording.uploadSession.getProgress(), 0);
	}

	@Test
	public void failedTransfersRetryWithGrowingWaitsThenFail() throws Exception {
		final RecordingSession recording = recording("retry", ContentType.SCREEN, "late.mp4", ContentType.MICROPHONE, "missing.m4a");
		UploadManager.addListener(events);
		ShadowLog.clear();

		recording.uploadSession.start();
		// With no ends, host runs the full second, so the first attempts fail before late.mp4
		// exists.
		UploadExample.host(events, 1000);
		final byte[] screen = file("late.mp4", 50000);
		// The microphone's waits of 2, 4, 8, 16 and 32 seconds add up to 62 seconds, within the 90
		// allowed.
		assertTrue(UploadExample.host(events, 90000, "onItemUploadFailed microphone"));

		assertTrue(events.contains("onItemUploadCompleted screen"));
		assertArrayEquals(screen, stored("retry", ContentType.SCREEN));
		assertEquals(UploadStatus.FAILED, recording.uploadSession.items.get(1).status);
		final String logs = ShadowLog.getLogsForTag("Galvera").toString();
		// The wait doubles from 2 to 32, so five log lines are expected, each holding the file's
		// error message and its delay.
		for (int wait = 2; wait <= 32; wait *= 2) {
			assertTrue(logs.contains("missing.m4a (No such file or directory)! Retrying in " + wait + " seconds"));
		}
	}

	/** The server loses the session's folder after the session is posted, so it answers the upload with an error. */
	@Test
	public void uploadAnsweredWithAnErrorIsRetriedAfterAWait() throws Exception {
		file("screen.mp4", 1000);
		final RecordingSession recording = recording("refused", ContentType.SCREEN, "screen.mp4");
		ShadowLog.clear();
		recording.uploadSession.start();
		// Spins until the POST's answer is stored. The item's service has been started but will
		// not run until host is called.
		while (recording.uploadSession.sessionData == null) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The empty identifier names the session folder itself. Deleting it succeeds only if it is
		// empty, which shows no bytes have arrived yet. The server's next attempt to open a file
		// there fails, and it answers 400.
		assertTrue(server.getFile("refused", "").delete());
		UploadExample.host(events, 1000);

		final String logs = ShadowLog.getLogsForTag("Galvera").toString();
		assertTrue(logs.contains("Retrying in 2 seconds"));
		// One second allows the first failure and its 2-second wait to be logged, but no second
		// attempt.
		assertFalse(logs.contains("Retrying in 4 seconds"));
	}

	@Test
	public void restoredItemSendsOnlyWhatTheServerLacks() throws Exception {
		final byte[] screen = file("screen.mp4", 300000);
		final RecordingSession recording = recording("resume", ContentType.SCREEN, "screen.mp4");
		// The folder is made by hand because no POST has created it yet, and the server already
		// holds the first 120000 bytes.
		server.getFile("resume", "").mkdirs();
		Files.write(server.getFile("resume", "screen").toPath(), Arrays.copyOf(screen, 120000));
		// RESUMED with total_bytes set, so the item should ask the server how much it holds before
		// sending.
		recording.uploadSession.fromJson(new JSONObject("{status: RESUMED, upload_items: [{status: RESUMED, item_identifier: SCREEN, total_bytes: 300000}]}"));
		UploadManager.addListener(events);

		recording.uploadSession.start();
		assertTrue(UploadExample.host(events, 30000, "onUploadCompleted"));

		// A full match needs the remaining bytes written at offset 120000, since the server seeks
		// to the Content-Range start.
		assertArrayEquals(screen, stored("resume", ContentType.SCREEN));
	}

	@Test
	public void sessionSavedMidUploadIsRestoredAndCompleted() throws Exception {
		final byte[] screen = file("screen.mp4", 200000);
		final byte[] audio = file("mic.m4a", 80000);
		final RecordingSession first = recording("saved", ContentType.SCREEN, "screen.mp4", ContentType.MICROPHONE, "mic.m4a");
		UploadManager.addListener(events);
		first.uploadSession.start();
		while (first.uploadSession.sessionData == null) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The app stops once the screen is sent: the microphone's service never runs, and the server
		// holds none of its bytes, so its restored item is answered bytes=0-0 and sends from byte 0.
		final Intent screenUpload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Clearing drops the microphone's intent, so host never runs that service.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Robolectric.buildService(UploadService.class, screenUpload).create().startCommand(0, 1);
		assertTrue(UploadExample.host(events, 30000, "onItemUploadCompleted screen"));
		final JSONObject saved = first.uploadSession.toJson();
		// Saved JSON lists items in the same order as the recording, so index 0 is the screen and
		// index 1 is the microphone.
		assertEquals("COMPLETED", saved.getJSONArray("upload_items").getJSONObject(0).getString("status"));
		assertEquals("RESUMED", saved.getJSONArray("upload_items").getJSONObject(1).getString("status"));

		final RecordingSession second = recording("saved", ContentType.SCREEN, "screen.mp4", ContentType.MICROPHONE, "mic.m4a");
		// Going through a string keeps the second session from sharing JSON objects with the
		// first.
		second.uploadSession.fromJson(new JSONObject(saved.toString()));
		assertNotNull(second.uploadSession.sessionData);
		// A copy taken before start; start is expected to keep these restored items rather than
		// build new ones.
		final ArrayList<UploadItem> restored = new ArrayList<UploadItem>(second.uploadSession.items);
		// Clearing the list stops earlier events from satisfying host's wait for the second
		// session.
		events.clear();
		second.uploadSession.start();
		assertTrue(UploadExample.host(events, 30000, "onUploadCompleted"));

		assertEquals(restored, second.uploadSession.items);
		assertArrayEquals(screen, stored("saved", ContentType.SCREEN));
		assertArrayEquals(audio, stored("saved", ContentType.MICROPHONE));
	}

	@Test
	public void managerListenersReachEverySessionUntilRemovedOrReset() throws Exception {
		// This session is created before the listener is added, and it is still expected to hear
		// it.
		final RecordingSession before = recording("before");
		UploadManager.addListener(events);
		final RecordingSession after = recording("after");
		final JSONObject saved = new JSONObject("{status: UPLOADING, upload_items: [{status: UPLOADING, item_identifier: CAMERA}]}");
		before.uploadSession.fromJson(saved);
		after.uploadSession.fromJson(saved);

		before.uploadSession.items.get(0).onProgress(1);
		after.uploadSession.items.get(0).onProgress(1);
		// 4 events: each session reports item progress and then session progress.
		assertEquals(4, events.size());

		UploadManager.removeListener(events);
		before.uploadSession.items.get(0).onProgress(2);
		after.uploadSession.items.get(0).onProgress(2);
		UploadManager.addListener(events);
		after.uploadSession.reset();
		after.uploadSession.items.get(0).onProgress(3);
		// Still 4: the updates at 2 ran with no listener, and after reset the re-added listener is
		// expected not to reach "after", although its one item remains.
		assertEquals(4, events.size());
		assertEquals(1, after.uploadSession.items.size());
	}

	/**
	 * Starts the recording, waits for the session to fail, and returns the identifiers of the
	 * items it chose.
	 */
	private String failedPostItems(final RecordingSession recording) throws Exception {
		events.clear();
		recording.uploadSession.start();
		assertTrue(UploadExample.host(events, 30000, "onUploadFailed"));
		final ArrayList<String> identifiers = new ArrayList<String>();
		for (UploadItem item : recording.uploadSession.items) {
			identifiers.add(item.item.identifier);
		}
		return identifiers.toString();
	}

	/** The stand-in is stopped, so each session POST gets no answer. */
	@Test
	public void trimmedVideoPairsWithTrimmedAudioAndNoVideoMeansAudioAlone() throws Exception {
		// With the server stopped, each session POST fails with an exception, so failedPostItems'
		// wait ends.
		server.stop();
		UploadManager.addListener(events);
		// The trimmed screen is expected to win over SCREEN, CAMERA to be dropped, and trimmed
		// microphone audio plus the thumbnail to be kept, in the order video, thumbnail, audio.
		assertEquals("[screen_trimmed, thumbnail, microphone_trimmed]", failedPostItems(recording("trimmed", ContentType.SCREEN_TRIMMED, "s", ContentType.SCREEN, "s", ContentType.CAMERA, "c", ContentType.MICROPHONE_TRIMMED, "m", ContentType.THUMBNAIL, "t")));
		// With no screen video, only the camera file is expected, leaving out the microphone and
		// thumbnail.
		assertEquals("[camera]", failedPostItems(recording("audio", ContentType.CAMERA, "c", ContentType.MICROPHONE, "m", ContentType.THUMBNAIL, "t")));
	}
}
