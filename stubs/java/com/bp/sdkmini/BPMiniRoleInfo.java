/* Stand-in for the small platform SDK (com.bp.sdkmini: app info, role, forum, help, reminders), which no registry serves. */
package com.bp.sdkmini;

public class BPMiniRoleInfo {
	private String mRoleId;
	private String mRoleName;
	private int mRoleLevel;
	public int serverId;
	public String serverName;

	public String getRoleId() {
		return mRoleId;
	}

	public void setRoleId(String roleId) {
		mRoleId = roleId;
	}

	public String getRoleName() {
		return mRoleName;
	}

	public void setRoleName(String roleName) {
		mRoleName = roleName;
	}

	public int getRoleLevel() {
		return mRoleLevel;
	}

	public void setRoleLevel(int roleLevel) {
		mRoleLevel = roleLevel;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
