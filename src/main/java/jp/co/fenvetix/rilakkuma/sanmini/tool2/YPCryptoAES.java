package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AESを使ったデータの暗号化・復号化
 */
public class YPCryptoAES {
	/**
	 * データ
	 */
	public static class Data {
		/**
         * デコードされるデータ
		 */
		public byte[] mData = null;
        /**
         * AESコードのIV値
         */
        public byte[] mIV = new byte[16];

        /**
         * IV値付のバイナリからデータを生成
         * @param bin エンコードデータ
         */
        public void parse(byte[] bin) {
            // The input is ciphertext followed by the 16-byte IV; shorter input makes a negative
            // array size.
            mData = new byte[bin.length-mIV.length];
            int p;
            for (p=0; p<bin.length-mIV.length; p++) mData[p] = bin[p];
            for (int i=0; i<mIV.length; i++, p++) mIV[i] = bin[p];
        }
	}

	/**
	 * コンストラクタ
	 */
	private YPCryptoAES() {
		// 隠蔽
	}
	
	/**
	 * AES キー生成
	 * @param password パスワード
	 * @param bitLen キーのビット長
	 * @return 生成したキー
	 */
	public static Key generate(String password, int bitLen) {
	    // Key bytes are the first bitLen/8 bytes of the password in the platform encoding, so 128
	    // bits needs at least 16 bytes or indexing throws.
	    byte[] keys = new byte[bitLen/8];
	   
        for (int i=0; i<keys.length; i++) {
	    	keys[i] = password.getBytes()[i];
	    }

	    return new SecretKeySpec(keys, "AES");
	}
	
	/**
	 * 復号用 Cipherインスタンス取得
	 * @param key キー
     * @param iv IV値
	 * @return 復号用Cipher
	 */
	public static Cipher decodeCipher(Key key, byte[] iv) {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV must be exactly 16 bytes to match the AES block size.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return cipher;
	}
	
	/**
	 * 暗号化用 Cipherインスタンス取得
	 * @param key キー
	 * @return 暗号化用Cipher
	 */
	public static Cipher encodeCipher(Key key) {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// With no IV given the provider generates a random one; encode reads it back with
			// getIV.
			cipher.init(Cipher.ENCRYPT_MODE, key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return cipher;
	}
	
	/**
	 * 復号
	 * @param src 復号対象の暗号データ
	 * @param key キー
	 * @return 復号したデータ
	 */
	public static byte[] decode(Data src, Key key) {
		byte[] ret = null;
		try {
			Cipher cipher = decodeCipher(key, src.mIV);
			
			// Replaces mData in place with the plaintext, so the Data object no longer holds the
			// ciphertext.
			src.mData = cipher.doFinal(src.mData);
			
			ret = src.mData;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return ret;
	}

	/**
	 * 暗号
	 * @param src 暗号化対象のデータ
	 * @param key キー
	 * @return 暗号化したデータとIV値
	 */
    public static Data encode(byte[] src, Key key) {
        Data data = new Data();
		try {
			Cipher cipher = encodeCipher(key);
			
			// The IV is kept apart from the ciphertext; to be read by parse, the stored bytes must
			// be mData followed by mIV.
			data.mIV = cipher.getIV();
			data.mData = cipher.doFinal(src);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return data;
	}
}
