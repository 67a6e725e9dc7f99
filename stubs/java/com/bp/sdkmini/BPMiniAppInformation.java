/* Stand-in for the small platform SDK (com.bp.sdkmini: app info, role, forum, help, reminders), which no registry serves. */
package com.bp.sdkmini;

public class BPMiniAppInformation {
	public String channelId;
	public int languageId;
	public int regionId;

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setLanguageId(int languageId) {
		this.languageId = languageId;
	}

	public void setRegionId(int regionId) {
		this.regionId = regionId;
	}
}
