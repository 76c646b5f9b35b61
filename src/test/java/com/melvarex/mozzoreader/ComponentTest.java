/*
 * Drives a reader activity on the sample issue through taps, drags, pinches and double taps. Each
 * interactive component is then checked by what it hands Robolectric's shadow views and players,
 * by drawn pixels, or by the activity it asks to start. Every test opens a fresh ReadIssueActivity
 * in open and tears it down in close. Helpers turn page coordinates into screen taps, find an
 * active component view by class, and locate unpacked temporary files. Fullscreen activities are
 * built by hand from the intent the reader recorded as started.
 */
package com.melvarex.mozzoreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenWeb;
import com.melvarex.mozzo.generic.ReadIssueActivity;
import com.melvarex.mozzo.views.Mozzo3DObjectView;
import com.melvarex.mozzo.views.MozzoAudioView;
import com.melvarex.mozzo.views.MozzoDiapoView;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoPanoramaView;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoTooltipView;
import com.melvarex.mozzo.views.MozzoVideoView;
import com.melvarex.mozzo.views.MozzoWebView;
import com.melvarex.mozzo.views.MozzoZoomPopupView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import standin.KewegoServer;

/**
 * The interactive components of the sample issue (stubs/data/published.json), each by a tap on its
 * zone in ReadIssueActivity. Page point (x, y) is on screen at (x * 0.46875, 40 + y * 0.46875).
 * WebView, VideoView and MediaPlayer are Robolectric's: a component works when it hands them the
 * right URL, data or file, which is what the tests check there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class ComponentTest {
	/**
	 * Set by open before each test; the rotation check in the video test calls open again,
	 * replacing all three fields.
	 */
	private ActivityController<ReadIssueActivity> reader;
	private ReadIssueActivity activity;
	private MozzoMagView magView;

	@Before
	public void open() throws Exception {
		// Pauses the choreographer and gives any media a 3000 ms length, before the reader is
		// built.
		Host.device();
		// false writes the sample's interactivities intact.
		reader = Host.readIssue(false);
		activity = reader.get();
		magView = ReaderTest.controller(activity).magView;
	}

	@After
	public void close() {
		// Runs the lifecycle down so no live reader outlasts the test.
		reader.pause().stop().destroy();
	}

	private void goTo(int page) throws Exception {
		magView.goToPage(page);
		// The page turn settles before any tap that follows.
		Host.idle(1000);
	}

	private void tapPage(float x, float y) throws Exception {
		// Page units map to the screen at 480 / 1024 = 0.46875 below a 40 px offset, so page (512,
		// 264) lands at (240, 163.75).
		Host.tap(activity, x * 0.46875f, 40 + y * 0.46875f);
		// The frame lets views created by the tap lay out and draw.
		Host.frame(activity);
	}

	@SuppressWarnings("unchecked")
	private <T extends MozzoIACView> T active(Class<T> type) {
		// Returns the first match in activatedComponent order, or null; tests read null as closed.
		for (MozzoIACView view : magView.activatedComponent)
			if (type.isInstance(view))
				return (T) view;
		return null;
	}

	private File temporary(String name) {
		// Unpacked files sit in the folder named after the issue id plus "_tmp".
		return MozzoFileProxy.getFileInTempDir(Host.ISSUE + "_tmp", name);
	}

	/**
	 * Plays the system: starts the activity the reader asked for.
	 */
	private <T extends Activity> ActivityController<T> started(Class<T> type) {
		// The intent is taken off the shadow's queue, so successive calls see successive starts.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup creates, starts and resumes the activity with the reader's own extras.
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static int pixel(Activity activity, View view) throws Exception {
		Rect r = new Rect();
		// The pixel at the centre of the view's visible rectangle comes from a freshly drawn
		// frame; comparing such pixels across steps shows whether the content changed.
		view.getGlobalVisibleRect(r);
		return Host.frame(activity).getPixel(r.centerX(), r.centerY());
	}

	@Test
	public void goToPageJumpsToItsPageWhileItsMaskPulses() throws Exception {
		MozzoMaskView mask = null;
		// Looks for the mask view of the component named "goto"; if several match, the last one
		// wins.
		for (int i = 0; i < magView.getChildCount(); i++)
			if (magView.getChildAt(i) instanceof MozzoMaskView && ((MozzoMaskView) magView.getChildAt(i)).component.name.equals("goto"))
				mask = (MozzoMaskView) magView.getChildAt(i);
		java.util.Set<Integer> widths = new java.util.HashSet<Integer>();
		// Ten samples 30 ms apart; more than one distinct width shows the mask is animating.
		for (int i = 0; i < 10; i++) {
			Host.idle(30);
			widths.add(mask.getWidth());
		}
		assertTrue(widths.size() > 1);
		Host.screenshot(activity, "component-cover");
		// The tap on the goto zone must land the reader on page index 3.
		tapPage(264, 1376);
		Host.idle(1000);
		assertEquals(3, magView.currentPage);
	}

	@Test
	public void webContainerLoadsItsUrlInPlaceAndFullscreen() throws Exception {
		goTo(1);
		// The in-place web view loads the component's URL directly.
		tapPage(512, 264);
		assertEquals("http://www.example.com/", shadowOf((WebView) active(MozzoWebView.class)).getLastLoadedUrl());
		goTo(2);
		tapPage(280, 1096);
		ActivityController<MozzoFullscreenWeb> fullscreen = started(MozzoFullscreenWeb.class);
		// The fullscreen web view is the first child of the started activity's content root.
		WebView web = (WebView) ((ViewGroup) fullscreen.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.example.com/full", shadowOf(web).getLastLoadedUrl());
		fullscreen.pause().stop().destroy();
	}

	@Test
	public void videoContainersPlayInPlaceThenFullscreen() throws Exception {
		goTo(1);
		// A web platform's player page, and on a double tap the same video fullscreen.
		tapPage(280, 672);
		// Its entry effect lasts a second, then the player page loads.
		Host.idle(1100);
		Host.frame(activity);
		// The inline player gets its page through loadData and the fullscreen one through
		// loadDataWithBaseURL; both must carry the same video address.
		MozzoVideoView youtube = active(MozzoVideoView.class);
		assertTrue(shadowOf(youtube).getLastLoadData().data.contains("http://www.youtube.com/v/mozzo42?"));
		// Screen (131, 355) is inside the in-place player; the double tap closes it in place and
		// starts the fullscreen activity.
		Host.doubleTap(activity, 131, 355);
		assertNull(active(MozzoVideoView.class));
		ActivityController<MozzoFullscreenVideo> web = started(MozzoFullscreenVideo.class);
		Host.idle(100);
		WebView player = (WebView) ((ViewGroup) web.get().findViewById(android.R.id.content)).getChildAt(0);
		// The page, whose style holds a '#', reaches the web view whole.
		assertTrue(shadowOf(player).getLastLoadDataWithBaseURL().data.contains("http://www.youtube.com/v/mozzo42?"));
		web.pause().stop().destroy();

		// A file of the zip, unpacked to the issue's temporary folder.
		tapPage(744, 672);
		// The video is prepared off the main thread, so await polls until its URI is set.
		Host.await(() -> active(MozzoRealVideoView.class).video != null && shadowOf(active(MozzoRealVideoView.class).video).getVideoURIString() != null, 5000);
		assertEquals("file://" + temporary("clip.avi").getAbsolutePath(), shadowOf(active(MozzoRealVideoView.class).video).getVideoURIString());
		// A double tap elsewhere on the page zooms, closing the video.
		Host.doubleTap(activity, 240, 700);
		Host.idle(400);
		assertNull(active(MozzoRealVideoView.class));
		assertTrue(magView.currentZoom > 1);
		Host.doubleTap(activity, 240, 700);
		Host.idle(400);
		tapPage(744, 672);
		Host.idle(200);
		// Played again, in one video view.
		assertEquals(1, active(MozzoRealVideoView.class).getChildCount());
		// Screen (349, 355) is inside the real video's view.
		Host.doubleTap(activity, 349, 355);
		ActivityController<MozzoFullscreenRealVideo> real = started(MozzoFullscreenRealVideo.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) real.get().rel.getChildAt(0)).getFakeSurfaceHolder();
		// Robolectric never creates the surface, so its callbacks are fired by hand as the system
		// would.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// lastPlayer reads the fullscreen view's private player field by reflection.
		assertEquals(DataSource.toDataSource(temporary("clip.avi").getAbsolutePath()), shadowOf(lastPlayer(real.get())).getDataSource());
		real.pause().stop().destroy();

		// A new reader, as after a rotation, shows the video in a view of its own.
		reader.pause().stop().destroy();
		open();
		goTo(1);
		tapPage(744, 672);
		// The video view must belong to the new activity, not the destroyed one.
		assertSame(activity, active(MozzoRealVideoView.class).getContext());
	}

	private static android.media.MediaPlayer lastPlayer(Activity fullscreen) throws Exception {
		java.lang.reflect.Field field = com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideoView.class.getDeclaredField("player");
		field.setAccessible(true);
		return (android.media.MediaPlayer) field.get(((MozzoFullscreenRealVideo) fullscreen).rel.getChildAt(0));
	}

	@Test
	public void kewegoVideosPlayTheirStreamBesideAPermanentAutostartedText() throws Exception {
		KewegoServer kewego = new KewegoServer(80);
		try {
			goTo(3);
			// The page's AutoStart text opened with the page; it is Permanent, so it stays.
			MozzoWebView welcome = active(MozzoWebView.class);
			assertEquals("welcome", welcome.component.name);
			tapPage(512, 768);
			MozzoRealVideoView video = active(MozzoRealVideoView.class);
			assertEquals("http://api.kewego.com/stream/iCityTour42.avi", shadowOf(video.video).getVideoURIString());
			assertTrue(magView.activatedComponent.contains(welcome));
			// A pinch zooms, closing the video.
			Host.pinch(activity, 240, 200, 100, 300);
			assertNull(active(MozzoRealVideoView.class));
			assertTrue(magView.currentZoom > 1);
		} finally {
			kewego.stop();
		}
	}

	@Test
	public void anUnknownKewegoVideoShowsTheVideoErrorAndTheReaderGoesOn() throws Exception {
		KewegoServer kewego = new KewegoServer(80);
		try {
			goTo(3);
			for (com.melvarex.mozzo.IAC.MozzoIAComponent component : magView.mzFile.getPage(3).components)
				if (component instanceof com.melvarex.mozzo.IAC.MozzoIAC_Video)
					((com.melvarex.mozzo.IAC.MozzoIAC_Video) component).link = "http://www.kewego.com/video/iHarbour9.html";
			tapPage(512, 768);
			// The video error comes as an alert dialog; afterwards no video view is active and
			// paging still works.
			assertEquals(activity.getString(com.melvarex.mozzoreader.R.string.error_setting_video),
					shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull(active(MozzoRealVideoView.class));
			goTo(1);
			assertEquals(1, magView.currentPage);
		} finally {
			kewego.stop();
		}
	}

	@Test
	public void anUnavailableKewegoApiShowsTheNetworkErrorAndTheReaderGoesOn() throws Exception {
		// A server on port 80 that answers every path with 503 and no body (length -1).
		com.sun.net.httpserver.HttpServer unavailable = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 80), 0);
		unavailable.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		unavailable.start();
		try {
			goTo(3);
			tapPage(512, 768);
			assertEquals(activity.getString(com.melvarex.mozzoreader.R.string.error_no_network),
					shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull(active(MozzoRealVideoView.class));
		} finally {
			unavailable.stop(0);
		}
	}

	@Test
	public void brightCovePlayerPagesReachTheWebViewWhole() throws Exception {
		goTo(1);
		((com.melvarex.mozzo.IAC.MozzoIAC_Video) magView.mzFile.getPage(1).components.get(1)).plateforme = "BrightCove";
		tapPage(280, 672);
		Host.idle(1100);
		Host.frame(activity);
		String inline = shadowOf(active(MozzoVideoView.class)).getLastLoadDataWithBaseURL().data;
		// Both checks need the page whole: the colour parameter with its '#' present, and the
		// closing html tag last.
		assertTrue(inline.contains("<param name=\"bgcolor\" value=\"#FFFFFF\" />") && inline.endsWith("</html>"));
		Host.doubleTap(activity, 131, 355);
		ActivityController<MozzoFullscreenVideo> web = started(MozzoFullscreenVideo.class);
		Host.idle(100);
		WebView player = (WebView) ((ViewGroup) web.get().findViewById(android.R.id.content)).getChildAt(0);
		String fullscreen = shadowOf(player).getLastLoadDataWithBaseURL().data;
		assertTrue(fullscreen.contains("<param name=\"bgcolor\" value=\"#FFFFFF\" />") && fullscreen.endsWith("</html>"));
		web.pause().stop().destroy();
	}

	@Test
	public void aHalfOpaqueBackgroundShowsThePageThrough() throws Exception {
		// Black at half opacity beside the slide: the page shows through.
		magView.mzFile.getPage(0).components.get(0).opacity = 50;
		tapPage(512, 448);
		Host.idle(1100);
		// Opacity 50 draws the black background at alpha 127; a red channel above 0x30 at screen
		// (53, 250), beside the slide, means the page shows through.
		assertTrue((Host.frame(activity).getPixel(53, 250) >> 16 & 0xFF) > 0x30);
	}

	@Test
	public void buttonsActivateTheirComponentInPlaceOrFullscreen() throws Exception {
		goTo(1);
		// The button's image is drawn whether or not it has an effect.
		for (int i = 0; i < magView.getChildCount(); i++)
			if (magView.getChildAt(i) instanceof MozzoMaskView)
				((MozzoMaskView) magView.getChildAt(i)).component.effect = null;
		Host.frame(activity);
		// Page (280, 1376) on page 1 is the button linked to the sound.
		tapPage(280, 1376);
		MozzoAudioView sound = active(MozzoAudioView.class);
		assertEquals(DataSource.toDataSource(temporary("sound.wav").getAbsolutePath()), shadowOf(sound.player).getDataSource());
		goTo(2);
		tapPage(280, 1336);
		ActivityController<MozzoFullscreenDiapo> gallery = started(MozzoFullscreenDiapo.class);
		// The fullscreen gallery reads its component through a static reference that must hold
		// both pictures.
		assertEquals(2, MozzoFullscreenDiapo.component.get().pictures.size());
		gallery.pause().stop().destroy();
	}

	@Test
	public void pictureContainerSlidesItsPicturesAndGoesFullscreen() throws Exception {
		tapPage(512, 448);
		MozzoDiapoView slides = active(MozzoDiapoView.class);
		Host.idle(1100);
		int first = pixel(activity, slides);
		// With no memory left for the next picture, the current one is drawn alone meanwhile.
		int budget = com.melvarex.mozzo.MozzoBitmapManager.instance.MAX_SIZE;
		com.melvarex.mozzo.MozzoBitmapManager.instance.MAX_SIZE = 1;
		try {
			// A 300 px drag to the left over 600 ms, slow enough to end without a fling.
			Host.drag(activity, 400, 250, 100, 250, 600);
			Host.frame(activity);
		} finally {
			com.melvarex.mozzo.MozzoBitmapManager.instance.MAX_SIZE = budget;
		}
		Host.idle(600);
		int second = pixel(activity, slides);
		assertNotEquals(first, second);
		Host.screenshot(activity, "component-slides");
		Host.doubleTap(activity, 240, 250);
		assertNull(active(MozzoDiapoView.class));
		ActivityController<MozzoFullscreenDiapo> fullscreen = started(MozzoFullscreenDiapo.class);
		Activity full = fullscreen.get();
		View view = ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		int shown = pixel(full, view);
		Host.screenshot(full, "component-fullscreen-slides");
		Host.drag(full, 400, 400, 100, 400, 600);
		Host.idle(600);
		int next = pixel(full, view);
		assertNotEquals(shown, next);
		// A drag back while the third picture comes in waits until it has: it stays.
		Host.drag(full, 400, 400, 100, 400, 600);
		Host.drag(full, 100, 400, 400, 400, 100);
		Host.idle(600);
		// The third picture must differ from both the second and the first.
		assertNotEquals(next, pixel(full, view));
		assertNotEquals(shown, pixel(full, view));
		Host.doubleTap(full, 240, 400);
		// A double tap in the fullscreen gallery finishes its activity.
		assertTrue(full.isFinishing());
		fullscreen.pause().stop().destroy();
	}

	@Test
	public void articlePopupShowsItsZoneFromThePictogramAndCloses() throws Exception {
		// The zone alone does not open it: its pictogram does.
		tapPage(600, 1150);
		assertNull(active(MozzoZoomPopupView.class));
		tapPage(800, 880);
		MozzoZoomPopupView popup = active(MozzoZoomPopupView.class);
		assertNotNull(popup);
		Host.screenshot(activity, "component-popup");
		Bitmap before = Host.frame(activity);
		// A drag inside the popup must change what the frame shows.
		Host.drag(activity, 300, 400, 200, 300, 600);
		assertFalse(before.sameAs(Host.frame(activity)));
		// Closed by a tap outside; again open, by its close icon.
		Host.tap(activity, 5, 5);
		assertNull(active(MozzoZoomPopupView.class));
		tapPage(800, 880);
		popup = active(MozzoZoomPopupView.class);
		// The close icon sits 10 px in from the popup's top right corner.
		Host.tap(activity, popup.getRight() - 10, popup.getTop() + 10);
		assertNull(active(MozzoZoomPopupView.class));
	}

	@Test
	public void audioPlaysItsSoundUntilThePageChanges() throws Exception {
		goTo(1);
		// The sound's zone answers only to its button, which links it.
		tapPage(280, 950);
		assertNull(active(MozzoAudioView.class));
		tapPage(280, 1376);
		MozzoAudioView audio = active(MozzoAudioView.class);
		ShadowMediaPlayer player = shadowOf(audio.player);
		assertEquals(DataSource.toDataSource(temporary("sound.wav").getAbsolutePath()), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// A quick 300 px drag to the left turns to the next page; the sound then ends and its
		// unpacked file is deleted.
		Host.drag(activity, 400, 400, 100, 400, 100);
		Host.idle(600);
		assertEquals(2, magView.currentPage);
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertFalse(temporary("sound.wav").exists());
	}

	@Test
	public void panoramaPansWithTheFingerAndWrapsAround() throws Exception {
		goTo(2);
		tapPage(512, 264);
		MozzoPanoramaView pano = active(MozzoPanoramaView.class);
		Host.screenshot(activity, "component-panorama");
		Host.drag(activity, 300, 160, 200, 160, 600);
		// The 1024x200 picture is drawn at the zone's height, about 188: about 963 wide.
		float width = 1024f * pano.getHeight() / 200;
		// A 100 px drag to the left gives panX -100, which wraps to width - 100, about 862.6.
		assertEquals(width - 100, pano.panX, 1);
		Host.drag(activity, 200, 160, 300, 160, 600);
		// Dragging back returns panX to a multiple of the width, so its remainder is near 0.
		assertEquals(0, pano.panX % width, 1);
	}

	@Test
	public void threeDObjectTurnsWithDragAndFling() throws Exception {
		goTo(2);
		tapPage(280, 600);
		Mozzo3DObjectView object = active(Mozzo3DObjectView.class);
		Host.idle(1100);
		int first = pixel(activity, object);
		// A slow 40 px drag turns the object; the 60 ms drag is a fling that keeps it turning
		// after the lift, so samples 300 ms apart differ.
		Host.drag(activity, 100, 320, 140, 320, 600);
		int turned = pixel(activity, object);
		assertNotEquals(first, turned);
		Host.drag(activity, 100, 320, 200, 320, 60);
		Host.idle(50);
		int flung = pixel(activity, object);
		Host.idle(300);
		assertNotEquals(flung, pixel(activity, object));
	}

	@Test
	public void textRegionShowsItsBodyAndActiveComponentsCloseByTheirIcon() throws Exception {
		goTo(1);
		tapPage(744, 1046);
		// A text region loads its body wrapped in html and body tags.
		assertEquals("<html><body><p>Opening hours: 9 to 18.</p></body></html>", shadowOf((WebView) active(MozzoWebView.class)).getLastLoadDataWithBaseURL().data);
		tapPage(512, 264);
		assertNotNull(active(MozzoWebView.class));
		Host.screenshot(activity, "component-web");
		// The close icon sits on the top right corner of the web container's zone.
		tapPage(960, 64);
		assertNull(active(MozzoWebView.class));
	}

	@Test
	public void buttonToPopupOpensTheTooltip() throws Exception {
		goTo(2);
		tapPage(744, 1096);
		MozzoTooltipView tooltip = active(MozzoTooltipView.class);
		// The page, whose colours hold '#', reaches the web view whole, with the body's content.
		String html = shadowOf(tooltip.webView).getLastLoadDataWithBaseURL().data;
		// The fragments cover the body text, a link, the order of the paragraphs and the font
		// markup.
		assertTrue(html.contains("<strong>Guided tours</span></strong>"));
		assertTrue(html.contains("<a href=\"http://www.example.com/tours\">"));
		assertTrue(html.contains("<p>Every Sunday at 10.</p><p align"));
		assertTrue(html.contains(">City Life</font>"));
		// Medium: a third of the page width.
		assertEquals(1024 / 3 * 0.46875f, tooltip.getMeasuredWidth(), 1);
	}

	@Test
	public void html5ContainerUnpacksItsZipAndLoadsItsIndex() throws Exception {
		goTo(2);
		tapPage(744, 728);
		// The zip's files must be unpacked to the temp folder before the index loads from a file
		// URL.
		assertTrue(temporary("style.css").exists());
		assertEquals("file://" + temporary("index.html").getAbsolutePath(), shadowOf((WebView) active(MozzoWebView.class)).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void componentsOfTheRightPageAreLaidOutOverItsHalf() throws Exception {
		// Pages 2 and 3 face each other, 320 wide each from x = 80: page 3's point (x, y) is at
		// (400 + x * 0.3125, y * 0.3125).
		goTo(1);
		// Page 3 point (512, 264) in landscape is (400 + 160, 82.5).
		Host.tap(activity, 400 + 512 * 0.3125f, 264 * 0.3125f);
		Host.frame(activity);
		MozzoPanoramaView pano = active(MozzoPanoramaView.class);
		assertEquals(new Rect(420, 20, 700, 145), new Rect(pano.getLeft(), pano.getTop(), pano.getRight(), pano.getBottom()));
		// In portrait only page 2 shows: the component of page 3 closes.
		magView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		assertNull(active(MozzoPanoramaView.class));
	}

	@Test
	public void tooltipsTakeAQuarterAThirdHalfOrAllOfThePageWidth() throws Exception {
		goTo(2);
		// Component 4 of page 2 is a button whose linked component is the tooltip; each pass
		// resizes the tooltip and activates the button again.
		com.melvarex.mozzo.IAC.MozzoIAC_Button button = (com.melvarex.mozzo.IAC.MozzoIAC_Button) magView.mzFile.getPage(2).components.get(4);
		com.melvarex.mozzo.IAC.MozzoIAC_Tooltip tooltip = (com.melvarex.mozzo.IAC.MozzoIAC_Tooltip) button.linkedComponentObj;
		String[] sizes = { "Small", "Medium", "Large", "Fullscreen" };
		// Widths in page units are 256, 341, 512 and 960; heights are 1.5 times these, and both
		// are scaled by 0.46875.
		int[] widths = { 1024 / 4, 1024 / 3, 1024 / 2, 1024 - 64 };
		for (int i = 0; i < sizes.length; i++) {
			tooltip.size = sizes[i];
			button.activate(magView, magView.mzFile.getPage(2));
			Host.frame(activity);
			MozzoTooltipView view = active(MozzoTooltipView.class);
			assertEquals(sizes[i], widths[i] * 0.46875f, view.getMeasuredWidth(), 1);
			assertEquals(sizes[i], widths[i] * 1.5f * 0.46875f, view.getMeasuredHeight(), 1);
			// Closed before the next size, so active finds the new view.
			magView.closeActivated(view);
		}
	}
}
