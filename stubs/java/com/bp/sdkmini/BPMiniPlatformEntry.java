/*
 * Stand-in for the small platform SDK (com.bp.sdkmini: app info, role, forum, help, reminders), which
 * no registry serves. It keeps what the game hands it, so that a run can read it back, and names each
 * platform page the game opens; the listeners it keeps are called as the platform would call them.
 */
package com.bp.sdkmini;

import android.app.Activity;
import android.content.Context;

import com.bp.sdkmini.chat.BPMiniMusicController;

import java.util.ArrayList;
import java.util.List;

public class BPMiniPlatformEntry {
	private static final BPMiniPlatformEntry sInstance = new BPMiniPlatformEntry();

	public BPMiniAppInformation appInfo;
	public BPMiniRoleInfo roleInfo;
	public String uid;
	public BPMiniListener exitListener;
	public BPMiniMusicController musicController;
	/** The platform pages the game opened, in order. */
	public final List<String> pages = new ArrayList<String>();

	public static BPMiniPlatformEntry getInstance() {
		return sInstance;
	}

	public void BPSDKInit(Context context, BPMiniAppInformation info) {
		appInfo = info;
	}

	public void BPMiniPlaformExit(BPMiniListener listener) {
		exitListener = listener;
	}

	public void BPSetMusicController(BPMiniMusicController controller) {
		musicController = controller;
	}

	public void BPSetScreenOritation(Activity activity, int orientation) {
		activity.setRequestedOrientation(orientation);
	}

	public void BPPostGameRoleInfo(Context context, BPMiniRoleInfo info) {
		roleInfo = info;
	}

	public void BPPostThirdPartyLoginUID(Context context, String uid) {
		this.uid = uid;
	}

	public void BPAccessForum(Context context) {
		pages.add("forum");
	}

	public void BPAccessStrategy(Context context) {
		pages.add("strategy");
	}

	public void BPAccesssOnlineService(Context context) {
		pages.add("online service");
	}
}
