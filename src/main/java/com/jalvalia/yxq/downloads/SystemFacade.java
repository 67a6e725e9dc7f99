/*
 * Declares the clock and notification calls that RealSystemFacade implements.
 */
package com.jalvalia.yxq.downloads;

public interface SystemFacade {
	long currentTimeMillis();

	void cancelAllNotifications();

	void cancelNotification(long id);
}
