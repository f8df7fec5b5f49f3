/*
 * Checks the wallpaper list end to end against the site from WithSite: two PNGs are downloaded
 * with AppType 5 and the end dialog is confirmed. Taps then select, set, mark and delete
 * wallpapers. The list order isn't assumed, so expected colours are chosen by name: w1 red, w2
 * blue. Two tests call the SD loaders directly, one with a library pack built here.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.util.Base64;

import host.Start;
import host.WallpaperStandIn;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class WallpaperTest extends WithSite {

	/** The wallpaper list, reached as a user does: two wallpapers downloaded, then ＯＫ. */
	MainDisp list() throws Exception {
		MainDisp md = download(5, "w1.png", "w2.png");
		Start.dialog(true);
		assertTrue(Start.until(() -> md.Mode == md.Mode_WallList, 5000));
		return md;
	}

	@Test
	public void listMakesThumbnailsPreviewsAndSetsTheWallpaper() throws Exception {
		MainDisp md = list();
		assertEquals(2, md.WallList.length);
		for (String name : md.WallList) {
			// Each thumbnail appears later, so the test waits until its file has content.
			assertTrue(Start.until(() -> new File(md.getPathThumb(), name).length() > 0, 5000));
		}
		Start.idle(700);
		Start.tap(182, 560);
		// The tap at (182,560) selects the second wallpaper.
		assertEquals(1, md.NowSelectWall);

		// Cleared so the check below sees what this tap sets.
		WallpaperStandIn.wallpaper = null;
		Start.tap(320, 638);
		assertTrue(Start.describe(Start.showing()).contains("壁紙を設定しました。"));
		// Whichever file is second decides the expected centre colour.
		int expected = md.WallList[1].equals("w1.png") ? Color.RED : Color.BLUE;
		assertEquals(expected, WallpaperStandIn.wallpaper.getPixel(WallpaperStandIn.wallpaper.getWidth() / 2,
				WallpaperStandIn.wallpaper.getHeight() / 2));
		Start.dialog(true);

		// Outside delete mode, this button asks to end.
		Start.tap(440, 888);
		assertTrue(Start.describe(Start.showing()).contains("アプリケーションを終了しますか？"));
	}

	@Test
	public void deleteModeRemovesTheMarkedWallpaperAfterYes() throws Exception {
		MainDisp md = list();
		String marked = md.WallList[0];
		Start.idle(700);
		// Enters delete mode, marks the first thumbnail, then asks to delete.
		Start.tap(200, 888);
		Start.tap(130, 503);
		Start.tap(440, 888);
		assertTrue(Start.describe(Start.showing()).contains("選択したファイルを削除しますか？"));
		Start.dialog(true);
		// Both the wallpaper and its thumbnail are removed.
		assertFalse(new File(md.getPathWall(), marked).exists());
		assertFalse(new File(md.getPathThumb(), marked).exists());
		assertEquals(1, md.WallList.length);
	}

	@Test
	public void deletingTheSelectedLaterWallpaperPreviewsTheOther() throws Exception {
		MainDisp md = list();
		String kept = md.WallList[0];
		Start.idle(700);
		Start.tap(182, 560);
		Start.tap(200, 888);
		// Marks the second one, which is the one selected.
		Start.tap(210, 503);
		Start.tap(440, 888);
		Start.dialog(true);
		Start.idle(500);
		assertArrayEquals(new String[] {kept}, md.WallList);
		// The preview at (320,220) now shows the kept wallpaper.
		assertEquals(kept.equals("w1.png") ? Color.RED : Color.BLUE, Start.shot(null).getPixel(320, 220));
	}

	@Test
	public void noWallpaperAtAllOffersTheSite() throws Exception {
		// AppType 6 with no URLs.
		Start.launch(mime(6));
		assertTrue(Start.until(() -> Start.showing() != null, 8000));
		assertTrue(Start.describe(Start.showing()).contains("壁紙がありません。"));
		Start.dialog(true);
		assertEquals(Start.activity.getString(R.string.TOP_URL), Start.started.get(0).getDataString());
		assertTrue(Start.activity.isFinishing());
	}

	@Test
	public void foreignFilesAreNotThisAppsWallpapers() throws Exception {
		MainDisp md = TitleTest.title();
		File plain = new File(site, "w1.png");
		// A plain PNG from the site is read as neither kind.
		assertNull(md.LoadWallSD(plain.getPath()));
		assertNull(md.LoadWallSDWallPaperLibrary(plain.getPath()));
	}

	@Test
	public void wallpaperLibraryPackIsReadWithTheLineNumberKey() throws Exception {
		MainDisp md = TitleTest.title();
		String line = "09012345678";
		shadowOf((TelephonyManager) Start.activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(line);
		byte[] key = new byte[16];
		// The 16-byte key repeats the 11-digit line number: key[11] is line[0] again, and key[15]
		// is line[4].
		for (int i = 0; i < key.length; i++) key[i] = line.getBytes()[i % line.length()];
		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		byte[] image = png(Color.GREEN);
		// The PNG is Base64-encoded without line breaks, then encrypted.
		byte[] data = cipher.doFinal(Base64.encode(image, Base64.NO_WRAP));
		byte[] head = "header".getBytes();
		// ByteBuffer writes ints big-endian: header length, header, data length, data, then a
		// colour, giving 4 + 6 + 4 + data + 4 bytes.
		ByteBuffer pack = ByteBuffer.allocate(4 + head.length + 4 + data.length + 4);
		pack.putInt(head.length).put(head).putInt(data.length).put(data).putInt(0xff123456);
		File file = tmp.newFile();
		Files.write(file.toPath(), pack.array());

		assertArrayEquals(image, md.LoadWallSDWallPaperLibrary(file.getPath()));
		// The trailing int is read as the colour code.
		assertEquals(0xff123456, md.colorCodeWallpaperLibrary);
	}
}
