// Stand-in for the PayPal mobile payments SDK, which no registry serves. checkout() gives the
// intent of PayPalActivity, which answers as PayPal would; it answers "cancelled" unless a test's
// own call to answer() says otherwise.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PayPal {
	public static final int RESULT_FAILURE = 2;
	public static final String PAY_KEY = "com.paypal.android.PAY_KEY";
	public static final String ERROR_MESSAGE = "com.paypal.android.ERROR_MESSAGE";

	private static PayPal instance = null;
	static int resultCode = Activity.RESULT_CANCELED;
	static String resultValue = null;

	public static PayPal initWithAppID(Context context, String appId, int environment) {
		instance = new PayPal();
		return instance;
	}

	public static PayPal getInstance() {
		return instance;
	}

	public boolean isLibraryInitialized() {
		return true;
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int type) {
		return new CheckoutButton(context);
	}

	public Intent checkout(PayPalPayment payment, Context context) {
		return new Intent(context, PayPalActivity.class);
	}

	/**
	 * For a test: how the next checkouts end. Activity.RESULT_OK with a pay key,
	 * RESULT_FAILURE with an error message, or Activity.RESULT_CANCELED.
	 */
	public static void answer(int code, String value) {
		resultCode = code;
		resultValue = value;
	}
}
