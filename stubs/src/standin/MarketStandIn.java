// Stand-in for the market's in-app billing service: the market app is not here. It answers
// BillingService's requests and sends its answers as broadcasts, as the market does. It answers
// unpaid: billing is unsupported and no purchase happens unless a test's own calls say otherwise.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketStandIn extends IMarketBillingService.Stub {
	public static final String PACKAGE = "com.android.vending";
	private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3;
	private static final int PURCHASED = 0, CANCELED = 1;

	private final Context context;
	private boolean supported = false;
	private long nextRequestId = 1;
	private long purchaseRequestId = -1;
	private String purchaseProductId = null;
	private final List<String> bought = new ArrayList<String>();

	public MarketStandIn(Context context) {
		this.context = context;
	}

	/**
	 * For a test: in-app billing works on this device.
	 */
	public void support() {
		supported = true;
	}

	/**
	 * For a test: the user ends the pending purchase. The market tells its response code, then,
	 * for a purchase made, its state: PURCHASED, or CANCELED when refunded at once.
	 */
	public void answerPurchase(boolean accepted, boolean refunded) throws JSONException {
		respond(purchaseRequestId, accepted ? RESULT_OK : RESULT_USER_CANCELED);
		if (accepted) {
			bought.add(purchaseProductId);
			purchaseState(purchaseProductId, refunded ? CANCELED : PURCHASED);
		}
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		String method = request.getString("BILLING_REQUEST");
		if (!supported || !context.getPackageName().equals(request.getString("PACKAGE_NAME"))) {
			response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return response;
		}
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("REQUEST_PURCHASE".equals(method)) {
			purchaseRequestId = nextRequestId++;
			purchaseProductId = request.getString("ITEM_ID");
			Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("ITEM_ID", purchaseProductId);
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
			response.putLong("REQUEST_ID", purchaseRequestId);
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			long requestId = nextRequestId++;
			response.putLong("REQUEST_ID", requestId);
			respond(requestId, RESULT_OK);
			for (String productId : bought)
				try {
					purchaseState(productId, PURCHASED);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
		}
		return response;
	}

	private void respond(long requestId, int responseCode) {
		context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(context.getPackageName())
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}

	private void purchaseState(String productId, int state) throws JSONException {
		JSONObject order = new JSONObject().put("productId", productId).put("orderId", "order-" + productId + "-" + bought.size())
				.put("purchaseState", state).put("purchaseTime", System.currentTimeMillis());
		context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(context.getPackageName())
				.putExtra("inapp_signed_data", new JSONObject().put("orders", new JSONArray().put(order)).toString()));
	}
}
