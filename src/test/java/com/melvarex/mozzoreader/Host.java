package com.melvarex.mozzoreader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.generic.ReadIssueActivity;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.mozzo.service.googlebilling.BillingService;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.paypal.android.MEP.PayPal;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import standin.MarketStandIn;
import standin.SampleIssues;
import standin.StoreServer;

/**
 * Plays the system's part for the tests and the start runner: places sample issues, draws frames
 * and delivers touches as a finger would.
 */
public class Host {
	public static final String ISSUE = "2001";
	/** The market's billing service on the device, bound by the app. */
	public static MarketStandIn market;

	/**
	 * The device: its screen refreshes as the clock goes, and it plays any sound or video.
	 */
	public static void device() {
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/**
	 * Starts the store server stand-in and points the app at it.
	 */
	public static StoreServer startStore() throws Exception {
		StoreServer server = new StoreServer(new File("target/store"), 0);
		GenericConsts.FCCONTENTSTORE = server.store();
		GenericConsts.DOMAIN = server.contents();
		GenericConsts.DOMAINIA = server.publics();
		return server;
	}

	/**
	 * The program's start: the user grants the permissions it asks for and opens the launcher,
	 * whose splash asks for the library 2 s later. The download service it binds is created and
	 * handed over as the system would.
	 */
	public static ActivityController<MagLibrary> launch() throws Exception {
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		// The market app, whose billing service the app may bind.
		market = new MarketStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BillingService.MARKET_BILLING_SERVICE).setPackage(MarketStandIn.PACKAGE),
				new ComponentName(MarketStandIn.PACKAGE, "MarketBillingService"), market);
		// The device's storage: 2 GB, half of it free.
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.buildActivity(MozzoReaderSplash.class).setup();
		await(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
		Intent library = shadowOf(app).getNextStartedActivity();
		ServiceController<RemoteService> service = Robolectric.buildService(RemoteService.class).create();
		Intent bind = new Intent(app, RemoteService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, RemoteService.class), service.get().onBind(bind));
		ActivityController<MagLibrary> controller = Robolectric.buildActivity(MagLibrary.class, library).setup();
		for (int id = 1; shadowOf(app).getNextStartedService() != null; id++)
			service.startCommand(0, id);
		return controller;
	}

	/**
	 * The program's start, up to the catalogue's answer.
	 */
	public static ActivityController<MagLibrary> launchReady() throws Exception {
		ActivityController<MagLibrary> library = launch();
		await(() -> library.get().controller.contentStore.ready, 10000);
		return library;
	}

	/**
	 * The library's way into the reader: the launcher has run, then ReadIssueActivity gets the
	 * sample issue's extras.
	 */
	public static ActivityController<ReadIssueActivity> readIssue(boolean brokenInteractivities) throws Exception {
		Robolectric.buildActivity(MozzoReaderSplash.class).setup();
		sampleIssue(ISSUE, brokenInteractivities);
		ActivityController<ReadIssueActivity> reader = Robolectric.buildActivity(ReadIssueActivity.class, readerIntent(ReadIssueActivity.class, ISSUE)).setup();
		idle(300);
		return reader;
	}

	/**
	 * A new process: the app's static state as it is when the process starts. The tests share one
	 * process, where it would otherwise outlive them.
	 */
	private static void freshProcess() throws Exception {
		BillingService.service = null;
		BillingService.pendingRequests.clear();
		BillingService.sentRequests.clear();
		for (String name : new String[] { "dbWriter", "databaseHelper" }) {
			Field field = MozzoDatabase.class.getDeclaredField(name);
			field.setAccessible(true);
			if (field.get(null) instanceof java.io.Closeable)
				((java.io.Closeable) field.get(null)).close();
			field.set(null, null);
		}
		PayPal.answer(Activity.RESULT_CANCELED, null);
	}

	public static void sampleIssue(String contentId, boolean brokenInteractivities) throws Exception {
		SampleIssues.write(MozzoFileProxy.getDir(), contentId, "City Life", brokenInteractivities);
	}

	public static Intent readerIntent(Class<? extends Activity> activity, String contentId) {
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), activity)
				.putExtra("CONTENT_ID", contentId).putExtra("DOMAIN", "").putExtra("NAME", "City Life").putExtra("PUBDATE", "2026-10-01");
	}

	/**
	 * Lets the time pass on the main looper, frame by frame: posted work, animations and layout
	 * passes run. Real time passes along, since the reader measures some delays with it.
	 */
	public static void idle(long millis) {
		for (long step; millis > 0; millis -= step) {
			step = Math.min(16, millis);
			try {
				Thread.sleep(step);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
	}

	/**
	 * Waits, in real time, for background threads to post their work, running it as it comes.
	 */
	public static void await(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle(20);
		}
	}

	/**
	 * Draws the activity's window, as the screen would: two frames, since views set up during one
	 * draw show in the next.
	 */
	public static Bitmap frame(Activity activity) {
		return frame(activity.getWindow());
	}

	private static Bitmap frame(Window window) {
		idle(20);
		View root = window.getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 2; i++) {
			idle(20);
			bitmap.eraseColor(0);
			root.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	public static File screenshot(Activity activity, String name) throws Exception {
		File file = new File("target/screenshots/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		frame(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Delivers the event at its time: what the looper had to do until then is done first.
	 */
	private static void deliver(Window.Callback window, MotionEvent event) {
		if (event.getEventTime() > SystemClock.uptimeMillis())
			idle(event.getEventTime() - SystemClock.uptimeMillis());
		window.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void touch(Window.Callback window, long downTime, long eventTime, int action, float x, float y) {
		deliver(window, MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
	}

	/**
	 * A finger tap: down, then up 50 ms later; then the double tap delay passes.
	 */
	public static void tap(Activity activity, float x, float y) {
		tap(activity.getWindow(), x, y);
	}

	private static void tap(Window window, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(window.getCallback(), t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(window.getCallback(), t, t + 50, MotionEvent.ACTION_UP, x, y);
		// The screen shows what the lift changed well before the double tap delay ends.
		frame(window);
		idle(340);
	}

	/**
	 * A finger tap in the middle of a view of the activity's or the dialog's window.
	 */
	public static void tap(Activity activity, View view) {
		tap(activity.getWindow(), view);
	}

	public static void tap(Dialog dialog, View view) {
		tap(dialog.getWindow(), view);
	}

	private static void tap(Window window, View view) {
		// The finger goes where the screen shows the view.
		frame(window);
		int[] place = new int[2];
		view.getLocationInWindow(place);
		tap(window, place[0] + view.getWidth() / 2f, place[1] + view.getHeight() / 2f);
	}

	public static void doubleTap(Activity activity, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(activity, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, t, t + 30, MotionEvent.ACTION_UP, x, y);
		touch(activity, t + 120, t + 120, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, t + 120, t + 150, MotionEvent.ACTION_UP, x, y);
		idle(50);
	}

	/**
	 * A finger moving from one point to another in the given time, in ten steps; a quick one
	 * ends as a fling.
	 */
	public static void drag(Activity activity, float fromX, float fromY, float toX, float toY, long millis) {
		long t = SystemClock.uptimeMillis();
		touch(activity, t, t, MotionEvent.ACTION_DOWN, fromX, fromY);
		for (int i = 1; i <= 10; i++)
			touch(activity, t, t + millis * i / 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
		if (millis > 300) {
			// A slow drag holds still before the finger lifts, so it does not fling.
			touch(activity, t, t + millis + 100, MotionEvent.ACTION_MOVE, toX, toY);
			touch(activity, t, t + millis + 200, MotionEvent.ACTION_MOVE, toX, toY);
		}
		touch(activity, t, t + millis + (millis > 300 ? 210 : 10), MotionEvent.ACTION_UP, toX, toY);
		idle(20);
	}

	/**
	 * Two fingers around (x, y) moving from one distance apart to another.
	 */
	public static void pinch(Activity activity, float x, float y, float fromSpan, float toSpan) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		for (int step = 0; step <= 11; step++) {
			float span = fromSpan + (toSpan - fromSpan) * Math.min(10, Math.max(0, step - 1)) / 10f;
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++) {
				coords[i] = new MotionEvent.PointerCoords();
				coords[i].x = x + (i == 0 ? -span : span) / 2;
				coords[i].y = y;
			}
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: step == 11 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			int count = step == 0 ? 1 : 2;
			deliver(activity, MotionEvent.obtain(t, t + step * 20, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		MotionEvent.PointerCoords[] last = { new MotionEvent.PointerCoords() };
		last[0].x = x - toSpan / 2;
		last[0].y = y;
		deliver(activity, MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, 1, properties, last, 0, 0, 1, 1, 0, 0, 0, 0));
		idle(20);
	}
}
