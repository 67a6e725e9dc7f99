/*
 * At application start, obtains the DownloadEntry singleton so it exists before any activity uses
 * it.
 */
package com.jalvalia.yxq.activity;

import android.app.Application;
import android.util.Log;

import com.jalvalia.yxq.entry.DownloadEntry;

public class YXQAplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("111", "YXQAplication oncreate");
		DownloadEntry.getInstance();
	}

}
