/*
 * Connects the app to the market billing service and routes requests and answers. Each public
 * request method builds a new request object and runs it. onServiceConnected stores the binder in
 * the static service field, which request objects such as RestoreTransactions call through, and
 * then runs the queued requests. Receiver matches RESPONSE_CODE broadcasts to sentRequests by id,
 * and hands PURCHASE_STATE_CHANGED data to purchaseStateChanged on a new thread, which reports
 * each order to ResponseHandler.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's link to the market's billing service. Requests wait in pendingRequests until the
 * market is bound, then stay in sentRequests, by request id, until their response code comes.
 * The market answers through broadcasts that Receiver hands on: response codes to their request,
 * purchase states to ResponseHandler.purchaseResponse.
 */
public class BillingService extends Service implements ServiceConnection {
    public static final String MARKET_PACKAGE = "com.android.vending";
    public static final String MARKET_BILLING_SERVICE = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    /**
     * These are static so that Receiver, which holds no BillingService, reaches the same binder
     * and request tables.
     */
    public static IMarketBillingService service = null;
    /**
     * The synchronized wrappers make each single call on the collection atomic on its own.
     */
    public static List<BillingRequest> pendingRequests = Collections.synchronizedList(new LinkedList<BillingRequest>());
    public static Map<Long, BillingRequest> sentRequests = Collections.synchronizedMap(new HashMap<Long, BillingRequest>());

    /**
     * The app builds this object itself, so it gets its context here rather than from the system.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    public boolean bindToMarketBillingService() {
        try {
            // BIND_AUTO_CREATE starts the market service if it is not running, and setPackage
            // limits the bind to the market package; false means the bind was refused.
            return bindService(new Intent(MARKET_BILLING_SERVICE).setPackage(MARKET_PACKAGE), this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e("MOZZO", "SecurityException caught while binding the market billing service", e);
            return false;
        }
    }

    public boolean checkBillingSupported() {
        // runRequest's boolean is passed back unchanged; purchaseRequest and restoreTransactions
        // do the same.
        return new CheckBillingSupported(this).runRequest();
    }

    public boolean purchaseRequest(String productId) {
        return new PurchaseRequest(this, productId).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions(this).runRequest();
    }

    public void unbind() {
        try {
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // never bound
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IMarketBillingService.Stub.asInterface(binder);
        // Queued requests are taken from the head of the list, and service is checked again before
        // each one.
        while (service != null && !pendingRequests.isEmpty())
            pendingRequests.remove(0).runIfConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses any client that tries to bind to this service.
        return null;
    }

    /**
     * Receives the market's broadcasts.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (ACTION_RESPONSE_CODE.equals(intent.getAction())) {
                // A missing request_id looks up -1. An id that is not in sentRequests, such as a
                // second response for the same id, finds null and is dropped, because remove took
                // the first one out.
                BillingRequest request = sentRequests.remove(intent.getLongExtra("request_id", -1));
                // A missing response_code falls back to the ordinal of RESULT_ERROR before
                // ResponseCode.valueOf maps it.
                if (request != null)
                    request.responseCodeReceived(BillingRequest.ResponseCode.valueOf(intent.getIntExtra("response_code", BillingRequest.ResponseCode.RESULT_ERROR.ordinal())));
            } else if (ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
                final String signedData = intent.getStringExtra("inapp_signed_data");
                // Validating a purchase waits for the store, so it runs off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        purchaseStateChanged(context, signedData);
                    }
                }.start();
            }
        }
    }

    /**
     * signedData holds {"orders":[{"productId", "orderId", "purchaseState", "purchaseTime",
     * "developerPayload"}, ...]}.
     */
    static void purchaseStateChanged(Context context, String signedData) {
        try {
            // One broadcast can carry several orders, and each is reported on its own, in array
            // order.
            JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // productId and purchaseState are required: a missing one throws JSONException,
                // which ends the loop and skips the orders after it. orderId, purchaseTime and
                // developerPayload fall back to "", 0 and null.
                ResponseHandler.purchaseResponse(context, BillingRequest.PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.optString("orderId", ""), order.optLong("purchaseTime"), order.optString("developerPayload", null));
            }
        } catch (JSONException e) {
            // Orders reported before the failure stay reported; only the rest are lost.
            Log.e("MOZZO", "JSONException caught while reading a purchase state from the market", e);
        }
    }
}
