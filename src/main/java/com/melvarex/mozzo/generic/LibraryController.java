/*
 * Hosts the library screen: a header, a store pane and a library pane, placed side by side in
 * landscape or stacked in portrait, plus full-screen overlays for downloads, deletion, supplements
 * and info that are created on demand and removed by nulling their fields. Gestures from the
 * gesture filter go to the topmost open overlay, or else to whichever pane the gesture started
 * over. A bound download service, guarded by LOCK_SERVICE, starts downloads. A polling thread
 * copies each issue's download status from that service, moves finished downloads into the library
 * and repaints the views. Purchases run from buyIssue through a payment-choice dialog to PayPal
 * checkout or a market billing request; a successful market purchase marks the issue owned,
 * records it locally and calls downloadIssue on a worker thread.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.service.IRemoteService;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.mozzo.service.googlebilling.BillingRequest;
import com.melvarex.mozzo.service.googlebilling.BillingService;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.melvarex.mozzo.service.googlebilling.ResponseHandler;
import com.melvarex.mozzo.utils.MozzoUID;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * View containing the <code>Library</code>
 * and <code>LibraryStore</code> sub-views.<br>
 * This view also contains the other overlay views: <code>SupplementView</code>,
 * <code>DownloadPopup</code>, <code>InfoPopup</code>.
 *
 */
public class LibraryController extends ViewGroup implements ContentStoreListener, MozzoGestureListener
{
	// Services
	// Object to synchronize on for any calls to services
	public Object LOCK_SERVICE = new Object();
	// Connection to the download service (used to download issues)
	public RemoteServiceConnection conn = null;
	// Stub of the download service (used for passing commands to it)
	public IRemoteService remoteService = null;


	// Sub-views
	public MozzoGestureFilter gestureFilter;
	public LibraryHeader header;
	/**
	 * Store and library receive the shared contentStore only at the end of the constructor, so the
	 * contentStore field of each pane is null until then.
	 */
	public LibraryStore store;
	public Library library;
	/**
	 * Shared model of store, library and supplement issue lists; the polling thread reads its
	 * ready flag and lists, and downloads are moved into libraryIssues through addToLibrary.
	 */
	public ContentStore contentStore;

	/**
	 * Each overlay field is non-null only while that overlay is shown; gesture routing, onMeasure
	 * and onLayout test these fields to decide which view gets input and which views to size.
	 */
	public DownloadPopup downloadPopup = null;
	public DownloadPopupIA downloadPopupIA = null;
	public DeletePopup deletePopup = null;
	public SupplementView supplementView = null;
	public InfoPopup infoPopup = null;


	/**
	 * Created by startUpdateThread; the thread sets this field back to null itself when its loop
	 * ends.
	 */
	private Thread updateThread;
	/**
	 * running keeps the polling loop alive, and clearing it ends the loop after the current sleep;
	 * reading pauses the status checks and repaints without stopping the thread. Both are volatile
	 * so the polling thread sees writes made on other threads.
	 */
	public volatile boolean running = false;
	public volatile boolean reading = false;

	// Main flag - true in landscape mode, false in portrait
	public boolean landscape;

	/**
	 * Set after the first PayPal initialisation in choosePaymentType or paypalPayment, so later
	 * payments skip it.
	 */
	private boolean m_bPayPalInit = false;												// flag to check/set if PayPal is init properly
	/**
	 * Set by buyIssue and read by the payment-choice buttons when they are pressed; the market
	 * flow clears it after downloadIssue returns.
	 */
	public MozzoIssue purchasedIssue  = null;												// field to be set with the issue the users try to buy
	/**
	 * Shared by the payment and launch steps; whichever step finishes dismisses it and sets it to
	 * null, which is why callers test for null before dismissing.
	 */
	public ProgressDialog waitDialog = null; 										// value to hold the wheel of wait for the purchase
	/**
	 * Becomes true only after the market billing support check succeeds; until then each market
	 * payment rebuilds billingService and repeats the check.
	 */
	private boolean m_bGooglePaymentInit = false;											// flag to check/set if Google's billing service is activated
	public BillingService billingService = null;										// the service that interact with the MARKET billing service
	/**
	 * PAYMENT_GOOGLE is passed to contentStore.purchasedIssueGGL after a successful market
	 * purchase.
	 */
	public static final int PAYMENT_PAYPAL = 0;											// variable to use with flag to determine which payment is used
	public static final int PAYMENT_GOOGLE = 1;											// variable to use with flag to determine which payment is used
	public static final int PAYMENT_CANCEL = 2;											// variable to use to know if the user canceled the payment
	// Signature of Activity.startIntentSender, looked up by reflection
	private static final Class<?>[] START_INTENT_SENDER_SIG = new Class[] {
																			IntentSender.class,
																			Intent.class,
																			int.class,
																			int.class,
																			int.class };


