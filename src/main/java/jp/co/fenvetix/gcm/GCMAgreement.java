/*
 * Asks the user for consent to push registration and keeps the answer under
 * EXTRA_SETTING_AGREEMENT in the preferences file. agreement shows a non-cancelable dialog. Its
 * positive button executes a REGIST GCMRegisterTask and stores APPROVE, and its negative button
 * stores DISAPPROVE and notifies the optional GCMAgreementListener. getState and setState are
 * synchronized on the class, so within this process the flag is read and written one call at a
 * time.
 */
package jp.co.fenvetix.gcm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

public class GCMAgreement {


	/**
	 * UNKNOWN is also what getState returns when nothing was stored.
	 */
	public class State {
		public static final int APPROVE		= 0;
		public static final int DISAPPROVE	= 1;
		public static final int UNKNOWN		= 2;
	}

	private GCMAgreement() {};

	public static int agreement(final Context context, final boolean isGUI,
			final GCMRegisterListener registerListener,
			final GCMAgreementListener agreementListener) {
		return agreement(
				context, isGUI,
				false,
				context.getString( R.string.agreement_title ),
				context.getString( R.string.agreement_message ),
				context.getString( R.string.agreement_positive_button_name),
				context.getString( R.string.agreement_negative_button_name),
				registerListener,
				agreementListener
				);
	}

	public static int agreement(final Context context, final boolean isGUI,
			final boolean always,
			final String title, final String message,
			final String okButton, final String doneButton,
			final GCMRegisterListener registerListener,
			final GCMAgreementListener agreementListener) {

		// Only a stored APPROVE with always false skips the dialog; DISAPPROVE and UNKNOWN show it
		// again.
		final int agree = getState(context);
		if (agree == State.APPROVE && !always) {
			return agree;
		}

		new AlertDialog.Builder( context )
		.setCancelable(false)
		.setTitle( title )
		.setMessage( message )
		.setPositiveButton( okButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GCMRegisterTask task = new GCMRegisterTask(context,
						GCMRegister.getSenderId(context), GCMRegister.State.REGIST,
						isGUI,
						registerListener);
				task.execute();
				setState( context, State.APPROVE );
			}
		})
		.setNegativeButton( doneButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setState( context, State.DISAPPROVE );
				if( agreementListener != null ) {
					agreementListener.onGCMAgreementDisapprove();
				}
			}
		})
		.setOnKeyListener( new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// swallow search and back so the dialog cannot be dismissed
				if( KeyEvent.KEYCODE_SEARCH == keyCode ||  KeyEvent.KEYCODE_BACK == keyCode ) {
					return true;
				}
				return false;
			}
		})
		.show();
		// show() does not block, so this is the state from before the dialog: a first call returns
		// UNKNOWN (2) even if the user then approves.
		return agree;
	}

	synchronized static void setState(Context context, int state) {
		SharedPreferences pref = context.getSharedPreferences(GCMCommon.Preferences.FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(GCMCommon.Preferences.EXTRA_SETTING_AGREEMENT, state);
		// commit() writes synchronously before returning.
		editor.commit();
	}

	/**
	 * Any Throwable from the read, such as a ClassCastException when the key holds a non-int, is
	 * printed and UNKNOWN is returned.
	 */
	public synchronized static int getState(Context context) {
		int result = GCMAgreement.State.UNKNOWN;
		try {
			result = context.getSharedPreferences(GCMCommon.Preferences.FILE, Context.MODE_PRIVATE)
					.getInt(GCMCommon.Preferences.EXTRA_SETTING_AGREEMENT, GCMAgreement.State.UNKNOWN);
		} catch ( Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
}
