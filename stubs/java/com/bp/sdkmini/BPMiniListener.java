/* Stand-in for the small platform SDK (com.bp.sdkmini: app info, role, forum, help, reminders), which no registry serves. */
package com.bp.sdkmini;

public interface BPMiniListener {
	void callback(String retcode);
}
