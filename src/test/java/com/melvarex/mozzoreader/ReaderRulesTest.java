/*
 * Checks the reader's building blocks one at a time, each test building its own objects after
 * device() prepares the environment. Gestures go through Touched, a small activity that feeds
 * every touch to a MozzoGestureFilter and records the listener calls as strings. The bitmap cache
 * and HD tile tests work on the shared MozzoBitmapManager.instance, so each sets the context and
 * budget it relies on before use. .mz headers are written by mz into 3001.mz and read back by
 * MozzoMzFile.load. Zones and components are built from JSON through the factories and probed with
 * onTouch or by clipping a canvas.
 */
package com.melvarex.mozzoreader;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.IAC.MozzoIAComponentFactory;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenWeb;
import com.melvarex.mozzo.zones.MozzoZone;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the reader rests on: gesture recognition, the bitmap cache, the .mz header check, the
 * zones' hit tests and the HD tiles' loading.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class ReaderRulesTest {
	@Before
	public void device() {
		Host.device();
	}


	/**
	 * An activity whose touches all go to a gesture filter, which records what it recognises, then
	 * to its button in the top left corner.
	 */
	public static class Touched extends Activity implements MozzoGestureListener {
		/**
		 * Built in onCreate with this activity as both context and listener, so the recognised
		 * gestures come back to the methods below.
		 */
		MozzoGestureFilter filter;
		/**
		 * Listener calls in order, as short strings; each check clears it first, then compares
		 * entries or its toString form.
		 */
		List<String> seen = new ArrayList<String>();
		android.widget.Button button;

		@Override
		protected void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			filter = new MozzoGestureFilter(this, this);
			button = new android.widget.Button(this);
			button.setOnClickListener(view -> seen.add("click"));
			// The 100x100 layout keeps the button in the top-left corner, so a tap at (200, 200)
			// misses it and a tap on the button can be told apart.
			setContentView(button, new android.view.ViewGroup.LayoutParams(100, 100));
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent me) {
			// Every event reaches the filter before normal dispatch, and the filter's return value
			// is ignored, so the button still receives the same touches.
			filter.onTouchEvent(me);
			return super.dispatchTouchEvent(me);
		}

		public void onSingleTap(float x, float y) { seen.add("tap"); }
		public void onDoubleTap(float x, float y) { seen.add("double"); }
		public void onScroll(float dx, float dy, float startX, float startY) { seen.add("scroll"); }
		/**
		 * The direction is appended as a number, giving entries from "swipe 1" to "swipe 4".
		 */
		public void onSwipe(int direction, float startX, float startY, float vx, float vy) { seen.add("swipe " + direction); }
		public void onScale(float x, float y, float factor) { seen.add("scale"); }
		public void onTouchDown(float x, float y) { seen.add("down"); }
		public void onTouchUp() { seen.add("up"); }
	}

	@Test
	public void gesturesAreRecognisedWithTheirDirections() {
		Touched activity = Robolectric.buildActivity(Touched.class).setup().get();
		// Each expectation pairs with the move at the same index: right to left, 300 to 100, gives
		// 3; left to right gives 4; upward, 500 to 300, gives 1; downward gives 2.
		String[] expected = { "swipe 3", "swipe 4", "swipe 1", "swipe 2" };
		float[][] moves = { { 300, 400, 100, 400 }, { 100, 400, 300, 400 }, { 240, 500, 240, 300 }, { 240, 300, 240, 500 } };
		for (int i = 0; i < 4; i++) {
			activity.seen.clear();
			// Each 200 px move lasts 80 ms, fast enough for a swipe; the swipe must come last,
			// after the first down and at least one scroll.
			Host.drag(activity, moves[i][0], moves[i][1], moves[i][2], moves[i][3], 80);
			assertEquals(expected[i], activity.seen.get(activity.seen.size() - 1));
			assertTrue(activity.seen.contains("scroll"));
			assertEquals("down", activity.seen.get(0));
		}
		// A slow drag only scrolls.
		activity.seen.clear();
		// The same 200 px move spread over 600 ms.
		Host.drag(activity, 100, 400, 300, 400, 600);
		assertFalse(activity.seen.toString(), activity.seen.toString().contains("swipe"));
		// A tap is single once no second tap can follow; a double tap is not two single ones.
		activity.seen.clear();
		Host.tap(activity, 200, 200);
		// The single tap is reported after up, not together with it.
		assertEquals("[down, up, tap]", activity.seen.toString());
		activity.seen.clear();
		Host.doubleTap(activity, 200, 200);
		Host.idle(500);
		// The double tap is reported on the second down, before its up, with no tap entries; the
		// 500 ms idle gives a stray single tap time to show up.
		assertEquals("[down, up, down, double, up]", activity.seen.toString());
		// A tap that clicks a view is the view's alone.
		activity.seen.clear();
		Host.tap(activity, activity.button);
		// Down and up still reach the filter, but the click replaces the tap.
		assertEquals("[down, up, click]", activity.seen.toString());
		activity.seen.clear();
		Host.pinch(activity, 240, 400, 100, 300);
		// A pinch around (240, 400) must bring at least one scale call.
		assertTrue(activity.seen.contains("scale"));
	}

	@Test
	public void theBitmapCacheEvictsTheLeastRecentlyUsedUnlockedBitmap() throws Exception {
		// One shared instance serves every user, so the test sets its context, clears it and sets
		// its budget before fetching anything.
		MozzoBitmapManager cache = MozzoBitmapManager.instance;
		cache.context = RuntimeEnvironment.getApplication();
		cache.freeUpSomeBmpSync(-1);
		cache.MAX_SIZE = 40000;
		// With 40000 bytes, the first three bitmaps take 16384 + 12288 + 9216 = 37888, leaving
		// 2112, too little for poubelle's 6400.
		cache.available = 40000;
		// close.png is 64x64 (16384 bytes), arrow.png 96x32 (12288), info.png 48x48 (9216),
		// poubelle.png 40x40 (6400).
		MozzoBitmap close = cache.getFromResources(R.drawable.close);
		MozzoBitmap arrow = cache.getFromResources(R.drawable.arrow);
		MozzoBitmap info = cache.getFromResources(R.drawable.info);
		// Each fetched bitmap is unlocked here so it can be chosen for eviction.
		close.lock = arrow.lock = info.lock = false;
		// Using close again makes it as old as arrow: the larger of the two goes first.
		assertSame(close, cache.getFromResources(R.drawable.close));
		// The second fetch of close must be unlocked too.
		close.lock = false;
		// poubelle needs 6400 - 2112 = 4288 more bytes, and evicting close alone frees 16384.
		MozzoBitmap trash = cache.getFromResources(R.drawable.poubelle);
		assertTrue(close.recycled);
		assertFalse(arrow.recycled || info.recycled);
		// 2112 + 16384 - 6400 = 12096, which equals 40000 less the three bitmaps that remain.
		assertEquals(40000 - 12288 - 9216 - 6400, cache.available);
		// Locked bitmaps stay: with all of them locked nothing bigger can come in.
		arrow.lock = info.lock = trash.lock = true;
		// close needs 16384, but only 12096 is free and every resident bitmap is locked, so the
		// fetch returns null and nothing is recycled.
		assertNull(cache.getFromResources(R.drawable.close));
		assertFalse(arrow.recycled || info.recycled || trash.recycled);
		// A bitmap as big as the whole budget is refused outright.
		cache.MAX_SIZE = 16384;
		arrow.lock = info.lock = trash.lock = false;
		assertNull(cache.getFromResources(R.drawable.close));
		assertFalse(arrow.recycled);
		cache.freeUpSomeBmpSync(-1);
		// A bitmap read from a file leaves no file open.
		cache.MAX_SIZE = cache.available = 20000000;
		Host.sampleIssue("3003", false);
		// Open descriptors are counted in /proc/self/fd on a Linux host; ten loads that each
		// leaked one would reach open + 10.
		int open = new java.io.File("/proc/self/fd").list().length;
		for (int i = 0; i < 10; i++)
			cache.unload(cache.getFromHD("3003.png"));
		assertTrue(new java.io.File("/proc/self/fd").list().length < open + 10);
	}

	private static MozzoMzFile mz(int pages, int width, int height, int columns, int rows, int extraInts) throws Exception {
		// Writes five big-endian ints (pages, width, height, columns, rows), then extraInts filler
		// values of 10, into 3001.mz, and returns an unloaded MozzoMzFile for issue 3001.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(MozzoFileProxy.getFile("3001.mz")));
		for (int value : new int[] { pages, width, height, columns, rows })
			out.writeInt(value);
		for (int i = 0; i < extraInts; i++)
			out.writeInt(10);
		// The stream is closed before returning, so the bytes are flushed before load reads the
		// file.
		out.close();
		return new MozzoMzFile("3001", "", "", "");
	}

	@Test
	public void anMzHeaderClaimingMoreThanTheFileHoldsIsRejected() throws Exception {
		// One page of 2x2 tiles needs 5 + 1 * (4 + 2) ints before its data.
		mz(1, 512, 512, 2, 2, 6).load(RuntimeEnvironment.getApplication());
		// Three headers must fail: five ints where six are needed, a page count of -1, and 70000 x
		// 70000 tiles, whose product of 4900000000 is beyond Integer.MAX_VALUE.
		for (MozzoMzFile bad : new MozzoMzFile[] { mz(1, 512, 512, 2, 2, 5), mz(-1, 512, 512, 2, 2, 6), mz(1, 512, 512, 70000, 70000, 6) }) {
			try {
				bad.load(RuntimeEnvironment.getApplication());
				// Reaching fail means load accepted a bad header.
				fail();
			} catch (IOException e) {
				// It is not enough to throw any IOException; the message must be the header one.
				assertEquals("Invalid header in mz file", e.getMessage());
			}
		}
	}

	private static MozzoIAComponent component(String zone, String picto) throws Exception {
		// Wraps a zone into a Go to page component for page 1. The picto text, which starts with a
		// comma when given, is appended after MainZone as further keys of the component.
		return MozzoIAComponentFactory.instanciate(RuntimeEnvironment.getApplication(),
				new JSONObject("{\"Type\": \"Go to page\", \"Name\": \"c\", \"Properties\": {\"Page\": \"1\"}, \"MainZone\": " + zone + picto + "}"), null, null, null);
	}

	@Test
	public void zonesAreHitOnlyInsideTheirShape() throws Exception {
		// The box spans x 100 to 300 and y 100 to 200.
		String box = "\"Mask\": \"\", \"X\": \"100\", \"Y\": \"100\", \"W\": \"200\", \"H\": \"100\"";
		MozzoIAComponent rectangle = component("{" + box + ", \"Type\": \"rectangle\"}", "");
		assertTrue(rectangle.onTouch(110, 110, false));
		// (310, 150) lies 10 px right of the box's edge at 300.
		assertFalse(rectangle.onTouch(310, 150, false));
		MozzoIAComponent ellipse = component("{" + box + ", \"Type\": \"ellipse\", \"CornerX\": \"100\", \"CornerY\": \"100\", \"LengthX\": \"200\", \"LengthY\": \"100\"}", "");
		assertTrue(ellipse.onTouch(200, 150, false));
		// The ellipse is centred on (200, 150) with radii 100 and 50. For (110, 110), (90/100)² +
		// (40/50)² = 0.81 + 0.64 = 1.45 > 1, so the point is outside the ellipse though inside the
		// box.
		assertFalse(ellipse.onTouch(110, 110, false));
		MozzoIAComponent poly = component("{" + box + ", \"Type\": \"poly\", \"Points\": [[\"100\", \"100\"], [\"300\", \"100\"], [\"100\", \"200\"]]}", "");
		assertTrue(poly.onTouch(120, 120, false));
		// The slanted side runs from (300, 100) to (100, 200). Relative to (100, 100), (120, 120)
		// gives 20/200 + 20/100 = 0.3 and (280, 180) gives 180/200 + 80/100 = 1.7, so only the
		// first is inside.
		assertFalse(poly.onTouch(280, 180, false));
		// Two rectangles: the whole box and its right half, x 200 to 300.
		String parts = ", \"Zones\": [{" + box + ", \"Type\": \"rectangle\"}, {\"Mask\": \"\", \"X\": \"200\", \"Y\": \"100\", \"W\": \"100\", \"H\": \"100\", \"Type\": \"rectangle\"}]}";
		// The checks below show Operation 0 acting as a union and 2 as the first zone less the
		// second.
		MozzoIAComponent union = component("{" + box + ", \"Type\": \"boolean\", \"Operation\": \"0\"" + parts, "");
		MozzoIAComponent difference = component("{" + box + ", \"Type\": \"boolean\", \"Operation\": \"2\"" + parts, "");
		assertTrue(union.onTouch(250, 150, false));
		assertTrue(difference.onTouch(150, 150, false));
		// (250, 150) is in the right half, which the difference removes.
		assertFalse(difference.onTouch(250, 150, false));
		// A boolean zone within another clips as the whole it makes: that difference, less a
		// square within it.
		String square = "{\"Mask\": \"\", \"X\": \"110\", \"Y\": \"110\", \"W\": \"20\", \"H\": \"20\", \"Type\": \"rectangle\"}";
		// The outer difference takes the inner one, the box's left half, and removes the 20 px
		// square from (110, 110) to (130, 130).
		MozzoZone nested = MozzoZone.instanciate(new JSONObject("{" + box + ", \"Type\": \"boolean\", \"Operation\": \"2\", \"Zones\": [{"
				+ box + ", \"Type\": \"boolean\", \"Operation\": \"2\"" + parts + ", " + square + "]}"));
		Bitmap clipped = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(clipped);
		// The checks below read pixel (x, y) of the 200x100 bitmap as zone point (x + 100, y +
		// 100), landing on (150, 150), (250, 150) and (120, 120).
		nested.setClipping(canvas, 1, 1, false, 0, false, 0, 0);
		canvas.drawColor(Color.BLACK);
		// (150, 150) is in the left half and outside the square, so it is painted.
		assertEquals(Color.BLACK, clipped.getPixel(50, 50));
		// 0 is fully transparent: drawColor did not reach the right half, nor the square in the
		// next check.
		assertEquals(0, clipped.getPixel(150, 50));
		assertEquals(0, clipped.getPixel(20, 20));
		// With a pictogram, only the pictogram activates, unless the picto is to be ignored.
		MozzoIAComponent withPicto = component("{" + box + ", \"Type\": \"rectangle\"}",
				", \"PictoName\": \"p.png\", \"PictoX\": \"400\", \"PictoY\": \"400\", \"PictoW\": \"40\", \"PictoH\": \"40\", \"PictoAngle\": \"0\", \"PictoEffect\": \"None\"");
		// The point is inside the main zone but not on the picto, so while the picto is active the
		// touch is refused.
		assertFalse(withPicto.onTouch(150, 150, false));
		// A third argument of true ignores the picto, and the main zone takes the touch.
		assertTrue(withPicto.onTouch(150, 150, true));
		assertTrue(withPicto.onTouch(410, 390, false));
		// A touch accepted through the picto sets touchPicto.
		assertTrue(withPicto.touchPicto);
	}

	@Test
	public void fullscreenActivitiesWithoutTheirComponentClose() {
		// Each fullscreen activity finds its component through a static field, cleared here; the
		// real video one holds a WeakReference, so it gets an empty reference instead of null.
		MozzoFullscreenWeb.component = null;
		MozzoFullscreenVideo.component = null;
		MozzoFullscreenRealVideo.component = new WeakReference<MozzoIAC_Video>(null);
		MozzoFullscreenDiapo.component = null;
		for (Class<? extends Activity> type : Arrays.asList(MozzoFullscreenWeb.class, MozzoFullscreenVideo.class, MozzoFullscreenRealVideo.class, MozzoFullscreenDiapo.class)) {
			// Only create runs: each activity must already be finishing after onCreate when its
			// component is missing, and destroy then ends it.
			ActivityController<? extends Activity> fullscreen = Robolectric.buildActivity(type).create();
			assertTrue(fullscreen.get().isFinishing());
			fullscreen.destroy();
		}
	}

	@Test
	public void youTubeLinksGiveTheirVideoIds() throws Exception {
		// A watch URL with a v parameter followed by more query text, a short link and a bare id
		// must all give the same id.
		for (String link : new String[] { "http://www.youtube.com/watch?v=mozzo42&feature=share", "http://youtu.be/mozzo42", "mozzo42" }) {
			MozzoIAC_Video video = (MozzoIAC_Video) MozzoIAComponentFactory.instanciate(RuntimeEnvironment.getApplication(), new JSONObject("{\"Type\": \"Video container\", \"Name\": \"v\", "
					+ "\"MainZone\": {\"Mask\": \"\", \"X\": \"0\", \"Y\": \"0\", \"W\": \"10\", \"H\": \"10\", \"Type\": \"rectangle\"}, \"Properties\": {\"Platform\": \"YouTube\", \"Link\": \"" + link + "\"}}"), null, null, null);
			// The link is the assertion message, so a failure names the form that broke.
			assertEquals(link, "mozzo42", video.getYouTubeTagFromLink());
		}
	}

	@Test
	public void loadingHdTilesTellsTheListenerOnTheMainThread() throws Exception {
		Host.sampleIssue("3002", false);
		MozzoBitmapManager.instance.context = RuntimeEnvironment.getApplication();
		// The shared manager gets a context and a 20000000-byte budget before any tile is loaded
		// into it.
		MozzoBitmapManager.instance.MAX_SIZE = 20000000;
		MozzoBitmapManager.instance.available = 20000000;
		MozzoMzFile file = new MozzoMzFile("3002", "", "", "");
		file.load(RuntimeEnvironment.getApplication());
		// The file is loaded and handed to the manager before loadHD is called.
		MozzoBitmapManager.instance.mzFile = file;
		final List<Thread> told = new ArrayList<Thread>();
		// The listener records the thread that calls it, and must be called on the main looper's
		// thread.
		file.loadHD(2, () -> told.add(Thread.currentThread()));
		Host.await(() -> !told.isEmpty(), 5000);
		assertSame(Looper.getMainLooper().getThread(), told.get(0));
		assertTrue(file.getPage(2).hd_loaded);
		// A page left as soon as its tiles are asked for stays unloaded.
		file.loadHD(3, null);
		file.getPage(3).unloadHD();
		// 500 ms gives a background load time to finish and set hd_loaded, had the unload been
		// lost.
		Thread.sleep(500);
		assertFalse(file.getPage(3).hd_loaded);
		file.destroy();
	}
}
