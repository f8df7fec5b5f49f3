/*
 * Keeps the library's GCM configuration and registration progress in the private SharedPreferences
 * file "gcm.setting", which every read and write here opens anew. The create overloads store the
 * notification settings and pick a sender ID from string resources by the app's debuggable flag.
 * Package code reads these back through getters that supply defaults for unset keys. The
 * registration ID and the two on-server flags are the shared state through which the registration
 * task learns the outcome: it resets the flags, then polls them. Clear wipes the whole file, so
 * every getter falls back to its default afterwards.
 */
package jp.co.fenvetix.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * GCMの動作を設定するクラスです。<br>
 * 登録されたID情報はGCMサーバーにリクエストされる場合があります。<br>
 * GCM利用時に必要な情報を保存します。<br>
 *
 */
@SuppressLint("CommitPrefEdits")
public class GCMRegister {
	
	/**
	 * GCMのオプション設定です。
	 */
	public static class Options {
		/**
		 * Held only in a static field and never written to preferences, so it returns to false
		 * whenever the process starts again.
		 */
		private static boolean mIsMessageCancel = false;
		
		private Options() {}
		
		/**
		 * GCMのメッセージ受信時のキャンセルボタンの有効化を設定します。
		 * @param cancel true 有効 / false 無効
		 */
		public synchronized static void setMessageCancel(boolean cancel) {
			// Options methods are static synchronized on the nested class, so they lock
			// Options.class, not the GCMRegister.class lock that the outer methods use.
			mIsMessageCancel = cancel;
		}
		
		/**
		 * GCMのメッセージ受信時のキャンセルボタンが有効であるかチェックします。
		 * @return false 無効
		 */
		public synchronized static boolean isMessageCancel() {
			return mIsMessageCancel;
		}
		
		/**
		 * GCM受信時のダイアログテキストのサイズを設定します。
		 * @param context 
		 * @param size テキストサイズ
		 */
		public synchronized static void setNotificationTextSize(Context context, int size) {
			// Unlike the cancel flag, this value is persisted in "gcm.setting", so Clear or
			// CheckChangeOldGCM also erases it.
			Editor editor = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE).edit();
			editor.putInt("gcm.setting.use.alert.notification.text.size", size);
			// commit writes to disk synchronously before returning, so a read right after sees the
			// new value.
			editor.commit();
		}
		
