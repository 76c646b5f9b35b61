/*
 * Exercises buying one store issue from the library activity, through PayPal and through market
 * billing. Each test starts in launch, which starts the store, a ready library and picks the
 * issue. close tears them down in the opposite order. A purchase flows through chooser, which taps
 * Buy and waits for the payment dialog, then choose, and then either answerPayPal, which completes
 * the PayPal activity the library started, or marketCheckout, which reaches the market's intent
 * sender request. Outcomes are read back through nothingBought and downloadedOntoTheShelf, the
 * issue's flags, static codes on ResponseHandler and rows of MozzoDatabase.
 */
package com.melvarex.mozzoreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.service.googlebilling.BillingRequest;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.melvarex.mozzo.service.googlebilling.ResponseHandler;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StoreServer;

/**
 * Buying the newest issue, 1006 at 2.99 EUR, from MagLibrary through the payment stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class PurchaseTest {
	/**
	 * Started before the library in launch and stopped after it in close.
	 */
	private StoreServer store;
	/**
	 * close walks this controller through pause, stop and destroy.
	 */
	private ActivityController<MagLibrary> library;
	private LibraryController controller;
	/**
	 * The issue under purchase; the flows change its owned and paymentInProgress flags in place,
	 * and the tests read them from here.
	 */
	private MozzoIssue issue;

	@Before
	public void launch() throws Exception {
		Host.device();
		store = Host.startStore();
		library = Host.launchReady();
		controller = library.get().controller;
		// The store list must already hold at least six issues when launchReady returns, or get(5)
		// throws IndexOutOfBoundsException.
		issue = controller.contentStore.storeIssues.get(5);
		Host.frame(library.get());
	}

	@After
	public void close() {
		// The library goes down first, the reverse of the order in launch.
		library.pause().stop().destroy();
		store.stop();
	}

	private String label() {
		// A frame is drawn before the text is read, so each label read follows a draw pass.
		Host.frame(library.get());
		return controller.store.button.getText().toString();
	}

	/**
	 * Taps Buy and returns the buttons of the payment chooser.
	 */
	private ViewGroup chooser() throws Exception {
		// A purchase can only start from the Buy state; any other label fails here instead of
		// tapping a different action.
		assertEquals("Buy", label());
		Host.tap(library.get(), controller.store.button);
		// A ProgressDialog can be the latest dialog while the options are prepared, so the wait,
		// up to 5000 ms, holds out for a latest dialog of another kind.
		Host.await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The content view's first child holds the buttons: index 0 is the PayPal CheckoutButton,
		// 1 the market billing button and 2 Cancel, as the chooser test checks.
		return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Taps Buy, then the payment chooser's button at that index.
	 */
	private void choose(int index) throws Exception {
		View button = chooser().getChildAt(index);
		// The tap goes to the dialog, not the activity, because the button lives in the dialog's
		// window.
		Host.tap(ShadowDialog.getLatestDialog(), button);
	}

	/**
	 * Plays the system: runs the activity the library started for a result and hands the result
	 * back.
	 */
	private void answerPayPal() throws Exception {
		// The shadow records the activities the library started for a result instead of running
		// them.
		ShadowActivity shadow = shadowOf(library.get());
		// Requests are consumed in order: any with a request code other than 1 are dropped until
		// one with code 1 is at the front, and only then does the lambda return true.
		Host.await(() -> {
			// The activities started earlier, from the launcher on, are not PayPal's.
			while (shadow.peekNextStartedActivityForResult() != null && shadow.peekNextStartedActivityForResult().requestCode != 1)
				shadow.getNextStartedActivityForResult();
			return shadow.peekNextStartedActivityForResult() != null;
		}, 5000);
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		// The code 1 request must name PayPalActivity.
		assertEquals(PayPalActivity.class.getName(), intent.getComponent().getClassName());
		// Runs the checkout activity on the very intent through its full setup, so it settles its
		// own result code and data.
		Activity checkout = Robolectric.buildActivity(PayPalActivity.class, intent).setup().get();
		// Hands that result back to the library as the answer to the original intent; the idle
		// then lets the work it posts run.
		shadow.receiveResult(intent, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
		Host.idle(100);
	}

	/**
	 * With billing supported, the market button takes the user to the market's checkout.
	 */
	private void marketCheckout() throws Exception {
		// Without this call the market button ends in the error alert checked in
		// withoutMarketBillingTheMarketButtonSaysSo.
		Host.market.support();
		choose(1);
		// The market checkout is launched through an IntentSender, so a recorded intent sender
		// request means the purchase screen was reached.
		Host.await(() -> shadowOf(library.get()).getLastIntentSenderRequest() != null, 10000);
	}

	private void nothingBought() throws Exception {
		// Sleeps, then idles, so that any late callback has had its chance to mark the issue owned
		// before the absence of a purchase is checked.
		Thread.sleep(500);
		Host.idle(100);
		assertFalse(issue.owned);
		assertNull(controller.downloadPopup);
		assertEquals("Buy", label());
	}

	private void downloadedOntoTheShelf() throws Exception {
		// Waits up to 20000 ms for exactly one library issue, so a second entry also keeps the
		// wait from passing.
		Host.await(() -> controller.contentStore.libraryIssues.size() == 1, 20000);
		assertEquals("1006", controller.contentStore.libraryIssues.get(0).contentId);
		assertEquals("Read", label());
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so a spinner could be the latest alert. Mapping it
		// to null, like no alert at all, lets the waits that poll this method pass only on a real
		// message.
		return alert == null || alert instanceof ProgressDialog ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void buyOpensThePaymentChooserWhoseCancelBuysNothing() throws Exception {
		ViewGroup buttons = chooser();
		Host.screenshot(library.get(), "payment-chooser");
		assertEquals(3, buttons.getChildCount());
		assertTrue(buttons.getChildAt(0) instanceof CheckoutButton);
		assertEquals("Android market billing", ((Button) buttons.getChildAt(1)).getText().toString());
		assertEquals("Cancel", ((Button) buttons.getChildAt(2)).getText().toString());
		// The dialog must be dismissed at once, before any idling.
		Host.tap(ShadowDialog.getLatestDialog(), buttons.getChildAt(2));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		nothingBought();
	}

	@Test
	public void aPayPalPaymentIsRecordedConfirmedAndDownloaded() throws Exception {
		// Sets the outcome the PayPal checkout will report, RESULT_OK with a payment key, before
		// the chooser is opened.
		PayPal.answer(Activity.RESULT_OK, "AP-4F2C91");
		choose(0);
		answerPayPal();
		// Ownership is awaited first, up to 5000 ms, then the shelf with its longer limit.
		Host.await(() -> issue.owned, 5000);
		downloadedOntoTheShelf();
		// Once the issue is on the shelf, the in-progress flag must be cleared.
		assertFalse(issue.paymentInProgress);
	}

	@Test
	public void aCancelledOrFailedPayPalPaymentBuysNothing() throws Exception {
		// No PayPal.answer is set for this first round, and whatever result comes back must leave
		// the issue unbought.
		choose(0);
		answerPayPal();
		nothingBought();
		// A failure result carries its message, which must become the alert text.
		PayPal.answer(PayPal.RESULT_FAILURE, "The card was declined.");
		choose(0);
		answerPayPal();
		assertEquals("The card was declined.", alertMessage());
		nothingBought();
	}

	@Test
	public void withoutMarketBillingTheMarketButtonSaysSo() throws Exception {
		// Host.market.support() is never called here, so the market button meets no billing
		// support.
		choose(1);
		Host.await(() -> alertMessage() != null, 10000);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_getting_google_checkout), alertMessage());
		nothingBought();
	}

	@Test
	public void aMarketPurchaseIsValidatedDownloadedAndRestored() throws Exception {
		marketCheckout();
		// First argument true with second false: purchased and not refunded, going by the refund
		// test's use of the second argument.
		Host.market.answerPurchase(true, false);
		downloadedOntoTheShelf();
		// init is called before the query so MozzoDatabase is open on the library's context.
		MozzoDatabase.init(library.get());
		// After the download no MozzoGGLContent row for 1006 may remain, unlike the unconfirmed
		// purchase below, whose row stays.
		assertNull(MozzoDatabase.selectIfExists("MozzoGGLContent", new String[] { "ContentID" }, "ContentID = ?", new String[] { "1006" }, null, null, null));

		// The market's transactions, asked for again, come back.
		Thread restore = new Thread(() -> {
			try {
				// Runs off the test thread; the checked exception the call can throw is rewrapped,
				// because the lambda cannot throw it.
				ResponseHandler.restoreTransactionsFor("1006", controller.billingService);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		restore.start();
		// Waits at most 10000 ms for the thread to end before reading the static code it leaves on
		// ResponseHandler.
		Host.await(() -> !restore.isAlive(), 10000);
		assertEquals(BillingRequest.ResponseCode.RESULT_OK, ResponseHandler.restoreResponseCode);
	}

	@Test
	public void aMarketPurchaseCancelledByTheUserBuysNothing() throws Exception {
		marketCheckout();
		// A first argument of false means the user backs out of the market checkout.
		Host.market.answerPurchase(false, false);
		Host.await(() -> ResponseHandler.purchaseResponseCode == BillingRequest.ResponseCode.RESULT_USER_CANCELED, 5000);
		nothingBought();
	}

	@Test
	public void anUnconfirmedMarketPurchaseIsKeptAndThePollingGivesUp() throws Exception {
		marketCheckout();
		// Bought, then refunded before the store could validate it.
		Host.market.answerPurchase(true, true);
		Host.await(() -> issue.owned, 5000);
		MozzoDatabase.init(library.get());
		// The row for 1006 must still exist once ownership is set; the cursor is closed right
		// after the check.
		Cursor row = MozzoDatabase.selectIfExists("MozzoGGLContent", new String[] { "State" }, "ContentID = ?", new String[] { "1006" }, null, null, null);
		assertNotNull(row);
		row.close();
		// Ten checks two seconds apart, then the payment is said not to be confirmed.
		Host.await(() -> RuntimeEnvironment.getApplication().getString(R.string.error_payment_not_confirmed).equals(alertMessage()), 30000);
		// After giving up, no download is offered and paymentInProgress stays set.
		assertNull(controller.downloadPopup);
		assertTrue(issue.paymentInProgress);
	}

	@Test
	public void responseCodesAndPurchaseStatesMapFromTheirNumbers() {
		assertEquals(BillingRequest.ResponseCode.RESULT_OK, BillingRequest.ResponseCode.valueOf(0));
		assertEquals(BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE, BillingRequest.ResponseCode.valueOf(3));
		assertEquals(BillingRequest.ResponseCode.RESULT_ERROR, BillingRequest.ResponseCode.valueOf(7));
		// Both 7 and -1 give RESULT_ERROR, so an unmatched number, even a negative one, yields
		// that constant instead of throwing.
		assertEquals(BillingRequest.ResponseCode.RESULT_ERROR, BillingRequest.ResponseCode.valueOf(-1));
		assertEquals(BillingRequest.PurchaseState.REFUNDED, BillingRequest.PurchaseState.valueOf(2));
		// PurchaseState maps its numbers the same way: 2 is REFUNDED and 3 is CANCELED.
		assertEquals(BillingRequest.PurchaseState.CANCELED, BillingRequest.PurchaseState.valueOf(3));
	}
}
