/*
 * Drives the library screen like a user under Robolectric, with taps and drags through Host at
 * coordinates taken from the 480x800 portrait layout, against a local StoreServer whose
 * bytesPerSecond slows downloads so that popups and labels can be caught while a transfer runs.
 * Helpers launch the library and keep its controller, read the main button after drawing a frame,
 * find catalogue issues, move the store strip, and copy catalogue files into the Mozzo folder. The
 * tests cover the splash delay, browsing, button labels, downloads with close and cancel, the
 * shelf, deletion, supplements, the info popup, the free-issue button, the small-screen warning,
 * and network and HTTP errors.
 */
package com.melvarex.mozzoreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.LibraryStore;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.generic.ReadIssueActivity;
import com.melvarex.mozzo.generic.SupplementView;
import com.melvarex.mozzo.service.IRemoteService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StoreServer;

/**
 * The library's jobs, from the launcher, against the store stand-in. In portrait on 480x800 the
 * header is 64 high, the store takes y 64 to 560 and the shelf y 560 to 800; the store's current
 * cover is at x 160 to 320, y 224 to 464, and its main button just below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class LibraryTest {
	private StoreServer store;
	private ActivityController<MagLibrary> library;
	/**
	 * Set by launch() and replaced on each relaunch; the object from a destroyed activity must not
	 * be used afterwards.
	 */
	private LibraryController controller;

	@Before
	public void startStore() throws Exception {
		Host.device();
		store = Host.startStore();
	}

	@After
	public void close() {
		if (library != null)
			library.pause().stop().destroy();
		store.stop();
	}

	private LibraryController launch() throws Exception {
		library = Host.launchReady();
		controller = library.get().controller;
		// Draws one frame so that views are laid out before the first tap or pixel read.
		Host.frame(library.get());
		return controller;
	}

	/**
	 * Destroying and launching anew makes the library read the files placed in the Mozzo folder
	 * since the last start.
	 */
	private void relaunch() throws Exception {
		library.pause().stop().destroy();
		launch();
	}

	private String label() {
		// Draws first so that the button text reflects the state after the last event.
		Host.frame(library.get());
		return controller.store.button.getText().toString();
	}

	/**
	 * Searches the regular issues only; a special or supplement id, or one not in the catalogue,
	 * gives null.
	 */
	private MozzoIssue issue(String contentId) {
		for (MozzoIssue issue : controller.contentStore.storeIssues)
			if (issue.contentId.equals(contentId))
				return issue;
		return null;
	}

	/**
	 * Moves the store strip one cover to the right, that is to the previous issue.
	 */
	private void previousIssue() {
		// A 200 px drag to the right at y 300, inside the store band of y 64 to 560, then enough
		// idle time for the strip to settle on a cover.
		Host.drag(library.get(), 200, 300, 400, 300, 600);
		Host.idle(600);
	}

	private void download() throws Exception {
		// The popup appears asynchronously, so the wait is for the controller to hold it, up to 5
		// s.
		Host.tap(library.get(), controller.store.button);
		Host.await(() -> controller.downloadPopup != null, 5000);
	}

	/**
	 * Places the files of catalogue issues in the Mozzo folder, as earlier downloads left them.
	 */
	private static void downloadedEarlier(String... contentIds) throws Exception {
		// Copies the .mz, _1.zip and .png of each id from target/store; Files.copy throws if one
		// of them is absent there.
		for (String id : contentIds)
			for (String file : new String[] { id + ".mz", id + "_1.zip", id + ".png" })
				Files.copy(new File("target/store", file).toPath(), MozzoFileProxy.getFile(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String dialogMessage() {
		// Takes the most recent dialog, or null when none has been shown since the last reset.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void theSplashShowsForTwoSecondsThenTheLibrary() throws Exception {
		long start = System.currentTimeMillis();
		ActivityController<MozzoReaderSplash> splash = Robolectric.buildActivity(MozzoReaderSplash.class).setup();
		Host.screenshot(splash.get(), "splash");
		// The logo is in the middle.
		assertEquals(0xFFF9A825, Host.frame(splash.get()).getPixel(240, 330));
		Host.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 5000);
		// 1990 rather than 2000 leaves 10 ms of slack in the timing of the two-second wait.
		assertTrue(System.currentTimeMillis() - start >= 1990);
		assertEquals(MagLibrary.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		// Left with back during its wait, it opens nothing.
		ActivityController<MozzoReaderSplash> left = Robolectric.buildActivity(MozzoReaderSplash.class).setup();
		left.get().onBackPressed();
		assertTrue(left.get().isFinishing());
		// Sleeps past the two-second delay, so a start that was still pending would have fired by
		// now.
		Thread.sleep(2300);
		Host.idle(100);
		assertNull(shadowOf(left.get()).peekNextStartedActivity());
	}

	@Test
	public void theCatalogueShowsTheRegularIssuesWithTheirCovers() throws Exception {
		// The content server has lost the first cover: the others come all the same.
		File cover = new File("target/store/1001.png"), lost = new File("target/store/1001.lost");
		// The cover is moved aside, and the finally block restores it so that later tests find it.
		Files.move(cover.toPath(), lost.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			launch();
			// 1008.png comes last, so its arrival shows that the covers after the lost one were
			// still fetched.
			Host.await(() -> MozzoFileProxy.getFile("1008.png").exists(), 10000);
		} finally {
			Files.move(lost.toPath(), cover.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Bitmap frame = Host.frame(library.get());
		Host.screenshot(library.get(), "library");
		// The newest issue is in the middle, its cover drawn (not the grey of a missing one).
		assertEquals(6, controller.contentStore.storeIssues.size());
		// The point x 240, y 400 lies inside the current cover, which spans x 160 to 320 and y 224
		// to 464.
		assertNotEquals(0xFF444444, frame.getPixel(240, 400));
		assertEquals("Buy", label());
		// A slow drag snaps to the previous issue, a fling goes on to the next ones.
		previousIssue();
		assertEquals("Download", label());
		// A shift of zero means the strip snapped exactly onto a cover instead of stopping between
		// two.
		assertEquals(0, controller.store.shiftX);
		// A 300 px drag to the left with a far smaller last argument than previousIssue's 600 is
		// the fling case.
		Host.drag(library.get(), 400, 300, 100, 300, 60);
		Host.idle(2000);
		assertEquals("Buy", label());
		// The specials have their own list.
		Host.tap(library.get(), controller.store.specialButton);
		assertEquals("Download", label());
		// The flag is false while the specials list is shown, and the library button switches
		// back.
		assertFalse(controller.store.normalIssues);
		Host.tap(library.get(), controller.store.libraryButton);
		assertEquals("Buy", label());
	}

	@Test
	public void theMainButtonSaysWhatItWillDo() throws Exception {
		// The rate keeps the download running long enough for "Downloading..." to be read.
		store.bytesPerSecond = 200000;
		launch();
		assertEquals("Buy", label());
		// The price tag is only reachable by reflection, through priceTag.
		assertEquals(android.view.View.VISIBLE, ((android.view.View) priceTag(controller.store)).getVisibility());
		previousIssue();
		assertEquals("Download", label());
		download();
		assertEquals("Downloading...", label());
		// Both conditions are needed: the file may exist before the issue's downloading flag is
		// cleared.
		Host.await(() -> MozzoFileProxy.getFile("1005.mz").exists() && !issue("1005").downloading, 10000);
		assertEquals("Read", label());
	}

	/**
	 * Reads the private languetteView field by reflection; renaming the field makes this throw
	 * NoSuchFieldException.
	 */
	private static Object priceTag(LibraryStore store) throws Exception {
		java.lang.reflect.Field field = LibraryStore.class.getDeclaredField("languetteView");
		field.setAccessible(true);
		return field.get(store);
	}

	@Test
	public void aFreeIssueDownloadsThroughTheServiceOntoTheShelf() throws Exception {
		store.bytesPerSecond = 100000;
		launch();
		previousIssue();
		download();
		// Both bars follow the download.
		Host.await(() -> controller.downloadPopup.progressBarGeneral.percent > 0.2f, 10000);
		assertTrue(controller.downloadPopup.progressBarGeneral.percent < 1);
		assertTrue(controller.downloadPopup.progressBarUnit.percent > 0);
		Host.screenshot(library.get(), "download-popup");
		// While the service cannot be reached, the popup asks it again at its own pace.
		IRemoteService service = controller.remoteService;
		AtomicInteger calls = new AtomicInteger();
		// A dynamic proxy in place of the service: every call is counted and throws
		// DeadObjectException, as when the binder has died.
		controller.remoteService = (IRemoteService) Proxy.newProxyInstance(IRemoteService.class.getClassLoader(), new Class<?>[] { IRemoteService.class }, (proxy, method, arguments) -> {
			calls.incrementAndGet();
			throw new android.os.DeadObjectException();
		});
		Thread.sleep(300);
		// The real service is put back so the download can finish and the popup close.
		controller.remoteService = service;
		// Fewer than 30 calls in the 300 ms window means the popup retries at a pace of no more
		// than about one call every 10 ms; the message gives the count.
		assertTrue(calls.toString(), calls.get() < 30);
		Host.await(() -> controller.downloadPopup == null, 10000);
		Host.await(() -> controller.contentStore.libraryIssues.size() == 1, 5000);
		assertEquals("1005", controller.contentStore.libraryIssues.get(0).contentId);
		assertTrue(MozzoFileProxy.getFile("1005.mz").exists());
	}

	@Test
	public void closeLeavesTheDownloadRunningAndCancelStopsIt() throws Exception {
		store.bytesPerSecond = 60000;
		launch();
		previousIssue();
		download();
		Host.tap(library.get(), controller.store.button);
		Host.idle(100);
		Host.await(() -> controller.downloadPopup == null || controller.downloadPopup.progressBarGeneral.percent > 0.1f, 5000);
		android.view.ViewGroup panel = controller.downloadPopup.panel;
		// The panel's third child is the close button: the popup goes but the issue keeps
		// downloading.
		Host.tap(library.get(), panel.getChildAt(2));
		Host.idle(100);
		assertNull(controller.downloadPopup);
		assertTrue(issue("1005").downloading);
		// 15 s leaves room for 1005 to finish at 60000 bytes per second.
		Host.await(() -> controller.contentStore.libraryIssues.size() == 1, 15000);

		previousIssue();
		// Two steps back from 1005 lead to 1003.
		previousIssue();
		assertEquals("Download", label());
		download();
		Host.await(() -> controller.downloadPopup.progressBarGeneral.percent > 0.1f, 5000);
		// The panel's fourth child is the cancel button, which stops the transfer.
		Host.tap(library.get(), controller.downloadPopup.panel.getChildAt(3));
		Host.idle(100);
		assertNull(controller.downloadPopup);
		Host.await(() -> !MozzoFileProxy.getFile("1003.tmp").exists(), 5000);
		// An extra wait so that a download finishing late would still show up in the checks below.
		Thread.sleep(500);
		Host.idle(500);
		assertFalse(MozzoFileProxy.getFile("1003.mz").exists());
		// Only 1005 from the first half of the test is on the shelf.
		assertEquals(1, controller.contentStore.libraryIssues.size());
		assertEquals("Download", label());
	}

	@Test
	public void theShelfScrollsAndATapOpensTheIssueAfterItsInteractivities() throws Exception {
		launch();
		downloadedEarlier("1001", "1003", "1005", "1007", "1008");
		// 1003 keeps its issue file but loses its interactivities zip, so opening it must fetch
		// the zip again.
		MozzoFileProxy.getFile("1003_1.zip").delete();
		relaunch();
		assertEquals(5, controller.contentStore.libraryIssues.size());
		Host.screenshot(library.get(), "shelf");
		// Four covers fit; a drag to the left shows the fifth.
		Host.drag(library.get(), 400, 700, 150, 700, 600);
		Host.idle(600);
		assertTrue(controller.library.shift == 0);
		Host.drag(library.get(), 150, 700, 400, 700, 600);
		Host.idle(600);
		// The second cover of the shelf (newest first) is 1005, then 1003.
		Host.tap(library.get(), 19 + 96 + 19 + 48 + 115, 700);
		Host.await(() -> shadowOf(library.get()).peekNextStartedActivity() != null, 10000);
		Intent intent = shadowOf(library.get()).getNextStartedActivity();
		assertEquals(ReadIssueActivity.class.getName(), intent.getComponent().getClassName());
		String id = intent.getStringExtra("CONTENT_ID");
		// The zip deleted before the relaunch is back, so it was fetched before the reader was
		// started.
		assertTrue(MozzoFileProxy.getFile(id + "_1.zip").exists());
		// The reader is built from the intent the library sent, checking that the issue opens with
		// its components.
		ActivityController<ReadIssueActivity> reader = Robolectric.buildActivity(ReadIssueActivity.class, intent).setup();
		Host.idle(300);
		assertEquals(3, ReaderTest.controller(reader.get()).magView.mzFile.getPage(0).components.size());
		reader.pause().stop().destroy();
	}

	@Test
	public void theTrashTabDeletesAnIssueOnceConfirmed() throws Exception {
		launch();
		downloadedEarlier("1001");
		relaunch();
		Host.frame(library.get());
		// The trash tab is at the bottom right of the first cover (x 19 to 115, y 638 to 782).
		Host.tap(library.get(), 100, 778);
		assertNotNull(controller.deletePopup);
		Host.screenshot(library.get(), "delete-popup");
		android.view.ViewGroup panel = (android.view.ViewGroup) controller.deletePopup.getChildAt(0);
		// The panel's second child dismisses the popup without deleting, so the shelf still has
		// one entry.
		Host.tap(library.get(), panel.getChildAt(1));
		Host.idle(100);
		assertNull(controller.deletePopup);
		assertEquals(1, controller.contentStore.libraryIssues.size());
		Host.tap(library.get(), 100, 778);
		// The panel's first child confirms, removing both the issue file and its zip.
		Host.tap(library.get(), ((android.view.ViewGroup) controller.deletePopup.getChildAt(0)).getChildAt(0));
		Host.idle(100);
		assertNull(controller.deletePopup);
		assertEquals(0, controller.contentStore.libraryIssues.size());
		assertFalse(MozzoFileProxy.getFile("1001.mz").exists());
		assertFalse(MozzoFileProxy.getFile("1001_1.zip").exists());
	}

	@Test
	public void supplementsAreListedDownloadedAndRead() throws Exception {
		launch();
		previousIssue();
		assertEquals("Download", label());
		// The label is the count followed by the word and a trailing space.
		assertEquals("1 Supplements ", controller.store.supplementsButton.getText().toString());
		assertEquals(android.view.View.VISIBLE, controller.store.supplementsButton.getVisibility());
		Host.tap(library.get(), controller.store.supplementsButton);
		assertNotNull(controller.supplementView);
		Host.screenshot(library.get(), "supplements");
		// The tap was the button's alone: the issue itself is not downloaded.
		assertTrue(controller.contentStore.libraryIssues.isEmpty());
		// The entry's button: x 244 to 348, y 268 to 294.
		Host.tap(library.get(), 296, 281);
		// The supplement of the current issue, 1005, as parsed from the catalogue.
		MozzoIssue supplement = controller.contentStore.supplements.get("1005").get(0);
		// Waits for the file, the popup to close and the flag to clear, so the next tap on the
		// same button reads instead of downloading.
		Host.await(() -> MozzoFileProxy.getFile("1008.mz").exists() && controller.downloadPopup == null && !supplement.downloading, 10000);
		Host.frame(library.get());
		Host.tap(library.get(), 296, 281);
		Host.await(() -> shadowOf(library.get()).peekNextStartedActivity() != null, 10000);
		assertEquals("1008", shadowOf(library.get()).getNextStartedActivity().getStringExtra("CONTENT_ID"));
		// A tap outside the list closes it.
		Host.tap(library.get(), 20, 20);
		assertNull(controller.supplementView);

		// With more entries than the panel holds, a drag up stays where the finger left it, and a
		// tap above the panel, where the top entry's cover is cut, only closes it.
		for (String id : new String[] { "1009", "1010", "1011" })
			controller.contentStore.supplements.get("1005").add(new MozzoIssue("City Life extra", "2026-10-01", id, "SUP", "0", false, 0, "", "", 1, GenericConsts.DOMAIN));
		Host.tap(library.get(), controller.store.supplementsButton);
		Host.drag(library.get(), 240, 500, 240, 350, 600);
		Host.idle(600);
		java.lang.reflect.Field shift = SupplementView.class.getDeclaredField("shift");
		shift.setAccessible(true);
		// The 150 px drag up, from y 500 to 350, leaves the list shifted by exactly -150.
		assertEquals(-150, shift.getInt(controller.supplementView));
		// This point lies above the panel, where the top entry's cover is cut off.
		Host.tap(library.get(), 120, 140);
		assertNull(controller.supplementView);
		assertNull(controller.downloadPopupIA);
		// Neither a download nor the reader was started by that tap.
		assertNull(shadowOf(library.get()).peekNextStartedActivity());
	}

	@Test
	public void theInfoButtonOpensThePopupATapClosesIt() throws Exception {
		launch();
		Host.tap(library.get(), controller.store.info);
		assertNotNull(controller.infoPopup);
		Host.screenshot(library.get(), "info");
		// A tap in the middle of the store closes the popup.
		Host.tap(library.get(), 240, 300);
		assertNull(controller.infoPopup);
	}

	@Test
	public void theFreeIssueButtonGoesToTheFirstFreeIssue() throws Exception {
		launch();
		assertEquals(android.view.View.VISIBLE, controller.library.freeButton.getVisibility());
		Host.tap(library.get(), controller.library.freeButton);
		assertEquals("Download", label());
		// The button jumps to the same object as the oldest regular issue, not to a copy.
		assertSame(controller.contentStore.firstFree, controller.contentStore.storeIssues.get(0));
		assertEquals("1001", controller.contentStore.firstFree.contentId);
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-port-mdpi")
	public void aFirstLaunchOnASmallScreenWarnsOnce() throws Exception {
		launch();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.resolution_warning), dialogMessage());
		// Clearing the dialogs means the relaunch is checked only for dialogs it shows itself.
		ShadowAlertDialog.reset();
		relaunch();
		assertNull(dialogMessage());
	}

	@Test
	public void anUnreachableStoreShowsTheErrorAndTheRippleUntilItAnswers() throws Exception {
		// Keeps the port so the store can come back at the same address later in the test.
		int port = Integer.parseInt(store.base().replaceAll(".*:(\\d+)/", "$1"));
		store.stop();
		library = Host.launch();
		controller = library.get().controller;
		Host.await(() -> dialogMessage() != null, 5000);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_network), dialogMessage());
		// A tap on the empty store does nothing.
		Host.tap(library.get(), 240, 344);
		assertNull(controller.downloadPopup);
		Host.screenshot(library.get(), "loading");
		// The loading ripple, in the middle of the store.
		assertEquals(0xFFB0BEC5, Host.frame(library.get()).getPixel(240, 280));
		// Restarting on the saved port lets the library's retries reach the store, so it becomes
		// ready.
		store = new StoreServer(new File("target/store"), port);
		Host.await(() -> controller.contentStore.ready, 10000);
	}

	@Test
	public void aRefusingStoreShows403AndAMissingOne404() throws Exception {
		// Under another app id the store refuses with 403; the finally block restores the id for
		// the other tests.
		GenericConsts.APP_ID = "otherapp";
		try {
			launch403();
		} finally {
			GenericConsts.APP_ID = "mozzoreader";
		}
		library.pause().stop().destroy();
		ShadowAlertDialog.reset();
		// A path under the store's base that the server does not have, giving 404.
		GenericConsts.FCCONTENTSTORE = store.base() + "nowhere/";
		library = Host.launch();
		Host.await(() -> dialogMessage() != null, 5000);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_404), dialogMessage());
	}

	/**
	 * Launches the library and expects the 403 message within 5 s.
	 */
	private void launch403() throws Exception {
		library = Host.launch();
		Host.await(() -> dialogMessage() != null, 5000);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_403), dialogMessage());
	}
}
