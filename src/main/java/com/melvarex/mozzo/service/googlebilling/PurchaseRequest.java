package com.melvarex.mozzo.service.googlebilling;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * Wrapper class that requests a purchase.
 */
public class PurchaseRequest extends BillingRequest {
    final String productId;

    /**
     * @param service the instance of {@link BillingService}
     * @param productId the identifier for the product that should be purchased
     */
    public PurchaseRequest(BillingService service, String productId) {
        // This object is never created as a side effect of starting this
        // service, so we pass -1 as the startId to indicate that we should
        // not stop this service after executing this request.
        super(-1, service);
        this.productId = productId;
    }

    /**
     * Requests a purchase for an item.
     */
    @Override
    protected long run() throws RemoteException {
        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", productId);
        Bundle response = BillingService.service.sendBillingRequest(request);
        
        PendingIntent pendingIntent
                = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
        if (pendingIntent == null) {
            Log.e("MOZZO", "Did not get a pending intent for a billing request");
            return -1L;
        }
        else {
	        Intent intent=new Intent();
	        ResponseHandler.purchaseRequestResponse(pendingIntent, intent);
        
	        return response.getLong("REQUEST_ID", -1L);
        }
    }

    /**
     * Called when a response code was received for this purchase request.
     */
    @Override
    protected void responseCodeReceived(ResponseCode responseCode) {
        ResponseHandler.responseCodeReceived(this, responseCode);
    }
}
