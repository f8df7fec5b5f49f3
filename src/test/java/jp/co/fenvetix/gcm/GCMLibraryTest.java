/*
 * Robolectric tests of the GCM library: its registration broadcast receiver, unregistering against
 * the server, the consent dialog, stored settings, message history and the message-cancel option.
 * Before each test, GcmStandIn.install and ServerStandIn.start run and GCMRegister.create sets up
 * the library for the application. ServerStandIn.stop runs after each test. Asynchronous outcomes
 * are recorded as text in heard, awaited with Start.until, and then compared as strings.
 */
package jp.co.fenvetix.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import host.GcmStandIn;
import host.ServerStandIn;
import host.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GCMLibraryTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Callbacks append "finish <request>" or "error <request> <state>". Tests wait until the list
	 * is non-empty and then check only its first entry.
	 */
	final List<String> heard = new ArrayList<>();
	final GCMRegisterListener listener = new GCMRegisterListener() {
		public void onGCMRegisterFinish(int request) { heard.add("finish " + request); }
		public void onGCMRegisterError(int request, int state) { heard.add("error " + request + " " + state); }
	};

	@Before
	public void standIns() throws Exception {
		GcmStandIn.install();
		ServerStandIn.start(new File("."));
		GCMRegister.create(app, false, 1, "app", "Main", true, true);
	}

	@After
	public void stop() {
		ServerStandIn.stop();
	}

	/**
	 * Hands one ACTION_REGISTRATION intent with a single extra directly to a new
	 * GCMBroadcastReceiver, without going through the system broadcast.
	 */
	void registration(String extra, String value) {
		new GCMBroadcastReceiver().onReceive(app,
				new Intent(GCMCommon.Intent.ACTION_REGISTRATION).putExtra(extra, value));
	}

	@Test
	public void errorExtraDropsTheIdAndFails() {
		// An error extra must both clear the stored id and mark the server registration as failed.
		GCMRegister.setRegistrationId(app, "APA91-1");
		registration("error", "SERVICE_NOT_AVAILABLE");
		assertNull(GCMRegister.getRegistrationId(app));
		assertTrue(GCMRegister.isRegistrationOnServerError(app));
	}

	@Test
	public void unregisteredWithNoStoredIdFails() {
		// An unregistered broadcast when no id is stored must count as a server error rather than
		// a success.
		registration("unregistered", app.getPackageName());
		assertTrue(GCMRegister.isRegistrationOnServerError(app));
		assertFalse(GCMRegister.isRegistrationOnServer(app));
	}

	@Test
	public void serverAnsweringOneFailsTheTaskAndKeepsTheId() {
		// The server does not hold this id. Its refusal must therefore reach the listener as
		// ERROR_SERVER on an UNREGIST request, and the local id must stay unchanged.
		GCMRegister.setRegistrationId(app, "APA91-unknown-to-server");
		// The call itself returns true, and the outcome arrives later through the listener, which
		// is awaited for up to 8000 ms.
		assertTrue(GCM.unregist(app, false, listener));
		assertTrue(Start.until(() -> !heard.isEmpty(), 8000));
		assertEquals("error " + GCMRegister.State.UNREGIST + " " + GCMRequest.Response.ERROR_SERVER, heard.get(0));
		assertEquals("APA91-unknown-to-server", GCMRegister.getRegistrationId(app));
	}

	@Test
	public void agreementApproveRegistersAndDisapproveTellsTheListener() {
		final boolean[] disapproved = {false};
		GCMAgreementListener no = () -> disapproved[0] = true;
		android.app.Activity act = Robolectric.setupActivity(android.app.Activity.class);

		// The first dialog is declined: the stored state becomes DISAPPROVE and the
		// GCMAgreementListener runs.
		GCMAgreement.agreement(act, false, listener, no);
		Start.dialog(false);
		assertEquals(GCMAgreement.State.DISAPPROVE, GCMAgreement.getState(act));
		assertTrue(disapproved[0]);

		// After a refusal the dialog appears again. Approving it registers, and the new id must be
		// one that ServerStandIn holds.
		GCMAgreement.agreement(act, false, listener, no);
		Start.dialog(true);
		assertEquals(GCMAgreement.State.APPROVE, GCMAgreement.getState(act));
		assertTrue(Start.until(() -> !heard.isEmpty(), 8000));
		assertEquals("finish " + GCMRegister.State.REGIST, heard.get(0));
		assertTrue(ServerStandIn.tokens.contains(GCMRegister.getRegistrationId(act)));
		// consent is kept: asking again shows no dialog
		assertEquals(GCMAgreement.State.APPROVE, GCMAgreement.agreement(act, false, listener, no));
		// Two dialogs in total, the refused one and the approved one, which shows that the third
		// call displayed none.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void settingsHistoryAndMessageCancel() {
		GCMRegister.setRegistrationId(app, "APA91-1");
		GCMRegister.CheckChangeOldGCM(app); // settings made without picture GCM are dropped
		assertNull(GCMRegister.getRegistrationId(app));
		// After create is called with the two extra true flags, the same check keeps the id.
		GCMRegister.create(app, false, 1, "app", "Main", true, true, true, true);
		GCMRegister.setRegistrationId(app, "APA91-2");
		GCMRegister.CheckChangeOldGCM(app);
		assertEquals("APA91-2", GCMRegister.getRegistrationId(app));

		// The null entry is dropped on storing, while the line break inside "a\nb" survives.
		GCMHistory.set(app, new String[] {"a\nb", null, "c"});
		assertArrayEquals(new String[] {"a\nb", "c"}, GCMHistory.get(app));
		// A cleared history reads back as null rather than an empty array.
		GCMHistory.clear(app);
		assertNull(GCMHistory.get(app));

		GCMRegister.HistoryOn(app, true);
		// With message cancel on, a push is still kept in history but posts no notification. The
		// finally block turns the static option off again so that later tests start clean.
		GCMRegister.Options.setMessageCancel(true);
		try {
			GcmStandIn.push("hello");
			Start.idle(200);
			assertArrayEquals(new String[] {"hello"}, GCMHistory.get(app));
			assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		} finally {
			GCMRegister.Options.setMessageCancel(false);
		}
	}
}
