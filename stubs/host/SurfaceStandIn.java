package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's display surface (the host's part, not the app's): Robolectric's own
 * SurfaceView holder gives no canvas. This holder draws into a Bitmap of the size set with
 * setFixedSize, and tells its callbacks surfaceCreated once the view has been laid out.
 */
@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowSurfaceView {

	/** The holder of the SurfaceView created last. */
	public static volatile Holder last;

	@RealObject SurfaceView real;

	private Holder holder;

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		if (holder == null) {
			holder = new Holder();
			last = holder;
			real.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
					if (!holder.created && r > l && b > t) {
						holder.created = true;
						for (SurfaceHolder.Callback c : new ArrayList<>(holder.callbacks)) {
							c.surfaceCreated(holder);
							c.surfaceChanged(holder, 0, r - l, b - t);
						}
					}
				}
			});
		}
		return holder;
	}

	public static class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<>();
		boolean created;
		volatile Bitmap frame;

		/** A copy of what was drawn last, or null before the first frame. */
		public synchronized Bitmap snapshot() {
			return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) {
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Canvas lockCanvas() { return lockCanvas(null); }
		/**
		 * Ignores dirty, unlike Android, which clips drawing to it.
		 */
		@Override public Canvas lockCanvas(Rect dirty) {
			Bitmap b = frame;
			return b == null ? null : new Canvas(b);
		}
		/**
		 * Posts nothing here, unlike Android, which shows the canvas.
		 */
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() {
			Bitmap b = frame;
			return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
		}
		/**
		 * Null here, unlike Android, which returns the holder's Surface.
		 */
		@Override public Surface getSurface() { return null; }
	}
}
