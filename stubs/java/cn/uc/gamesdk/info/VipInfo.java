/* Stand-in for the platform game SDK (cn.uc.gamesdk: sign-in, payment, float button, exit), which no registry serves. */
package cn.uc.gamesdk.info;

import java.util.ArrayList;

/** No user of the stand-in is a VIP: it holds no privileges. */
public class VipInfo {
	public int getStatus() {
		return 0;
	}

	public int getGrade() {
		return 0;
	}

	public String getValidFrom() {
		return "";
	}

	public String getValidTo() {
		return "";
	}

	public ArrayList<PrivilegeInfo> getPrivilegeList() {
		return new ArrayList<PrivilegeInfo>();
	}
}
