/*
 * Launches ViewMain with no intent, using SurfaceStandIn and a 360x640dp xhdpi configuration. It
 * waits for MainDisp to move from Mode_Init to Mode_ShortCut, then samples a screenshot to check
 * that the logo and three buttons are drawn with their raw images.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import host.Start;
import host.SurfaceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

	/**
	 * Samples the pixel at (4,4) of a raw image, matching the screenshot pixel 4 in from that
	 * image's top-left corner.
	 */
	static int color(ViewMain app, int raw) {
		return BitmapFactory.decodeResource(app.getResources(), raw).getPixel(4, 4);
	}

	@Test
	public void loadingScreenPassesToTheTitleWithItsButtons() throws Exception {
		ViewMain app = Start.launch(null);
		MainDisp md = Start.view();
		assertEquals(md.Mode_Init, md.Mode);
		// The loading screen gets up to 10000 ms to reach the title, then 300 ms more of idling
		// before the screenshot.
		assertTrue(Start.until(() -> md.Mode == md.Mode_ShortCut, 10000));
		Start.idle(300);

		Bitmap screen = Start.shot(null);
		assertEquals(color(app, R.raw.logo), screen.getPixel(20, 20));
		// the normal images of the three buttons, centred on the 640x1136 drawing
		assertEquals(color(app, R.raw.button_02), screen.getPixel(100 + 4, 792 + 4));
		assertEquals(color(app, R.raw.button_04), screen.getPixel(340 + 4, 792 + 4));
		assertEquals(color(app, R.raw.button_16), screen.getPixel(220 + 4, 652 + 4));
	}
}
