package com.melvarex.mozzo.service.googlebilling;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Common base class for a single Google request
 */
public abstract class BillingRequest {
    /**
     * The request id returned from sendBillingRequest(). Will be
     * negative if there was an error trying to send the request.
     */
    protected long mRequestId;
    protected final int mStartId;
    protected final BillingService mService;

    public BillingRequest(int startId, BillingService service) {
        mStartId = startId;
        mService = service;
    }

    /**
     * Runs the request, as described in the subclass' {@link #run()} method.
     * Also see {@link #runIfConnected()}
     */
    public boolean runRequest() {
        if (runIfConnected()) {
            return true;
        }
        else if (mService.bindToMarketBillingService()) {
            // The BillingService has not started yet but has been bound and
            // when it does start, it will run
            // all pending requests that are in its queue, including the one
            // that called
            // bindToMarketBillingService.
            BillingService.pendingRequests.add(this);
            return true;
        }
        return false;
    }

    /**
     * Wrapper around {@link #run()}, this method catches
     * {@link RemoteException}s thrown by MarketBillingService.
     * 
     * @return true if the method has succeeded, false if a
     *         {@link RemoteException} has been caught
     */
    public boolean runIfConnected() {
        if (BillingService.service != null) {
            try {
                mRequestId = run();
                if (mRequestId >= 0) {
                    BillingService.sentRequests.put(mRequestId, this);
                }
                return true;
            }
            catch (RemoteException e) {
                onRemoteException(e);
            }
        }
        return false;
    }

    /**
     * {@link #runIfConnected()} calls this method if a {@link RemoteException} was
     * caught. By default, it drops the service connection.
     * 
     * @param e the exception
     */
    protected void onRemoteException(RemoteException e) {
        BillingService.service = null; // force bind next time
    }

    /**
     * The BillingService calls this method if a response code was received for
     * this request. By default it does nothing.
     * 
     * @param code the response code for this request
     */
    protected void responseCodeReceived(ResponseCode code) {
    }

    /**
     * The subclass runs its request, as defined in sub-class
     * {@link RestoreTransactions} and {@link PurchaseRequest}.
     * 
     * @return the request id
     */
    protected abstract long run() throws RemoteException;

    /**
     * Creates a generic request bundle that contains the billing request
     * method, the API version and the package name.
     * 
     * @return a bundle with the method, API version and package name elements
     */
    public Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", mService.getPackageName());
        return request;
    }

    /**
     * Error codes returned by Market for a purchase request.
     * 
     */
    public enum ResponseCode {
        RESULT_OK, // 0
        RESULT_USER_CANCELED, // 1
        RESULT_SERVICE_UNAVAILABLE, // 2
        RESULT_BILLING_UNAVAILABLE, // 3
        RESULT_ITEM_UNAVAILABLE, // 4
        RESULT_DEVELOPER_ERROR, // 5
        RESULT_ERROR; // 6

        // Converts from an ordinal value to the ResponseCode
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];            
        }
    }

    /**
     * Possible purchase states for an in-app purchase.
     */
    public enum PurchaseState {
        // Responses to requestPurchase or restoreTransactions.
        PURCHASED, // 0
        CANCELED, // 1
        REFUNDED; // 2

        // Converts from an ordinal value to the PurchaseState
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }
}
