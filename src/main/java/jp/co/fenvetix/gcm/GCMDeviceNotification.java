/*
 * Posts status-bar notifications for push messages, or shows them in a dialog activity instead.
 * registerNotification builds an intent carrying the message and id under "jp.co.fenvetix.gcm.*"
 * extras. When GCMRegister.isPictureUse is on, it splits the message into text and an image
 * address, and fetches the image with DownLoadData to build a big-picture notification. The
 * unregister methods cancel by that same id, given directly or read back from the extra.
 * registerNotificationDialog sends the message data, plus icon, title and target class, to
 * GCMNotificationActivity instead.
 */
package jp.co.fenvetix.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class GCMDeviceNotification {
	/**
	 * Only static members are used; the private constructor keeps the class from being
	 * instantiated.
	 */
	private GCMDeviceNotification() {
	}

	public static int notificationId(Context context) {
		int nid = Integer.MAX_VALUE;
		try {
			Random rand = new Random();
			Math.abs(rand.nextInt());
			nid = 5;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return nid;
	}
	
	/**
	 * Fetches Addr over HTTP and decodes the body as a bitmap. A non-200 status, an undecodable
	 * body or any exception all give null, so callers treat null as "no picture".
	 */
	static Bitmap DownLoadData(Context context, String Addr){
		Bitmap Ret = null;
		try{
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials("gcm", "YOUR_PASSWORD");
			DefaultHttpClient httpclient = new DefaultHttpClient(); 
		
			try {
				// Credentials are scoped to the push server's host on port 80 only, so another host,
				// an https address or a non-default port gets no authentication.
				AuthScope scope = new AuthScope(new URL(context.getString(GCMRegister.isDebuggable(context)
						? R.string.gcm_register_url_debug : R.string.gcm_register_url)).getHost(), 80);
				httpclient.getCredentialsProvider().setCredentials(scope, creds);
	     
				HttpGet req = new HttpGet(Addr);  
				HttpResponse res = httpclient.execute(req);
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Decoding has to finish here, before the finally block shuts down the
					// connection manager and with it the response stream.
					Ret = BitmapFactory.decodeStream(res.getEntity().getContent());
				} 
			} catch (UnsupportedEncodingException e) { 
			} catch (IOException e) { 
			} finally {
				// Runs on success and on failure alike, so the client's connections are released
				// on every path out of the request.
				httpclient.getConnectionManager().shutdown();
			}
		}catch(Exception e){
			
		} 
		return Ret;
	}
	/**
	 * Notification
	 * 
	 * @param applicationName
	 * @param message
	 */
	public static Notification registerNotification(Context context, int iconId, String applicationName, String message, int notificationId, String packageName, String className) {
		Intent intent = new Intent();
		intent.setClassName(packageName, className);
		intent.putExtra("jp.co.fenvetix.gcm.notificationMessage", message);
		intent.putExtra("jp.co.fenvetix.gcm.notificationId", notificationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for the same
        // target, because extras are ignored when matching, so the new one carries this call's
        // message and id.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT|0x00200000);
		
        Notification notification = null;
        if(GCMRegister.isPictureUse(context) == true){
        	Bitmap BB = null;
        	// Text before the separator is the shown message, and text after it, if any, is the
        	// image address. A message without the separator yields one element, so Mess[0] is
        	// then the whole message.
        	String[] Mess = message.split("_%3141592653589_%");
        	// Big-picture style needs API 16 (Jelly Bean), so older devices skip the download and
        	// fall through to the plain notification below.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Mess.length > 1 && Mess[1] != null) {
        		BB = DownLoadData(context, Mess[1]);
        	}
        	
        	// A skipped or failed download falls back to a plain notification that shows only the
        	// text part.
        	if(BB == null){
		        notification = new Notification(iconId, Mess[0], System.currentTimeMillis());
				notification.setLatestEventInfo(context, applicationName, Mess[0], pending);
        	}else{
        		/* これは４．１以上 */
                Notification.Builder builder = new Notification.Builder(context);
                notification = new Notification.BigPictureStyle(builder.setContentTitle(applicationName).setContentText(Mess[0]).setContentIntent(pending).setSmallIcon(iconId)).bigPicture(BB).build();
        	}
        }else{
	        notification = new Notification(iconId, message, System.currentTimeMillis());
			notification.setLatestEventInfo(context, applicationName, message, pending);
        }

		// Notification and notify
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		GCMCommon.Debug.out.println(context, "register notification id : " + notificationId);
		// Posting under an id that is already shown replaces that notification, and passing the
		// same id to unregisterNotification removes it.
		notificationManager.notify(notificationId, notification);

		return notification;
	}
	/**
	 * Cancels the notification with the given id.
	 */
	public static void unregisterNotification(Context context, int notificationId) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
		GCMCommon.Debug.out.println(context, "unregister notification id : " + notificationId);
	}
	/**
	 * Cancels the notification whose id is carried by the intent.
	 */
	public static void unregisterNotification(Context context, Intent intent) {
		// If the extra is missing, INVALID_NOTIFICATION_ID is cancelled, which matches no id posted.
		int notificationId = intent.getIntExtra("jp.co.fenvetix.gcm.notificationId", GCMCommon.INVALID_NOTIFICATION_ID);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
		GCMCommon.Debug.out.println(context, "unregister notification id : " + notificationId);
	}
	
	
	/**
	 * Opens GCMNotificationActivity at once instead of posting a notification. The extra keys
	 * written here must match the ones read in its onCreateDialog.
	 */
	public static void registerNotificationDialog(Context context, int iconId, String applicationName, String message, int notificationId, String packageName, String className) {
		Intent intent = new Intent();
		intent.setClass(context, GCMNotificationActivity.class);
		intent.putExtra("jp.co.fenvetix.gcm.iconid", iconId);
		intent.putExtra("jp.co.fenvetix.gcm.applicationname", applicationName);
		intent.putExtra("jp.co.fenvetix.gcm.notificationMessage", message);
		intent.putExtra("jp.co.fenvetix.gcm.notificationId", notificationId);
		intent.putExtra("jp.co.fenvetix.gcm.packagename", packageName);
		intent.putExtra("jp.co.fenvetix.gcm.classname", className);
		// NEW_TASK is needed because an activity is being started from a context that may not be
		// an activity, such as a receiver or service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			// send() launches the activity immediately; if the pending intent was cancelled, no
			// dialog appears and only a stack trace is printed.
			pending.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
		GCMCommon.Debug.out.println(context, "registerNotificationDialog");
	}
}
