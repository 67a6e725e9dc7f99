/* Stand-in for the small platform SDK (com.bp.sdkmini: app info, role, forum, help, reminders), which no registry serves. */
package com.bp.sdkmini.timing;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class BPMiniPopWindowUtil {
	/** The daily reminders by id: title, text and time of day (HH:MM:SS). */
	public static final Map<String, String[]> reminders = new LinkedHashMap<String, String[]>();

	public static void BPShowDialogRepeat(Context context, String id, String title, String text, int hour,
			int minute, int second) {
		reminders.put(id, new String[] { title, text, String.format("%02d:%02d:%02d", hour, minute, second) });
	}
}
