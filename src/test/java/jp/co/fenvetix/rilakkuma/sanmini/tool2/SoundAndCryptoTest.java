/*
 * Checks SoundUtil playback against the ring stream's volume and the ringer mode, and checks that
 * unloading works after sounds were loaded under non-zero slots. Also round-trips YPCryptoAES
 * through a file laid out as ciphertext followed by IV, and checks that a different key does not
 * recover the plaintext.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.security.Key;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundAndCryptoTest {

	Context app = RuntimeEnvironment.getApplication();

	/**
	 * Sets the ring stream to 3, applies the given ringer mode, loads button_01 into slot 0, and
	 * plays it once at 1.0. clearPlayed runs before the play, so the returned shadow records only
	 * that play.
	 */
	ShadowSoundPool played(int ringerMode) throws Throwable {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_RING, 3, 0); // of the ring stream's 7
		am.setRingerMode(ringerMode);
		SoundUtil sound = SoundUtil.getInstance();
		sound.load(app, 0, R.raw.button_01);
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sound, "mSoundPool"));
		pool.clearPlayed();
		sound.play(app, 0, 1.0f);
		return pool;
	}

	@Test
	public void loadedSoundPlaysAtTheRingLevel() throws Throwable {
		ShadowSoundPool pool = played(AudioManager.RINGER_MODE_NORMAL);
		assertEquals(1, pool.getResourcePlaybacks(R.raw.button_01).size());
		// The left volume 3/7 ≈ 0.4286 shows that the requested 1.0 is scaled by the ring level of
		// 3 out of 7.
		assertEquals(3f / 7f, pool.getResourcePlaybacks(R.raw.button_01).get(0).leftVolume, 0.001f);
	}

	@Test
	public void silentAndVibratePlayNothing() throws Throwable {
		assertFalse(played(AudioManager.RINGER_MODE_SILENT).wasResourcePlayed(R.raw.button_01));
		assertFalse(played(AudioManager.RINGER_MODE_VIBRATE).wasResourcePlayed(R.raw.button_01));
	}

	@Test
	public void unloadingAllReleasesPlayIdsNotCountedFromZero() throws Throwable {
		SoundUtil sound = SoundUtil.getInstance();
		sound.load(app, 3, R.raw.button_01);
		sound.load(app, 7, R.raw.button_02);
		// The test passes when unload does not throw after slots 3 and 7 were used.
		sound.unload();
	}

	@Test
	public void aesEncodedBytesComeBackWithTheirKeyOnly() {
		byte[] plain = "wallpaper bytes 壁紙".getBytes();
		Key key = YPCryptoAES.generate("/storage/emulated/0/Android/Fenvetix/wallpaper", 256);
		YPCryptoAES.Data sealed = YPCryptoAES.encode(plain, key);
		// The file is built as ciphertext followed by IV, which Data.parse must split back into
		// its two parts.
		byte[] file = Arrays.copyOf(sealed.mData, sealed.mData.length + sealed.mIV.length);
		System.arraycopy(sealed.mIV, 0, file, sealed.mData.length, sealed.mIV.length);

		YPCryptoAES.Data read = new YPCryptoAES.Data();
		read.parse(file);
		assertArrayEquals(plain, YPCryptoAES.decode(read, key));

		YPCryptoAES.Data again = new YPCryptoAES.Data();
		again.parse(file);
		// A key generated from another string must not recover the plaintext. decode either
		// returns other bytes or throws a RuntimeException whose cause is a
		// GeneralSecurityException.
		try {
			byte[] wrong = YPCryptoAES.decode(again, YPCryptoAES.generate("/storage/emulated/0/Android/Other/wallpaper2", 256));
			assertFalse(Arrays.equals(plain, wrong));
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof java.security.GeneralSecurityException);
		}
	}
}
