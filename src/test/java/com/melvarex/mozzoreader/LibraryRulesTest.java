/*
 * Tests, under Robolectric against a local StoreServer, the library's content rules: the catalogue
 * split into regular issues, specials and supplements, the shelf rebuilt from files in the Mozzo
 * folder, the device id, and removal of partial download files. Each test begins with
 * Host.device() and a freshly started store. close() tears down whichever library activity a test
 * launched and then stops the current store.
 */
package com.melvarex.mozzoreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.ContentStore;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.mozzo.utils.MozzoUID;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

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

import standin.StoreServer;

/**
 * The rules the library rests on: the catalogue's parsing, order and supplements, the shelf built
 * from local files, and the files the downloads leave.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class LibraryRulesTest {
	/**
	 * Reassigned when a test restarts the store on the same port, so close() stops the instance
	 * that is current.
	 */
	private StoreServer store;
	/**
	 * Stays null in tests that launch no activity, which is why close() checks it.
	 */
	private ActivityController<MagLibrary> library;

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

	/**
	 * Keeps the activity controller in the field so that close() can tear it down after the test.
	 */
	private LibraryController launch() throws Exception {
		library = Host.launchReady();
		return library.get().controller;
	}

	private static List<String> ids(List<MozzoIssue> issues) {
		List<String> ids = new ArrayList<String>();
		for (MozzoIssue issue : issues)
			ids.add(issue.contentId);
		return ids;
	}

	@Test
	public void theCatalogueIsSplitSortedAndRemembered() throws Exception {
		ContentStore contents = launch().contentStore;
		// Regular issues oldest first, specials apart, a supplement under the issue of its date
		// whose name starts its own.
		assertEquals("[1001, 1002, 1003, 1004, 1005, 1006]", ids(contents.storeIssues).toString());
		// The special issue is kept out of storeIssues and listed apart.
		assertEquals("[1007]", ids(contents.storeIssuesSpecial).toString());
		assertEquals(1, contents.supplements.size());
		// Supplements are keyed by the content id of the regular issue they belong to, here 1005,
		// not by their own id.
		assertEquals("[1008]", ids(contents.supplements.get("1005")).toString());
		assertEquals("1001", contents.firstFree.contentId);
		// Both flags hold because the catalogue has a free issue (1001) and a priced one (1002).
		assertTrue(contents.hasFree && contents.notFree);
		MozzoIssue priced = contents.storeIssues.get(1);
		assertEquals(2.99f, priced.price, 0.001f);
		assertEquals("EUR", priced.ccy);
		assertEquals("city_life_1002", priced.productId);
		assertFalse(priced.owned || priced.paymentInProgress);
		// The catalogue leaves per-issue entries in the app's private preferences: the date under
		// the bare content id, and the periodicity and mediaBox version under suffixed keys.
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);
		assertEquals("2026-10-01", preferences.getString("1008", ""));
		assertEquals("SUP", preferences.getString("1008_periodicity", ""));
		assertEquals(1, preferences.getInt("1008_mediaBoxVer", 0));
	}

	@Test
	public void theShelfComesFromLocalFilesWithTheirPreferencesOnceEvenWhileRetrying() throws Exception {
		launch();
		// The first launch is torn down so that the files copied next are found only by a fresh
		// start.
		library.pause().stop().destroy();
		for (String file : new String[] { "1001.mz", "1003.mz", "1001.png", "1003.png" })
			Files.copy(new File("target/store", file).toPath(), MozzoFileProxy.getFile(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// 9999.mz matches no catalogue entry, and the later check expects it to be gone even while
		// the store is down.
		Files.copy(new File("target/store", "1002.mz").toPath(), MozzoFileProxy.getFile("9999.mz").toPath());
		int port = Integer.parseInt(store.base().replaceAll(".*:(\\d+)/", "$1"));
		store.stop();
		library = Host.launch();
		LibraryController controller = library.get().controller;
		// The store is unreachable: the app asks again and again, the shelf stays as it is.
		Thread.sleep(1000);
		Host.idle(100);
		// The shelf lists newest first, so 1003 comes before 1001.
		assertEquals("[1003, 1001]", ids(controller.contentStore.libraryIssues).toString());
		assertFalse(MozzoFileProxy.getFile("9999.mz").exists());
		store = new StoreServer(new File("target/store"), port);
		Host.await(() -> controller.contentStore.ready, 10000);
		// The same two entries after the store answers show the shelf was not filled a second
		// time.
		assertEquals("[1003, 1001]", ids(controller.contentStore.libraryIssues).toString());
	}

	@Test
	public void theStoreIsToldTheDevicesAndroidId() throws Exception {
		// Robolectric lets the test write the secure setting directly, so MozzoUID must read back
		// exactly that value.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f8a0c2b7d4e93");
		assertEquals("5e1f8a0c2b7d4e93", MozzoUID.get(RuntimeEnvironment.getApplication(), MozzoUID.ANDROID_ID));
	}

	@Test
	public void theDownloadServicePurgesLeftoverPartialFilesWhenStarted() throws Exception {
		// A .tmp file stands for what an interrupted download leaves behind.
		File leftover = MozzoFileProxy.getFile("1001.tmp");
		Files.write(leftover.toPath(), new byte[] { 1, 2, 3 });
		// Starting the command (flags 0, start id 1) is enough, with no download requested.
		Robolectric.buildService(RemoteService.class).create().startCommand(0, 1);
		assertFalse(leftover.exists());
	}

	@Test
	public void cancellingTheInteractivitiesDownloadRemovesThePartialZip() throws Exception {
		// Throttled so the interactivities zip is still partial when the cancel tap arrives.
		store.bytesPerSecond = 20000;
		LibraryController controller = launch();
		MozzoIssue issue = controller.contentStore.storeIssues.get(0);
		controller.readIssue(issue);
		Host.await(() -> MozzoFileProxy.getFile("1001_1.zip").length() > 0, 5000);
		// The popup's first child is its panel, and the panel's second child is the button that
		// cancels.
		android.view.ViewGroup panel = (android.view.ViewGroup) controller.downloadPopupIA.getChildAt(0);
		Host.tap(library.get(), panel.getChildAt(1));
		Host.idle(100);
		assertNull(controller.downloadPopupIA);
		Host.await(() -> !MozzoFileProxy.getFile("1001_1.zip").exists(), 5000);
		// No activity is started, so cancelling did not open the reader.
		assertNull(shadowOf(library.get()).peekNextStartedActivity());
	}
}
