/*
 * Keeps a history of received messages in a private app file, one URL-encoded message per line.
 * Every read, write and delete runs under one shared static lock, so calls from different threads
 * in this process don't interleave. append adds one message, and set adds a batch that also passes
 * through GCMCommon.encodeChars. get decodes each line back into a message, and clear deletes the
 * file.
 */
package jp.co.fenvetix.gcm;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GCMHistory {
	private static final String FILE = "gcm_histroy.bin";

	private static Object mLockObject = new Object();
	
	static void append(Context context, String message) {
		synchronized (mLockObject) {
			FileOutputStream fos = null;
			BufferedWriter bw = null;
			try {
				// URL-encoding turns line breaks into escapes, so each message stays on a single
				// line and readLine in get splits the file back into messages.
				message = URLEncoder.encode(message);
				fos = context.openFileOutput(FILE, Context.MODE_APPEND);
				bw = new BufferedWriter(new OutputStreamWriter(fos));
				bw.write(message);
				bw.newLine();
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				try {
					if (bw != null) {
						bw.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (Throwable e) {

				}
			}
		}
	}
	public static void clear(Context context) {
		synchronized (mLockObject) {
			context.deleteFile(FILE);
		}
	}
	/**
	 * The file is opened in append mode, so these messages go after any existing lines; call clear
	 * first to replace the history.
	 */
	public static void set(Context context, String[] messages) {
		synchronized (mLockObject) {
			FileOutputStream fos = null;
			BufferedWriter bw = null;
			try {
				fos = context.openFileOutput(FILE, Context.MODE_APPEND);
				bw = new BufferedWriter(new OutputStreamWriter(fos));
				for (String message : messages) {
					// Null entries are skipped, so they leave no empty line in the file.
					if (message == null) {
						continue;
					}
					message = URLEncoder.encode(message);
					message = GCMCommon.encodeChars(message);
					bw.write(message);
					bw.newLine();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				try {
					if (bw != null) {
						bw.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (Throwable e) {

				}
			}
		}
	}
	/**
	 * Returns null rather than an empty array when the file is missing, unreadable or empty. A
	 * read error partway through ends the loop, and the lines read so far are returned.
	 */
	public static String[] get(Context context) {
		ArrayList<String> result = new ArrayList<String>();
		synchronized (mLockObject) {
			FileInputStream fis = null;
			BufferedReader br = null;
			try {
				fis = context.openFileInput(FILE);
				br = new BufferedReader(new InputStreamReader(fis));
				while (true) {
					String line = br.readLine();
					if (line == null) {
						break;
					}
					line = URLDecoder.decode(line);
					line = GCMCommon.decodeChars(line);
					result.add(line);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (Throwable e) {

				}
			}
		}
		return result.size() == 0 ? null : result.toArray(new String[result.size()]);
	}
}
