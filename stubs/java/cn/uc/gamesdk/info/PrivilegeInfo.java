/* Stand-in for the platform game SDK (cn.uc.gamesdk: sign-in, payment, float button, exit), which no registry serves. */
package cn.uc.gamesdk.info;

public class PrivilegeInfo {
	public int getpId() {
		return 0;
	}

	public int getEnjoy() {
		return 0;
	}
}
