/*
 * Drives the title screen and its folder chooser through Start. Each test launches with no MIME
 * file, waits for the ShortCut mode, then taps in the 640x1136 drawing or presses back. It checks
 * the mode, the chosen path, dialogs and started activities. It also calls MainDisp's static
 * file-list helpers and the name splitter directly.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import host.Start;
import host.SurfaceStandIn;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
public class TitleTest {

	static MainDisp title() {
		Start.launch(null);
		MainDisp md = Start.view();
		// Waits up to 8 seconds for the app to reach the title mode.
		assertTrue(Start.until(() -> md.Mode == md.Mode_ShortCut, 8000));
		return md;
	}

	// rows of the folder chooser, in the 640x1136 drawing
	static final int SET_HERE = 120, CANCEL = 160, RESET = 200, UP = 240, FIRST = 280;

	/** A row of the chooser, once its list has settled. */
	static void row(int y) {
		// Waits 700 so the list has settled; x 240 lies inside every row.
		Start.idle(700);
		Start.tap(240, y);
	}

	@Test
	public void folderChooserEntersSetsResetsGoesUpAndCancels() {
		File download = new File(Environment.getExternalStorageDirectory(), "download");
		// Created out of order, to show that the chooser sorts them.
		for (String name : new String[] {"zeta", "alpha", "mid"}) new File(download, name).mkdirs();
		MainDisp md = title();

		Start.tap(440, 828);
		assertEquals(md.Mode_FileList, md.Mode);
		// The folder names start at item 6, sorted.
		assertArrayEquals(new String[] {"alpha", "mid", "zeta"}, Arrays.copyOfRange(md.str_items, 6, 9));
		row(FIRST);
		assertEquals(download.getPath() + "/alpha", md.NowPath);
		row(SET_HERE);
		assertEquals(md.Mode_ShortCut, md.Mode);
		// Setting a folder stores it as the default, and the deco path is built under it with
		// contents/.
		assertEquals(download.getPath() + "/alpha", ViewMain.GetSDDefPath());
		assertEquals(download.getPath() + "/alpha/contents/", md.getPathDeco());

		Start.tap(440, 828);
		// Reopening the chooser starts at the stored path.
		assertEquals(download.getPath() + "/alpha", md.NowPath);
		row(UP);
		assertEquals(download.getPath(), md.NowPath);
		row(RESET);
		// Reset empties the stored default but leaves the chooser open, so Cancel can still be
		// tapped.
		assertEquals("", ViewMain.GetSDDefPath());
		row(CANCEL);
		assertEquals(md.Mode_ShortCut, md.Mode);
	}

	@Test
	public void siteButtonOpensTheTopPageAndEnds() {
		title();
		Start.tap(320, 688);
		Intent view = Start.started.get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Start.activity.getString(R.string.TOP_URL), view.getDataString());
		assertTrue(Start.activity.isFinishing());
	}

	@Test
	public void backKeyLeavesTheChooserThenAsksToEnd() {
		MainDisp md = title();
		Start.tap(440, 828);
		Start.back();
		assertEquals(md.Mode_ShortCut, md.Mode);
		// The first back leaves the chooser with no dialog; only the second asks to end.
		assertNull(Start.showing());
		Start.back();
		assertTrue(Start.describe(Start.showing()).contains("アプリケーションを終了しますか？"));
		Start.dialog(true);
		assertTrue(Start.activity.isFinishing());
	}

	@Test
	public void fileListRulesByType() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "rules");
		new File(dir, "full").mkdirs();
		new File(dir, "full/x").createNewFile();
		new File(dir, "empty").mkdirs();
		new File(dir, "a.gif").createNewFile();
		new File(dir, "b.mp3").createNewFile();

		// Type 1 takes .mp4 but not .gif, type 2 takes .gif, type 3 takes .txt, and type 0 rejects
		// .gif.
		assertEquals("a.mp4", MainDisp.CheckFileAttr("a.mp4", 1));
		assertNull(MainDisp.CheckFileAttr("a.gif", 1));
		assertEquals("a.gif", MainDisp.CheckFileAttr("a.gif", 2));
		assertEquals("a.txt", MainDisp.CheckFileAttr("a.txt", 3));
		assertNull(MainDisp.CheckFileAttr("a.gif", 0));

		File[] files = dir.listFiles();
		assertEquals(-1, MainDisp.GetDispFilenameList(null, null, null, 0, 0, 1));
		String[] names = new String[1 + 2];
		int[] attr = new int[names.length];
		// Filling from index 1 leaves slot 0 untouched; type 0 lists only the two folders, sorted
		// and marked 1, and returns 1 + 2 = 3.
		assertEquals(3, MainDisp.GetDispFilenameList(files, names, attr, 1, 0, 1));
		assertArrayEquals(new String[] {null, "empty", "full"}, names);
		assertArrayEquals(new int[] {0, 1, 1}, attr);
		// Without arrays, only the count comes back: type 2 adds a.gif to the two folders, and
		// type 3 adds neither file.
		assertEquals(3, MainDisp.GetDispFilenameList(files, null, null, 0, 2, 0));
		assertEquals(2, MainDisp.GetDispFilenameList(files, null, null, 0, 3, 0));

		// Cuts at the last separator; when one part is left, the result is empty.
		assertEquals("/a/b", MainDisp.StrBotomSeek("/a/b/c", "/"));
		assertEquals("", MainDisp.StrBotomSeek("/a", "/"));
	}

	@Test
	public void longNamesAreSplitAndCut() {
		MainDisp md = title();
		// as the chooser shows names: 16 a line, 32 at most
		assertEquals("short", md.StringLenCheck("short", 16, 32));
		// 20 characters split after 16, with a newline closing each line.
		assertEquals("abcdefghijklmnop\nqrst\n", md.StringLenCheck("abcdefghijklmnopqrst", 16, 32));
		// 40 characters: 16, a newline, then 12 and "..." make exactly 32.
		assertEquals("abcdefghijklmnop\nqrstuvwxyzAB...",
				md.StringLenCheck("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMN", 16, 32));
	}
}
