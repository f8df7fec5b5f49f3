/*
 * Reads whole raw resources or files into byte arrays, checks whether a path names a readable
 * file, and deletes files. Both readers pass their stream to ReadAll, which drains it in 2048-byte
 * chunks and closes it even when a read fails.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイル、リソースの読み書き
 */
public class SpData {

	// リソースの中身を全部読む
	public static byte[] ReadFile(Resources res, int id){
		// Any exception, such as an unknown resource id, gives null instead of propagating.
		try{
			return ReadAll(res.openRawResource(id));
		}catch(Exception e){
			return null;
		}
	}

	// ファイルの中身を全部読む　読めなければnull
	public static byte[] ReadFile(String FN){
		// A missing path throws FileNotFoundException, which is an IOException, so it also ends in
		// null.
		try{
			return ReadAll(new FileInputStream(FN));
		}catch(IOException e){
			return null;
		}
	}

	public static boolean OpenFile(String FN){
		File F = new File(FN);
		return F.isFile() && F.canRead();
	}

	public static void DelFile(String FN){
		new File(FN).delete();
	}

	static byte[] ReadAll(InputStream IS) throws IOException{
		ByteArrayOutputStream BO = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int LL;
		try{
			while((LL = IS.read(buffer)) != -1){
				BO.write(buffer, 0, LL);
			}
		}finally{
			// Closing here in finally means callers such as HttpProc need not close the stream
			// they hand in.
			IS.close();
		}
		return BO.toByteArray();
	}
}
