package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Google's push service on the device (package com.google.android.gsf), which
 * can't be had here: it installs that package, answers each REGISTER / UNREGISTER request that
 * an app started with a REGISTRATION broadcast (a registration_id made from the sender id and a
 * count, or unregistered), and delivers pushed messages as RECEIVE broadcasts.
 */
public class GcmStandIn {

	public static final String PACKAGE = "com.google.android.gsf";
	private static int count;

	public static void install() {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Answers the requests started since the last call. */
	public static void answer() {
		Application app = RuntimeEnvironment.getApplication();
		Intent request;
		while ((request = shadowOf(app).getNextStartedService()) != null) {
			if (!PACKAGE.equals(request.getPackage())) continue;
			PendingIntent caller = request.getParcelableExtra("app");
			Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
			if ("com.google.android.c2dm.intent.REGISTER".equals(request.getAction())) {
				answer.putExtra("registration_id", "APA91-" + request.getStringExtra("sender") + "-" + (++count));
			} else {
				answer.putExtra("unregistered", caller.getCreatorPackage());
			}
			app.sendBroadcast(to(caller.getCreatorPackage(), answer));
		}
	}

	/** A push message to the app. */
	public static void push(String message) {
		Application app = RuntimeEnvironment.getApplication();
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
		receive.putExtra("message", message);
		app.sendBroadcast(to(app.getPackageName(), receive));
	}

	private static Intent to(String pkg, Intent intent) {
		return intent.setPackage(pkg).addCategory(pkg);
	}
}
