/*
 * Exercises SpriteSP and AnimSpriteSP under Robolectric: touch tables, touch scrolling, hit tests
 * and clipping, bitmap merging and composition, and animation by time and by call. The @Before
 * method gives each test a fresh sprite and hands it a 640x1136 canvas before any drawing or
 * touch. Touches go through touch() with the platform's action codes, and every assertion pins a
 * result to numbers traced in the comments.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {

	/**
	 * These match MotionEvent's ACTION_DOWN, ACTION_UP and ACTION_MOVE values.
	 */
	static final int DOWN = 0, UP = 1, MOVE = 2;
	SpriteSP spr;

	@Before
	public void sprite() {
		gra.Init();
		// The sprite works in a 640x1136 space, the same size as the bitmap given to SpriteSPDisp
		// below; 36 is the frame rate that the last test's six-call steps rely on.
		spr = new SpriteSP(RuntimeEnvironment.getApplication().getResources(), 36, MainDisp.F_Name, 640, 1136, 1, 1);
		// With the owner list set to -1, a finished tap is reported once and the next read gives
		// -2; the default {0}, set later in the first test, reports each tap.
		spr.SetColiUper(new int[] {-1});
		// One touch-scroll slot, index 0, which the scroll test uses.
		spr.MakeTouchScroll(1);
		// Gives the sprite its canvas; the clip check reads it back through spr.Canv.
		spr.SpriteSPDisp(new Canvas(Bitmap.createBitmap(640, 1136, Bitmap.Config.ARGB_8888)), new Paint());
	}

	void touch(int action, int x, int y) {
		spr.TouchSet(true, x, y, action, 1, 0);
	}

	@Test
	public void tableTouchTapsDragsAndPressedImages() {
		// Row slots: image id, x, y, two size slots left at 0, the value DispTbl returns when the
		// row is tapped (-1 for none), a spare slot, the flag word that DispTbl updates, and two
		// more slots.
		int[][] button = {
				{R.raw.button_01, 100, 100, 0, 0, 7, 0, SpriteSP.PUSH_VISIBLE, 0, 0},
				{R.raw.button_02, 100, 100, 0, 0, -1, 0, SpriteSP.PUSH_INVISIBLE, 0, 0}};
		// With no touch yet, nothing is tapped, and drawing hides row 0's pressed image by setting
		// PUSH_NO_DISP.
		assertEquals(-1, spr.DispTbl(button, 0));
		assertTrue((button[0][7] & SpriteSP.PUSH_NO_DISP) != 0);

		// (150,130) lies inside both rows' images at (100,100); while the finger is down, the two
		// rows swap which one is hidden.
		touch(DOWN, 150, 130);
		assertEquals(0, button[0][7] & SpriteSP.PUSH_NO_DISP);
		assertTrue((button[1][7] & SpriteSP.PUSH_NO_DISP) != 0);
		touch(UP, 150, 130);
		assertTrue((button[0][7] & SpriteSP.PUSH_NO_DISP) != 0);
		assertEquals(0, button[1][7] & SpriteSP.PUSH_NO_DISP);
		// The tap's value can be read once; a second read with no new touch gives -2 under the -1
		// owner setting.
		assertEquals(7, spr.DispTbl(button, 0));
		assertEquals(-2, spr.DispTbl(button, 0));

		touch(DOWN, 150, 130);
		touch(MOVE, 165, 130); // under 20 pixels: still a tap
		touch(UP, 165, 130);
		// A 15-pixel move still reports 7.
		assertEquals(7, spr.DispTbl(button, 0));
		// Resets table 0's touch state between the tap case and the drag case.
		spr.InitTouchTbl(0);

		touch(DOWN, 150, 130);
		// 35 pixels passes the 20-pixel limit, so the release reports nothing.
		touch(MOVE, 185, 130); // a drag
		touch(UP, 185, 130);
		assertEquals(-1, spr.DispTbl(button, 0));

		touch(DOWN, 50, 50); // outside
		touch(UP, 50, 50);
		assertEquals(-1, spr.DispTbl(button, 0));

		spr.SetColiUper(new int[] {0}); // the default: table 0 names itself
		// Under the default setting each of two taps gives 7, with no -2 between them.
		for (int tap = 0; tap < 2; tap++) {
			touch(DOWN, 150, 130);
			touch(UP, 150, 130);
			assertEquals(7, spr.DispTbl(button, 0));
		}
	}

	@Test
	public void touchScrollCarriesOnAndStopsAtItsRange() {
		// The area covers the whole drawing, so the touch at (300,500) falls inside it.
		int[] area = {-1, 0, 0, 640, 1136, -1, 0, 0, 0, 0};
		// Slot 0 may scroll X from -100 to 0, and finger movement is divided by 2.
		spr.SetTouchScrollPosRangeX(0, -100, 0, 2);
		touch(DOWN, 300, 500);
		touch(MOVE, 260, 500); // 40 pixels left: 40 / speed 2 = 20
		assertTrue(spr.TouchScrollProcX(0, area));
		assertEquals(-20, spr.TouchScrollAddGetX(0));
		// The finger stays still, yet the scroll carries on: four more steps take it from -20 to
		// -90.
		for (int i = 0; i < 4; i++) spr.TouchScrollProcX(0, area);
		assertEquals(-90, spr.TouchScrollAddGetX(0));
		// This step would pass -100, so it is held at the bound.
		spr.TouchScrollProcX(0, area);
		assertEquals(-100, spr.TouchScrollAddGetX(0));
		spr.TouchScrollProcX(0, area);
		// At the bound, a step reports no movement.
		assertFalse(spr.TouchScrollProcX(0, area));
		assertEquals(-100, spr.TouchScrollAddGetX(0));

		// A 40-pixel drag back to the right carries the scroll up; six steps bring it to the upper
		// bound 0.
		touch(UP, 260, 500);
		touch(DOWN, 260, 500);
		touch(MOVE, 300, 500);
		spr.TouchScrollProcX(0, area);
		spr.TouchScrollProcX(0, area);
		spr.TouchScrollProcX(0, area);
		spr.TouchScrollProcX(0, area);
		spr.TouchScrollProcX(0, area);
		spr.TouchScrollProcX(0, area);
		assertEquals(0, spr.TouchScrollAddGetX(0));

		spr.SetTouchScrollPosRangeY(0, 10, 0, 2); // an empty range does not scroll
		touch(DOWN, 300, 500);
		touch(MOVE, 300, 400);
		// Min 10 is above max 0, so the 100-pixel drag leaves Y at 0.
		assertFalse(spr.TouchScrollProcY(0, area));
		assertEquals(0, spr.TouchScrollAddGetY(0));
	}

	@Test
	public void collisionMarginsAndClips() {
		// 50x50 box at (100,100) with a 20-pixel margin: 150 + 20 = 170 is the last x that hits.
		int[] small = {-1, 100, 100, 50, 50, 0, 0, 0, 0, 0};
		assertTrue(spr.ColiCheck(small, 20, 20, 170, 110));
		assertFalse(spr.ColiCheck(small, 20, 20, 171, 110));
		// A miss leaves COLICHECK_OK clear in the flag word.
		assertTrue((small[7] & SpriteSP.COLICHECK_OK) == 0);
		// At 150 wide, the margin does not widen the box: 255 misses, although 250 + 20 = 270,
		// while the edge at 250 hits.
		int[] wide = {-1, 100, 100, 150, 50, 0, 0, 0, 0, 0};
		assertFalse(spr.ColiCheck(wide, 20, 20, 255, 110));
		assertTrue(spr.ColiCheck(wide, 20, 20, 250, 130));
		// A zero-sized box misses even at its own corner.
		assertFalse(spr.ColiCheck(new int[] {-1, 100, 100, 0, 0, 0, 0, 0, 0, 0}, 20, 20, 100, 100));

		int w = spr.ImageGetWidth(R.raw.button_01), h = spr.ImageGetHeight(R.raw.button_01);
		// With USE_SIZE_MAGN, the size slots 500 and 2000 scale the image to half its width and
		// twice its height from (100,200).
		int[][] scaled = {{R.raw.button_01, 100, 200, 500, 2000, 0, 0, SpriteSP.USE_SIZE_MAGN, 0, 0}};
		assertTrue(spr.ColiCheck(scaled[0], 0, 0, 100 + w / 2 - 1, 200 + 2 * h - 1)); // drawn at half the width, twice the height
		assertFalse(spr.ColiCheck(scaled[0], 0, 0, 100 + w / 2 + 1, 200 + 2 * h - 1));
		// Unlike the hit test, the clip uses the image's own w by h.
		spr.clipRectP(scaled, 0);
		assertEquals(new android.graphics.Rect(100, 200, 100 + w, 200 + h), spr.Canv.getClipBounds());

		Bitmap b = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		// A 20-wide clip from x 90 of a 100-wide bitmap is cut to the 10 pixels left; likewise, 10
		// high from y 45 of 50 gives 5.
		assertEquals(10, spr.MakeBitMapClip(b, 90, 0, 20, 10).getWidth());
		assertEquals(5, spr.MakeBitMapClip(b, 0, 45, 10, 10).getHeight());
		// A start left of the bitmap, or at its width, gives null.
		assertNull(spr.MakeBitMapClip(b, -1, 0, 10, 10));
		assertNull(spr.MakeBitMapClip(b, 100, 0, 10, 10));

		// Two extra bitmap slots; ReSize scales what slot 0 holds by 2, so its width is 2w.
		spr.MakeAddBitMap(2);
		spr.MakeAddBitMapSet(R.raw.button_01, 0);
		spr.MakeAddBitMapReSize(0, 2f);
		assertEquals(2 * w, spr.GetMakeAddBitMap(0).getWidth());
		spr.MakeAddBitMapSet(R.raw.button_01, 1); // a later load is not scaled
		assertEquals(w, spr.GetMakeAddBitMap(1).getWidth());
	}

	@Test
	public void mergeTypesAndComposition() {
		final int blue = Color.BLUE, green = Color.GREEN;
		Bitmap src = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
		// The four source pixels: transparent, red, 0xff000040 with low byte 0x40, and green with
		// second byte 0xff.
		src.setPixels(new int[] {0, Color.RED, 0xff000040, 0xff00ff00}, 0, 4, 0, 0, 4, 1);

		// Type -1 paints the colour where the source is transparent; type 0 paints it where the
		// source is not.
		assertArrayEquals(new int[] {green, blue, blue, blue},
				spr.MergeBitMapColorMain(new int[] {blue, blue, blue, blue}, 4, 1, src, 0, 0, false, 0, green, -1, false));
		assertArrayEquals(new int[] {blue, green, green, green},
				spr.MergeBitMapColorMain(new int[] {blue, blue, blue, blue}, 4, 1, src, 0, 0, false, 0, green, 0, false));
		// Type 3 copies the source; at offset -1, dest[i] gets src[i+1], and dest[3] keeps blue
		// because src[4] is past the edge.
		assertArrayEquals(new int[] {Color.RED, 0xff000040, 0xff00ff00, blue},
				spr.MergeBitMapColorMain(new int[] {blue, blue, blue, blue}, 4, 1, src, -1, 0, false, 0, green, 3, false));
		// Flipped, dest[i] gets src[3-i]; dest[3] stays blue because src[0] is transparent, so
		// transparent pixels leave the destination alone.
		assertArrayEquals(new int[] {0xff00ff00, 0xff000040, Color.RED, blue},
				spr.MergeBitMapColorMain(new int[] {blue, blue, blue, blue}, 4, 1, src, 0, 0, false, 0, green, 3, true));
		// type 1: alpha from the source's inverted low byte, kept if the destination's is higher
		int[] t1 = spr.MergeBitMapColorMain(new int[] {0, 0, 0x80000000, 0}, 4, 1, src, 0, 0, false, 0, 0x123456, 1, false);
		// src[2]'s low byte 0x40 inverts to 0xbf, which is above the destination's alpha 0x80, so
		// 0xbf goes over the colour 0x123456.
		assertEquals(0xbf123456, t1[2]);
		// type 2: a source whose second byte is 0xff gives opaque white
		int[] t2 = spr.MergeBitMapColorMain(new int[] {0, 0, 0, 0}, 4, 1, src, 0, 0, false, 0, 0x123456, 2, false);
		assertEquals(0xffffffff, t2[3]);
		// Other pixels follow the type 1 rule.
		assertEquals(0xbf123456, t2[2]);
		assertNull(spr.MergeBitMapColorMain(new int[4], 4, 1, null, 0, 0, false, 0, 0, 3, false));

		Bitmap down = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		down.eraseColor(Color.RED);
		Bitmap up = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		up.eraseColor(blue);
		// A 4x4 result with the 2x2 red layer at (0,0) and the 1x1 blue layer at (1,1) and (3,3).
		Bitmap c = spr.ConpositBitmap(down, up, 4, 4, new int[][] {{0, 0}}, new int[][] {{1, 1}, {3, 3}});
		assertEquals(Color.RED, c.getPixel(0, 0));
		// Both layers cover (1,1) and blue wins, so the upper layer is drawn last.
		assertEquals(blue, c.getPixel(1, 1));
		assertEquals(blue, c.getPixel(3, 3));
		// Pixels that no layer covers stay transparent.
		assertEquals(0, c.getPixel(2, 2));
	}

	@Test
	public void animationStepsWaitsLoopsAndEnds() {
		int[] frames = {R.raw.button_01, R.raw.button_02, R.raw.button_03};
		// Looping, at time 0: frame 0 is shown and the counter moves to 1, the next frame.
		assertFalse(spr.GetDispAnimBmpT(frames, 0, 0, 0, true, 0, false, 0));
		assertEquals(R.raw.button_01, spr.GetNowDispSpNo(0));
		assertEquals(1, spr.GetNowAnimC(0));
		// Frames here step at 333, so the counter has not moved at 100.
		assertFalse(spr.GetDispAnimBmpT(frames, 0, 0, 100, true, 0, false, 0));
		assertEquals(1, spr.GetNowAnimC(0));
		assertFalse(spr.GetDispAnimBmpT(frames, 0, 0, 333, true, 0, false, 0));
		// At 666 the last frame is passed: the call returns true and the counter wraps to 0.
		assertTrue(spr.GetDispAnimBmpT(frames, 0, 0, 666, true, 0, false, 0)); // loops
		assertEquals(0, spr.GetNowAnimC(0));

		spr.AnimCInit(0);
		// Without looping, steps at 0, 333 and 666 reach the last frame, index 2.
		for (long t = 0; t <= 666; t += 333) spr.GetDispAnimBmpT(frames, 0, 0, t, false, 0, false, 0);
		assertEquals(2, spr.GetNowAnimC(0)); // stays on the last frame
		// Much later the call reports the end, but the counter does not wrap.
		assertTrue(spr.GetDispAnimBmpT(frames, 0, 0, 5000, false, 0, false, 0));
		assertEquals(2, spr.GetNowAnimC(0));

		spr.AnimCInit(0);
		// With a hold of 500, the last frame is reached at 666 and keeps its 333 plus 500 more,
		// ending at 666 + 333 + 500 = 1499.
		for (long t = 0; t <= 333; t += 333) spr.GetDispAnimBmpT(frames, 0, 0, t, true, 0, false, 500);
		assertFalse(spr.GetDispAnimBmpT(frames, 0, 0, 666, true, 0, false, 500)); // holds 500 more
		assertFalse(spr.GetDispAnimBmpT(frames, 0, 0, 1400, true, 0, false, 500));
		assertEquals(2, spr.GetNowAnimC(0));
		assertTrue(spr.GetDispAnimBmpT(frames, 0, 0, 1499, true, 0, false, 500));
		assertEquals(0, spr.GetNowAnimC(0));
	}

	@Test
	public void resourceAnimationStepsEverySixthOfTheFrameRate() {
		Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// Draws through the setup sprite onto its own 100x100 canvas.
		AnimSpriteSP anim = new AnimSpriteSP(RuntimeEnvironment.getApplication().getResources(), spr);
		anim.AnimSpriteSPDisp(new Canvas(screen), new Paint());
		int[] frames = {R.raw.button_01, R.raw.button_02};
		int[] colours = new int[2];
		// Drawn at (10,10), an image's pixel (5,5) lands at (15,15).
		for (int i = 0; i < 2; i++) colours[i] = gra.getImage(RuntimeEnvironment.getApplication().getResources(), frames[i]).getPixel(5, 5);
		// The frames must differ there, or the check below could not tell them apart.
		assertFalse(colours[0] == colours[1]);
		// FPS_NUM 36: each frame is drawn for 6 calls; the call that passes the last frame returns true
		for (int call = 1; call <= 13; call++) {
			// Cleared each call, so the pixel can only come from this call's drawing.
			screen.eraseColor(0);
			assertEquals(call == 12, anim.GetDispAnimBmp(frames, 10, 10, false));
			// Calls 1-6 draw frame 0, calls 7-12 frame 1, and call 13 wraps back: (13 - 1) / 6 % 2
			// = 0.
			assertEquals(colours[(call - 1) / 6 % 2], screen.getPixel(15, 15));
		}
	}
}
