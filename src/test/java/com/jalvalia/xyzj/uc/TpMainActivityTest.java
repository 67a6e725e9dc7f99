/*
 * Checks TpMainActivity's player wiring, device facts, exit flow, memory warning, self-update
 * download and platform SDK calls under Robolectric. Each test starts the local game server,
 * clears the game messages and killed-process records, and builds a resumed activity through a
 * controller that the lifecycle test drives further. Calls that reach the game are read back from
 * UnityPlayer.messages, and the end of the process shows up through ShadowProcess.wasKilled. The
 * self-update tests let AppHost.runUntil turn the looper and run DownloadService until the
 * expected toast appears.
 */
package com.jalvalia.xyzj.uc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.uc.gamesdk.UCGameSDK;

import com.bp.sdkmini.BPMiniPlatformEntry;
import com.bp.sdkmini.timing.BPMiniPopWindowUtil;
import com.jalvalia.yxq.activity.YXQAplication;
import com.jalvalia.yxq.downloads.Downloads;
import com.unity3d.player.UnityPlayer;

import host.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TpMainActivityTest {
	/**
	 * The exact toast text CheckMemoryState shows when memory is low.
	 */
	private static final String LOW_MEMORY = "友情提醒:您的机器内存可能不足,请清理内存或者换更高端的机器体验游戏吧.";
	/**
	 * Kept so a test can pause and resume the same activity.
	 */
	private ActivityController<TpMainActivity> controller;
	private TpMainActivity main;

	@Before
	public void start() throws Exception {
		AppHost.serve();
		UnityPlayer.messages.clear();
		// Cleared so a kill from an earlier test does not count here.
		ShadowProcess.clearKilledProcesses();
		controller = Robolectric.buildActivity(TpMainActivity.class).setup();
		main = controller.get();
	}

	private List<String> lastMessage() {
		// Throws if no message has reached the game yet.
		String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		return List.of(m);
	}

	private static void setAvailMemoryMb(long mb) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// Shifting by 20 converts megabytes to bytes; for example, 150 becomes 157,286,400.
		info.availMem = mb << 20;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setMemoryInfo(info);
	}

	@Test
	public void mainScreenShowsThePlayerAndPassesItsEventsOn() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof YXQAplication);
		// The authority is no longer the default; it has been set to the app's own package name.
		assertEquals("com.jalvalia.xyzj.uc", Downloads.AUTHORITY);
		UnityPlayer player = main.mUnityPlayer;
		assertTrue(player.getParent() != null && UnityPlayer.currentActivity == main);
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(player.paused);
		controller.resume();
		assertFalse(player.paused);
		// Each of these events must be passed on to the player, as the assertions below check.
		main.onWindowFocusChanged(true);
		Configuration config = new Configuration();
		main.onConfigurationChanged(config);
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(player.hasWindowFocus);
		assertEquals(config, player.configuration);
		assertEquals(List.of(KeyEvent.KEYCODE_VOLUME_UP), player.keys);
	}

	@Test
	public void lowMemoryIsToastedAt150MbOrLess() {
		ReadMemory memory = new ReadMemory();
		// 151 MB gives no toast and 150 MB does, so the 150 MB limit is inclusive.
		setAvailMemoryMb(151);
		// Clears earlier toasts so the null check below sees only this call.
		ShadowToast.reset();
		memory.CheckMemoryState(main, 150.0f);
		assertNull(ShadowToast.getLatestToast());
		setAvailMemoryMb(150);
		memory.CheckMemoryState(main, 150.0f);
		assertEquals(LOW_MEMORY, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceFactsForTheGame() {
		assertEquals(android.os.Build.MODEL, main.GetDeviceName());
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// Sets the device id that GetDeviceID must return unchanged.
		shadowOf(tm).setDeviceId("860000000000001");
		assertEquals("860000000000001", main.GetDeviceID());
		assertEquals("UC", main.GetPlatfrom());
		assertEquals(87002, main.GetChannelID());
		// Lowercase hex pairs joined by colons.
		assertTrue(main.GetMACAddress().matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
	}

	@Test
	public void backKeyOpensTheSdkExitWhoseConfirmationEndsTheProcess() {
		// Back returns false, and the process counts as killed right after the call.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void exitDialogStaysOnContinueAndExitsOnYes() {
		// Reset so the checks below see only this dialog's effect.
		UCGameSDK.defaultSDK().exited = false;
		main.ShowExitCommitDialog(main);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您确定退出游戏？", shadowOf(dialog).getMessage());
		// The negative button keeps the game running: the process is not killed and the SDK has
		// not exited.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()) || UCGameSDK.defaultSDK().exited);
		// The positive button of a second dialog must both exit the SDK and kill the process.
		main.ShowExitCommitDialog(main);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()) && UCGameSDK.defaultSDK().exited);
	}

	private File updateDir() {
		// The update directory on external storage, where the downloaded APK is expected.
		return new File(Environment.getExternalStorageDirectory(), "com.jalvalia.xyzj");
	}

	@Test
	public void selfUpdateDownloadsTheServersApkThenEnds() throws Exception {
		main.TpSelfUpdate("");
		File apk = new File(updateDir(), "com.jalvalia.xyzj.uc.apk");
		// Waits up to 20 s for the success toast while the download runs.
		assertTrue(AppHost.runUntil(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast())));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("游戏版本更新", shadowOf(dialog).getTitle());
		// The progress text in the update dialog ends with a percent sign.
		assertTrue(((TextView) dialog.findViewById(R.id.textPer)).getText().toString().endsWith("%"));
		// The saved file must match the served APK byte for byte.
		assertArrayEquals(AppHost.APK, Files.readAllBytes(apk.toPath()));
		assertTrue(main.strAryResult[0].startsWith("https://down.gamehost.example/"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void selfUpdateWithoutStorageToastsIt() throws Exception {
		// A one-byte file takes the place of the update directory, so the directory cannot be
		// created and the storage check fails.
		Files.write(updateDir().toPath(), new byte[1]);
		main.TpSelfUpdate("");
		assertTrue(AppHost.runUntil(() -> "手机存储不可用".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void platformSdkKeepsWhatTheGameHandsItAndCallsTheGameBack() {
		BPMiniPlatformEntry entry = BPMiniPlatformEntry.getInstance();
		// Cleared because the entry is a singleton that keeps pages from earlier tests.
		entry.pages.clear();
		main.BPMiniSDKInit("1", 1);
		// The channel stays "10004" even though "1" was passed in.
		assertEquals("10004", entry.appInfo.channelId);
		assertArrayEquals(new String[] { "轩辕争霸", "BOSS挑战开始了，不要错过哦！", "22:30:00" },
				BPMiniPopWindowUtil.reminders.get("2"));
		// The exit callback's code reaches the game as the third field.
		entry.exitListener.callback("0");
		assertEquals(List.of("TpMsg", "BPMiniPlatformExit", "0"), lastMessage());
		// Pausing and playing music each send their own message to the game.
		entry.musicController.pause();
		assertEquals("BPMiniShouldPauseSound", lastMessage().get(1));
		entry.musicController.play();
		assertEquals("BPMiniShouldPlaySound", lastMessage().get(1));
		main.BPMiniPostGameRoleInfo("r1", "hero", 3, "s3", 40, false);
		main.BPMiniPostUID("100001");
		// The requested orientation is applied to the activity itself.
		main.BPMiniSetOrientation(main, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		main.BPMiniAccessForum();
		main.BPMiniAccessStrategy();
		main.BPMiniAccessOnlineService();
		assertEquals("hero", entry.roleInfo.getRoleName());
		assertEquals("100001", entry.uid);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertEquals(List.of("forum", "strategy", "online service"), entry.pages);
	}
}
