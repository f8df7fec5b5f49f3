/*
 * Asks the platform media scanner to index one file by its absolute path, with no MIME type and no
 * completion callback.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * 保存したファイルをメディアスキャナに登録する
 */
public class mediaScanner {
	public mediaScanner(Context context, File file){
		MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
	}
}
