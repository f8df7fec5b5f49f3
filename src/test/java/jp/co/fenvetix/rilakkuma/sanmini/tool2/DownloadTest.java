/*
 * Tests of downloads started by a launch file of the app's MIME type, run against the site set up
 * by WithSite, from which download, bytes, mime and png are inherited. Each case checks where the
 * fetched files are saved and which dialog or intent follows. The cases cover decorations,
 * templates with a renaming parameter, an APK passed to the installer, wallpapers stored
 * encrypted, and the failure dialog for a missing file.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;

import host.Start;


import org.junit.Test;

public class DownloadTest extends WithSite {

	@Test
	public void decorationsLandInTheContentsFolder() throws Exception {
		MainDisp md = download(1, "deco/a.gif", "deco/b.gif");
		assertArrayEquals("GIF89a-a".getBytes(), bytes(md.getPathDeco() + "a.gif"));
		assertArrayEquals("GIF89a-b".getBytes(), bytes(md.getPathDeco() + "b.gif"));
		assertTrue(Start.describe(Start.showing()).contains("ダウンロードが終わりました。"));
		Start.dialog(true);
		// Pressing yes on the completion dialog must leave the activity finishing.
		assertTrue(Start.activity.isFinishing());
	}

	@Test
	public void templatesTakeTheFilenameParameterAndLandTwice() throws Exception {
		// The filename query parameter renames the saved file. b.gif fetched with filename=c.gif
		// must appear as c.gif in both the Deco and Temp folders, while a.gif is checked only in
		// Temp under its own name.
		MainDisp md = download(2, "deco/a.gif", "deco/b.gif?x=1&filename=c.gif", "deco/b.gif");
		assertArrayEquals("GIF89a-a".getBytes(), bytes(md.getPathTemp() + "a.gif"));
		assertArrayEquals("GIF89a-b".getBytes(), bytes(md.getPathDeco() + "c.gif"));
		assertArrayEquals("GIF89a-b".getBytes(), bytes(md.getPathTemp() + "c.gif"));
		assertArrayEquals("GIF89a-b".getBytes(), bytes(md.getPathTemp() + "b.gif")); // a later URL without filename
	}

	@Test
	public void apkIsSavedAndHandedToTheInstaller() throws Exception {
		// The installer intent must show up in Start.started within 10000 ms. Its data path is the
		// APK folder plus the file name, and the file must hold the downloaded bytes.
		Start.launch(mime(3, "app.apk"));
		assertTrue(Start.until(() -> !Start.started.isEmpty(), 10000));
		Intent install = Start.started.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Start.view().getPathAPK() + "app.apk", install.getData().getPath());
		assertArrayEquals("PK-apk".getBytes(), bytes(install.getData().getPath()));
	}

	@Test
	public void wallpapersAreSavedEncryptedAndReadBack() throws Exception {
		MainDisp md = download(5, "w1.png", "w2.png");
		// Unlike getPathDeco and getPathTemp, which are joined to the name directly, the wallpaper
		// folder needs a slash before the file name.
		String saved = md.getPathWall() + "/w1.png";
		// ISO-8859-1 maps each byte to one character, so the absence of a PNG marker in the raw
		// file shows it was not stored as plain PNG. LoadWallSD must still return the original
		// image bytes.
		assertFalse(new String(bytes(saved), "ISO-8859-1").contains("PNG"));
		assertArrayEquals(png(Color.RED), md.LoadWallSD(saved));
		assertArrayEquals(png(Color.BLUE), md.LoadWallSD(md.getPathWall() + "/w2.png"));
		Start.dialog(true);
		assertTrue(Start.until(() -> md.Mode == md.Mode_WallList, 5000));
	}

	@Test
	public void missingFileGivesTheFailureDialog() throws Exception {
		// A name the site cannot serve must end in the failure dialog rather than the completion
		// dialog.
		download(1, "deco/none.gif");
		assertTrue(Start.describe(Start.showing()).contains("ダウンロードが失敗しました。"));
	}
}
