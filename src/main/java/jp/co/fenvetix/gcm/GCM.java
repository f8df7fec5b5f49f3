/*
 * Starts and stops push registration in two ways. regist and unregist build a GCMRegisterTask from
 * the stored sender id and execute it only when the stored registration id is absent or present,
 * and return whether it ran. registerForRemoteNotification and unregisterForRemoteNotifications
 * instead send the REGISTER or UNREGISTER intent straight to the GSF_PACKAGE service once
 * supportDevice passes, then record the requested state with GCMRegister.setLocalRequestState.
 */
package jp.co.fenvetix.gcm;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class GCM {

	private static final String INTENT_EXTRA_PENDING = "app";
	private static final String INTENT_EXTRA_SENDER  = "sender";

	private GCM() {
		;
	}

	/**
	 * Returns true only when no registration id is stored and the REGIST task was executed; when
	 * an id is already stored, nothing runs, the id is logged and false is returned.
	 */
	public static boolean regist(Context context, boolean isGUI, GCMRegisterListener listener) {
		boolean result = false;
		GCMRegisterTask task = new GCMRegisterTask(context, GCMRegister.getSenderId(context),
				GCMRegister.State.REGIST, isGUI, listener);
		String registrationId = GCMRegister.getRegistrationId(context);
		if (registrationId == null) {
			task.execute();
			result = true;
		} else {
			GCMCommon.Debug.out.println(context, ""+registrationId);
		}
		return result;
	}

	/**
	 * Mirror of regist: the UNREGIST task runs only while an id is stored, otherwise false is
	 * returned.
	 */
	public static boolean unregist(Context context, boolean isGUI, GCMRegisterListener listener) {
		boolean result = false;
		GCMRegisterTask task = new GCMRegisterTask(context, GCMRegister.getSenderId(context),
				GCMRegister.State.UNREGIST, isGUI, listener);

		String registrationId = GCMRegister.getRegistrationId(context);
		if(registrationId != null) {
			task.execute();
			result = true;
		} else {
			GCMCommon.Debug.out.println(context, ""+registrationId);
		}
		return result;
	}

	/**
	 * Request code 0 and an identical intent make getBroadcast hand back the same PendingIntent on
	 * every call. FLAG_IMMUTABLE exists only from API 23, so older systems get flags 0.
	 */
	private static PendingIntent appPendingIntent(Context context) {
		Intent target = new Intent();
		target.setPackage(context.getPackageName());
		int flags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getBroadcast(context, 0, target, flags);
	}

	static Intent registIntent(Context context, String senderId) {
		Intent result = new Intent(GCMCommon.Intent.ACTION_REGISTER);
		result.putExtra(INTENT_EXTRA_PENDING, appPendingIntent(context));
		result.putExtra(INTENT_EXTRA_SENDER, senderId);
		result.setPackage(GCMCommon.GSF_PACKAGE);
		return result;
	}

	static Intent unregistIntent(Context context) {
		Intent result = new Intent(GCMCommon.Intent.ACTION_UNREGISTER);
		result.putExtra(INTENT_EXTRA_PENDING, appPendingIntent(context));
		result.setPackage(GCMCommon.GSF_PACKAGE);
		return result;
	}

	public static void registerForRemoteNotification(Context context, String senderId) {
		if(supportDevice(context)) {
			Intent registrationIntent = registIntent(context, senderId);
			// startService yields null when no matching service exists; the request state is
			// recorded either way.
			ComponentName name = context.startService(registrationIntent);
			GCMRegister.setLocalRequestState(context, GCMRegister.State.REGIST);
			GCMCommon.Debug.out.println(context, "registerForRemoteNotification : " + name);
		}
	}

	public static void unregisterForRemoteNotifications(Context context) {
		if(supportDevice(context)) {
			Intent unregIntent = unregistIntent(context);
			ComponentName name = context.startService(unregIntent);
			GCMRegister.setLocalRequestState(context, GCMRegister.State.UNREGIST);
			GCMCommon.Debug.out.println(context, "unregisterForRemoteNotifications : " + name);
		}
	}

	public synchronized static void unbind(Context context) {

	}

	/**
	 * False below SUPPORT_SDK_INT or when GSF_PACKAGE is not installed; the getPackageInfo result
	 * serves only as that existence check.
	 */
	public static boolean supportDevice(Context context) {
		PackageManager pm = context.getPackageManager();
		if(Build.VERSION.SDK_INT < GCMCommon.SUPPORT_SDK_INT) {
			GCMCommon.Debug.out.println(context, "not support gcm : "+Build.VERSION.SDK_INT);
			return false;
		}
		try {
			pm.getPackageInfo(GCMCommon.GSF_PACKAGE, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			GCMCommon.Debug.out.println(context, e.toString());
			return false;
		}
		return true;
	}
}
