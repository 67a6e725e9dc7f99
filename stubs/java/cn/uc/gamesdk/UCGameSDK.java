/*
 * Stand-in for the platform game SDK (cn.uc.gamesdk: sign-in, payment, float button, exit), which no
 * registry serves. It keeps what the game hands it, so that a run or a test can read it back. Sign-in
 * always succeeds with a new session id; payment answers unpaid unless a test's own call to setPays
 * says otherwise; the exit dialog answers as if the player confirmed leaving (-702).
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;
import cn.uc.gamesdk.info.VipInfo;

import java.util.UUID;

import org.json.JSONObject;

public class UCGameSDK {
	/** The code of a payment that did not go through. */
	public static final int PAY_NOT_PAID = -500;
	/** The code of the exit dialog when the player confirms leaving. */
	public static final int EXIT_CONFIRMED = -702;

	private static final UCGameSDK sDefault = new UCGameSDK();

	public GameParamInfo gameParams;
	public boolean debugMode;
	public UCOrientation orientation;
	public UCLoginFaceType loginFace;
	public UCCallbackListener<String> logoutListener;
	public UCCallbackListener<String> initListener;
	public UCCallbackListener<String> loginListener;
	public UCCallbackListener<String> floatButtonListener;
	public boolean floatButtonVisible;
	public double floatButtonX, floatButtonY;
	public PaymentInfo lastPayment;
	public boolean exited;
	private String mSid;
	private boolean mPays;

	public static UCGameSDK defaultSDK() {
		return sDefault;
	}

	/** For tests only: whether payments go through. */
	public void setPays(boolean pays) {
		mPays = pays;
	}

	private static void check(Object listener) throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
	}

	public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		logoutListener = listener;
	}

	public void setOrientation(UCOrientation orientation) {
		this.orientation = orientation;
	}

	public void setLoginUISwitch(UCLoginFaceType face) {
		loginFace = face;
	}

	public void initSDK(Context context, UCLogLevel level, boolean debug, GameParamInfo params,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		gameParams = params;
		debugMode = debug;
		initListener = listener;
		listener.callback(0, "gameId=" + params.gameId + ",serverId=" + params.serverId);
	}

	public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		loginListener = listener;
		mSid = UUID.randomUUID().toString();
		listener.callback(0, mSid);
	}

	public void login(Activity activity, UCCallbackListener<String> listener, IGameUserLogin gameUserLogin,
			String title) throws UCCallbackListenerNullException {
		login(activity, listener);
	}

	public String getSid() {
		return mSid;
	}

	public void logout() throws UCCallbackListenerNullException {
		check(logoutListener);
		String sid = mSid;
		mSid = null;
		logoutListener.callback(0, sid);
	}

	public void exitSDK() {
		exited = true;
	}

	public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
		exited = true;
		listener.callback(EXIT_CONFIRMED, "");
	}

	public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCFloatButtonCreateException {
		check(listener);
		floatButtonListener = listener;
	}

	public void showFloatButton(Activity activity, double x, double y, boolean visible)
			throws UCCallbackListenerNullException {
		check(floatButtonListener);
		floatButtonX = x;
		floatButtonY = y;
		floatButtonVisible = visible;
	}

	public void pay(Context context, PaymentInfo payment, UCCallbackListener<OrderInfo> listener)
			throws UCCallbackListenerNullException {
		check(listener);
		lastPayment = payment;
		if (mPays) {
			listener.callback(0, new OrderInfo(payment));
		} else {
			listener.callback(PAY_NOT_PAID, null);
		}
	}

	public void enterUserCenter(Context context, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException {
		check(listener);
		listener.callback(0, mSid);
	}

	public void isUCVip(Context context, UCCallbackListener<Boolean> listener) throws UCCallbackListenerNullException {
		check(listener);
		listener.callback(0, false);
	}

	public void getUCVipInfo(Context context, UCCallbackListener<VipInfo> listener)
			throws UCCallbackListenerNullException {
		check(listener);
		listener.callback(0, new VipInfo());
	}

	public void notifyZone(String zoneId, String zoneName, String roleName) {
		Log.i("UCGameSDK", "zone " + zoneId + " " + zoneName + " " + roleName);
	}

	public void submitExtendData(String type, JSONObject data) {
		Log.i("UCGameSDK", type + " " + data);
	}
}
