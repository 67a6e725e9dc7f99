/*
 * The start: launches the app under Robolectric, its host here, as Android would (TpSplashActivity, then
 * the TpMainActivity that it starts) with the game's server stand-in on loopback, makes the calls that
 * the game's scripts make, and prints what the screen holds after each. An example, not a test:
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.jalvalia.xyzj.uc.TpMainActivity;
import com.jalvalia.xyzj.uc.TpSplashActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private int mToasts;
	private int mMessages;

	@Test
	public void start() throws Exception {
		AppHost.serve();
		AppHost.describeDevice();
		Activity splash = Robolectric.buildActivity(TpSplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		screen("launch", splash);
		if (next == null) {
			return;
		}
		TpMainActivity main = Robolectric.buildActivity(TpMainActivity.class, next).setup().get();
		screen("main screen", main);
		System.out.println("  device: " + main.GetDeviceName() + ", " + main.GetPlatfrom() + ", channel "
				+ main.GetChannelID() + ", MAC " + main.GetMACAddress());
		main.InitSdk();
		AppHost.runUntil(() -> true);
		screen("InitSdk", main);
		main.BPMiniSDKInit("10004", 1);
		main.BPMiniPostGameRoleInfo("R1", "player", 1, "server 1", 10, true);
		screen("BPMiniSDKInit, BPMiniPostGameRoleInfo", main);
		main.LoginGame();
		AppHost.runUntil(() -> UnityPlayer.messages.size() > mMessages);
		screen("LoginGame", main);
		main.PayMoney(60, "order-1");
		AppHost.runUntil(() -> true);
		screen("PayMoney(60, order-1)", main);
		main.TpSelfUpdate("");
		AppHost.runUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		screen("TpSelfUpdate", main);
	}

	/** Prints the activity, its dialog, the latest toast and the game's messages that came since the last step. */
	private void screen(String step, Activity activity) {
		System.out.println("== " + step + ": " + activity.getClass().getSimpleName()
				+ (activity.isFinishing() ? " (finishing)" : ""));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
					+ shadowOf((AlertDialog) dialog).getMessage());
		}
		if (ShadowToast.shownToastCount() > mToasts) {
			mToasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (; mMessages < UnityPlayer.messages.size(); mMessages++) {
			System.out.println("  to the game: " + String.join(" ", UnityPlayer.messages.get(mMessages)));
		}
		if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
			System.out.println("  the process ended");
		}
	}
}