	/**
	 * Builds the service link, the child views, the optional billing service and the content
	 * store, in that order. The context must be an Activity, because the gesture filter and every
	 * dialog call cast it.
	 */
	public LibraryController(Context context)
	{
		super(context);

		// Start the service that will do the content downloading
		Intent intent = new Intent(getContext(), RemoteService.class);


		// A started service keeps running while it has no bound clients; binding delivers the stub
		// to RemoteServiceConnection asynchronously, so remoteService stays null until
		// onServiceConnected runs.
		getContext().startService(intent);
		if (conn == null)
		{
			conn = new RemoteServiceConnection();
			getContext().startService(intent);
			getContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
		}

		gestureFilter = new MozzoGestureFilter((Activity)this.getContext(), this);

		header = new LibraryHeader(context);
		store = new LibraryStore(context,this);
		library = new Library(context, this);
		// Children are added store, library, header, so the header draws above both panes;
		// overlays added later draw above all three.
		addView(store);
		addView(library);
		addView(header);
		// Building the google play Billing Service
		if (GenericConsts.ACTIVATE_GGL)
		{
			// ResponseHandler keeps this controller in a static field so billing responses can
			// reach it.
			billingService = new BillingService();
			billingService.setContext(getContext());
			ResponseHandler.controller = this;
		}



		// This controller is passed to initialize, and contentStoreInitialized then prepares the
		// store pane.
		contentStore = new ContentStore(this);
		contentStore.initialize(this, context);
		store.contentStore = contentStore;
		library.contentStore = contentStore;

		// A ViewGroup skips onDraw by default; clearing this flag lets the postInvalidate calls on
		// this view redraw it.
		setWillNotDraw(false);
	}

	/**
	 * Stops any earlier polling thread by clearing running and busy-waiting in 15 ms steps until
	 * that thread ends, then starts a new one. The wait runs on the calling thread and can last
	 * one full sleep of the old thread, up to 150 ms once content is ready.
	 */
	public void startUpdateThread()
	{
		running = false;
		while (updateThread != null && updateThread.isAlive())
		{
			try
			{
				Thread.sleep(15);
			}
			catch (InterruptedException e)
			{
			}
		}
		updateThread = new Thread()
		{
			// Updates the downloading flag of each issue that is free or owned with no pending
			// payment and is not yet in the library, by asking the remote service. An issue that
			// was downloading on the previous pass, has stopped, and is found on storage is moved
			// to the library. The pass holds LOCK_SERVICE so onServiceDisconnected cannot null
			// remoteService in the middle of the loop.
			private void checkDL(ArrayList<MozzoIssue> issues)
			{
				Iterator<MozzoIssue> i = issues.iterator();
				synchronized (LOCK_SERVICE)
				{
					while (i.hasNext())
					{
							MozzoIssue current = i.next();
							// Example: a priced issue that is owned but still has
							// paymentInProgress true is skipped until its payment settles.
							if (remoteService != null && (current.price == 0 || (current.owned && !current.paymentInProgress)) && !contentStore.libraryIssues.contains(current))
							{
								try
								{
										// Gathers download status (and therefore might take some cycles)
										boolean wasDownloading = current.downloading;
										if (remoteService.isDownloading(current.contentId))
										{
											current.downloading = true;
										}
										else
										{
											current.downloading = false;
											// Because wasDownloading is required, an issue is
											// promoted only on the change from downloading to
											// idle, not on every pass.
											if (wasDownloading && current.isOnHD(getContext()))
											{
												contentStore.addToLibrary(current);	// If moved to library, no need to keep checking dl from here
											}
										}
								}
								catch (RemoteException e)
								{
									Log.e("MOZZO", "Remote exception caught while checking downloads", e);
								}
							}
					}
				}
			}

			@Override
			public void run()
			{
				// Each pass checks downloads only once the content store is ready, then asks every
				// visible pane and overlay to redraw.
				running = true;
				while (running)
				{
					if (!reading)
					{
						if (contentStore.ready)
						{
							// check downloads
							checkDL(contentStore.storeIssues);
							checkDL(contentStore.storeIssuesSpecial);
							// Every list in the supplements map is checked in the same way as the
							// store lists.
							Iterator<ArrayList<MozzoIssue>> i = contentStore.supplements.values().iterator();
							while (i.hasNext())
							{
								checkDL(i.next());
							}
						}
						// postInvalidate is used because this runs off the UI thread; it queues
						// the redraw on the UI thread.
						store.postInvalidate();
						library.postInvalidate();
						if (downloadPopup != null)
						{
							downloadPopup.panel.postInvalidate();
							downloadPopup.progressBarGeneral.postInvalidate();
							downloadPopup.progressBarUnit.postInvalidate();
						}
						if (supplementView != null)
						{
							supplementView.postInvalidate();
						}
						store.info.postInvalidate();
						header.postInvalidate();
					}
					try
					{
						// Polls every 150 ms once content is ready and every 15 ms while waiting,
						// so the first download check follows soon after loading finishes.
						if (contentStore.ready)
						{
							Thread.sleep(150);
						}
						else
						{
							Thread.sleep(15);
						}
					}
					catch (InterruptedException e)
					{
						Log.e("MOZZO", "Interrupted exception caught in the thread that updates the download status", e);
					}
				}
				// Clearing the field lets the wait loop in startUpdateThread end even before
				// isAlive turns false.
				updateThread = null;
			}
		};
		updateThread.start();
	}

