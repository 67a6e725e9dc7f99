/*
 * Drives GameActivity's SDK calls through TpMainActivity under Robolectric. UCGameSDK's singleton
 * exposes its listeners, flags and last payment for the checks. Each test starts the local game
 * server, clears the messages sent to the game and turns paying off, then builds a fresh activity.
 * Most steps take effect only after the main looper is idled. Login waits in AppHost.runUntil,
 * because its message arrives only after a network round trip.
 */
package com.brivovia.ucgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.info.PaymentInfo;

import com.jalvalia.xyzj.uc.TpMainActivity;
import com.unity3d.player.UnityPlayer;

import host.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** InitSdk, LoginGame, LogOut and PayMoney reach GameActivity through TpMainActivity's handler. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * One singleton for the whole JVM, so state such as listeners and gameParams carries over
	 * between tests unless a test resets it.
	 */
	private final UCGameSDK sdk = UCGameSDK.defaultSDK();
	private TpMainActivity main;

	@Before
	public void start() throws Exception {
		AppHost.serve();
		UnityPlayer.messages.clear();
		// Without paying, PayMoney records the payment but nothing is printed.
		sdk.setPays(false);
		main = Robolectric.buildActivity(TpMainActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initSdkSetsUpTheSdkWithTheConfiguredIdsAndRetriesAFailureOnce() {
		// A static config field that InitSdk passes to the SDK; the value stays set for later
		// tests.
		UCSdkConfig.gameId = 4242;
		main.InitSdk();
		idle();
		assertEquals(4242, sdk.gameParams.gameId);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		int shown = ShadowDialog.getShownDialogs().size();
		// Reporting failure code -100 through the captured init listener must show exactly one
		// more dialog.
		sdk.initListener.callback(-100, "");
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void initSdkOfflineAsksForTheNetworkSettings() {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Cleared so the assertion below proves that init never reached the SDK.
		sdk.gameParams = null;
		main.InitSdk();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("网络未连接,请设置网络", shadowOf(dialog).getMessage());
		assertNull(sdk.gameParams);
		// The first dialog shown has been dismissed, and the offline prompt is the latest one.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void loginSendsTheServersUidToTheGame() throws Exception {
		main.LoginGame();
		// runUntil turns the looper and runs started services for up to 20 s until a message
		// arrives.
		assertTrue(AppHost.runUntil(() -> !UnityPlayer.messages.isEmpty()));
		String[] message = UnityPlayer.messages.get(0);
		assertEquals(List.of("TpMsg", "CallLogin91"), List.of(message[0], message[1]));
		// The third field, the uid, must be digits only, and the SDK's float button must be
		// visible.
		assertTrue(message[2].matches("\\d+") && sdk.floatButtonVisible);
		// Login code -600 from the SDK must send LoginBack to the game.
		sdk.loginListener.callback(-600, "");
		assertEquals("LoginBack", UnityPlayer.messages.get(1)[1]);
	}

	@Test
	public void aSidTheServerRefusesSendsNothingAndAnUnreachableServerEndsTheLogin() throws Exception {
		GameActivity game = new GameActivity();
		game.Activity = main;
		// A no-op listener, so the logout below only clears the session.
		sdk.logoutListener = (code, msg) -> { };
		sdk.logout();
		// Joined before idling, so the thread's result is in before its posted work runs.
		Thread check = new Thread(game.new NetThread());
		check.start();
		check.join();
		idle();
		// With no session, the uid stays "-1" and no login message reaches the game.
		assertEquals("-1", game.strUid);
		assertTrue(UnityPlayer.messages.isEmpty());
		URI server = GameActivity.httppost.getURI();
		// Nothing listens on loopback port 1, so the request fails; the URI is restored in finally
		// because httppost is static and shared by all tests.
		GameActivity.httppost.setURI(URI.create("http://127.0.0.1:1/"));
		try {
			// Run on the test thread, so the failure has happened before the looper is idled.
			game.new NetThread().run();
		} finally {
			GameActivity.httppost.setURI(server);
		}
		idle();
		assertEquals("LoginBack", UnityPlayer.messages.get(0)[1]);
	}

	@Test
	public void logOutLogsOutOfTheSdkThenExitsIt() throws Exception {
		main.InitSdk();
		main.LoginGame();
		// Reset because earlier tests may have left exited set.
		sdk.exited = false;
		main.LogOut();
		AppHost.runUntil(() -> sdk.exited && !UnityPlayer.messages.isEmpty());
		assertNull(sdk.getSid());
		assertTrue(sdk.exited);
	}

	@Test
	public void payMoneyPaysATenthForTheOrderAndRoleAndPrintsOnlyAPaidOrder() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.out, which is restored in finally, to check what a payment prints.
		System.setOut(new PrintStream(printed, true));
		try {
			main.BPMiniPostGameRoleInfo("r7", "hero", 1, "s1", 30, false);
			main.PayMoney(100, "order-1");
			idle();
			PaymentInfo payment = sdk.lastPayment;
			// 100 passed to PayMoney becomes an amount of 10, and the grade travels as the string
			// "30".
			assertEquals(List.of("order-1", "r7", "hero", "30", 10f), List.of(payment.customInfo, payment.roleId,
					payment.roleName, payment.grade, payment.amount));
			// Nothing is printed while the SDK reports no payment.
			assertEquals("", printed.toString());
			sdk.setPays(true);
			main.PayMoney(100, "order-2");
			idle();
			// A paid order prints its order id and then the amount, 10.0, first.
			assertTrue(printed.toString().startsWith("order-2,10.0,"));
		} finally {
			System.setOut(out);
		}
	}
}
