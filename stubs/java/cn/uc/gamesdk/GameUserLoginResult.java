/* Stand-in for the platform game SDK (cn.uc.gamesdk: sign-in, payment, float button, exit), which no registry serves. */
package cn.uc.gamesdk;

public class GameUserLoginResult {
	public int loginResult;
	public String sid;

	public void setLoginResult(int loginResult) {
		this.loginResult = loginResult;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
}
