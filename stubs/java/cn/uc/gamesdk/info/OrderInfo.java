/* Stand-in for the platform game SDK (cn.uc.gamesdk: sign-in, payment, float button, exit), which no registry serves. */
package cn.uc.gamesdk.info;

/** The order that a completed payment made: the game's order and amount. */
public class OrderInfo {
	private final PaymentInfo mPayment;

	public OrderInfo(PaymentInfo payment) {
		mPayment = payment;
	}

	public String getOrderId() {
		return mPayment.customInfo;
	}

	public float getOrderAmount() {
		return mPayment.amount;
	}

	public int getPayWay() {
		return 0;
	}

	public String getPayWayName() {
		return "stand-in";
	}
}
