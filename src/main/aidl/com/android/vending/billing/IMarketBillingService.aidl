package com.android.vending.billing;

import android.os.Bundle;

/**
 * Binder of the market's billing service.
 */
interface IMarketBillingService {
	Bundle sendBillingRequest(in Bundle bundle);
}
