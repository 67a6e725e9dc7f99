/*
 * The host's part of a run under Robolectric, as Android would play it: the device described as it is,
 * the game's server stand-in on loopback, the main looper turned and DownloadService run when started.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.jalvalia.yxq.entry.DownloadService;

import gameserver.GameServer;

import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

public class AppHost {
	/** The APK that the server stand-in serves. */
	public static final byte[] APK = GameServer.makeApk(256 * 1024);
	private static boolean sServing;
	private static ServiceController<DownloadService> sService;

	/**
	 * Starts the game's server stand-in on 127.0.0.1:80 and, over HTTPS with the key store that the build
	 * makes (the trust store of the tests and the start), on 443, where stubs/hosts points its names.
	 */
	public static synchronized void serve() throws Exception {
		if (!sServing) {
			try {
				new GameServer(80, APK);
				new GameServer(443, APK, System.getProperty("javax.net.ssl.trustStore"));
			} catch (BindException e) {
				// already serving, from another class loader of this JVM
			}
			sServing = true;
		}
	}

	/** Robolectric's device has an arm ABI whatever the CPU: give it the host's. */
	public static void describeDevice() {
		String abi = System.getProperty("os.arch").matches("aarch64|arm64") ? "arm64-v8a" : "x86_64";
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "");
	}

	/** Turns the main looper and runs each started DownloadService until done, for 20 s at most. */
	public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (sService == null || sService.get().getApplication() != RuntimeEnvironment.getApplication()) {
					sService = Robolectric.buildService(DownloadService.class, started).create();
				}
				sService.withIntent(started).startCommand(0, 1);
			}
			Thread.sleep(20);
		}
		return false;
	}
}
