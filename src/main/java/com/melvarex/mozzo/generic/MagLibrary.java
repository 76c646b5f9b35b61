/*
 * Hosts the library screen as a full-screen activity whose only content is a LibraryController
 * view, and keeps that controller in step with the activity lifecycle. Resume clears its reading
 * flag and restarts its update thread. Stop clears its running flag unless reading is set, and
 * destroy unbinds its remote and billing services before closing it. Every touch is handed to the
 * controller's gesture filter before normal dispatch. Results for request code 1 become a recorded
 * purchase or an error alert posted to the view's queue, and numbered alerts come from the static
 * createDialog.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoConsts;

import java.util.HashMap;

public class MagLibrary extends Activity {
	public LibraryController controller = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView below, because the platform rejects window features
		// requested after content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);

		// Every later callback works through this field, so the controller is created before
		// anything else touches it.
		controller = new LibraryController(this);
		this.setContentView(controller);
	}

	@Override
	public void onDestroy() {
		// The null check and the unbind both run under the controller's LOCK_SERVICE, so other
		// code holding that lock cannot change remoteService between them; a null remoteService
		// means nothing is unbound.
		synchronized (controller.LOCK_SERVICE) {
			if (controller.remoteService != null)
				unbindService(controller.conn);
		}
		// Billing is unbound only when the ACTIVATE_GGL flag is on.
		if (GenericConsts.ACTIVATE_GGL) {
			if (controller.billingService != null) {
				controller.billingService.unbind();
			}
		}
		controller.running = false;
		controller.close();
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// The filter sees every event, including ones a child view will consume, and its result is
		// ignored; the method always returns the normal dispatch result.
		if (controller != null && controller.gestureFilter != null)
			controller.gestureFilter.onTouchEvent(me);

		return super.dispatchTouchEvent(me);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null) {
			// Clearing reading here means the next onStop will clear running unless reading is set
			// again between resume and stop.
			controller.reading = false;
			controller.startUpdateThread();
		}
	}

	@Override
	protected void onStop() {
		// When reading is true the running flag is left unchanged; only onDestroy clears it
		// unconditionally.
		if (controller != null && !controller.reading) {
			controller.running = false;
		}
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		// Any pending wait dialog is dismissed and forgotten whatever the request or result,
		// before either code is examined.
		if (controller.waitDialog != null) {
			controller.waitDialog.dismiss();
			controller.waitDialog = null;
		}

		switch (requestCode) {

		case 1:
			switch (resultCode) {
			case Activity.RESULT_OK:
				// The pay key is read now and captured by the posted task, which hands it to the
				// content store together with the purchased issue.
				final String payKey = data
						.getStringExtra("com.paypal.android.PAY_KEY");
				// Posting to the controller view queues the work on the UI thread after this
				// callback returns, so the analytics event and the purchase record run later.
				controller.post(new Runnable() {
					@Override
					public void run() {

						if (MozzoConsts.ENABLE_FLURRY) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("contentName",
									controller.purchasedIssue.name);
							params.put("contentDate",
									controller.purchasedIssue.publicationDate);
							FlurryAgent.onEvent("purchaseContent", params);
						}

						controller.contentStore.purchasedIssue(
								controller.purchasedIssue, payKey, 0,
								controller);
					}
				});
				break;
			case Activity.RESULT_CANCELED:
				break;
			// PayPal failure result
			case 2:
				final String errorMsg = data
						.getStringExtra("com.paypal.android.ERROR_MESSAGE");
				// The alert shows the PayPal error text and cannot be cancelled with back; its OK
				// button has no listener, so pressing it only closes the dialog.
				controller.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MagLibrary.this);
						builder.setMessage(errorMsg)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false)
								.setNeutralButton(
										GenericConsts.RES_STRING_OK, null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});

				break;
			}
			break;

		// Other request codes get nothing beyond the wait dialog dismissal above.
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return createDialog(this, id);
	}

	/**
	 * Also used by the reader's activities, which ask for the same dialogs.
	 */
	public static Dialog createDialog(Activity activity, int id) {
		// Each known id yields a new alert that cannot be cancelled and has a single OK button
		// with no listener; the message text comes from GenericConsts.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		AlertDialog alert;

		switch (id) {

		case 10:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_CHECKING_PAYMENT)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;
		// Id 11 is the only one shown with the info icon rather than the alert icon.
		case 11:
			builder.setMessage(
					GenericConsts.RES_STRING_ERROR_PAYMENT_NOT_CONFIRMED)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;
		case 12:
			builder.setMessage(
					GenericConsts.RES_STRING_ERROR_GETTING_DOWNLOAD_SERVICE)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;
		case 13:
			builder.setMessage(
					GenericConsts.RES_STRING_ERROR_GETTING_GOOGLE_CHECKOUT)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;

		case 14:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_NO_NETWORK)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;

		case 15:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_403)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;

		case 16:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_404)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;
		case 17:
			builder.setMessage(GenericConsts.RES_STRING_RESOLUTION_WARNING)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;
		case MozzoConsts.DIAG_NOT_ENOUGH_SPACE_MZ:
			builder.setMessage(GenericConsts.RES_STRING_NOT_ENOUGH_SPACE_MZ)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;
		case MozzoConsts.DIAG_ERROR_DL_MZ:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_MZ)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;

		// Shows the same message as id 14, reached through the MozzoConsts id instead.
		case MozzoConsts.NO_CONNEXION:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_NO_NETWORK)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;

		case MozzoConsts.DIAG_VIDEO_ERROR:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_SETTING_VIDEO)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;

		case MozzoConsts.ERROR_INIT_MAG:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_INIT_MAG)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;

		case MozzoConsts.DIAG_SERVER_BAD_DATA:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_SERVER_BAD_DATA)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;

		case MozzoConsts.ERROR_LOADING_IA:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_IAS)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;
		case MozzoConsts.DIAG_ERROR_LOAD_MZ:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_MZ)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			alert = builder.create();
			return alert;
		}

		// An id not listed above gives null, so no dialog is built for it.
		return null;
	}
}
