package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import jp.co.fenvetix.gcm.GCMNotificationActivity;
import jp.co.fenvetix.rilakkuma.sanmini.tool2.MainDisp;
import jp.co.fenvetix.rilakkuma.sanmini.tool2.R;
import jp.co.fenvetix.rilakkuma.sanmini.tool2.ViewMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host that runs the app here: starts ViewMain in Robolectric (as a launcher tap, or with a
 * MIME file as a browser hands one over: -Dintent=FILE) and plays the user's input from -Dsteps,
 * steps split by ';':
 *   wait SECONDS | tap X Y (DRAW coordinates, 640x1136) | back | dialog positive|negative
 *   | shot FILE.png | push TEXT (a push message from the push service stand-in)
 * with the push service and server stand-ins running (-Dsite=FOLDER: the files the site serves).
 * It prints each dialog and each started activity it sees.
 *   mvn -q test -Dtest=Start -Dsteps="wait 4; dialog negative; wait 1; shot title.png; tap 440 828"
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceStandIn.class, WallpaperStandIn.class}, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	public static ViewMain activity;
	private static boolean ended;
	/** The activities the app started, in order. */
	public static final List<Intent> started = new ArrayList<>();
	private static final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
	private static final Map<Dialog, String> seen = new IdentityHashMap<>();

	@Test
	public void start() throws Exception {
		GcmStandIn.install();
		ServerStandIn.start(new File(System.getProperty("site", ".")));
		launch(System.getProperty("intent"));
		for (String step : System.getProperty("steps", "wait 4; shot start.png").split(";")) {
			String[] w = step.trim().split("\\s+", 2);
			System.out.println("step: " + step.trim());
			switch (w[0]) {
			case "wait": idle((long) (Double.parseDouble(w[1]) * 1000)); break;
			case "tap": {
				String[] xy = w[1].split("\\s+");
				tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
				break;
			}
			case "back": back(); break;
			case "dialog": dialog(w[1].startsWith("p")); break;
			case "shot": shot(new File(w[1])); break;
			case "push": GcmStandIn.push(w[1]); idle(300); break;
			case "": break;
			default: System.out.println("unknown step: " + step);
			}
		}
	}

	/** Starts ViewMain; with a file, as a VIEW intent of the app's MimeType. */
	public static ViewMain launch(String mimeFile) {
		if (activity != null) view().finish(); // the run before this one ends its drawing thread
		seen.clear();
		started.clear();
		notified.clear();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (mimeFile != null) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(mimeFile)),
					RuntimeEnvironment.getApplication().getString(R.string.MimeType));
		}
		// a device's storage has its download folder
		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
		ended = false;
		activity = Robolectric.buildActivity(ViewMain.class, intent).setup().get();
		return activity;
	}

	/** Lets the app run for ms milliseconds, handing the main thread's messages on. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			GcmStandIn.answer();
			shadowOf(Looper.getMainLooper()).idle();
			report();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Lets the app run until the condition holds, for ms milliseconds at most; returns it. */
	public static boolean until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(50);
		return condition.getAsBoolean();
	}

	public static MainDisp view() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof MainDisp) return (MainDisp) content.getChildAt(i);
		}
		return null;
	}

	/** A finger down and up at X Y of the 640x1136 drawing. */
	public static void tap(int x, int y) {
		float aspect = Math.min(ViewMain.aspect_W, ViewMain.aspect_H);
		float px = x * aspect + ViewMain.aspect_X, py = y * aspect + ViewMain.aspect_Y;
		long t = SystemClock.uptimeMillis();
		view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		idle(300);
		view().dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, px, py, 0));
		idle(400);
	}

	public static void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(300);
	}

	/** The dialog shown last that is still open, or null. */
	public static AlertDialog showing() {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog) found = (AlertDialog) d;
		}
		return found;
	}

	public static void dialog(boolean positive) {
		AlertDialog d = showing();
		d.getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(300);
	}

	public static Bitmap shot(File png) throws Exception {
		Bitmap b = SurfaceStandIn.last.snapshot();
		if (png != null) {
			try (FileOutputStream out = new FileOutputStream(png)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("shot: " + png.getAbsolutePath());
		}
		return b;
	}

	/** Prints the dialogs and activities that came up since the last call. */
	static void report() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			String text = d.isShowing() ? describe(d) : null;
			if (text != null && !text.equals(seen.get(d))) System.out.println("dialog: " + text);
			seen.put(d, text);
		}
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("started: " + intent + " " + intent.getExtras());
			started.add(intent);
			if (intent.getComponent() != null
					&& GCMNotificationActivity.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildActivity(GCMNotificationActivity.class, intent).setup();
			}
		}
		List<Notification> posted = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (Notification n : posted) {
			if (notified.add(n)) System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE)
					+ " | " + n.extras.get(Notification.EXTRA_TEXT));
		}
		if (!ended && activity != null && activity.isFinishing()) {
			ended = true;
			System.out.println("app ended");
		}
	}

	/** The texts and [buttons] of a dialog. */
	public static String describe(Dialog d) {
		StringBuilder s = new StringBuilder();
		collect(d.getWindow().getDecorView(), s);
		return s.toString().trim();
	}

	private static void collect(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			s.append(v instanceof android.widget.Button ? "[" : "").append(((TextView) v).getText())
					.append(v instanceof android.widget.Button ? "] " : " | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s);
		}
	}
}
