// Plain stand-in for the video player library's SimpleExoPlayerViewWrapper, written from its callers in
// this project: a SurfaceView whose surface is handed to the player set with setPlayer.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SimpleExoPlayerViewWrapper extends ViewWrapper<SurfaceView> {
	private SimpleExoPlayerWrapper player;
	private SurfaceHolder registered;

	@Override
	protected SurfaceView createView(Context context) { return new SurfaceView(context); }

	public void setPlayer(SimpleExoPlayerWrapper p) {
		SurfaceHolder h = getObject().getHolder();
		if (registered != h)
			h.addCallback(new SurfaceHolder.Callback() {
				public void surfaceCreated(SurfaceHolder holder) { if (player != null) player.setDisplay(holder); }

				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

				public void surfaceDestroyed(SurfaceHolder holder) { if (player != null) player.setDisplay(null); }
			});
		registered = h;
		player = p;
		p.setDisplay(h);
	}
}
