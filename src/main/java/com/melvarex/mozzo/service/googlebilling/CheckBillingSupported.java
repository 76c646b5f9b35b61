package com.melvarex.mozzo.service.googlebilling;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Wrapper class that checks if in-app billing is supported.
 */
public class CheckBillingSupported extends BillingRequest {
    /**
     * 
     * @param service the instance of {@link BillingService}
     */
    public CheckBillingSupported(BillingService service) {
        // This object is never created as a side effect of starting this
        // service, so we pass -1 as the startId to indicate that we should
        // not stop this service after executing this request.
        super(-1, service);
    }

    @Override
    protected long run() throws RemoteException {
        Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        Bundle response = BillingService.service.sendBillingRequest(request);
        int responseCode = response.getInt("RESPONSE_CODE");
        boolean supported = responseCode == ResponseCode.RESULT_OK.ordinal();
        ResponseHandler.checkBillingSupportedResponse(supported);
        return -1L;
    }
}
