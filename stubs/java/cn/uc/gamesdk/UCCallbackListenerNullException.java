/* Stand-in for the platform game SDK (cn.uc.gamesdk: sign-in, payment, float button, exit), which no registry serves. */
package cn.uc.gamesdk;

public class UCCallbackListenerNullException extends Exception {
	public UCCallbackListenerNullException() {
		super("callback listener is null");
	}
}
