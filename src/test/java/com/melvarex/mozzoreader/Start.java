package com.melvarex.mozzoreader;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.generic.MagLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StoreServer;

/**
 * The program's start, run by README's start command, with Robolectric as the device. It starts
 * the store stand-in, opens the launcher and follows it to the library; then it places a sample
 * issue and opens it in MozzoMagActivity, the reader's own entry. Screenshots go to
 * target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Host.device();
		StoreServer store = Host.startStore();
		System.out.println("Store stand-in: " + store.store() + ", contents: " + store.contents());
		ActivityController<MagLibrary> library = Host.launchReady();
		MagLibrary activity = library.get();
		Host.await(() -> MozzoFileProxy.getFile("1008.png").exists(), 10000);
		System.out.println("Library: " + Host.screenshot(activity, "start-library").getAbsolutePath());
		library.pause().stop().destroy();
		store.stop();

		Host.sampleIssue(Host.ISSUE, false);
		ActivityController<MozzoMagActivity> reader = Robolectric.buildActivity(MozzoMagActivity.class, Host.readerIntent(MozzoMagActivity.class, Host.ISSUE)).setup();
		Host.idle(300);
		System.out.println("Reader: " + Host.screenshot(reader.get(), "start-reader").getAbsolutePath());
		reader.pause().stop().destroy();
	}
}
