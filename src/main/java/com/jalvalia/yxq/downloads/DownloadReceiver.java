/*
 * Reacts only to the DOWNLOAD_WAKEUP action and ignores every other broadcast; on a match it just
 * starts DownloadService.
 */
package com.jalvalia.yxq.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvalia.yxq.entry.DownloadService;

/**
 * DownloadService 定的闹钟到时, 重新启动服务以重试等待中的下载
 */
public class DownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("android.intent.action.DOWNLOAD_WAKEUP".equals(intent.getAction())) {
			context.startService(new Intent(context, DownloadService.class));
		}
	}
}
