/* Stand-in for the small platform SDK (com.bp.sdkmini: app info, role, forum, help, reminders), which no registry serves. */
package com.bp.sdkmini.chat;

/** The game's music, which the platform pauses while its own pages play sound. */
public interface BPMiniMusicController {
	void pause();

	void play();

	boolean isPlaying();
}
