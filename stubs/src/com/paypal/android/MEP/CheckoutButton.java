// Stand-in for the PayPal mobile payments SDK, which no registry serves: the "Pay with PayPal"
// button.
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {
	public CheckoutButton(Context context) {
		super(context);
		setText("Pay with PayPal");
	}
}
