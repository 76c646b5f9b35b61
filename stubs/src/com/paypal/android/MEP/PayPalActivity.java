// Stand-in for the PayPal mobile payments SDK, which no registry serves: the checkout screen. It
// ends at once with the answer PayPal.answer() set, "cancelled" by default.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayPalActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		if (PayPal.resultCode == Activity.RESULT_OK)
			data.putExtra(PayPal.PAY_KEY, PayPal.resultValue);
		else if (PayPal.resultCode == PayPal.RESULT_FAILURE)
			data.putExtra(PayPal.ERROR_MESSAGE, PayPal.resultValue);
		setResult(PayPal.resultCode, data);
		finish();
	}
}
