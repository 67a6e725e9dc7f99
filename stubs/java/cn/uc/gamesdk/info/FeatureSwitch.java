/* Stand-in for the platform game SDK (cn.uc.gamesdk: sign-in, payment, float button, exit), which no registry serves. */
package cn.uc.gamesdk.info;

public class FeatureSwitch {
	public final boolean payHistory;
	public final boolean logout;

	public FeatureSwitch(boolean payHistory, boolean logout) {
		this.payHistory = payHistory;
		this.logout = logout;
	}
}
