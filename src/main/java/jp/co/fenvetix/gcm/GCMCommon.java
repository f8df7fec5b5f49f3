/*
 * Shared constants and small helpers for the push library. The constants cover intent action and
 * extra names, preference file and key names, the services package and the minimum SDK. The
 * helpers are a network check, logging that prints only in debuggable builds, MD5 and HMAC-SHA1
 * hex digests, device and app info getters, and the %LF% newline encoding for message text. None
 * of it holds mutable state; each helper reads from its arguments, the Context or Build on every
 * call.
 */
package jp.co.fenvetix.gcm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GCMCommon {

	public static class Network {
		private Network() { ; }

		/**
		 * True only when an active network exists, is available and is connected or connecting.
		 * Each failure reason goes to System.err unconditionally, while the success line is
		 * printed only in debuggable builds.
		 */
		public static boolean isConnecting(Context context) {
			ConnectivityManager cm =
					(ConnectivityManager)context.getApplicationContext().
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if( info == null ) {
				System.err.println(">> connection disactive.");
				return false;
			} else if(!info.isAvailable()) {
				System.err.println(">> connection not available.");
				return false;
			} else if( !info.isConnectedOrConnecting() ) {
				System.err.println(">> not connect.");
				return false;
			}
			GCMCommon.Debug.out.println(context, "now connecting or already connected.("+info.getTypeName()+")");
			return true;
		}
	}


	static class Debug {
		private Debug() { ; }

		/**
		 * Looks up the app's own ApplicationInfo on every call and tests FLAG_DEBUGGABLE; a failed
		 * lookup counts as not debuggable.
		 */
		public static boolean isDebuggable(Context context) {
			boolean result = false;
			try {
				PackageManager manager = context.getPackageManager();
				ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if( ( appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ) == ApplicationInfo.FLAG_DEBUGGABLE )
					result = true;
			} catch (PackageManager.NameNotFoundException e) {
				;
			}
			return result;
		}

		/**
		 * Each println calls isDebuggable, so every printed line costs a PackageManager lookup,
		 * and non-debuggable builds print nothing.
		 */
		public static class out {
			public static void println(Context context, String message) {
				if(Debug.isDebuggable(context))
					 System.out.println(">>> "+message);
			}
		}

		public static class err {
			public static void println(Context context, String message) {
				if(Debug.isDebuggable(context))
					System.err.println(">>> "+message);
			}
		}

	}

	/**
	 * Action names exchanged with GSF_PACKAGE; the EXTRA_* keys live under the library's own
	 * package namespace.
	 */
	class Intent {
		public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
		public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

		public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
		public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

		public static final String EXTRA_NOTIFICATION_ID = "jp.co.fenvetix.gcm.notificationId";
		public static final String EXTRA_MESSAGE = "jp.co.fenvetix.gcm.notificationMessage";

		public static final String EXTRA_ICON_ID = "jp.co.fenvetix.gcm.iconid";
		public static final String EXTRA_PACKAGE_NAME = "jp.co.fenvetix.gcm.packagename";
		public static final String EXTRA_APPLICATION_NAME = "jp.co.fenvetix.gcm.applicationname";
		public static final String EXTRA_CLASS_NAME = "jp.co.fenvetix.gcm.classname";

	}

	/**
	 * Keys in the single private preferences file named FILE; GCMAgreement stores its state under
	 * EXTRA_SETTING_AGREEMENT.
	 */
	class Preferences {
		public static final String FILE 	  					= "gcm.setting";
		public static final String EXTRA_SETTING_REGISTERED		= "gcm.setting.registered";
		public static final String EXTRA_SETTING_INITIALIZE		= "gcm.setting.initialize";
		public static final String EXTRA_SETTING_REQUEST		= "gcm.setting.request";

		public static final String EXTRA_SETTING_USE_NOTIFICATION 			= "gcm.setting.use.notification";
		public static final String EXTRA_SETTING_USE_ALERT_NOTIFICATION 	= "gcm.setting.use.alert.notification";
		public static final String EXTRA_SETTING_USE_NOTIFICATION_WORD 		= "gcm.setting.use.notification.word";
		public static final String EXTRA_SETTING_USE_BOOT_DIALOG 			= "gcm.setting.use.boot.dialog";

		public static final String EXTRA_SETTING_ICON_ID		= "gcm.setting.icon.id";
		public static final String EXTRA_SETTING_APPLICATION_NAME		= "gcm.setting.application.name";
		public static final String EXTRA_SETTING_SENDER			= "gcm.setting.sender";
		public static final String EXTRA_SETTING_CLASS_NAME		= "gcm.setting.class.name";

		public static final String EXTRA_SETTING_HISTORY		= "gcm.setting.history";
		public static final String EXTRA_SETTING_DEBUGGABLE		= "gcm.setting.debuggable";
		public static final String EXTRA_SETTING_REGISTERED_ONSERVER		= "gcm.setting.registered.onserver";
		public static final String EXTRA_SETTING_REGISTERED_ONSERVER_ERROR		= "gcm.setting.registered.onserver.error";

		public static final String EXTRA_SETTING_REQUEST_ERROR					= "gcm.setting.request.error";

		public static final String EXTRA_SETTING_USE_PICTURE_GCM							= "gcm.setting.pictureuse";
		public static final String EXTRA_SETTING_AGREEMENT								= "gcm.setting.agreement";
		public static final String EXTRA_SETTING_AGREEMENT_DISMISS						=
				"gcm.setting.agreement.dismiss";

		public static final String EXTRA_SETTING_REGISTRATION_STATE 			= "gcm.setting.state";
		public static final String EXTRA_SETTING_NOTIFICATION_TEXT_SIZE 		= "gcm.setting.use.alert.notification.text.size";
	}

	static class MD5 {
		private MD5() { ; }

		/**
		 * Hashes tmp's bytes in the platform default charset, so the same non-ASCII text can hash
		 * differently where that charset differs. The 16-byte digest becomes 32 lowercase hex
		 * characters.
		 */
		public static String string2MD5(String tmp) {
			byte[] md5 = null;
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(tmp.getBytes());
				md5 = digest.digest();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			return hashByte2MD5(md5);
		}

		/**
		 * Masking with 0xFF turns each signed byte into 0..255, and values below 0x10 get a
		 * leading zero so every byte yields two characters: byte -1 gives "ff", byte 10 gives
		 * "0a".
		 */
		public static String hashByte2MD5(byte[] md5) {
			StringBuffer tmpStr = new StringBuffer();
			for(int i=0;i<md5.length;i++) {
				if((0xff&md5[i]) < 0x10) {
					tmpStr.append("0" + Integer.toHexString((0xFF&md5[i])));
				} else {
					tmpStr.append(Integer.toHexString(0xFF & md5[i]) );
				}
			}

			return tmpStr.toString();
		}

	}

	static class CCHmac {
		private CCHmac() { ; }

		/**
		 * HMAC-SHA1 of src's default-charset bytes under the key built on the next line; the
		 * 20-byte result is returned as 40 lowercase hex characters.
		 */
		public static String execute(String src) throws Exception {
			String key = "random value : "+"HMAC_KEY_PLACEHOLDER";
			SecretKeySpec sk = new SecretKeySpec(key.getBytes(), "HmacSHA1");

			Mac mac = Mac.getInstance("HmacSHA1");

			mac.init(sk);

			byte[] result = mac.doFinal(src.getBytes());

			String resultStr = byteToString(result);
			return resultStr;
		}

		private static String byteToString(byte[] data){
	        StringBuffer buf = new StringBuffer();
	        for(int i=0;i<data.length;i++){
	            // Adding 256 to a negative byte gives its unsigned value, e.g. -1 → 255 → "ff";
	            // values under 16 are padded, e.g. 5 → "05".
	            int halfbyte = (data[i] >= 0) ? data[i] : 256 + data[i];
	            if (halfbyte < 16) buf.append("0");
	            buf.append(Integer.toString(halfbyte, 16));
	        }
	        return(buf.toString());
	    }
	}

	static class Infomation {
		private Infomation() { ; }

		public static String getModel() {
			return Build.MODEL;
		}

		public static String getSystemName() {
			return "Android";
		}

		public static String getSystemVersion() {
			return Build.VERSION.RELEASE;
		}

		public static String getPackageName(Context context) {
			// Appends "__pic" when GCMRegister.isPictureUse is true, so package "a.b" is reported
			// as "a.b__pic".
			return (GCMRegister.isPictureUse(context)) ? context.getPackageName() + "__pic" : context.getPackageName();
		}

		/**
		 * Falls back to "unknown" when the app's own package cannot be looked up.
		 */
		public static String getApplicationVersion(Context context) {
			String result = null;
			try {
				result = context.getPackageManager().
						getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA)
						.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				result = "unknown";
			}
			return result;
		}
	}

	public static final String GSF_PACKAGE = "com.google.android.gsf";
	static final int INVALID_NOTIFICATION_ID = -1;
	public static final String VERSION = "1.0.0";
	/**
	 * FROYO is API level 8; supportDevice rejects anything lower.
	 */
	public static final int SUPPORT_SDK_INT = Build.VERSION_CODES.FROYO;

	private GCMCommon() { ; }

	/**
	 * encodeChars replaces each newline with %LF% and decodeChars reverses it, e.g. lines "a" and
	 * "b" travel as "a%LF%b"; a literal %LF% already in the text also becomes a newline on decode.
	 */
	public static String decodeChars(String src) {
		return src.replace("%LF%", "\n");
	}

	public static String encodeChars(String src) {
		return src.replace("\n", "%LF%");
	}
}
