// Stand-in for the PayPal mobile payments SDK, which no registry serves: the payment the app
// describes to PayPal.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {
	public void setSubtotal(BigDecimal subtotal) {
	}

	public void setCurrencyType(String currency) {
	}

	public void setRecipient(String recipient) {
	}

	public void setPaymentType(int paymentType) {
	}

	public void setCustomID(String customId) {
	}
}