	/**
	 * Shows a one-time small-screen warning, places the three panes using the sizes from
	 * onMeasure, and gives every open overlay the full bounds.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// On first launch, warn once if the screen is small
		SharedPreferences pref = getContext().getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);
		boolean firstLaunch = pref.getBoolean("FIRST_LAUNCH", true);
		// The check waits for a non-zero size so the flag is consumed only once real dimensions
		// are known. Example: a 320x480 layout stores FIRST_LAUNCH false and, since 320 is below
		// 480, shows the activity's dialog with id 17.
		if (getWidth()>0 && getHeight()>0 && firstLaunch)
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("FIRST_LAUNCH", false);
			editor.commit();

			if (getWidth() < 480 || getHeight() < 480)
			{
				((Activity)getContext()).showDialog(17);
			}
		}
		// Layout children
		if (changed)
		{
			// r and b are used as the right and bottom edges, with left and top at 0; the header
			// spans the full width at the top and overlaps the panes, which also start at y 0.
			header.layout(0, 0, r, header.getMeasuredHeight());
			if (landscape)
			{
				// Landscape places the library in a column on the right. Example: with r 1280 and
				// a library width of 320, the library covers x 960 to 1280 and the store covers 0
				// to 960.
				library.layout(r-library.getMeasuredWidth(), 0, r, b);
				store.layout(0, 0, r-library.getMeasuredWidth(), b);
			}
			else
			{
				// Portrait places the library in a strip along the bottom, with the store filling
				// the space above it.
				library.layout(0, b-library.getMeasuredHeight(), r, b);
				store.layout(0, 0, r, b-library.getMeasuredHeight());
			}
		}

		// Overlays are laid out on every pass, not only when changed is true, because one can be
		// added after the last size change.
		if (downloadPopup != null)
		{
			downloadPopup.layout(l, t, r, b);
		}
		if (downloadPopupIA != null)
		{
			downloadPopupIA.layout(l, t, r, b);
		}
		if (deletePopup != null)
		{
			deletePopup.layout(l, t, r, b);
		}
		if (supplementView != null)
		{
			supplementView.layout(l, t, r, b);
		}
		if (infoPopup != null)
		{
			infoPopup.layout(l, t, r, b);
		}
		postInvalidate();
	}

	/**
	 * Every child is measured EXACTLY: the header and the library each get a forced size or a
	 * clamped ratio, the store gets what remains, and overlays get the full size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		// Update the landscape flag
		landscape = (w > h);

		int hh;

		// A forced value of -1 means the ratio is used. Example: with h 800 and a ratio of 0.1, hh
		// is 80, and it is then raised or lowered to fit the min and max bounds.
		if (GenericConsts.FORCE_HEADER_HEIGHT != -1)
		{
			hh = GenericConsts.FORCE_HEADER_HEIGHT;
		}
		else
		{
			hh = (int)((float)h * GenericConsts.RATIO_HEADER_HEIGHT);
			if (hh > GenericConsts.MAX_HEADER_HEIGHT)
			{
				hh = GenericConsts.MAX_HEADER_HEIGHT;
			}
			else if (hh < GenericConsts.MIN_HEADER_HEIGHT)
			{
				hh = GenericConsts.MIN_HEADER_HEIGHT;
			}
		}

		int lw, lh;

		// In landscape the library size is computed along the width and the library takes the full
		// height; in portrait it is computed along the height and the library takes the full
		// width.
		if (landscape)
		{
			if (GenericConsts.LANDSCAPE_FORCE_LIBRARY_WIDTH != -1)
			{
				lw = GenericConsts.LANDSCAPE_FORCE_LIBRARY_WIDTH;
			}
			else
			{
				lw = (int)((float)w * GenericConsts.LANDSCAPE_RATIO_LIBRARY_WIDTH);
				if (lw > GenericConsts.LANDSCAPE_MAX_LIBRARY_WIDTH)
				{
					lw = GenericConsts.LANDSCAPE_MAX_LIBRARY_WIDTH;
				}
				else if (lw < GenericConsts.LANDSCAPE_MIN_LIBRARY_WIDTH)
				{
					lw = GenericConsts.LANDSCAPE_MIN_LIBRARY_WIDTH;
				}
			}
			lh = h;
		}
		else
		{
			lw = w;

			if (GenericConsts.PORTRAIT_FORCE_LIBRARY_HEIGHT != -1)
			{
				lh = GenericConsts.PORTRAIT_FORCE_LIBRARY_HEIGHT;
			}
			else
			{
				lh =(int)((float)h * GenericConsts.PORTRAIT_RATIO_LIBRARY_HEIGHT);
				if (lh > GenericConsts.PORTRAIT_MAX_LIBRARY_HEIGHT)
				{
					lh = GenericConsts.PORTRAIT_MAX_LIBRARY_HEIGHT;
				}
				else if (lh < GenericConsts.PORTRAIT_MIN_LIBRARY_HEIGHT)
				{
					lh = GenericConsts.PORTRAIT_MIN_LIBRARY_HEIGHT;
				}
			}

		}
		// Example: in landscape with w 1280 and lw 320, the store is 960 wide and full height; in
		// portrait with h 800 and lh 200, it is full width and 600 high.
		int sw, sh;
		if (landscape)
		{
			sw = w-lw;
			sh = h;
		}
		else
		{
			sw = w;
			sh = h-lh;
		}

		// In portrait mode, the library orientation is horizontal
		// In landscape, the library orientation is vertical


		header.landscape = landscape;
		header.measure(	MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(hh, MeasureSpec.EXACTLY));


		// library.headerHeight is read from the header's measured height, so the header must be
		// measured first.
		library.landscape = landscape;
		library.headerHeight = header.getMeasuredHeight();
		library.measure(MeasureSpec.makeMeasureSpec(lw, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(lh, MeasureSpec.EXACTLY));



		store.landscape = landscape;

		store.measure(	MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(sh, MeasureSpec.EXACTLY));
		// Overlays cover the whole controller, so each one is measured at the full w by h.
		if (downloadPopup != null)
		{
			downloadPopup.measure(	MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (downloadPopupIA != null)
		{
			downloadPopupIA.measure(	MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
										MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (deletePopup != null)
		{
			deletePopup.measure(	MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (supplementView != null)
		{
			supplementView.measure(	MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (infoPopup != null)
		{
			infoPopup.measure(	MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	/**
	 * ContentStore calls this once its data is loaded; it builds the store pane content and
	 * requests a redraw, which works from any thread.
	 */
	@Override
	public void contentStoreInitialized()
	{
		store.initialize();
		store.postInvalidate();
	}


