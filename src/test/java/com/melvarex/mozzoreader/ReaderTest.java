/*
 * Drives the reader through ReadIssueActivity and MozzoMagActivity on a sample issue and checks
 * what it shows through rendered frames and the state of MozzoMagView and MozzoReaderController.
 * readIssue and magActivity start a reader and keep its controller in reader, which close tears
 * down after each test. controller finds the MozzoReaderController view, and paper tells page from
 * background in a frame, so most visual checks test paper at chosen screen points. The error tests
 * overwrite or leave out the issue's files and expect the error_loading_mz alert.
 */
package com.melvarex.mozzoreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.generic.MenuReader;
import com.melvarex.mozzo.generic.ReadIssueActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The reader's jobs, through its two activities. The screen is 480x800: a 1024x1536 page is drawn
 * 480x720 from y = 40, so page point (x, y) is on screen at (x * 0.46875, 40 + y * 0.46875).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class ReaderTest {
	@Before
	public void device() {
		Host.device();
	}

	/**
	 * Set by readIssue and magActivity and read by close; null when a test ends the activity
	 * itself.
	 */
	private ActivityController<? extends Activity> reader;

	private ReadIssueActivity readIssue(boolean brokenInteractivities) throws Exception {
		// The broken-interactivities test passes true and still expects the pages to open.
		reader = Host.readIssue(brokenInteractivities);
		return (ReadIssueActivity) reader.get();
	}

	private MozzoMagActivity magActivity() throws Exception {
		// A fresh process, where nothing has set the reader's resource ids yet.
		MozzoConsts.RES_DRAW_CLOSE = MozzoConsts.RES_DRAW_BACKGROUND = MozzoConsts.RES_LAYOUT_MOZZOREADER = MozzoConsts.RES_ID_PAGE_BUTTON = -1;
		MozzoConsts.RES_ID_READER_CONTROLLER = MozzoConsts.RES_ID_PAGE_BAR = MozzoConsts.RES_ID_CURRENT_PAGE_LABEL = MozzoConsts.RES_ID_PAGE_NAV_BAR = -1;
		Host.sampleIssue(Host.ISSUE, false);
		// setup runs the activity through create, start and resume; the 300 ms idle lets work it
		// posts run.
		reader = Robolectric.buildActivity(MozzoMagActivity.class, Host.readerIntent(MozzoMagActivity.class, Host.ISSUE)).setup();
		Host.idle(300);
		return (MozzoMagActivity) reader.get();
	}

	static MozzoReaderController controller(Activity activity) {
		// Looks the controller up by its id first. When no view has that id, as when magActivity
		// has just left it at -1, the content view's first child is taken instead, and a child of
		// another type fails the cast with ClassCastException.
		android.view.View view = activity.findViewById(MozzoConsts.RES_ID_READER_CONTROLLER);
		if (view == null)
			view = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (MozzoReaderController) view;
	}

	/**
	 * True where most of the 20x20 square at (x, y) shows page paper rather than the black around
	 * the pages.
	 */
	static boolean paper(Bitmap frame, int x, int y) {
		// The square spans x - 10 to x + 9 and y - 10 to y + 9, so callers keep points at least 10
		// px inside the frame, or getPixel throws.
		int count = 0;
		for (int i = 0; i < 20; i++)
			for (int j = 0; j < 20; j++) {
				int pixel = frame.getPixel(x + i - 10, y + j - 10);
				// A pixel counts when both its blue (low byte) and green (next byte) exceed 0xA0.
				if ((pixel & 0xFF) > 0xA0 && ((pixel >> 8) & 0xFF) > 0xA0)
					count++;
			}
		// More than 200 of the 400 pixels.
		return count > 200;
	}

	@After
	public void close() {
		// Tests that destroy the reader themselves set it to null, so it is not destroyed twice.
		if (reader != null)
			reader.pause().stop().destroy();
	}

	@Test
	public void readIssueActivityOpensTheIssueOnePageInPortrait() throws Exception {
		ReadIssueActivity activity = readIssue(false);
		MozzoMagView magView = controller(activity).magView;
		assertEquals(6, magView.mzFile.nbPages);
		// Pages 0 and 1 carry 3 and 6 interactive components.
		assertEquals(3, magView.mzFile.getPage(0).components.size());
		assertEquals(6, magView.mzFile.getPage(1).components.size());
		Bitmap frame = Host.frame(activity);
		// (240, 400) is the screen centre, inside the page drawn from y 40 to 760; (240, 20) is in
		// the 40 px band above it.
		assertTrue(paper(frame, 240, 400));
		assertFalse(paper(frame, 240, 20));
		Host.screenshot(activity, "read-issue-portrait");
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void magActivityOpensTheIssueAsSpreadsInLandscape() throws Exception {
		MozzoMagActivity activity = magActivity();
		MozzoMagView magView = controller(activity).magView;
		assertTrue(magView.landscape);
		// The cover is alone on the right; then pages 2 and 3 face each other.
		Bitmap cover = Host.frame(activity);
		// On the 800x480 screen, x 300 lies in the empty left half beside the cover and x 500 in
		// its right half.
		assertFalse(paper(cover, 300, 240));
		assertTrue(paper(cover, 500, 240));
		// Index 1 is the second page, shown facing the third, so both halves show paper.
		magView.goToPage(1);
		Host.idle(1000);
		Bitmap spread = Host.frame(activity);
		assertTrue(paper(spread, 300, 240));
		assertTrue(paper(spread, 500, 240));
		Host.screenshot(activity, "mag-landscape-spread");
	}

	@Test
	public void swipesTurnPagesAndLoadTheirTiles() throws Exception {
		ReadIssueActivity activity = readIssue(false);
		MozzoMagView magView = controller(activity).magView;
		// A 300 px leftward drag in 100 ms turns to the next page; the 600 ms idle lets the turn
		// finish before currentPage is read.
		Host.drag(activity, 400, 400, 100, 400, 100);
		Host.idle(600);
		assertEquals(1, magView.currentPage);
		MozzoPage page = magView.mzFile.getPage(1);
		Host.await(() -> page.hd_loaded, 5000);
		// Once hd_loaded is set, every tile of the new page holds a bitmap.
		for (MozzoTile tile : page.hd_tiles)
			assertNotNull(tile.bmp);
		Host.drag(activity, 100, 400, 400, 400, 100);
		Host.idle(600);
		assertEquals(0, magView.currentPage);
		// Nothing comes before the cover.
		Host.drag(activity, 100, 400, 400, 400, 100);
		Host.idle(600);
		// currentPage stays at 0 instead of going below it.
		assertEquals(0, magView.currentPage);
	}

	@Test
	public void doubleTapZoomsAroundTheTapAndBack() throws Exception {
		ReadIssueActivity activity = readIssue(false);
		MozzoMagView magView = controller(activity).magView;
		Host.doubleTap(activity, 360, 200);
		Host.idle(400);
		assertTrue(magView.currentZoom > 1.5f);
		// The page point under the finger stays under it: x = centre + shiftX + offset * zoom.
		float pageX = 360 - 240;
		// With pageX = 120 and a zoom of 2, shiftX must be near -120, since 240 - 120 + 240 = 360;
		// 2 px are allowed for rounding.
		assertEquals(360, 240 + magView.shiftX + pageX * magView.currentZoom, 2);
		Host.doubleTap(activity, 360, 200);
		Host.idle(400);
		// A second double tap at the same point returns to zoom 1 and clears the shift.
		assertEquals(1f, magView.currentZoom, 0.001f);
		assertEquals(0f, magView.shiftX, 0.001f);
	}

	@Test
	public void pinchZoomsThenDragAndFlingPan() throws Exception {
		ReadIssueActivity activity = readIssue(false);
		MozzoMagView magView = controller(activity).magView;
		Host.pinch(activity, 240, 400, 100, 300);
		Host.idle(100);
		assertTrue(magView.currentZoom > 1.2f);
		float shift = magView.shiftX;
		Host.drag(activity, 240, 400, 300, 400, 600);
		// A 60 px drag to the right over 600 ms, too slow to fling, moves the zoomed page by the
		// same 60 px, within 2.
		assertEquals(shift + 60, magView.shiftX, 2);
		shift = magView.shiftX;
		// The same distance back in 60 ms is fast enough to fling, and the idle lets the fling
		// run.
		Host.drag(activity, 300, 400, 240, 400, 60);
		Host.idle(600);
		// The fling carries the page further than the finger went.
		assertTrue(magView.shiftX < shift - 60);
	}

	@Test
	public void pageButtonOpensTheNavigatorWhereATapGoesToAPage() throws Exception {
		MozzoMagActivity activity = magActivity();
		MozzoReaderController controller = controller(activity);
		Host.tap(activity, activity.findViewById(MozzoConsts.RES_ID_PAGE_BUTTON));
		Host.idle(800);
		assertNotNull(controller.pageNav);
		// After 800 ms the navigator must have slid fully in, slidePageNav at 1.
		assertEquals(1f, controller.slidePageNav, 0.01f);
		Bitmap frame = Host.frame(activity);
		Host.screenshot(activity, "page-navigator");
		// The strip holds the mini thumbnails, pages 1 and 2 side by side.
		int top = controller.pageNav.getBottom() - controller.pageNav.pageH - controller.pageNav.interPage;
		assertTrue(paper(frame, 240, top + controller.pageNav.pageH / 2));
		// A fling carries the strip further than the finger, to its end; a drag moves it with the
		// finger.
		Host.drag(activity, 300, top + 20, 200, top + 20, 50);
		Host.idle(1100);
		int flung = controller.pageNav.shiftX;
		assertTrue(flung > 120);
		Host.drag(activity, 200, top + 20, 260, top + 20, 600);
		// A slow 60 px drag back to the right lowers shiftX by exactly 60, so shiftX grows as the
		// finger moves left.
		assertEquals(flung - 60, controller.pageNav.shiftX);
		// Back to the start, then a tap on page 2, the left page of the second slot of the strip.
		controller.pageNav.shiftX = 0;
		// Pages are drawn two-thirds as wide as they are high, and a slot holds a gap and two
		// pages. With pageH 90 and interPage 10, pageW is 60 and slot 130, so the tap lands at 130
		// + 10 + 30 = 170, the middle of the second slot's left page.
		int pageW = controller.pageNav.pageH * 2 / 3, slot = controller.pageNav.interPage + 2 * pageW;
		Host.tap(activity, slot + controller.pageNav.interPage + pageW / 2, top + 20);
		Host.idle(1000);
		assertEquals(1, controller.magView.currentPage);
		// Going to a page also closes the navigator.
		assertNull(controller.pageNav);
	}

	@Test
	public void navigatorClosesByItsButtonATapOutsideOrASwipeDown() throws Exception {
		MozzoMagActivity activity = magActivity();
		MozzoReaderController controller = controller(activity);
		Host.tap(activity, activity.findViewById(MozzoConsts.RES_ID_PAGE_BUTTON));
		Host.idle(1000);
		Host.tap(activity, controller.pageNav.closeButton);
		Host.idle(1000);
		assertNull(controller.pageNav);

		Host.tap(activity, activity.findViewById(MozzoConsts.RES_ID_PAGE_BUTTON));
		Host.idle(1000);
		// (240, 200) counts as a tap outside the navigator.
		Host.tap(activity, 240, 200);
		Host.idle(1000);
		assertNull(controller.pageNav);

		Host.tap(activity, activity.findViewById(MozzoConsts.RES_ID_PAGE_BUTTON));
		Host.idle(1000);
		// A fast 200 px downward swipe closes it without turning the page.
		Host.drag(activity, 240, 300, 240, 500, 80);
		Host.idle(1000);
		assertNull(controller.pageNav);
		assertEquals(0, controller.magView.currentPage);
	}

	@Test
	public void menuTabSlidesTheMenuWhoseButtonsGoToCoverPagesAndHome() throws Exception {
		ReadIssueActivity activity = readIssue(false);
		MozzoReaderController controller = controller(activity);
		// The controller's first component is the menu.
		MenuReader menu = (MenuReader) controller.components.get(0);
		// Starting on index 3 makes the cover button's return to 0 visible.
		controller.magView.goToPage(3);
		Host.idle(1000);
		// (240, 790) is in the bottom 10 px of the 800 px screen, where a tap opens the menu.
		Host.tap(activity, 240, 790);
		Host.idle(600);
		assertTrue(menu.opened);
		Host.screenshot(activity, "menu-open");
		// Cover: the menu closes and the reader fades to page 1.
		Host.tap(activity, menu.getChildAt(1));
		Host.idle(1000);
		assertFalse(menu.opened);
		assertEquals(0, controller.magView.currentPage);
		// Any other gesture closes an open menu.
		Host.tap(activity, 240, 790);
		Host.idle(600);
		// A slow 50 px downward drag.
		Host.drag(activity, 100, 300, 100, 350, 600);
		Host.idle(600);
		assertFalse(menu.opened);
		// Pages: the navigator opens.
		Host.tap(activity, 240, 790);
		Host.idle(600);
		Host.tap(activity, menu.getChildAt(2));
		Host.idle(800);
		assertNotNull(controller.pageNav);
		// Home leaves the reader, even when its pressed icon cannot be had.
		Host.tap(activity, 240, 790);
		Host.idle(600);
		// altId is not public, so it is set through reflection; 0 is never a valid Android
		// resource id, so the pressed icon cannot be loaded.
		java.lang.reflect.Field pressedIcon = menu.getChildAt(0).getClass().getDeclaredField("altId");
		pressedIcon.setAccessible(true);
		pressedIcon.setInt(menu.getChildAt(0), 0);
		Host.tap(activity, menu.getChildAt(0));
		// Checked straight after the tap, with no idle.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void brokenInteractivitiesShowTheErrorButThePagesOpen() throws Exception {
		ReadIssueActivity activity = readIssue(true);
		// The alert appears while all six pages still load and draw.
		assertEquals(activity.getString(com.melvarex.mozzoreader.R.string.error_loading_mz),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		MozzoMagView magView = controller(activity).magView;
		assertEquals(6, magView.mzFile.nbPages);
		assertTrue(paper(Host.frame(activity), 240, 400));
	}

	@Test
	public void aBrokenMzShowsTheErrorInAnEmptyReader() throws Exception {
		Robolectric.buildActivity(MozzoReaderSplash.class).setup();
		Host.sampleIssue(Host.ISSUE, false);
		// The sample issue's .mz is replaced by a short 8-byte file before the reader opens it.
		java.nio.file.Files.write(com.melvarex.mozzo.MozzoFileProxy.getFile(Host.ISSUE + ".mz").toPath(), new byte[] { 0, 0, 0, 100, 0, 0, 2, 0 });
		reader = Robolectric.buildActivity(ReadIssueActivity.class, Host.readerIntent(ReadIssueActivity.class, Host.ISSUE)).setup();
		Host.idle(300);
		assertEquals(reader.get().getString(com.melvarex.mozzoreader.R.string.error_loading_mz),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No paper at the centre: the reader stays empty.
		assertFalse(paper(Host.frame(reader.get()), 240, 400));
	}

	@Test
	public void anIssueNotOnTheDeviceShowsTheErrorAndTheReaderLeavesCleanly() throws Exception {
		Robolectric.buildActivity(MozzoReaderSplash.class).setup();
		// sampleIssue never writes issue 9999 in this test.
		reader = Robolectric.buildActivity(ReadIssueActivity.class, Host.readerIntent(ReadIssueActivity.class, "9999")).setup();
		Host.idle(300);
		assertEquals(reader.get().getString(com.melvarex.mozzoreader.R.string.error_loading_mz),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		reader.pause().stop().destroy();
		// The test ends the reader itself and clears reader, so close does not destroy it again.
		reader = null;
	}
}
