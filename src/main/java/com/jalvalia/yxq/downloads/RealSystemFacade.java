/*
 * Implements SystemFacade with the wall clock and the system NotificationManager;
 * cancelNotification narrows the long id to int, keeping only its low 32 bits.
 */
package com.jalvalia.yxq.downloads;

import android.app.NotificationManager;
import android.content.Context;

public class RealSystemFacade implements SystemFacade {
	private final NotificationManager mNotificationManager;

	public RealSystemFacade(Context context) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public void cancelAllNotifications() {
		mNotificationManager.cancelAll();
	}

	public void cancelNotification(long id) {
		mNotificationManager.cancel((int) id);
	}
}
