/*
 * Tests the shared DownloadEntry against the APK that AppHost.serve hosts before each test. A
 * LaodCallBack turns each callback into a short string in events, and runUntil waits until a given
 * string appears. record() reads this download's row from the Downloads provider, and pausedWith
 * leaves a paused download with a chosen saved count and file size. The tests cover how statuses
 * map to callbacks, resuming or restarting, deleting, HTTP errors, a newer APK already at the
 * target, the retry alarm for an unreachable host, and a size beyond the free space.
 */
package com.jalvalia.yxq.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.jalvalia.yxq.downloads.Downloads;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import host.AppHost;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadEntryTest {
	private static final String URL = "http://down.gamehost.example" + GameServer.APK_PATH;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * start() calls initLoader on this instance again before each test.
	 */
	private final DownloadEntry entry = DownloadEntry.getInstance();
	private final List<String> events = new ArrayList<String>();
	/**
	 * The recorded strings are 'progress ' plus the status, 'pause', 'success', and 'fail ' plus
	 * the reason, so tests can assert on an exact sequence.
	 */
	private final LaodCallBack callback = new LaodCallBack() {
		public void onLoadPause(String url) {
			events.add("pause");
		}

		public void onLoadSucess(String url) {
			events.add("success");
		}

		public void onLoadProgress(String url, int status, long currentBytes, long totalBytes) {
			events.add("progress " + status);
		}

		public void onLoadFail(String url, int reason) {
			events.add("fail " + reason);
		}
	};
	private String dir;
	private File file;

	@Before
	public void start() throws Exception {
		AppHost.serve();
		entry.initLoader(context, "com.jalvalia.xyzj.uc");
		dir = Environment.getExternalStorageDirectory() + "/games/";
		// dir ends in '/', and dropping APK_PATH's leading '/' puts the file directly in it.
		file = new File(dir, GameServer.APK_PATH.substring(1));
	}

	private boolean runUntil(String event) throws Exception {
		return AppHost.runUntil(() -> events.contains(event));
	}

	/**
	 * This returns every download row whose url column equals URL, and callers close the cursor.
	 */
	private Cursor record() {
		return context.getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null, "url=?",
				new String[] { URL }, null);
	}

	/** Leaves a paused download of URL whose record holds saved bytes and whose file holds fileBytes. */
	private void pausedWith(long saved, int fileBytes) throws Exception {
		// Pausing right after starting leaves a provider row for a download that stopped early.
		entry.startDownload(context, URL, dir, true, callback);
		entry.pauseLoading(context, URL);
		file.getParentFile().mkdirs();
		// The partial file is overwritten with fileBytes zero bytes, so any kept prefix later
		// shows up as zeros.
		Files.write(file.toPath(), new byte[fileBytes]);
		ContentValues values = new ContentValues();
		values.put("current_bytes", saved);
		// With no selection this update sets current_bytes to saved on every row in the provider.
		context.getContentResolver().update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values, null, null);
		assertTrue(runUntil("pause"));
	}

	@Test
	public void downloadSavesTheUrlIntoTheDirectoryAndCallsBack() throws Exception {
		entry.startDownload(context, URL, dir, true, callback);
		assertTrue(runUntil("success"));
		// 192 is the status of a running download, and at least one progress callback must have
		// carried it.
		assertTrue(events.contains("progress 192"));
		assertArrayEquals(AppHost.APK, Files.readAllBytes(file.toPath()));
		try (Cursor record = record()) {
			record.moveToFirst();
			// 204 is the stored status of the finished download, the same status that the mapping
			// test turns into success.
			assertEquals(204, record.getInt(record.getColumnIndexOrThrow("status")));
		}
	}

	@Test
	public void statusesMapToTheCallbacks() {
		entry.startDownload(context, URL, dir, true, callback);
		// The expected sequence is: 190 adds nothing, 192 adds 'progress 192', each of 193 to 196
		// adds 'pause', 404 adds 'fail 404', and 200 after it adds nothing.
		for (int status : new int[] { 190, 192, 193, 194, 195, 196, 404, 200 }) {
			entry.notifyDatasetChanged(URL, status, 1, 2);
		}
		// The callback is given again before the last two statuses: 204 adds 'success' and 499
		// adds nothing.
		entry.startDownload(context, URL, dir, true, callback);
		entry.notifyDatasetChanged(URL, 204, 2, 2);
		entry.notifyDatasetChanged(URL, 499, 2, 2);
		assertEquals(Arrays.asList("progress 192", "pause", "pause", "pause", "pause", "fail 404", "success"), events);
	}

	@Test
	public void aPausedDownloadResumesWhereItsSavedBytesEnd() throws Exception {
		pausedWith(1000, 1000);
		entry.startDownload(context, URL, dir, true, callback);
		assertTrue(runUntil("success"));
		byte[] expected = AppHost.APK.clone();
		// The first 1000 bytes stay as the zeros that pausedWith wrote, and the rest come from the
		// server starting at byte 1000.
		Arrays.fill(expected, 0, 1000, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aPausedDownloadWhoseFileLostBytesStartsOver() throws Exception {
		// The record claims 1000 bytes but the file holds only 500, so the whole APK is fetched
		// again and the zeros are replaced.
		pausedWith(1000, 500);
		entry.startDownload(context, URL, dir, true, callback);
		assertTrue(runUntil("success"));
		assertArrayEquals(AppHost.APK, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void deleteCacheRemovesTheRecordAndItsFile() throws Exception {
		pausedWith(1000, 1000);
		entry.deleteCache(context, URL);
		assertFalse(file.exists());
		try (Cursor record = record()) {
			assertEquals(0, record.getCount());
		}
	}

	@Test
	public void anErrorAnswerFailsWithItsCode() throws Exception {
		String missing = "http://down.gamehost.example/missing.apk";
		entry.startDownload(context, missing, dir, true, callback);
		assertTrue(runUntil("fail 404"));
		events.clear();
		// events was cleared first, so only the retry's own 404 can satisfy the wait.
		entry.reloadAfterFailed(context, missing, true, callback);
		assertTrue(runUntil("fail 404"));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"jalvalia").isDirectory());
	}

	@Test
	public void aNewerApkAtTheTargetIsInstalledInstead() throws Exception {
		file.getParentFile().mkdirs();
		// target/newer.apk must already exist and is placed at the download's target path.
		Files.copy(new File("target/newer.apk").toPath(), file.toPath());
		entry.startDownload(context, URL, dir, true, callback);
		// This is checked without waiting, so success must be reported inside startDownload with
		// no progress at all.
		assertEquals(Arrays.asList("success"), events);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(file.getPath(), install.getData().getPath());
	}

	@Test
	public void anUnreachableServerWaitsForTheRetryThatItsAlarmStarts() throws Exception {
		entry.startDownload(context, "http://unreachable.example/a.apk", dir, true, callback);
		// An unreachable host is reported as a pause, not as a failure.
		assertTrue(runUntil("pause"));
		ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
		assertTrue(AppHost.runUntil(() -> alarms.peekNextScheduledAlarm() != null));
		// Clearing the record means the next started service can only come from the alarm.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		alarms.getNextScheduledAlarm().operation.send();
		// Idling the main looper delivers whatever the fired PendingIntent sent.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void anApkLargerThanTheFreeSpaceFailsWith498() throws Exception {
		// Port 0 lets the system choose a free loopback port, which is read back below to build
		// the URL.
		HttpServer huge = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		huge.createContext("/", exchange -> {
			// The header declares 1L << 50 = 1,125,899,906,842,624 bytes but no body is sent,
			// because only the declared length is under test.
			exchange.sendResponseHeaders(200, 1L << 50);
			exchange.close();
		});
		huge.start();
		try {
			String url = "http://127.0.0.1:" + huge.getAddress().getPort() + "/huge.apk";
			entry.startDownload(context, url, dir, true, callback);
			assertTrue(runUntil("fail 498"));
		} finally {
			// The server is stopped in the finally block so that a failed assertion still frees
			// its port.
			huge.stop(0);
		}
	}
}
