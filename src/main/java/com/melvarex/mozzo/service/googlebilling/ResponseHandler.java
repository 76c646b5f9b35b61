/*
 * Turns asynchronous billing callbacks into blocking calls by means of static flags. Each request
 * method resets its flags, asks the BillingService to send the request, and then polls every 100
 * ms until the matching callback from a BillingRequest subclass sets the flag or a timeout throws.
 * A purchase takes two waits: purchaseRequest returns once the purchase intent arrives, and
 * purchaseResponseCodeWait then waits for the response code. The state is process-wide, so
 * concurrent requests of one kind share the same flags.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.LibraryController;

import java.util.HashMap;

/**
 * Handler for GoogleBilling responses.
 */
public class ResponseHandler {
    
    /**
     * These flags hold whether a response has arrived and what it said; both are set by
     * checkBillingSupportedResponse.
     */
    private static volatile boolean checkBillingResponse = false;
    private static volatile boolean checkBillingSupported = false;
    public static volatile boolean purchaseValidated = false;


    public static Intent purchaseQueryIntent;
    public static PendingIntent purchaseQueryPendingIntent;
    
    private static volatile boolean purchaseQueryResponse = false;
    private static volatile boolean purchaseResponseCodeReceived = false;
    public static BillingRequest.ResponseCode purchaseResponseCode;
    
	public static String orderId;
    
    public static volatile boolean restoreResponse = false;
    public static BillingRequest.ResponseCode restoreResponseCode;
    
    /**
     * Set by checkBillingSupported; purchaseResponse validates through it only when it is
     * non-null.
     */
    public static LibraryController controller = null;
    
	
	public static void restoreTransactionsFor(String contentId, BillingService service) throws Exception {
		
		// Reset before sending; otherwise a true left over from an earlier restore would end the
		// wait at once.
		restoreResponse=false;
		// A false return means the request could not be sent and throws immediately; otherwise the
		// wait lasts up to 40 s.
		if (service.restoreTransactions()) {
	        long startTime = System.currentTimeMillis();
			while (true) { 
				if (!restoreResponse) {
					// Timeout for waiting for google billing response
					// (important when normal connection but no availability to google's services).
					if (System.currentTimeMillis() - startTime >  40000L) {
						throw new Exception("Unreachable service. Timeout");
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.e("MOZZO", "InterruptedException caught while waiting for the restore transaction request", e);
						
						throw e;
					}
				}
				else {
					break;
				}
			}
		}
		else {
			throw new Exception("Unreachable service");
		}
	}
	
    /**
     * Returns the result only when a response arrives within 5 s. It throws on timeout, send
     * failure or interruption, so false means the service answered that billing is unsupported.
     */
    public static boolean checkBillingSupported(BillingService service, LibraryController libController) throws Exception {
    	
    	controller = libController;
    	checkBillingSupported=false;
    	checkBillingResponse=false;
		if (service.checkBillingSupported()) {
	        long startTime = System.currentTimeMillis();

			while (true) { 
				if (!checkBillingResponse) {
					// Timeout for waiting for google billing response
					// (important when normal connection but no availability to google's services).
					if (System.currentTimeMillis() - startTime >  5000L) {
						throw new Exception("Unreachable service. Timeout");
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.e("MOZZO", "InterruptedException caught while waiting for check billing request", e);
						
						throw e;
					}
				}
				else {
					break;
				}
			}
		}
		else {
			throw new Exception("Unreachable service");
		}
		
		return checkBillingSupported;
    }
    
    public static void checkBillingSupportedResponse(boolean supported) {
    	checkBillingResponse = true;
    	checkBillingSupported=supported;
    }
    
    public static void purchaseRequest(BillingService service, String productId) throws Exception {
    	
    	purchaseQueryResponse=false;
    	// Cleared so that after the wait, the intents are the ones delivered for this request.
    	purchaseQueryIntent = null;
    	purchaseQueryPendingIntent = null;
    	
		if (service.purchaseRequest(productId)) {
	        long startTime = System.currentTimeMillis();
			while (true) { 
				
				if (!purchaseQueryResponse) {
					// Timeout for waiting for google billing response
					// (important when normal connection but no availability to google's services).
					if (System.currentTimeMillis() - startTime >  40000L) {
						throw new Exception("Unreachable service. Timeout");
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.e("MOZZO", "InterruptedException caught while waiting for the purchase request", e);
						
						throw e;
					}
				}
				else {
					break;
				}
			}
		}
		else {
			throw new Exception("Unreachable service");
		}
    }
    
    /**
     * Clears the code flag here, after the intent arrives, so purchaseResponseCodeWait waits for
     * the code of this purchase and not an earlier one.
     */
    public static void purchaseRequestResponse(PendingIntent pendingIntent, Intent intent) {
    	purchaseQueryPendingIntent = pendingIntent;
    	purchaseQueryIntent = intent;
		purchaseQueryResponse=true;
		purchaseResponseCodeReceived=false;
    }
    
    public static void responseCodeReceived(PurchaseRequest pRequest, BillingRequest.ResponseCode responseCode) {
    	purchaseResponseCode = responseCode;
    	purchaseResponseCodeReceived = true; 
    }
    
    public static void responseCodeReceived(RestoreTransactions rTrans, BillingRequest.ResponseCode responseCode) {
        restoreResponseCode=responseCode;
        restoreResponse=true;
    }
    
    public static void purchaseResponseCodeWait() throws Exception {
        long startTime = System.currentTimeMillis();
		while (true) { 
			if (!purchaseResponseCodeReceived) {
				// Allows 240 s, six times the wait for the purchase intent.
				if (System.currentTimeMillis() - startTime >  240000L) {
					throw new Exception("Timeout");
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e("MOZZO", "InterruptedException caught while waiting for the purchase response code", e);
					
					throw e;
				}
			}
			else {
				Log.i("PAYMENT", "Purchase response code received");
				break; 
			}
		}
    }
    
    /**
     * Called with the state of a purchase.
     * A purchased item is validated through the content store when a controller is set.
     */
    public static boolean purchaseResponse(Context context, BillingRequest.PurchaseState purchaseState, String productId,
               String orderId, long purchaseTime, String developerPayload) {

    	boolean validated = false;
    	
		// Only PURCHASED can validate; CANCELED and REFUNDED return false.
		if (purchaseState == BillingRequest.PurchaseState.PURCHASED) {
			if(controller != null) {
				validated = controller.contentStore.validatePurchase(productId, orderId);
				HashMap<String, String> eventParams = new HashMap<String, String>();
				MozzoIssue issue = null;
				boolean found = false;
				// Searches the regular issues first and then the special ones, only to fill the
				// analytics event; validation above does not depend on the result.
				for (MozzoIssue castedIssue : controller.contentStore.storeIssues) {
					if(castedIssue.productId.equals(productId)) {
						issue = castedIssue;
						found = true;
						break;
				    }
				}
				if(!found) {
					for (MozzoIssue castedIssue : controller.contentStore.storeIssuesSpecial) {
						if(castedIssue.productId.equals(productId)) {
							issue = castedIssue;
							break;
					    }
					}
				}
				if (issue != null) {
					eventParams.put("contentName", issue.name);
					eventParams.put("contentDate", issue.publicationDate);
				}
				// Sent even when no issue matched, with empty parameters.
				FlurryAgent.onEvent("purchaseContent", eventParams);
			}
			else {
				// Without a controller, the purchase is accepted as it is.
				validated = true;
			}
		}
    		
    	return validated;
    }
}
