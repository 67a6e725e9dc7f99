/* Stand-in for the platform game SDK (cn.uc.gamesdk: sign-in, payment, float button, exit), which no registry serves. */
package cn.uc.gamesdk;

public interface UCCallbackListener<T> {
	void callback(int statuscode, T data);
}
