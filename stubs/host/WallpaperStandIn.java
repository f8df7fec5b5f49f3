package host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's wallpaper service (Robolectric 4.18.1's own WallpaperManager shadow
 * needs a class that Android 15 lacks): keeps the bitmap set as wallpaper and gives no size hint.
 */
@Implements(WallpaperManager.class)
public class WallpaperStandIn {

	/** The wallpaper set last, or null. */
	public static volatile Bitmap wallpaper;

	@Implementation
	protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
		wallpaper = fullImage.copy(Bitmap.Config.ARGB_8888, false);
		// A fixed ID; Android returns the new wallpaper's ID.
		return 1;
	}

	/** No hint (documented as a value of 0 or less): the app then uses the display's size. */
	@Implementation
	protected int getDesiredMinimumWidth() {
		return 0;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return 0;
	}
}
