/*
 * Runs one GCM register or unregister request and waits for its outcome. onPreExecute runs on the
 * UI thread: it optionally shows a progress dialog that cannot be dismissed, clears both on-server
 * flags in GCMRegister and starts the request through GCM. doInBackground then polls those flags
 * until one is set, the network drops or 30 seconds pass, and returns a GCMRequest.Response code.
 * onPostExecute replaces the progress dialog with a result dialog when mUI is true, or reports
 * straight to the listener when it is false.
 */
package jp.co.fenvetix.gcm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

class GCMRegisterTask extends AsyncTask<Void, Void, Integer> {
	
	private Context mContext = null;
	
	private AlertDialog mDialog = null;
	
	private GCMRegisterListener mListener = null;
	
	/**
	 * Also used as an index into two-entry resource arrays, so only REGIST (0) or UNREGIST (1) is
	 * accepted; UNKNOWN (2) would be out of range.
	 */
	private int mRequestRegister = GCMRegister.State.REGIST;
	
	private String mSenderId = null;
	
	/**
	 * When true, dialogs are shown and the listener is called after the button tap; when false, no
	 * dialogs appear and the listener is called immediately.
	 */
	private boolean mUI = true;
	
	public GCMRegisterTask(Context context, String senderId, int requestRegister, boolean ui ,GCMRegisterListener listener) {
		mContext = context;
		mSenderId = senderId;
		mRequestRegister = requestRegister;
		mListener = listener;
		mUI = ui;
	}
	
	private void register(Context context, String senderId, int registerMode) {
		// Any mode other than REGIST or UNREGIST starts nothing, and the background loop then
		// waits until it times out.
		switch(registerMode) {
		case GCMRegister.State.REGIST:
			GCM.registerForRemoteNotification(context, senderId);
			break;
		case GCMRegister.State.UNREGIST:
			GCM.unregisterForRemoteNotifications(context);
			break;
		}
	}
	
	@Override
	protected void onPreExecute() {
		int[] listTitle = new int[] {
			R.string.observer_register_title,
			R.string.observer_unregister_title
		};
		int[] listMessage = new int[] {
			R.string.observer_register_message,
			R.string.observer_unregister_message
		};
		String title = mContext.getString(listTitle[mRequestRegister]);
		String message = mContext.getString(listMessage[mRequestRegister]);
		if(mUI) {
			mDialog = new AlertDialog.Builder(mContext)
					.setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							boolean consume = false;
							// Swallowing the back and search keys, together with
							// setCancelable(false), keeps the dialog open until onPostExecute
							// dismisses it.
							if(KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
								consume = true;
							}
							return consume;
						}
					})
					.setTitle(title)
					.setMessage(message)
					.show();
		}
		// The flags must be reset before the request starts; a true left over from an earlier run
		// would otherwise end the wait at once with a stale result.
		GCMRegister.setRegistrationOnServer(mContext, false);
		GCMRegister.setRegistrationOnServerError(mContext, false);
		register(mContext, mSenderId, mRequestRegister);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int result = GCMRequest.Response.ERROR_TIMEOUT;
		Long timer = 0L;
		Long beginTimer = System.currentTimeMillis();
		Long now = 0L;
		while(true) {
			now = System.currentTimeMillis();
			timer = now - beginTimer;
			// 30 * 1000 = 30000 ms; with a 50 ms sleep per pass, this allows roughly 600 polls.
			if(beginTimer < 0L || timer >= (30 * 1000)) {// 30秒でタイムアウト
				GCMCommon.Debug.out.println(mContext, "time out register request.");
				GCM.unbind(mContext);
				GCMRegister.setRegistrationOnServerError(mContext, true);
				result = GCMRequest.Response.ERROR_TIMEOUT;
				break;
			}
			if(!GCMCommon.Network.isConnecting(mContext)) {
				GCMCommon.Debug.out.println(mContext, "time out register request.");
				GCM.unbind(mContext);
				GCMRegister.setRegistrationOnServerError(mContext, true);
				result = GCMRequest.Response.ERROR_NETWORK;
				break;
			}
			try {
				// Sleeping before the checks gives the request time to update the flags and keeps
				// the loop from spinning.
				Thread.sleep(50);
				// Success is checked before error, so if both flags are true the result is
				// SUCCESS.
				if(GCMRegister.isRegistrationOnServer(mContext)) {
					result = GCMRequest.Response.SUCCESS;
					break;
				}
				if(GCMRegister.isRegistrationOnServerError(mContext)) {
					GCMCommon.Debug.out.println(mContext, "failed register request.");
					result = GCMRequest.Response.ERROR_SERVER;
					break;
				}
			} catch(Throwable e) {
				result = GCMRequest.Response.ERROR_UNKNOWN;
				e.printStackTrace();
				break;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(final Integer result) {
		try {
			// Dismissing can throw if the window is gone; the empty catch lets the result still be
			// reported.
			if(mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		} catch (Throwable e) {
		}
		String title;
		String message;
		// Every code other than SUCCESS (timeout, server, network, unknown) takes the default
		// branch and shows the same error texts; the exact code reaches only the listener.
		switch(result) {
		case GCMRequest.Response.SUCCESS:
			int[] successTitleList = new int[] {
					R.string.observer_registered_title,
					R.string.observer_unregistered_title
			};
			int[] successMessageList = new int[] {
					R.string.observer_registered_message,
					R.string.observer_unregistered_message
			};
			if(!mUI) {
				if(mListener != null) {
					mListener.onGCMRegisterFinish(mRequestRegister);
				}
			}
			title = mContext.getString(successTitleList[mRequestRegister]);
			message = mContext.getString(successMessageList[mRequestRegister]);
			break;
		default:
			int[] errorTitleList = new int[] {
					R.string.observer_registered_error_title,
					R.string.observer_unregistered_error_title
			};
			int[] errorMessageList = new int[] {
					R.string.observer_registered_error_message,
					R.string.observer_unregistered_error_message
			};
			if(!mUI) {
				if(mListener != null) {
					mListener.onGCMRegisterError(mRequestRegister, result);
				}
			}
			title = mContext.getString(errorTitleList[mRequestRegister]);
			message = mContext.getString(errorMessageList[mRequestRegister]);
			break;
		}
		if(mUI) {
			new AlertDialog.Builder(mContext)
			.setCancelable(false)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(
					mContext.getString(R.string.observer_registerd_button_name),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// result is final so this click handler can read it after
							// onPostExecute has returned.
							switch(result) {
							case GCMRequest.Response.SUCCESS:
								if(mListener != null) {
									mListener.onGCMRegisterFinish(mRequestRegister);
								}
								break;
							default:
								if(mListener != null) {
									mListener.onGCMRegisterError(mRequestRegister, result);
								}
								break;
							}
						}
					})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean consume = false;
					if(KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
						consume = true;
					}
					return consume;
				}
			}).show();
		}
	}
	
}
