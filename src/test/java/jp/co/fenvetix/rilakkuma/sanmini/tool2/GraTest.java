/*
 * Pins the output of gra's effects on tiny hand-built bitmaps, together with the counters and
 * thresholds the effects leave in gra's static fields. init resets gra, sets BinarizationComp to
 * 127 and zeroes the colour effect before each test, because those values carry over between
 * calls. Several cases reset BinarizationComp to 127 by hand mid-test for the same reason. Helpers
 * build bitmaps from colour lists row by row and read them back the same way.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraTest {

	@Before
	public void init() {
		gra.Init();
		gra.BinarizationComp = 127;
		gra.SetColorEff(0f, 0f, 0f);
	}

	/**
	 * colors is read row by row from index 0, so it needs at least w*h entries.
	 */
	static Bitmap bmp(int w, int h, int... colors) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(colors, 0, w, 0, 0, w, h);
		return b;
	}

	static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	static int grey(int v) {
		return Color.rgb(v, v, v);
	}

	/** 8x8 greys 100, 101, ... 163 */
	static Bitmap ramp() {
		int[] p = new int[64];
		for (int i = 0; i < p.length; i++) p[i] = grey(100 + i);
		return bmp(8, 8, p);
	}

	@Test
	public void negativeBinarizationMosaicEmbossAndColour() {
		// The negative subtracts each channel from 255: 10, 20 and 30 become 245, 235 and 225.
		assertEquals(Color.rgb(245, 235, 225), gra.EffectMain(bmp(1, 1, Color.rgb(10, 20, 30)), gra.EffectNegative).getPixel(0, 0));

		// At threshold 127, grey 127 turns black and 128 turns white, so a pixel must exceed the
		// threshold to become white. Pure red also turns black, giving NumB 3 against NumW 1.
		Bitmap b = gra.EffectMain(bmp(4, 1, grey(127), grey(128), grey(0), Color.rgb(255, 0, 0)), gra.EffectBinarization);
		assertArrayEquals(new int[] {grey(0), grey(255), grey(0), grey(0)}, pixels(b));
		assertEquals(3, gra.BinarizationNumB);
		assertEquals(1, gra.BinarizationNumW);

		int[] p = new int[32 * 16];
		// Because the width 32 is even, the left 16 columns alternate grey 0 and 200 by column,
		// and the whole left 16x16 block must become the mean, grey 100. The right half is a
		// single colour and must pass through unchanged.
		for (int i = 0; i < p.length; i++) p[i] = i % 32 < 16 ? grey(i % 2 == 0 ? 0 : 200) : Color.rgb(40, 80, 120);
		Bitmap m = gra.EffectMain(bmp(32, 16, p), gra.EffectMosaic);
		assertEquals(grey(100), m.getPixel(0, 0));
		assertEquals(grey(100), m.getPixel(15, 15));
		assertEquals(Color.rgb(40, 80, 120), m.getPixel(20, 3));

		// Every result fits 128 plus the difference from the pixel above: the bump gives
		// 140-100+128 = 168, the pixel below it 100-140+128 = 88, and the top row and flat areas
		// give 128.
		Bitmap e = gra.EffectMain(bmp(3, 3, grey(100), grey(100), grey(100), grey(100), grey(140), grey(100),
				grey(100), grey(100), grey(100)), gra.EffectEnboss);
		assertEquals(grey(128), e.getPixel(1, 0));
		assertEquals(grey(168), e.getPixel(1, 1));
		assertEquals(grey(88), e.getPixel(1, 2));
		assertEquals(grey(128), e.getPixel(0, 0));
		// Differences of 255 overflow and are clamped: 255-0+128 = 383 gives 255, and 0-255+128 =
		// -127 gives 0.
		Bitmap edge = gra.EffectMain(bmp(2, 3, grey(0), grey(0), grey(0), grey(255), grey(0), grey(0)), gra.EffectEnboss);
		assertEquals(grey(255), edge.getPixel(1, 1)); // dark to bright: as far as white
		assertEquals(grey(0), edge.getPixel(1, 2));   // and back: as far as black

		gra.SetColorEff(Color.rgb(255, 0, 127));
		// The result is the pixel's mean, (90+120+150)/3 = 120, scaled by each channel of the
		// colour over 255. That gives 120, 0 and 120*127/255 = 59.8, truncated to 59.
		assertEquals(Color.rgb(120, 0, 59), gra.EffectMain(bmp(1, 1, Color.rgb(90, 120, 150)), gra.EffectColor).getPixel(0, 0));
	}

	@Test
	public void contrastStretchesLightnessAndKeepsHue() {
		int[] hls = new int[3];
		// RGBtoHLS followed by HLStoRGB must return every sample colour exactly, grey included.
		for (int c : new int[] {Color.rgb(200, 40, 120), Color.rgb(40, 120, 200), Color.rgb(120, 200, 40), grey(90)}) {
			gra.RGBtoHLS(c, hls);
			assertEquals(Integer.toHexString(c), c, gra.HLStoRGB(hls));
		}
		// With the default table, contrast leaves a colour as it is. After MakeLSTbl on lightness
		// with 64 and 191, grey 100 must come out as 136.
		assertEquals(Color.rgb(200, 40, 120), gra.EffectMain(bmp(1, 1, Color.rgb(200, 40, 120)), gra.EffectContrast).getPixel(0, 0));
		gra.MakeLSTbl(gra.HLS_Lig, 64, 191);
		assertEquals(grey(136), gra.EffectMain(bmp(1, 1, grey(100)), gra.EffectContrast).getPixel(0, 0));
	}

	@Test
	public void diffuseWithAFixedSeedRepeatsAndOnlyMovesPixels() {
		int[] p = new int[24 * 24];
		for (int i = 0; i < p.length; i++) p[i] = Color.rgb(i % 24 * 10, i / 24 * 10, 0);
		// The same seed must give an identical result twice. Every source pixel (x*10, y*10, 0) is
		// distinct, so the membership check shows pixels were only moved, never recoloured.
		gra.RandSeed = 5;
		int[] once = pixels(gra.Diffuse(bmp(24, 24, p)));
		gra.RandSeed = 5;
		assertArrayEquals(once, pixels(gra.Diffuse(bmp(24, 24, p))));
		assertFalse(Arrays.equals(p, once));
		Set<Integer> source = new HashSet<>();
		for (int c : p) source.add(c);
		for (int c : once) assertTrue(source.contains(c));
	}

	@Test
	public void adaptiveBinarizationsMoveTheThreshold() {
		// The ramp's index is y*8+x, so (3,2) is grey 119 and (4,2) is grey 120. At the settled
		// threshold of 119 this gives 20 black and 44 white pixels.
		Bitmap b2 = gra.EffectMain(ramp(), gra.EffectBinarization2);
		assertEquals(119, gra.BinarizationComp);
		assertEquals(grey(0), b2.getPixel(3, 2));   // 119
		assertEquals(grey(255), b2.getPixel(4, 2)); // 120

		gra.BinarizationComp = 127;
		int[] b3 = pixels(gra.EffectMain(ramp(), gra.EffectBinarization3));
		int comp = gra.BinarizationComp;
		gra.BinarizationComp = 127;
		int[] b3n = pixels(gra.EffectMain(ramp(), gra.EffectBinarization3N));
		// 3 and 3N must settle on the same threshold and produce exact opposites. XOR of the two
		// greys, with the alpha forced back to ff, must be white.
		assertEquals(comp, gra.BinarizationComp);
		for (int i = 0; i < b3.length; i++) {
			assertTrue(b3[i] == grey(0) || b3[i] == grey(255));
			assertEquals(grey(255), b3[i] ^ b3n[i] | 0xff000000);
		}

		gra.BinarizationComp = 127;
		for (int c : pixels(gra.EffectMain(ramp(), gra.EffectBinarization4))) {
			assertTrue(c == grey(255) || c == grey(0) || c == grey(48) || c == grey(64));
		}
		gra.BinarizationComp = 127;
		for (int c : pixels(gra.EffectMain(ramp(), gra.EffectBinarization5))) {
			// The alphas 207 and 191 equal 255 minus the greys 48 and 64 allowed for
			// Binarization4.
			assertTrue(c == grey(255) || Color.alpha(c) == 255 || Color.alpha(c) == 207 || Color.alpha(c) == 191);
		}
	}

	/** EffectBinarization2 on its own thread: false when it has not returned within 10 seconds. */
	static boolean binarization2Returns(Bitmap b) throws Exception {
		Thread t = new Thread(() -> gra.EffectMain(b, gra.EffectBinarization2));
		// A daemon thread that is still looping cannot keep the test JVM alive after a failed
		// join.
		t.setDaemon(true);
		t.start();
		t.join(10000);
		return !t.isAlive();
	}

	@Test
	public void adaptiveBinarizationEndsWithNoBlackOrAnEvenSplit() throws Exception {
		int[] white = new int[50 * 50];
		Arrays.fill(white, Color.WHITE);
		assertTrue(binarization2Returns(bmp(50, 50, white)));
		// raised until all turned black at 255, then one step down: all white, well over the ratio
		assertEquals(247, gra.BinarizationComp);
		// 2500 is 50*50, so every pixel came out white.
		assertEquals(2500, gra.BinarizationNumW);
		assertEquals(0, gra.BinarizationNumB);

		assertTrue(binarization2Returns(bmp(2, 1, Color.BLACK, Color.WHITE)));
		// the raising branch, whose ratio (1 white a black) is already low enough
		assertEquals(127, gra.BinarizationComp);
		assertEquals(1, gra.BinarizationNumW);
		assertEquals(1, gra.BinarizationNumB);
	}

	@Test
	public void levelsEdgesPrintAndHair() {
		int[] p = new int[10 * 10];
		Arrays.fill(p, grey(100));
		// 100/16 = 6, 6 % 4 = 2: the third of the levels 36, 24, 12, 0
		assertEquals(Color.argb(255 - 12, 100, 100, 100), gra.EffectMain(bmp(10, 10, p), gra.EffectBinarization6).getPixel(5, 5));

		int[] black = new int[10 * 10];
		Arrays.fill(black, Color.BLACK);
		// An all-black input must come out all white.
		for (int c : pixels(gra.EffectMain(bmp(10, 10, black), gra.EffectBinarization7))) assertEquals(Color.WHITE, c);

		Bitmap print = gra.EffectMain(bmp(10, 10, p), gra.EffectHanga);
		// On a flat grey field, the left edge column comes out white and the interior black.
		assertEquals(grey(255), print.getPixel(0, 5));
		assertEquals(grey(0), print.getPixel(5, 5));

		gra.SetColorEff(1f, 0f, 0f);
		// With colour effect (1, 0, 0), grey 100 keeps only its red channel, while grey 200 is
		// left untouched.
		Bitmap hair = gra.EffectMain(bmp(2, 1, grey(100), grey(200)), gra.EffectHear);
		assertEquals(Color.rgb(100, 0, 0), hair.getPixel(0, 0));
		assertEquals(grey(200), hair.getPixel(1, 0));
	}

	@Test
	public void adjustGetImageAndMerge() {
		Bitmap b = bmp(10, 20, new int[200]);
		gra.SetSize(2f);
		// Size 2 doubles 10x20 to 20x40. A 90 degree rotation at size 1 swaps it to 20 wide by 10
		// high.
		assertEquals(20, gra.adjust(b).getWidth());
		assertEquals(40, gra.adjust(b).getHeight());
		gra.SetSize(1f);
		gra.SetRot(90f);
		assertEquals(20, gra.adjust(b).getWidth());
		assertEquals(10, gra.adjust(b).getHeight());
		gra.SetRot(0f);

		Bitmap wide = bmp(100, 50, new int[5000]);
		// Each row holds {mode, size, expected width} for the 100x50 source.
		int[][] cases = {{1, 50, 50}, {2, 100, 200}, {3, 25, 50}, {4, 200, 200}};
		for (int[] c : cases) {
			assertEquals("WH " + c[0], c[2], gra.getImage(wide, c[1], c[0], gra.EffectNON, 1f, 1f).getWidth());
		}
		assertEquals(50, gra.getImage(wide, 0.5f, 0, gra.EffectNON, 1f, 1f).getWidth());
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		wide.compress(Bitmap.CompressFormat.PNG, 100, png);
		Bitmap tall = gra.getImage(png.toByteArray(), 1f, 0, gra.EffectNON, 2f, 1f); // vertical 2, horizontal 1
		// With vertical 2 and horizontal 1, the height doubles from 50 to 100 and the width stays
		// 100.
		assertEquals(100, tall.getWidth());
		assertEquals(100, tall.getHeight());

		Bitmap merged = gra.MergeBitmap(bmp(2, 1, Color.RED, Color.RED), bmp(2, 1, Color.BLUE, Color.GREEN), Color.BLUE);
		// Where the second bitmap holds the given colour BLUE, the result takes that pixel.
		// Elsewhere it keeps the first bitmap's pixel, giving {BLUE, RED}.
		assertArrayEquals(new int[] {Color.BLUE, Color.RED}, pixels(merged));
	}

	@Test
	public void lowHiParaHasThreeAnswers() {
		assertEquals(255, gra.GetLowHiPara(bmp(1, 2, Color.WHITE, Color.WHITE)));
		assertEquals(115, gra.GetLowHiPara(bmp(1, 2, Color.rgb(200, 0, 0), Color.rgb(200, 0, 0))));
		assertEquals(155, gra.GetLowHiPara(bmp(1, 2, grey(100), grey(100))));
	}
}
