/*
 * Handles push-service broadcasts for two actions. For REGISTRATION it checks the error,
 * unregistered and registration_id extras in that order. For an id or an unregistration it sends a
 * GCMRequest, and only on success updates the stored id and sets the on-server flag; failures call
 * onError and usually set the on-server error flag. For RECEIVE it drops the broadcast when no id
 * is stored or the message extra is missing, then runs the text through onMessage, optional
 * history and the notifications enabled in settings. Subclasses override the four protected hooks,
 * which by default do nothing or return the message unchanged.
 */
package jp.co.fenvetix.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	public GCMBroadcastReceiver() {
		super();
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent == null)
			return;

		GCMCommon.Debug.out.println(context, "action          : " + intent.getAction());

		if (intent.getAction().equals(GCMCommon.Intent.ACTION_REGISTRATION)) {
			String registration = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");

			GCMCommon.Debug.out.println(context, "registration_id : " + registration);
			GCMCommon.Debug.out.println(context, "error           : " + error);
			GCMCommon.Debug.out.println(context, "unregistered    : " + unregistered);

			// An error extra wins over the others: the stored id is cleared, onError gets the raw
			// error code and the error flag is set.
			if (error != null) {

				GCMCommon.Debug.out.println(context, "gcm error code : " + error);

				GCMRegister.setRegistrationId(context, null);
				onError(context, error);
				GCMRegister.setRegistrationOnServerError(context, true);

			} else if (unregistered != null) {
				try {
					// An error flag left by an earlier attempt aborts this one with a timeout
					// report and changes nothing else.
					if (GCMRegister.isRegistrationOnServerError(context)) {
						onError(context, "time out unregistration service.");
						return;
					}

					String registrationId = GCMRegister.getRegistrationId(context);

					if (registrationId == null) {
						GCMCommon.Debug.err.println(context, "already unregistered for gcm.");
						GCMRegister.setRegistrationOnServerError(context, true);
						onError(context, "already unregistered.");
						return;

					} else if (GCMRequest.request(context, registrationId, GCMRequest.Request.UNREGIST,
							GCMRegister.isDebuggable(context))) {
						// Only after the request succeeded is the stored id cleared;
						// onUnregistered receives the unregistered extra, not the old id.
						GCMCommon.Debug.out.println(context, "send request server for gcm.");
						GCMRegister.setRegistrationId(context, null);
						onUnregistered(context, unregistered);
						GCMRegister.setRegistrationOnServer(context, true);

					} else {
						GCMCommon.Debug.err.println(context, "failed request server for gcm.");
						onError(context, "net work error.");
						GCMRegister.setRegistrationOnServerError(context, true);
					}

				} catch (Exception e) {
					// The stored id is kept on this failure, whereas the registration path clears
					// it.
					e.printStackTrace();
					GCMRegister.setRegistrationOnServerError(context, true);
					onError(context, "unknown error");
				}

			} else if (registration != null) {
				try {

					if (GCMRegister.isRegistrationOnServerError(context)) {
						onError(context, "time out registration service.");
						return;
					}

					// The id is stored locally only after the server accepted it.
					if (GCMRequest.request(context, registration, GCMRequest.Request.REGIST,
							GCMRegister.isDebuggable(context))) {

						GCMCommon.Debug.out.println(context, "send request server for gcm.");

						GCMRegister.setRegistrationId(context, registration);
						onRegistered(context, registration);
						GCMRegister.setRegistrationOnServer(context, true);

					} else {
						GCMCommon.Debug.err.println(context, "failed request server for gcm.");
						onError(context, "net work error.");
						GCMRegister.setRegistrationOnServerError(context, true);
					}

				} catch (Exception e) {
					// Clearing the id lets a later regist() start over, since it runs only when no
					// id is stored.
					GCMRegister.setRegistrationId(context, null);
					e.printStackTrace();
					GCMRegister.setRegistrationOnServerError(context, true);
					onError(context, "unknown error");
				}
			}
		}

		if (intent.getAction().equals(GCMCommon.Intent.ACTION_RECEIVE)) {

			// One id serves both the status-bar and the dialog notification of this message.
			final int notificationId = GCMDeviceNotification.notificationId(context);

			if (GCMRegister.getRegistrationId(context) == null) {
				GCMCommon.Debug.err.println(context, "gcm already unregistered.");
				return;
			}

			String message = intent.getStringExtra("message");
			// A push without a message has nothing to keep or show.
			if (message == null) {
				return;
			}
			// The text returned by onMessage is what history, logging and both notifications use;
			// decodeChars turns each %LF% into a newline before display.
			message = onMessage(context, message);

			if (GCMRegister.isHistory(context)) {
				GCMHistory.append(context, message);
			}

			try {
				GCMCommon.Debug.out.println(context, "message : " + message);
				for (int num = 0; num < message.length(); ++num)
					GCMCommon.Debug.out.println(context, "code " + (int) message.charAt(num));

			} catch (Throwable e) {
				e.printStackTrace();
			}

			GCMCommon.Debug.out.println(context, "action message receive.");

			// This option drops the message after the history step but before any notification.
			if (GCMRegister.Options.isMessageCancel()) {
				return;
			}

			// The status-bar notification is skipped when IsNotificationWord returns true for the
			// decoded text; the dialog below does not check this, so one message can produce both.
			if (GCMRegister.isUseNotification(context) &&
					!GCMRegister.IsNotificationWord(context, GCMCommon.decodeChars(message))) {
				GCMDeviceNotification.registerNotification(context,
						GCMRegister.getIconId(context),
						GCMRegister.getApplicationName(context),
						GCMCommon.decodeChars(message),
						notificationId,
						context.getPackageName(),
						GCMRegister.getClassName(context));
			}

			if (GCMRegister.isUseAlertNotification(context)) {
				GCMDeviceNotification.registerNotificationDialog(context,
						GCMRegister.getIconId(context),
						GCMRegister.getApplicationName(context),
						GCMCommon.decodeChars(message),
						notificationId,
						context.getPackageName(),
						GCMRegister.getClassName(context));
			}
		}

		System.gc();
	}

	protected String onMessage(Context context, String message) {
		return message;
	}

	protected void onRegistered(Context context, String registrationId) {

	}

	protected void onUnregistered(Context context, String registrationId) {

	}

	protected void onError(Context context, String errorId) {

	}
}
