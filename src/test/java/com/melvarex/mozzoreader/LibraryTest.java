package com.melvarex.mozzoreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.MagLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class LibraryTest {
	private StoreServer store;
	private ActivityController<MagLibrary> library;

	@Before
	public void startStore() throws Exception {
		store = Host.startStore();
	}

	@After
	public void close() {
		if (library != null)
			library.pause().stop().destroy();
		store.stop();
	}

	@Test
	public void theLauncherOpensTheLibraryWithTheCatalogue() throws Exception {
		library = Host.launch();
		LibraryController controller = library.get().controller;
		Host.await(() -> controller.contentStore.ready, 10000);
		assertEquals(2, controller.contentStore.storeIssues.size());
		Host.await(() -> com.melvarex.mozzo.MozzoFileProxy.getFile("1002.png").exists() && com.melvarex.mozzo.MozzoFileProxy.getFile("1004.png").exists(), 10000);
		Host.idle(1000);
		Host.screenshot(library.get(), "library");
		java.lang.reflect.Field f = com.melvarex.mozzo.generic.LibraryStore.class.getDeclaredField("languetteView");
		f.setAccessible(true);
		android.view.View lv = (android.view.View) f.get(controller.store);
	}
}
