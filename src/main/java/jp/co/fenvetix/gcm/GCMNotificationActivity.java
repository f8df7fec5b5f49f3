/*
 * Shows a pushed message in a scrolling alert dialog and, on confirmation, starts the target
 * activity named in the launching intent. onCreate requests the message dialog, and onCreateDialog
 * reads the extras set by GCMDeviceNotification.registerNotificationDialog to build it or a
 * launch-confirmation dialog. The message dialog's positive button either starts the target
 * directly or, when GCMRegister.isUseBootAlertDialog is on, switches to the confirmation dialog.
 * Declining there returns to the message. Subclasses can adjust the launch intent through
 * onSetting or override either dialog builder.
 */
package jp.co.fenvetix.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class GCMNotificationActivity extends Activity {
	
	/**
	 * These ids are passed to showDialog. Activity caches each created dialog by id, so
	 * onCreateDialog runs once per id for an activity instance.
	 */
	private static final int DIALOG_ID_NOTIFICATION = 0;
	private static final int DIALOG_ID_ASK_BOOT    = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity sets no layout of its own; the dialog is its only visible content.
		this.showDialog(DIALOG_ID_NOTIFICATION);
		GCMCommon.Debug.out.println(this, "call notification activity.");
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Extras are read each time a dialog is created. Missing strings come back null, and the
		// ids default to INVALID_NOTIFICATION_ID and 0.
		final Intent intent = getIntent();
		
		GCMCommon.Debug.out.println(this, "onCreateDialog : " + id);
		Dialog dialog = null;

		// intent nullcheck
		if(intent == null){
			GCMCommon.Debug.out.println(this, "intent unknown");
			finish();
			// Activity's default returns no dialog, so nothing is shown while the activity
			// finishes.
			dialog = super.onCreateDialog(id);
			return dialog;
		}
		final String message = intent.getStringExtra("jp.co.fenvetix.gcm.notificationMessage");
		final int notificationId = intent.getIntExtra("jp.co.fenvetix.gcm.notificationId", GCMCommon.INVALID_NOTIFICATION_ID);
		final String packageName = intent.getStringExtra("jp.co.fenvetix.gcm.packagename");
		final String className = intent.getStringExtra("jp.co.fenvetix.gcm.classname");
		final String applicationName = intent.getStringExtra("jp.co.fenvetix.gcm.applicationname");
		final int iconId = intent.getIntExtra("jp.co.fenvetix.gcm.iconid", 0);
		
		switch(id){
		case DIALOG_ID_NOTIFICATION:
			dialog = notificationDialog(this, message, notificationId, packageName, className, applicationName, iconId);
			break;
			
		case DIALOG_ID_ASK_BOOT:
			dialog = applicationBootDialog(this, message, notificationId, packageName, className, applicationName, iconId);
			break;
			
		// Any other id returns null, and no dialog is shown for it.
		default:
			break;
		}
		return dialog;
	}
	/**
	 * A hook for subclasses to add extras to the launch intent, or replace it, before
	 * startApplication starts it. The base version returns the intent unchanged.
	 */
	protected Intent onSetting(Intent intent, int notificationId, String message) {
		return intent;
	}
	protected Dialog notificationDialog(final Activity activity, final String message, final int notificationId, final String packageName, final String className, final String applicationName, int iconId) {		
		TextView textView     = new TextView(activity);
		ScrollView scrollView = new ScrollView(activity);
		LinearLayout layout   = new LinearLayout(activity);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(20, 20, 20, 20);
		
		textView.setLayoutParams(params);
		textView.setMovementMethod(null);
		textView.setTextSize(GCMRegister.Options.getNotificationTextSize(this));
		textView.setText(message);
		
		layout.addView(textView);
		scrollView.addView(layout);

		AlertDialog dialog = new AlertDialog.Builder(activity)
					  .setTitle(applicationName)
					  .setView(scrollView)
					  .setIcon(iconId)
					  .setPositiveButton(activity.getString(R.string.positive_button_name), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 確認ダイアログするかしないか
							if(GCMRegister.isUseBootAlertDialog(GCMNotificationActivity.this) == false){
								startApplication(packageName, className, message, notificationId);
							} else {
								showDialog(DIALOG_ID_ASK_BOOT);
							}
						}
					  })
					  .setNegativeButton(getString(R.string.negative_button_name), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					  })
					  .setOnKeyListener(new DialogInterface.OnKeyListener(){
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Returning false leaves the key to the dialog's default handling, so
							// Back still dismisses the dialog while the activity finishes.
							if(KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode){
								finish();
							}
							return false;
						}
					  })
					  .setOnCancelListener(new DialogInterface.OnCancelListener(){
						// Cancelling the message dialog, for example with Back, ends the activity
						// rather than leaving it blank.
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					  })
					  .create();
	  	
		return dialog;
	}
	protected Dialog applicationBootDialog(final Activity activity, final String message, final int notificationId, final String packageName, final String className, final String applicationName, int iconId) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
					  .setTitle(activity.getString(R.string.application_boot_title))
					  .setMessage(activity.getString(R.string.application_boot_message))
					  .setIcon(iconId)
					  .setPositiveButton(activity.getString(R.string.application_boot_positive_button_name), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startApplication(packageName, className, message, notificationId);
						}
					  })
					  .setNegativeButton(getString(R.string.application_boot_negative_button_name), new DialogInterface.OnClickListener() {
						// Declining the launch goes back to the message dialog instead of
						// finishing; showDialog reuses the cached message dialog.
						public void onClick(DialogInterface dialog, int which) {
							showDialog(DIALOG_ID_NOTIFICATION);
						}
					  })
					  .setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							showDialog(DIALOG_ID_NOTIFICATION);
						}
					  })
					  .create();

		return dialog;
	}
	
	/**
	 * Starts the target with the same message and id extras that
	 * GCMDeviceNotification.registerNotification uses, so the target reads them the same way
	 * whichever path opened it. CLEAR_TOP brings an existing instance of that activity forward and
	 * clears the activities above it.
	 */
	private void startApplication(String packageName, String className, String message, int notificationId) {
		Intent intent = new Intent();
		intent.setClassName(packageName, className);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Message is sent to the activated application
        intent.putExtra("jp.co.fenvetix.gcm.notificationMessage", message);
        intent.putExtra("jp.co.fenvetix.gcm.notificationId", notificationId);
        
        intent = onSetting(intent, notificationId, message);
        startActivity(intent);
		// Finishing right after the launch removes this dialog activity from the back stack.
		finish();
	}

}
