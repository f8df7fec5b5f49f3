package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * サウンドユーティリティ
 */
public class SoundUtil {
	/**
	 * SEの同時発音数<br>
	 */
	public static final int SE_POOL_MAX = 20;

	private static SoundUtil mInstance = null;

	// SE再生プール
	private SoundPool mSoundPool = null;

	// 再生IDとサウンドIDの対応
	private HashMap<Integer, Integer> mSoundHashMap = null;

	/**
	 * コンストラクタ
	 */
	private SoundUtil() {
        // Up to SE_POOL_MAX effects play at once; the last argument is the source quality.
        mSoundPool = new SoundPool(SE_POOL_MAX, AudioManager.STREAM_MUSIC, 100);
        mSoundHashMap = new HashMap<Integer, Integer>();
	}

	/**
	 * インスタンスを返す
	 * @return インスタンス<br/>
	 */
	public static SoundUtil getInstance() {
		// Lazy singleton with no synchronization, so it is meant for a single thread.
		if (mInstance == null) {
			mInstance = new SoundUtil();
		}
		return mInstance;
	}

	/**
	 * データロード
	 * @param context　コンテキスト
	 * @param no 再生ID（他と被らない数字を指定）
	 * @param resId リソースID（{@link R.raw}）
	 */
	public void load(Context context, int no, int resId) throws Throwable {
		// The throw always happens, so every call loads again and overwrites the mapping for no.
		try {
			// 登録済みかを参照する
			mSoundHashMap.get(no);

			// 常に例外を発生させ、ロード処理へ進む
			throw new Throwable();
		} catch (Throwable e) {
			// 再生プールに入れる
			int soundId = mSoundPool.load(context, resId, 1);
			
			// 再生IDに対してサウンドIDを保持する
			mSoundHashMap.put(no, soundId);
		}
	}

	/**
	 * データリリース
	 * @param no 再生ID<br/>
	 */
	public void unload(int no) {
		// An unknown no gives a null lookup, and unboxing it throws NullPointerException.
		mSoundPool.unload(mSoundHashMap.get(no));
	}

	/**
	 * データを一括リリース
	 */
	public void unload() {
		// Frees every play ID that was loaded, whatever the numbers.
		for (int p : mSoundHashMap.keySet()) {
			// データリリース
			unload(p);
		}
	}

	/**
	 * SE系の指定した音を鳴らす<br/>
	 * @param context　コンテキスト
	 * @param no 再生ID
	 * @param volume　音量
	 */
	public void play(Context context, int no, float volume) {
		// Soundの音量はマナーモードから連動する
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// 現在のRingerを取得
		int ringerMode = am.getRingerMode();
		
		// 着信音(RING)のボリューム
		int ringerVolume= am.getStreamVolume(AudioManager.STREAM_RING);
		
		//着信音の最大ボリューム
		int MaxRingerVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);

		// 消音設定の場合は終了する
		switch (ringerMode) {
		// In silent or vibrate mode nothing plays.
		case AudioManager.RINGER_MODE_SILENT:
		case AudioManager.RINGER_MODE_VIBRATE:
			break;
		default:
			// 着信音レベルに対する割合で音量を決める
			float v = (volume / MaxRingerVolume) * ringerVolume;
			
			// Volume scales with the ring level: volume 1.0 at ring 3 of max 7 gives about 0.43.
			try {
				// 再生
				mSoundPool.play(mSoundHashMap.get(no), v, v, 1, 0, 1);
			} catch (Throwable e) {
				// 未登録の再生IDなどで失敗しても無視する
			}
		}
	}
}