	// Gesture listener
	public void onSwipe(int direction, float startX, float startY, float finalX, float finalY)
	{
		// Download, delete and info overlays swallow swipes. An open supplement view takes them;
		// otherwise the pane where the swipe started gets them, and the store is checked first.
		if (downloadPopup == null && downloadPopupIA == null && deletePopup == null && infoPopup == null)
		{
			if (supplementView != null)
			{
				supplementView.onSwipe(direction, startX, startY, finalX, finalY);
			}
			else
			{
				if (store.isOver(startX, startY,true))
				{
					store.onSwipe(direction, finalX, finalY);
				}
				else if (library.isOver(startX, startY))
				{
					library.onSwipe(direction, finalX, finalY);
				}
			}
		}
	}

	/**
	 * A double tap only stops an ongoing scroll in the pane it lands on.
	 */
	public void onDoubleTap(float startX, float startY)
	{
		// Don't do anything if a panel is displayed
		if (downloadPopup == null && downloadPopupIA == null && deletePopup == null && supplementView == null && infoPopup == null)
		{
			if (store.isOver(startX, startY, true))
			{
				if (store.scrolling)
				{
					store.stopScrolling();
				}
			}
			else if (library.isOver(startX, startY) && library.scrolling)
			{
				library.stopScrolling();
			}
		}


	}

	/**
	 * Taps go first to the info overlay, then to the supplement view, then to the pane under the
	 * tap. A tap on a scrolling pane stops the scroll instead of selecting an item, and the
	 * download and delete overlays block taps.
	 */
	public void onSingleTap(float startX, float startY)
	{
		if (downloadPopup == null && downloadPopupIA == null && deletePopup == null)
		{
			if (infoPopup != null)
			{
				infoPopup.onSingleTap(startX, startY);
			}
			else if (supplementView != null)
			{
				supplementView.onSingleTap(startX, startY);
			}
			else
			{
				if (store.isOver(startX, startY, true))
				{
					if (store.scrolling)
					{
						store.stopScrolling();
					}
					else
					{
						store.onSingleTap(startX, startY);
					}
				}
				else if (library.isOver(startX, startY))
				{
					if (library.scrolling)
					{
						library.stopScrolling();
					}
					else
					{
						library.onSingleTap(startX, startY);
					}
				}
			}
		}
	}

	/**
	 * Scale gestures are ignored.
	 */
	public void onScale(float focusX, float focusY, float scaleFactor)
	{
	}

	/**
	 * Uses the same routing as onSwipe: an open supplement view takes the scroll, or else the pane
	 * where the gesture started.
	 */
	public void onScroll(float dx, float dy, float startX, float startY)
	{
		if (downloadPopup == null && downloadPopupIA == null && deletePopup == null && infoPopup == null)
		{
			if (supplementView != null)
			{
				supplementView.onScroll(dx, dy, startX, startY);
			}
			else
			{
				if (store.isOver(startX, startY, true))
				{
					store.onScroll(dx, dy);
				}
				else if (library.isOver(startX, startY))
				{
					library.onScroll(dx, dy);
				}
			}
		}
	}

	/**
	 * Over a pane, this cancels any running animation and marks the pane scrolling when it is
	 * offset (shift is non-zero), so the next onTouchUp snaps it through stopScrolling.
	 */
	public synchronized void onTouchDown(float startX, float startY)
	{
		if (downloadPopup == null && downloadPopupIA == null && deletePopup == null && supplementView == null && infoPopup == null)
		{
			if (store.isOver(startX, startY, true))
			{
				store.clearAnimation();
				store.setAnimation(null);
				store.animating = false;
				if (store.shiftX != 0)
				{
					store.scrolling = true;
				}
			}
			else if (library.isOver(startX, startY))
			{
				library.clearAnimation();
				library.setAnimation(null);
				library.animating = false;
				if (library.shift != 0)
				{
					library.scrolling = true;
				}
			}
		}
	}

