package com.melvarex.mozzoreader;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.MozzoConsts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class ReaderTest {

	@Test
	public void magActivityOpensIssue() throws Exception {
		Host.sampleIssue(Host.ISSUE, false);
		ActivityController<MozzoMagActivity> c = Robolectric.buildActivity(MozzoMagActivity.class, Host.readerIntent(MozzoMagActivity.class, Host.ISSUE)).setup();
		MozzoMagActivity a = c.get();
		Host.idle(500);
		MozzoReaderController controller = (MozzoReaderController) a.findViewById(MozzoConsts.RES_ID_READER_CONTROLLER);
		assertEquals(6, controller.magView.mzFile.nbPages);
		Host.screenshot(a, "reader-portrait");
	}
}
