/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which no registry serves.
 * A plain view with no game loaded: it keeps the state that the activity hands it and logs and keeps
 * every message sent to the game, so that a run or a test can read what the game received.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;
	/** Each message the game received: object, method, message. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	private final Bundle mSettings = new Bundle();
	public boolean paused;
	public boolean quit;
	public boolean hasWindowFocus;
	public int glesMode;
	public Configuration configuration;
	public final List<Integer> keys = new ArrayList<Integer>();

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + "(" + message + ")");
		synchronized (messages) {
			messages.add(new String[] { object, method, message });
		}
	}

	public Bundle getSettings() {
		return mSettings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		this.glesMode = glesMode;
	}

	public View getView() {
		return this;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void quit() {
		quit = true;
	}

	public void configurationChanged(Configuration newConfig) {
		configuration = newConfig;
	}

	public void windowFocusChanged(boolean hasFocus) {
		hasWindowFocus = hasFocus;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keys.add(keyCode);
		return super.onKeyDown(keyCode, event);
	}
}
