package jp.co.fenvetix.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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
public class GCMErrorPathTest {

	Application app = RuntimeEnvironment.getApplication();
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

	void registration(String extra, String value) {
		new GCMBroadcastReceiver().onReceive(app,
				new Intent(GCMCommon.Intent.ACTION_REGISTRATION).putExtra(extra, value));
	}

	@Test
	public void errorExtraDropsTheIdAndFails() {
		GCMRegister.setRegistrationId(app, "APA91-1");
		registration("error", "SERVICE_NOT_AVAILABLE");
		assertNull(GCMRegister.getRegistrationId(app));
		assertTrue(GCMRegister.isRegistrationOnServerError(app));
	}

	@Test
	public void unregisteredWithNoStoredIdFails() {
		registration("unregistered", app.getPackageName());
		assertTrue(GCMRegister.isRegistrationOnServerError(app));
		assertFalse(GCMRegister.isRegistrationOnServer(app));
	}

	@Test
	public void serverAnsweringOneFailsTheTaskAndKeepsTheId() {
		GCMRegister.setRegistrationId(app, "APA91-unknown-to-server");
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

		GCMAgreement.agreement(act, false, listener, no);
		Start.dialog(false);
		assertEquals(GCMAgreement.State.DISAPPROVE, GCMAgreement.getState(act));
		assertTrue(disapproved[0]);

		GCMAgreement.agreement(act, false, listener, no);
		Start.dialog(true);
		assertEquals(GCMAgreement.State.APPROVE, GCMAgreement.getState(act));
		assertTrue(Start.until(() -> !heard.isEmpty(), 8000));
		assertEquals("finish " + GCMRegister.State.REGIST, heard.get(0));
		assertTrue(ServerStandIn.tokens.contains(GCMRegister.getRegistrationId(act)));
		// consent is kept: asking again shows no dialog
		assertEquals(GCMAgreement.State.APPROVE, GCMAgreement.agreement(act, false, listener, no));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
