/*
 * Tests push notifications through the whole app: the first-launch notice, turning GCM off from
 * the title, and a pushed message reaching history, a notification and a restarted ViewMain.
 * GcmStandIn and ServerStandIn are set up before each test and the server is stopped after.
 * registered writes an id directly into the gcm.setting preferences and into ServerStandIn.tokens,
 * so the next launch starts already registered.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import host.GcmStandIn;
import host.ServerStandIn;
import host.Start;
import host.SurfaceStandIn;

import java.io.File;

import jp.co.fenvetix.gcm.GCMHistory;
import jp.co.fenvetix.gcm.GCMNotificationActivity;
import jp.co.fenvetix.gcm.GCMRegister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest {

	@Before
	public void standIns() throws Exception {
		GcmStandIn.install();
		ServerStandIn.start(new File("."));
	}

	@After
	public void stop() {
		ServerStandIn.stop();
	}

	/**
	 * Reads the same preference file and key that registered writes, and returns null when no id
	 * is stored.
	 */
	static String storedId() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gcm.setting", Context.MODE_PRIVATE)
				.getString("gcm.setting.registered", null);
	}

	/** The app as it is after an earlier registration: its id stored and held by the server. */
	static void registered(String id) {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("gcm.setting", Context.MODE_PRIVATE).edit();
		e.putString("gcm.setting.registered", id).commit();
		ServerStandIn.tokens.add(id);
	}

	static String message(AlertDialog d) {
		return d == null ? "" : Start.describe(d);
	}

	@Test
	public void noticeYesRegistersWithTheServiceAndTheServer() {
		ViewMain app = Start.launch(null);
		MainDisp md = Start.view();
		// A fresh launch must show the notice during loading. Yes must register and show the
		// registered message, and after its OK the title must appear.
		assertTrue(Start.until(() -> Start.showing() != null, 8000));
		assertTrue(message(Start.showing()).contains("配信を受け取りますか"));
		Start.dialog(true);
		assertTrue(Start.until(() -> message(Start.showing()).contains(app.getString(R.string.observer_registered_message)), 8000));
		Start.dialog(true);

		assertTrue(Start.until(() -> md.Mode == md.Mode_ShortCut, 5000));
		assertTrue(app.IsGCMOn());
		// The id must begin with APA91- followed by the sender id from resources, and the server
		// must hold it.
		assertTrue(storedId().startsWith("APA91-" + app.getString(R.string.gcm_register_sender_id)));
		assertTrue(ServerStandIn.tokens.contains(storedId()));
	}

	@Test
	public void noticeLaterGoesOnToTheTitleUnregistered() {
		ViewMain app = Start.launch(null);
		MainDisp md = Start.view();
		assertTrue(Start.until(() -> Start.showing() != null, 8000));
		// Declining the notice must still lead to the title, with nothing registered.
		Start.dialog(false);
		assertTrue(Start.until(() -> md.Mode == md.Mode_ShortCut, 5000));
		assertFalse(app.IsGCMOn());
		assertEquals(GCMRegister.State.UNREGIST, app.GetGCMStr());
	}

	@Test
	public void offFromTheTitleUnregistersAndEndsTheGreyOut() {
		registered("APA91-old");
		ViewMain app = Start.launch(null);
		MainDisp md = Start.view();
		assertTrue(Start.until(() -> md.Mode == md.Mode_ShortCut, 8000));
		// The tap at (200, 828) must bring up the dialog saying notifications are ON. Its negative
		// button turns them off.
		Start.tap(200, 828);
		assertTrue(message(Start.showing()).contains("ＯＮです"));
		Start.dialog(false);
		// SubMode back at 0 and an empty token set show that unregistration reached the server and
		// the title left its waiting state.
		assertTrue(Start.until(() -> !app.IsGCMOn() && md.SubMode == 0, 8000));
		assertTrue(ServerStandIn.tokens.isEmpty());
	}

	@Test
	public void pushedMessageIsKeptNotifiedAndOpensTheApp() {
		registered("APA91-on");
		ViewMain app = Start.launch(null);
		GCMRegister.HistoryOn(app, true);
		GcmStandIn.push(null); // a push without a message is neither kept nor shown
		Start.idle(200);
		// %LF% in the pushed text must become a line break in the kept history, in the
		// notification's intent extra and in the shown message.
		GcmStandIn.push("お知らせです%LF%二行目");
		Start.idle(500);

		assertEquals(1, GCMHistory.get(app).length);
		assertEquals("お知らせです\n二行目", GCMHistory.get(app)[0]);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ViewMain.class.getName(), open.getComponent().getClassName());
		assertEquals("お知らせです\n二行目", open.getStringExtra("jp.co.fenvetix.gcm.notificationMessage"));

		// The first activity started is GCMNotificationActivity. Answering yes to the message and
		// then yes to the boot prompt must start ViewMain again, carrying the message in its
		// notificationMessage extra.
		assertEquals(GCMNotificationActivity.class.getName(), Start.started.get(0).getComponent().getClassName());
		assertTrue(message(Start.showing()).contains("お知らせです\n二行目"));
		Start.dialog(true);
		assertTrue(message(Start.showing()).contains(app.getString(R.string.application_boot_message)));
		Start.dialog(true);
		Intent launched = Start.started.get(Start.started.size() - 1);
		assertEquals(ViewMain.class.getName(), launched.getComponent().getClassName());
		assertEquals("お知らせです\n二行目", launched.getStringExtra("jp.co.fenvetix.gcm.notificationMessage"));
	}
}