	public synchronized void onTouchUp()
	{
		// Ends scrolling in both panes wherever the finger lifts; an open supplement view is told
		// about the release first.
		if (downloadPopup == null && downloadPopupIA == null && deletePopup == null && infoPopup == null)
		{
			if (supplementView != null)
			{
				supplementView.onTouchUp();
			}
			if (store.scrolling)
			{
				store.stopScrolling();
			}
			if (library.scrolling)
			{
				library.stopScrolling();
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// Downloads and payments (PayPal and Google market billing)




	// Closes the wait dialog and reports whether the payment is still not validated
	private boolean paymentNotValidated(final MozzoIssue issue)
	{
		// Dismisses any wait dialog, then returns true and posts the activity's dialog 11 when the
		// issue's payment is still in progress.
		boolean   there_is_notValidated = false;

        if (waitDialog != null)
        {
        	waitDialog.dismiss();
        	waitDialog = null;
        }

		if (issue.paymentInProgress)
		{
	        post(new Runnable()
	        {
	          public void run()
	          {
	    			((Activity)getContext()).showDialog(11);
	          }
	        });
			there_is_notValidated = true;
		}
		return there_is_notValidated;
	}

	/**
	 * Only free or owned issues are downloaded; any other issue returns without action. The method
	 * can block for about 20 seconds, so it must run off the UI thread. It asks the service to
	 * download, then shows the download overlay, or an error dialog, on the UI thread.
	 */
	public void downloadIssue(final MozzoIssue issue)
	{
		int maxRetries;
		int retries;
		boolean problem;

		if (issue.owned || issue.price == 0)
		{
			maxRetries = 10;
			retries = 0;


			// Example: for a priced issue whose payment checkPayment never clears, the loop ends
			// after 10 checks at 2 s intervals (about 20 s); paymentNotValidated then returns true
			// and nothing is downloaded.
			if (issue.paymentInProgress && issue.price != 0)
			{
				// Wait for the payment to be validated
				while (issue.paymentInProgress && retries < maxRetries)
				{
					contentStore.checkPayment(issue);
					retries++;
					try
					{
						Thread.sleep(2000);
					}
					catch(InterruptedException e)
					{
						Log.e("MOZZO", "Interrupted exception caught while waiting for payment validation before downloading issue", e);
						// An interrupt abandons the download and posts dialog 10.
						post(new Runnable()
						{
							@Override
							public void run()
							{
								((Activity)getContext()).showDialog(10);
							}
						});
						return;
					}
				}
				if (paymentNotValidated(issue))
                {
					return;
				}
			}

	        // Free issues and issues with a settled payment skip paymentNotValidated, so the wait
	        // dialog is closed here instead.
	        if (waitDialog != null)
	        {
	        	waitDialog.dismiss();
	        	waitDialog = null;
	        }


			problem = false;
			// The lock keeps remoteService from becoming null between the null check and the
			// service calls.
			synchronized (LOCK_SERVICE)
			{
				if (remoteService != null)
				{
					if (MozzoConsts.ENABLE_FLURRY)
					{
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("contentName", issue.name);
						map.put("contentDate", issue.publicationDate);
						FlurryAgent.onEvent("downloadContent", map);
					}
					try
					{
						if (!remoteService.isDownloading(issue.contentId))
						{	// Check needed to ensure double downloads on the same issue are not possible
							remoteService.setDir(MozzoConsts.MOZZO_DIR);
							remoteService.download(issue.contentId, issue.domain);
						}
						// Flag to check while trying to purchase issue that it is in the download stage
						issue.downloading = true;
					}
					catch (RemoteException e)
					{
						Log.e("MOZZO", "Remote exception caught while telling service to download issue", e);
						problem = true;
					}
				}
				else
				{
					problem = true;
				}
			}
			// UI changes are posted because this method runs on a worker thread in the purchase
			// flow.
			if (problem)
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						((Activity)getContext()).showDialog(12);
					}
				});
			}
			else
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						// The overlay is created on the UI thread; closeDownloadPopup removes it
						// and stops its update thread.
						downloadPopup = new DownloadPopup(getContext(), issue, LibraryController.this);
						addView(downloadPopup);
					}
				});
			}
		}
	}

	/**
	 * Nulling the field returns gestures to the panes and stops the polling thread from touching
	 * this overlay.
	 */
	public synchronized void closeDownloadPopup()
	{
		if (downloadPopup != null)
		{
			removeView(downloadPopup);
			downloadPopup.stopUpdateThread();
			downloadPopup = null;
		}
	}

	/**
	 * Reports the disconnect to the service under LOCK_SERVICE; a RemoteException is logged and
	 * the method returns normally.
	 */
	public void close()
	{
		// Inform the service that we are disconnecting
		synchronized(LOCK_SERVICE)
		{
			if (remoteService != null)
			{
				try
				{
					remoteService.clientConnected(false);
				}
				catch (RemoteException e)
				{
					Log.e("MOZZO", "Remote exception caught while disconnecting from the download service (while closing controller)", e);
				}
			}
		}
	}

	/**
	 * Issues with mediaBoxVer at or above GenericConsts.MEDIABOXVER first show the DownloadPopupIA
	 * overlay; older ones go straight to closeDownloadPopupIA, which opens the reader.
	 */
	public void readIssue(final MozzoIssue issue)
	{
		if (issue.mediaBoxVer >= GenericConsts.MEDIABOXVER)
		{
			downloadPopupIA = new DownloadPopupIA(getContext(), issue, this);
			addView(downloadPopupIA);
		}
		else
		{
			closeDownloadPopupIA(issue);
		}
	}

	/**
	 * Closes the overlay if one is open. A non-null issue is then opened by showing a launch
	 * dialog and starting ReadIssueActivity from a worker thread; passing null only closes the
	 * overlay.
	 */
	public synchronized void closeDownloadPopupIA(final MozzoIssue issue)
	{
		if (downloadPopupIA != null)
		{
			removeView(downloadPopupIA);
			downloadPopupIA.stopUpdateThread();
			downloadPopupIA = null;
		}

		if (issue != null)
		{
			// Loading dialog
			waitDialog = ProgressDialog.show(getContext(), "", GenericConsts.LAUNCHING_ISSUE, true);

			// Handle in a thread to let the dialog show before it blocks
			Thread launchThread = new Thread()
			{
				@Override
				public void run()
				{
					if (MozzoConsts.ENABLE_FLURRY)
					{
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("contentName", issue.name);
						map.put("contentDate", issue.publicationDate);
						FlurryAgent.onEvent("readContent", map);
					}
					// The reader receives content id, domain, name and publication date as extras,
					// and its result returns to the hosting activity with request code 2.
					Intent intent = new Intent(getContext(), ReadIssueActivity.class);
					Bundle extra = new Bundle();
					extra.putString("CONTENT_ID", issue.contentId);
					extra.putString("DOMAIN", issue.domain);
					extra.putString("NAME", issue.name);
					extra.putString("PUBDATE", issue.publicationDate);
					intent.putExtras(extra);
					((Activity)getContext()).startActivityForResult(intent,2);
				}
			};
			launchThread.start();
		}
	}

	public void deleteIssue(final MozzoIssue issue)
	{
		// The delete overlay replaces the deletePopup field and blocks taps, swipes and scrolls
		// until closeDeletePopup runs.
		deletePopup = new DeletePopup(getContext(), issue, this);
		addView(deletePopup);
		library.postInvalidate();
	}

	public void closeDeletePopup()
	{
		if (deletePopup != null)
		{
			removeView(deletePopup);
			deletePopup = null;
		}
	}

	// Let the user to choose which payment to use
	private void choosePaymentType()
	{
		// Shows a wait dialog and, on a worker thread, initialises PayPal if it is enabled and not
		// yet set up. It then posts the choice dialog to the UI thread. The buttons read
		// purchasedIssue only when pressed, so buyIssue must set it first.
		waitDialog = ProgressDialog.show(LibraryController.this.getContext(), "", GenericConsts.INIT_PAY_LIB, true);
		Thread oThread = new Thread()
		{
			@Override
			public void run()
			{
				if (GenericConsts.ACTIVATE_PAYPAL && !m_bPayPalInit)
				{
			        
			        // ##############################
			        // ## PayPal initialization.
			        // ##############################

			        if(PayPal.getInstance() == null || !PayPal.getInstance().isLibraryInitialized())
					{
			            PayPal.initWithAppID(LibraryController.this.getContext(), 
			                                GenericConsts.PAYPAL_APP_ID,
			                                 GenericConsts.PAYPAL_ENV);
			        
					}
			        
			        // ##############################
			        // ## End of the Initialization.
			        // ##############################

					PayPal.getInstance().setShippingEnabled(false);

					m_bPayPalInit = true;
  		      	}


		        // The wait dialog is closed from the worker thread before the choice dialog is
		        // posted.
		        if (waitDialog != null)
		        {
		        	waitDialog.dismiss();
		        	waitDialog = null;
		        }
					post(new Runnable()
					{
						@Override
						public void run()
						{
							final Dialog dialog = new Dialog(LibraryController.this.getContext());
							dialog.setTitle(GenericConsts.WHICH_PAY_PLATFORM);
							LayoutInflater inflater = (LayoutInflater)LibraryController.this.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
							LinearLayout layout = (LinearLayout)inflater.inflate(GenericConsts.RES_LAYOUT_PAYMENT, null);
							// ##############################
							// ## PayPal Settings the Buttons.
							// ##############################
							LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							llParam.bottomMargin = 10;
							llParam.leftMargin = 5;
							llParam.rightMargin = 5;
							
							if (GenericConsts.ACTIVATE_PAYPAL)
							{
								final CheckoutButton launchPayPalButton = PayPal.getInstance().getCheckoutButton(LibraryController.this.getContext(),
										0,
										0);
								launchPayPalButton.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										dialog.dismiss();
										// Each payment button closes the choice dialog before its
										// payment starts, and each payment shows its own wait
										// dialog.
										paypalPayment(purchasedIssue);
									}
								});
								layout.addView(launchPayPalButton, llParam);
							}
							
							if (GenericConsts.ACTIVATE_GGL)
							{
								// ##############################
								// ## GGL Settings the Buttons.
								// ##############################
								final Button androidMarketButton = new Button(LibraryController.this.getContext());
								llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								llParam.bottomMargin = 10;
								llParam.leftMargin = 5;
								llParam.rightMargin = 5;

								androidMarketButton.setText("Android market billing");
								androidMarketButton.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										dialog.dismiss();
										googlePayment(purchasedIssue);
									}
								});
								layout.addView(androidMarketButton, llParam);
								// ##############################
								// ## GGL end Settings the Buttons.
								// ##############################
							}

							// ##############################
							// ## Cancel button.
							// ##############################
							final Button cancelPaymentButton = new Button(LibraryController.this.getContext());
							llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							llParam.bottomMargin = 10;
							llParam.leftMargin = 5;
							llParam.rightMargin = 5;

							// Cancel only closes the dialog; purchasedIssue keeps its value until
							// the next buyIssue.
							cancelPaymentButton.setText(GenericConsts.CANCEL_TEXT);
							cancelPaymentButton.setOnClickListener(new View.OnClickListener() {
							                                @Override
					                                public void onClick(View v) {
					                                        dialog.dismiss();
					                                }
							});
							layout.addView(cancelPaymentButton, llParam);
							dialog.setContentView(layout);

							// ##############################
							// ## Common block dialog and display it
							// ##############################
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									// Cancelling with the back key dismisses the dialog just like
									// the cancel button.
									dialog.dismiss();
								}
							});

							dialog.show();
						}
					});
				}
	        };
		oThread.start();
	}

    // Google payment
	private void googlePayment(final MozzoIssue issue)
	{
		// On first use it rebuilds billingService and checks billing support. It then sends a
		// purchase request for issue.productId, launches the returned pending intent, and blocks
		// until ResponseHandler reports a response code. Each failure before the launch posts
		// dialog 13 and clears the wait dialog.
		waitDialog = ProgressDialog.show(LibraryController.this.getContext(), "", GenericConsts.INIT_PAY, true);
		// the purchase code
        Thread oPayThread = new Thread()
        {
            @Override
            public void run()
            {
            	if (!m_bGooglePaymentInit)
            	{
            		// construct the Billing Service
					billingService = new BillingService();
	            	billingService.setContext(getContext());

	        		try
	        		{
	        			// A false result or any exception stops the purchase; m_bGooglePaymentInit
	        			// stays false, so the check runs again next time.
	        			boolean ok = ResponseHandler.checkBillingSupported(billingService, LibraryController.this);
			    		if (!ok)
			    		{
							post(new Runnable()
							{
								@Override
								public void run()
								{
									((Activity)getContext()).showDialog(13);
								}
							});

	    	        		waitDialog.dismiss();
	    	        		waitDialog = null;
	    	        		return;
			    		}
	        		}
	        		catch (Exception e)
	        		{
						post(new Runnable()
						{
							@Override
							public void run()
							{
								((Activity)getContext()).showDialog(13);
							}
						});
	    	        	waitDialog.dismiss();
	    	        	waitDialog = null;
	    	        	return;
	        		}

	    			m_bGooglePaymentInit = true;
            	}

        		// construct the purchase request witch will open the billing frame in the market application.
        		try
        		{
            		ResponseHandler.purchaseRequest(billingService, issue.productId);
        		}
        		catch (Exception e)
        		{
					post(new Runnable()
					{
						@Override
						public void run()
						{
							((Activity)getContext()).showDialog(13);
						}
					});
        			// close the wait screen when needed
            		waitDialog.dismiss();
            		waitDialog = null;
            		return;
        		}

				// This is the pending intent read from ResponseHandler after purchaseRequest; when
				// it is null, the purchase stops with dialog 13.
				if (ResponseHandler.purchaseQueryPendingIntent != null)
            	{
	            	// ## start appropriate intent.
	        		try
	        		{
	        			// Launch the purchase screen through startIntentSender, looked up by reflection
	            		issue.paymentInProgress = true;
	        			// paymentInProgress is set before launch, so the polling thread skips the
	        			// issue and downloadIssue waits for it. startIntentSender gets the sender,
	        			// the fill-in intent, and zero for flag mask, flag values and extra flags.
	        			Method startInSendMethod = getContext().getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
	        			Object[] ideArgs = { ResponseHandler.purchaseQueryPendingIntent.getIntentSender(), ResponseHandler.purchaseQueryIntent, 0, 0, 0 };
	        			startInSendMethod.invoke(getContext(), ideArgs);

	        			try
	            		{
                            // Wait for response when the purchase will be done
                            ResponseHandler.purchaseResponseCodeWait();

                            // validate the purchase result
                            if (ResponseHandler.purchaseResponseCode == BillingRequest.ResponseCode.RESULT_OK)
                            {
                    			// On success the issue becomes owned, and a row with State 0 is
                    			// inserted into MozzoGGLContent when selectIfExists returns null
                    			// for its content id.
                    			issue.owned = true;

        		        		MozzoDatabase.init(getContext());
        		        		// sqlEscapeString quotes and escapes the content id before it is
        		        		// concatenated into the where clause and the insert statement.
        		        		String quotedContentId = DatabaseUtils.sqlEscapeString(issue.contentId);
        		        		Cursor c = MozzoDatabase.selectIfExists("MozzoGGLContent", new String[] { "ContentID" }, "ContentID = " + quotedContentId, null, null, null, null);
        		        		if (c == null && issue.paymentInProgress)
        		        		{
        		        			MozzoDatabase.insert("INSERT INTO MozzoGGLContent (ContentID, State) VALUES (" + quotedContentId + ", '" + 0 + "')");
        		        		}
        		        		if (c != null) c.close();

        		        		contentStore.purchasedIssueGGL(issue, "", PAYMENT_GOOGLE, LibraryController.this);
		                		// The download starts on another thread, launched from the UI
		                		// thread after a new wait dialog is shown, because downloadIssue
		                		// can block for about 20 seconds while paymentInProgress is still
		                		// true.
		                		post(new Runnable()
        		        		{
        		        			@Override
        		        			public void run()
        		        			{
        		        				if (waitDialog != null)
        		        				{
        		        					waitDialog.dismiss();
        		        				}
        		        				waitDialog = ProgressDialog.show(getContext(), "", getContext().getString(GenericConsts.RES_STRING_WAIT_PAYMENT), true);
        		        				Thread oDownloadIssueThread = new Thread()
        		        				{
        		        					@Override
        		        					public void run()
        		        					{
        		        						downloadIssue(issue);
        		        						purchasedIssue = null;
        		        					}
        		        				};
        		        				oDownloadIssueThread.start();
        		        			}
		                        });
                            }
                        }
						catch (Exception e)
	            		{
                            // Errors from waiting or validating are logged; the finally block
                            // below still closes the wait dialog.
                            e.printStackTrace();
                            Log.e("MOZZO", "Exception caught while validating payment and lauching issue download");
	            		}
	        			finally
	        			{
                            // close the wait screen when needed
                            if (waitDialog != null)
                            {
                            	waitDialog.dismiss();
                            }
                            waitDialog = null;
	        			}
	        		}
	        		catch (SecurityException e)
	        		{
	        			// Reflection failures are only logged; the issue keeps paymentInProgress
	        			// true.
	        			Log.e("MOZZO", "SecurityException caught while purchasing issue");
	        		}
	        		catch (NoSuchMethodException e)
	        		{
	        			Log.e("MOZZO", "NoSuchMethodException caught while purchasing issue");
	        		}
	        		catch (IllegalArgumentException e)
	        		{
	        			Log.e("MOZZO", "IllegalArgumentException caught while purchasing issue");
	        		}
	        		catch (IllegalAccessException e)
	        		{
	        			Log.e("MOZZO", "IllegalAccessException caught while purchasing issue");
	        		}
	        		catch (InvocationTargetException e)
	        		{
	        			Log.e("MOZZO", "InvocationTargetException caught while purchasing issue");
	        		}
	        		finally
	        		{
                        // close the wait screen when needed
                        if (waitDialog != null)
                        {
                        	waitDialog.dismiss();
                        }
                        waitDialog = null;
	        		}
            	}
            	else
            	{
					post(new Runnable()
					{
						@Override
						public void run()
						{
							((Activity)getContext()).showDialog(13);
						}
					});

    	        	waitDialog.dismiss();
    	        	waitDialog = null;
            	}
            }
        };

        oPayThread.start();
	}


	// PayPal payment
	private void paypalPayment(final MozzoIssue issue)
	{
    	// PayPal is initialised if needed, and a payment for issue.price in issue.ccy to the
    	// configured business account is built. The checkout activity is then started with request
    	// code 1; the hosting activity handles its result.
    	waitDialog = ProgressDialog.show(LibraryController.this.getContext(), "", GenericConsts.INIT_PAY, true);
		Thread oPayThread = new Thread()
		{
	        @Override
			public void run()
	        {
				if (!m_bPayPalInit)
				{
			        // ##############################
			        // ## PayPal initialization.
			        // ##############################
			        if(PayPal.getInstance() == null || !PayPal.getInstance().isLibraryInitialized())
					{
			            PayPal.initWithAppID(LibraryController.this.getContext(), 
			                                 GenericConsts.PAYPAL_APP_ID,
			                                 GenericConsts.PAYPAL_ENV);
					}

			        // ##############################
			        // ## End of the Initialization.
			        // ##############################

					PayPal.getInstance().setShippingEnabled(false);

					m_bPayPalInit = true;
	        	}

				PayPalPayment payment = new PayPalPayment();
				// Going through Float.toString keeps the float's shortest decimal form; for
				// example, 2.99f becomes BigDecimal 2.99, not the float's exact binary value.
				payment.setSubtotal( new BigDecimal( Float.toString(issue.price)) );
				payment.setCurrencyType(issue.ccy);
				payment.setRecipient( GenericConsts.PAYPAL_BIZ_ACCOUNT );
				payment.setPaymentType(0);
				// The custom ID joins 'p'-prefixed values with commas: the five MozzoUID parts at
				// indexes 0 to 4, then the content id, then the app id.
				payment.setCustomID("p"+MozzoUID.get(getContext(),0)+",p"+MozzoUID.get(getContext(),1)+",p"+MozzoUID.get(getContext(),2)+",p"+MozzoUID.get(getContext(),3)+",p"+MozzoUID.get(getContext(),4)+",p"+issue.contentId+",p"+GenericConsts.APP_ID);

				// ##############################
				// ## Use the MEP api to call the paypal intarface
				// ##############################

				Intent checkOutIntent = PayPal.getInstance().checkout(payment, LibraryController.this.getContext());
				((Activity)getContext()).startActivityForResult(checkOutIntent, 1);
			}
		};
		oPayThread.start();
	}

	// Manage all the payment part
	public boolean buyIssue(MozzoIssue issue)
	{
		// Returns true only when a payment dialog was started. A free issue becomes owned with no
		// payment pending and returns false; a priced issue that is already owned returns false
		// unchanged.
		purchasedIssue = issue;
		if (issue.price == 0)
		{
			issue.owned = true;
			issue.paymentInProgress = false;
			return false;
		}
		else
		{
			if (!issue.owned)
			{
				purchasedIssue = issue;
				choosePaymentType();
				return true;
			}
			return false;
		}
	}

	
	
	// ##############################
	// ## REMOTE SERVICE CONNECTION ##
	// ##############################

	class RemoteServiceConnection implements ServiceConnection
	{
		/**
		 * Android calls this on the main thread once binding completes. It stores the stub under
		 * LOCK_SERVICE and tells the service a client is connected, the counterpart of close().
		 */
		public void onServiceConnected(ComponentName className, IBinder boundService)
		{
			synchronized(LOCK_SERVICE)
			{
				remoteService = IRemoteService.Stub.asInterface(boundService);
				try
				{
					remoteService.clientConnected(true);
				}
				catch (RemoteException e)
				{
					Log.e("MOZZO", "Remote exception caught on connecting to the download service", e);
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			synchronized(LOCK_SERVICE)
			{
				// With the stub null, downloadIssue reports a problem and the polling thread skips
				// status checks until the service reconnects.
				remoteService = null;
			}
		}
	}
	// ##############################
	// ## SUPPLEMENTS ##
	// ##############################
	public void showSupplement(MozzoIssue issue)
	{
		// While supplementView is set, swipes, scrolls and touch-ups go to it rather than to the
		// panes.
		supplementView = new SupplementView(getContext(), this, issue);
		addView(supplementView);
	}

	public void closeSupplement()
	{
		if (supplementView != null)
		{
			// Removing and nulling the view returns gesture routing to the panes.
			removeView(supplementView);
			supplementView = null;
		}
	}

	//##############################
	//## PUBLICATION INFORMATION ###
	//##############################
	public void showInfo()
	{
		// Only one info overlay is created; calls made while it is open do nothing.
		if (infoPopup == null)
		{
			infoPopup = new InfoPopup(getContext(), this);
			addView(infoPopup);
		}
	}

	public void closeInfoPopup()
	{
		if (infoPopup != null)
		{
			// Nulling the field lets taps, swipes and scrolls reach the panes again.
			removeView(infoPopup);
			infoPopup = null;
		}
	}

}
