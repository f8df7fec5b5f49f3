/*
 * Base for tests that download from the content site. Before each test it fills a temporary folder
 * and starts ServerStandIn on it, and it stops the server after each test. mime() writes the file
 * a browser would hand the app, and download() launches the app with it and waits for the
 * download's end dialog.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import host.ServerStandIn;
import host.Start;
import host.SurfaceStandIn;
import host.WallpaperStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The content site stand-in serving a folder made here, and the app launched with MIME files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceStandIn.class, WallpaperStandIn.class}, qualifiers = "w360dp-h640dp-xhdpi")
public abstract class WithSite {

	// Fresh for each test, so site files and MIME files never carry over.
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File site;

	static byte[] png(int color) {
		// A one-colour 90x160 PNG, so a wallpaper's colour tells which file it came from.
		Bitmap b = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Before
	public void site() throws Exception {
		site = tmp.newFolder("site");
		new File(site, "deco").mkdirs();
		// Small files with distinct contents, so downloaded copies can be compared with bytes().
		Files.write(new File(site, "deco/a.gif").toPath(), "GIF89a-a".getBytes());
		Files.write(new File(site, "deco/b.gif").toPath(), "GIF89a-b".getBytes());
		Files.write(new File(site, "app.apk").toPath(), "PK-apk".getBytes());
		Files.write(new File(site, "w1.png").toPath(), png(Color.RED));
		Files.write(new File(site, "w2.png").toPath(), png(Color.BLUE));
		// If the server already runs, this only replaces the served folder.
		ServerStandIn.start(site);
	}

	@After
	public void stop() {
		// Stopping also clears the push tokens, so no test sees another test's tokens.
		ServerStandIn.stop();
	}

	/** A MIME file as the site hands it: the AppType, then a URL a line. */
	String mime(int appType, String... paths) throws Exception {
		StringBuilder text = new StringBuilder().append(appType).append('\n');
		for (String p : paths) text.append("http://localhost:").append(ServerStandIn.PORT).append('/').append(p).append('\n');
		File mime = tmp.newFile();
		Files.write(mime.toPath(), text.toString().getBytes());
		return mime.getPath();
	}

	/** Launches the app with a MIME file, as a browser does; waits for the end dialog. */
	MainDisp download(int appType, String... paths) throws Exception {
		Start.launch(mime(appType, paths));
		// Waits up to 10 seconds for a dialog whose text contains the download message.
		assertTrue(Start.until(() -> Start.showing() != null && Start.describe(Start.showing()).contains("ダウンロードが"), 10000));
		return Start.view();
	}

	byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}
}