		static synchronized int getNotificationTextSize(Context context) {
			// 20 is returned both when no size was ever saved and when reading the preferences
			// throws.
			int size = 20;
			try {
				SharedPreferences preferences = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
				size = preferences.getInt("gcm.setting.use.alert.notification.text.size", size);
			} catch (Throwable e){
				e.printStackTrace();
			}
			return size;
		}
		
	}
	
	/**
	 * GCMのステータスを表す定数定義です。
	 */
	public class State {
		/**
		 * GCM登録中のステータスです。
		 */
		public static final int REGIST = 0;
		/**
		 * GCM解除中のステータスです。
		 */
		public static final int UNREGIST = 1;
		/**
		 * 未処理のステータスです。
		 */
		public static final int UNKNOWN = 2;
	}
	
	/**
	 * GCM有効化処理
	 * @param context
	 * @param debuggable 未使用（アプリのdebuggableフラグから判定）
	 * @param iconId 通知バーに表示するアイコンのID
	 * @param applicationName 通知バーリストに表示するテキスト
	 * @param className 受信したプッシュ通知をタップした際に起動するActivity名
	 * @param useNotification true 受信時にNotification表示
	 * @param useAlertNotification ture 受信時にAlertNotification表示 ※アプリ起動時のみ
	 */
	public synchronized static void create(Context context, boolean debuggable, int iconId, String applicationName, String className, boolean useNotification, boolean useAlertNotification) {
		// Delegates with the boot dialog enabled; the next overload then supplies a null keyword
		// and picture GCM off.
		create(context, debuggable, iconId, applicationName, className, useNotification, useAlertNotification, true);
	}
	
	/**
	 * GCM有効化処理
	 * @param context
	 * @param debuggable 未使用（アプリのdebuggableフラグから判定）
	 * @param iconId 通知バーに表示するアイコンのID
	 * @param applicationName 通知バーリストに表示するテキスト
	 * @param className 受信したプッシュ通知をタップした際に起動するActivity名
	 * @param useNotification true 受信時にNotification表示
	 * @param useAlertNotification ture 受信時にAlertNotification表示 ※アプリ起動時のみ
	 * @param useBootAletDialog ture 起動時ダイアログ表示機能
	 */
	public synchronized static void create(Context context, boolean debuggable, int iconId, String applicationName, String className, boolean useNotification, boolean useAlertNotification, boolean useBootAletDialog) {
		// A null keyword means IsNotificationWord returns false for every text.
		create(context, debuggable, iconId, applicationName, className, useNotification, useAlertNotification, useBootAletDialog, null, false);
	}
	
	/**
	 * GCM有効化処理
	 * @param context
	 * @param debuggable 未使用（アプリのdebuggableフラグから判定）
	 * @param iconId 通知バーに表示するアイコンのID
	 * @param applicationName 通知バーリストに表示するテキスト
	 * @param className 受信したプッシュ通知をタップした際に起動するActivity名
	 * @param useNotification true 受信時にNotification表示
	 * @param useAlertNotification ture 受信時にAlertNotification表示 ※アプリ起動時のみ
	 * @param useBootAletDialog ture 起動時ダイアログ表示機能
	 * @param usePictureGCM ture 画像付きGCM
	 */
	public synchronized static void create(Context context, boolean debuggable, int iconId, String applicationName, String className, boolean useNotification, boolean useAlertNotification, boolean useBootAletDialog, boolean usePictureGCM) {
		// Same as the full form, with no keyword stored.
		create(context, debuggable, iconId, applicationName, className, useNotification, useAlertNotification, useBootAletDialog, null, usePictureGCM);
	}
	
	/**
	 * GCM有効化処理
	 * @param context
	 * @param debuggable 未使用（アプリのdebuggableフラグから判定）
	 * @param iconId 通知バーに表示するアイコンのID
	 * @param applicationName 通知バーリストに表示するテキスト
	 * @param className 受信したプッシュ通知をタップした際に起動するActivity名
	 * @param useNotification true 受信時にNotification表示
	 * @param useAlertNotification ture 受信時にAlertNotification表示 ※アプリ起動時のみ
	 * @param useBootAletDialog ture 起動時ダイアログ表示機能
	 * @param CheckWords アラート表示チェック用キーワード
	 * @param usePictureGCM ture 画像付きGCM
	 */
	public synchronized static void create(Context context, boolean debuggable, int iconId, String applicationName, String className, boolean useNotification, boolean useAlertNotification , boolean useBootAletDialog , String CheckWords , boolean usePictureGCM) {
		// The debuggable argument is overwritten here. It becomes true only when the installed
		// package carries FLAG_DEBUGGABLE, and false if the package lookup fails. This value picks
		// both the sender ID and the stored debug flag.
		PackageManager packageManager = context.getPackageManager();
		try {
			ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
			debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
		} catch (NameNotFoundException e) {
			debuggable = false;
		}
		// The sender ID is saved in its own commit before the other settings, so it is stored even
		// though the remaining keys are written afterward.
		setSenderId(context, debuggable);
		Editor editor = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE).edit();
		editor.putInt("gcm.setting.icon.id", iconId);
		editor.putBoolean("gcm.setting.debuggable", debuggable);
		editor.putString("gcm.setting.application.name", applicationName);
		editor.putString("gcm.setting.class.name", className);
		editor.putBoolean("gcm.setting.use.notification", useNotification);
		editor.putBoolean("gcm.setting.use.alert.notification", useAlertNotification);
		editor.putBoolean("gcm.setting.use.boot.dialog", useBootAletDialog);
		editor.putBoolean("gcm.setting.pictureuse", usePictureGCM);
		editor.putString( "gcm.setting.use.notification.word",CheckWords);
		// All nine settings go out in one commit, so readers never see half of them updated.
		editor.commit();
	}
	
	/**
	 * GCM登録情報クリア　手動クリア用
	 * @param context
	 */
	public synchronized static void Clear(Context context) {
		// Removes every key in the file, not only temporary ones: sender ID, registration ID,
		// server flags, request state, history flag, text size and all create settings.
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		// GCMテンポラリ削除
		SharedPreferences.Editor edit = settings.edit();
		edit.clear().commit();// 一旦バッファクリア
	}
	
	/**
	 * Saves the history flag; isHistory reads it back with false as the default.
	 */
	public synchronized static void HistoryOn(Context context , boolean HistoryOn){
		Editor editor = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("gcm.setting.history", HistoryOn);
		editor.commit();
	}
	
	static boolean isHistory(Context context){
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		return settings.getBoolean("gcm.setting.history",false);
	}
	
	/**
	 * False until create stores a picture setting, and again after Clear.
	 */
	public static boolean isPictureUse(Context context){
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		return settings.getBoolean("gcm.setting.pictureuse", false);
	}
	
	
	/**
	 * Because isPictureUse is false when nothing was stored, calling this before any create, or
	 * after a create with usePictureGCM false, wipes the whole settings file; only a stored true
	 * keeps it.
	 */
	public static void CheckChangeOldGCM(Context context){
		// 画像なしGCM
		if(!isPictureUse(context)){
			// PictureがOFFの時は以前のGCM
			Clear(context); 
		}
	}
	
	static boolean isDebuggable(Context context) {
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		return settings.getBoolean("gcm.setting.debuggable", false);
	}

	/**
	 * 0 when create never ran.
	 */
	static int getIconId(Context context) {
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		return settings.getInt("gcm.setting.icon.id", 0);
	}

	static String getApplicationName(Context context) {
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		return settings.getString("gcm.setting.application.name", null);
	}

	static String getClassName(Context context) {
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		return settings.getString("gcm.setting.class.name", null);
	}
	
	/**
	 * The notification, alert and boot dialog getters default to true, so all three are on until
	 * create stores otherwise.
	 */
	static boolean isUseNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		return settings.getBoolean("gcm.setting.use.notification", true);
	}

	static boolean isUseAlertNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		return settings.getBoolean("gcm.setting.use.alert.notification", true);
	}
	
	static boolean isUseBootAlertDialog(Context context) {
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		return settings.getBoolean("gcm.setting.use.boot.dialog", true);
	}
	
	public static synchronized void setSenderId(Context context, String senderId) {
		Editor editor = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE).edit();
		editor.putString("gcm.setting.sender", senderId);
		editor.commit();
	}
	
	/**
	 * Debug builds get gcm_register_sender_id_debug and others get gcm_register_sender_id; the
	 * string is then saved through the String overload.
	 */
	public static synchronized void setSenderId(Context context, boolean debuggable) {
		String senderId;
		if(debuggable) {
			senderId = context.getString(R.string.gcm_register_sender_id_debug);
		} else {
			senderId = context.getString(R.string.gcm_register_sender_id);
		}
		setSenderId(context, senderId);
	}
	
	static synchronized String getSenderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		return settings.getString("gcm.setting.sender", null);
	}
	
	/**
	 * Null when no ID was saved, after Clear, or when reading throws.
	 */
	static synchronized String getRegistrationId(Context context) {
		String registrationId = null;
		try {
			SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
			registrationId = settings.getString("gcm.setting.registered", null);
		} catch (Throwable e){
			e.printStackTrace();
		}
		return registrationId;
	}
	
	static synchronized void setRegistrationId(Context context, String registrationId) {
		Editor editor = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE).edit();
		editor.putString("gcm.setting.registered", registrationId);
		editor.commit();
	}
	
	/**
	 * GCMRegisterTask sets this false before starting a request and then polls it every 50 ms; a
	 * true value ends its wait with success.
	 */
	static synchronized void setRegistrationOnServer(Context context, boolean isRegistered) {
		Editor editor = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("gcm.setting.registered.onserver", isRegistered);
		editor.commit();
	}
	
	static synchronized boolean isRegistrationOnServer(Context context) {
		boolean isRegistered = false;
		try {
			SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
			isRegistered = settings.getBoolean("gcm.setting.registered.onserver", false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return isRegistered;
	}
	
	/**
	 * The error counterpart, polled by the same loop; the task itself sets it true on timeout or
	 * lost network.
	 */
	static synchronized void setRegistrationOnServerError(Context context, boolean isRegistered) {
		Editor editor = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("gcm.setting.registered.onserver.error", isRegistered);
		editor.commit();
	}
	
	static synchronized boolean isRegistrationOnServerError(Context context) {
		boolean isRegistered = false;
		try {
			SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
			isRegistered = settings.getBoolean("gcm.setting.registered.onserver.error", false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return isRegistered;
	}

	/**
	 * 端末に保存されているGCMのリクエストステータスを保存します。<br>
	 * @param context
	 * @param status
	 */
	static synchronized void setLocalRequestState(Context context, int status) {
		Editor editor = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE).edit();
		editor.putInt("gcm.setting.state", status);
		editor.commit();
	}

	/**
	 * 端末に保存されているGCMのリクエストステータスを取得します。<br>
	 * @param context
	 * @return state
	 */
	public static synchronized int getLocalRequestState(Context context) {
		// State.REGIST is returned only when reading throws; a value that was never saved yields
		// State.UNKNOWN.
		int state = State.REGIST;
		try {
			SharedPreferences preferences = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
			state = preferences.getInt("gcm.setting.state", State.UNKNOWN);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return state;
	}
	
	/**
	 * Null unless create stored a keyword.
	 */
	static String getNotificationWord(Context context){
		SharedPreferences settings = context.getSharedPreferences("gcm.setting", Context.MODE_PRIVATE);
		return settings.getString( "gcm.setting.use.notification.word" , null);
	}
	
	/**
	 * テキストがPush Notification対象キーワードで始まっているかをチェックする<br>
	 * 
	 * @param context 
	 * @param text チェックするテキスト
	 * @return true 対象（表示）/false 非対象（非表示）
	 */
	static boolean IsNotificationWord(Context context, String text){
		// indexOf(word) == 0 means text starts with word. With word "[A]", "[A] sale" matches,
		// while "sale [A]" gives index 5 and does not. A stored null keyword makes the result
		// false for any text.
		boolean result = false;
		String word = getNotificationWord(context);
		if((word != null) && (text.indexOf(word) == 0)){
			result = true;
		}
		return result;
	}
	
	/**
	 * 端末に保存されているGCMの登録状態を取得します。<br>
	 * @param context
	 * @return state
	 */
	public synchronized static int getLocalRegistrationState(Context context) {
		// Derived only from whether a registration ID is stored: a saved ID gives REGIST (0) and
		// none gives UNKNOWN (2). UNREGIST is never returned here, and the value kept by
		// setLocalRequestState is not consulted.
		int status = State.UNKNOWN;
		String registrationId = GCMRegister.getRegistrationId(context);
		if(registrationId != null) {
			status = State.REGIST;
		}
		return status;
	}
	
}
