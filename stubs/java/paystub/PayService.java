// Stand-in for the outside payment service (billing): it always answers unpaid.
package paystub;

import android.content.Context;

public final class PayService {
	public interface Gateway {
		/** returns a trade number when paid, null when unpaid */
		String pay(Context ctx, String what, double amount);
	}

	private static Gateway gateway = (c, w, a) -> null;

	private PayService() {
	}

	/** Only tests install a paying gateway. */
	public static void setGateway(Gateway g) {
		gateway = g;
	}

	/** @return the trade number, or null when unpaid */
	public static String pay(Context c, String what, double amount) {
		return gateway.pay(c, what, amount);
	}
}
