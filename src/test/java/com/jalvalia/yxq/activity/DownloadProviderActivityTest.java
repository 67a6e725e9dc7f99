/*
 * Drives the download screen the way a user reaches it: each test opens MainActivity, clicks its
 * download button and builds DownloadProviderActivity from the intent that click started, with the
 * URL field filled in. AppHost.serve runs before each test to host the APK that the assertions
 * compare against. The tests follow progress through the status TextView, whose text they expect
 * to become the name of a callback such as onLoadSucess or onLoadPause. AppHost.runUntil waits on
 * a condition, and the tests assert on its boolean result.
 */
package com.jalvalia.yxq.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvalia.xyzj.uc.R;
import com.jalvalia.yxq.downloads.Downloads;
import com.jalvalia.yxq.entry.DownloadEntry;
import com.jalvalia.yxq.entry.DownloadManager;

import gameserver.GameServer;

import host.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadProviderActivityTest {
	/**
	 * GameServer.APK_PATH also names the file that the download writes under external storage, so
	 * the URL and the expected file stay in step.
	 */
	private static final String URL = "http://down.gamehost.example" + GameServer.APK_PATH;
	private DownloadProviderActivity screen;
	private TextView status;

	@Before
	public void serve() throws Exception {
		AppHost.serve();
	}

	/**
	 * This must run before screen or status is used, because it assigns both.
	 */
	private void open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_download).performClick();
		screen = Robolectric.buildActivity(DownloadProviderActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		EditText url = (EditText) screen.findViewById(R.id.id_url_input);
		url.setText(URL);
		status = (TextView) screen.findViewById(R.id.id_current_percentage);
	}

	/**
	 * Each check reads the view's current text, so stale text must be cleared first when the same
	 * text is expected a second time.
	 */
	private boolean statusBecomes(String text) throws Exception {
		return AppHost.runUntil(() -> text.equals(status.getText().toString()));
	}

	@Test
	public void startDownloadsShowingProgressAndDeleteRemovesIt() throws Exception {
		open();
		// The pending-download test passes this same authority to initLoader by hand.
		assertEquals("com.jalvalia.yxq.download", Downloads.AUTHORITY);
		// Deleting first removes any record or file left for this URL before the download starts.
		screen.findViewById(R.id.id_delete).performClick();
		screen.findViewById(R.id.id_start).performClick();
		assertTrue(statusBecomes("onLoadSucess"));
		// This is the dialog that start opened, and its percent label must end in '%' once the
		// download succeeds.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.id_download_percent)).getText().toString().endsWith("%"));
		// APK_PATH begins with '/', so this names a file inside the jalvalia directory.
		File file = new File(Environment.getExternalStorageDirectory(), "jalvalia" + GameServer.APK_PATH);
		assertArrayEquals(AppHost.APK, Files.readAllBytes(file.toPath()));
		screen.findViewById(R.id.id_delete).performClick();
		assertFalse(file.exists());
	}

	@Test
	public void pauseAndTheDialogsCancelPauseTheDownload() throws Exception {
		open();
		screen.findViewById(R.id.id_start).performClick();
		// The pause click comes straight after start, so the download is stopped while it is still
		// running.
		screen.findViewById(R.id.id_pause).performClick();
		assertTrue(statusBecomes("onLoadPause"));
		// Starting a paused download opens a dialog, and its cancel button must leave the download
		// paused and close the dialog.
		screen.findViewById(R.id.id_start).performClick();
		// Without this the wait below would pass at once on the onLoadPause already shown.
		status.setText("");
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.id_cancle).performClick();
		assertTrue(statusBecomes("onLoadPause"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void openingTheScreenGoesOnWithAPendingDownload() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// The screen is not open yet, so the loader is set up here before DownloadManager is used
		// directly.
		DownloadEntry.getInstance().initLoader(context, "com.jalvalia.yxq.download");
		File dir = new File(Environment.getExternalStorageDirectory(), "jalvalia");
		// The download is queued straight into the jalvalia directory, with no screen or click
		// involved.
		new DownloadManager(context.getContentResolver(), context.getPackageName()).enqueue(new DownloadManager.Request(
				Uri.parse(URL)).setDestinationInExternalPublicDir(dir.getPath(), "/").setIgnoreSizeLimt(1));
		// This empties Robolectric's record of service intents sent by the enqueue, so any start
		// that follows comes from opening the screen.
		shadowOf(context).clearStartedServices();
		open();
		File file = new File(dir, GameServer.APK_PATH);
		// Start is never clicked here, so the test waits for the file to reach the APK's full
		// length and then compares its bytes.
		assertTrue(AppHost.runUntil(() -> file.length() == AppHost.APK.length));
		assertArrayEquals(AppHost.APK, Files.readAllBytes(file.toPath()));
	}
}
