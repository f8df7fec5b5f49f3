/*
 * Sends a device's GCM registration token to the app's own server as an HTTP form POST. The first
 * request overload picks the register or unregister URL from string resources, switching to the
 * debug URL when debuggable is true, and hands it to the second. The second posts model, platform,
 * package name, app version and token, and returns true only when the server answers 200 with a
 * body that parses to 0. Response holds the result codes that GCMRegisterTask returns.
 */
package jp.co.fenvetix.gcm;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GCMRequest {

	private static final String PARAM_MODEL = "model";
	private static final String PARAM_PLATFORM = "platform";
	private static final String PARAM_PACKAGE_NAME = "package_name";
	private static final String PARAM_APPLICATION_VERSION = "appver";
	private static final String PARAM_TOKEN = "token";
	
	/**
	 * These values match GCMRegister.State.REGIST and UNREGIST, so either set of constants can be
	 * passed as registerMode.
	 */
	public class Request {
		
		public static final int REGIST = 0;
		
		public static final int UNREGIST = 1;
		
	}
	
	public class Response {
		
		public static final int SUCCESS = 0;
		
		public static final int ERROR_TIMEOUT = -1;
		
		public static final int ERROR_SERVER = -2;
		
		public static final int ERROR_NETWORK = -3;
		
		public static final int ERROR_UNKNOWN = -4;
		
	}
	
	private GCMRequest() {
	}
	
	static boolean request(Context context, String registrationId, int registerMode, boolean debuggable) throws Exception {
		String url;
		switch(registerMode) {
		case Request.UNREGIST:
			url = context.getString(R.string.gcm_unregister_url);
			if(debuggable) {
				url = context.getString(R.string.gcm_unregister_url_debug);
			}
			break;
		// Every mode other than UNREGIST, not just REGIST, posts to the register URL.
		default:
			url = context.getString(R.string.gcm_register_url);
			if(debuggable) {
				url = context.getString(R.string.gcm_register_url_debug);
			}
			break;
		}
		return request(context, url, registrationId);
	}

	static boolean request(Context context, String url, String registrationId) throws Exception {
		boolean result = false;
		// Starts at 1, so anything other than a body parsing to 0 gives false; a non-200 status
		// leaves it at 1 and the body is not parsed.
		int responseCode = 1;
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair(PARAM_MODEL, GCMCommon.Infomation.getModel()));
		// The platform is sent as the system name and version joined by a comma.
		list.add(new BasicNameValuePair(PARAM_PLATFORM, String.format("%s,%s", GCMCommon.Infomation.getSystemName(), GCMCommon.Infomation.getSystemVersion())));
		list.add(new BasicNameValuePair(PARAM_PACKAGE_NAME, GCMCommon.Infomation.getPackageName(context)));
		list.add(new BasicNameValuePair(PARAM_APPLICATION_VERSION, GCMCommon.Infomation.getApplicationVersion(context)));
		list.add(new BasicNameValuePair(PARAM_TOKEN, registrationId));
		HttpPost httpPost = new HttpPost(url);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		params.setParameter(CoreProtocolPNames.USER_AGENT, Build.MODEL);
		GCMCommon.Debug.out.println(context, url);
		UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(list);
		httpPost.setEntity(encodedFormEntity);
		// Errors from execute are not caught here; they propagate through the throws clause to the
		// caller.
		HttpResponse httpResponse = httpClient.execute(httpPost);
		if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			try {
				responseCode = Integer.parseInt(EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8));
			} catch (Throwable e) {
				// A body that is not an integer counts as failure.
				responseCode = 1;
				e.printStackTrace();
			}
			if(responseCode == 0) {
				result = true;
			}
		}
		GCMCommon.Debug.out.println(context, "responseCode : " + responseCode);
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

}
