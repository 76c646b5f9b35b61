package com.melvarex.mozzo.service.googlebilling;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Wrapper class that asks the market for the transactions of this user.
 */
public class RestoreTransactions extends BillingRequest {

    /**
     * @param service the instance of {@link BillingService}
     */
    public RestoreTransactions(BillingService service) {
        super(-1, service);
    }

    @Override
    protected long run() throws RemoteException {
        Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
        Bundle response = BillingService.service.sendBillingRequest(request);
        return response.getLong("REQUEST_ID", -1L);
    }

    /**
     * Called when a response code was received for this request.
     */
    @Override
    protected void responseCodeReceived(ResponseCode responseCode) {
        ResponseHandler.responseCodeReceived(this, responseCode);
    }
}
