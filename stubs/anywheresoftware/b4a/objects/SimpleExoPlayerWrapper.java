// Plain stand-in for the video player library's SimpleExoPlayerWrapper, written from its callers in
// this project, over android.media.MediaPlayer. Play before the player is prepared starts playback once
// it is; every call is safe on a player that is not initialized, not prepared or released.
// Events: <event>_complete (end of the media), <event>_error(message).
package anywheresoftware.b4a.objects;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import anywheresoftware.b4a.BA;
import java.io.IOException;
import java.util.Locale;

public class SimpleExoPlayerWrapper {
	private BA ba;
	private String event;
	private MediaPlayer mp;
	private boolean prepared, playWhenReady;
	private float volume = 1f;
	private SurfaceHolder display;

	public void Initialize(BA ba, String eventName) {
		Release();
		this.ba = ba;
		this.event = eventName.toLowerCase(Locale.ROOT);
	}

	/** An http(s) or file URI, or a bare file path. */
	public Object CreateUriSource(String uri) {
		return uri.startsWith("/") ? Uri.fromFile(new java.io.File(uri)) : Uri.parse(uri);
	}

	/** Loads the source; throws at once when the source cannot be set. */
	public void Prepare(Object source) throws IOException {
		Release();
		final MediaPlayer p = new MediaPlayer();
		mp = p;
		p.setOnPreparedListener(m -> {
			if (m != mp) return;
			prepared = true;
			m.setVolume(volume, volume);
			if (playWhenReady) m.start();
		});
		p.setOnCompletionListener(m -> {
			if (m == mp && ba != null) ba.raiseEvent(this, event + "_complete");
		});
		p.setOnErrorListener((m, what, extra) -> {
			if (m == mp && ba != null) ba.raiseEvent(this, event + "_error", "MediaPlayer error " + what + " (" + extra + ")");
			return true;
		});
		try {
			p.setDataSource(ba == null ? BA.applicationContext : BA.findContext(ba), (Uri) source);
			attach();
			p.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Release();
			throw e;
		}
	}

	public void Play() {
		playWhenReady = true;
		if (prepared && !mp.isPlaying()) mp.start();
	}

	public void Pause() {
		playWhenReady = false;
		if (prepared && mp.isPlaying()) mp.pause();
	}

	public void Release() {
		if (mp != null) mp.release();
		mp = null;
		prepared = playWhenReady = false;
	}

	/** The position in ms; 0 before the media is prepared and after Release. */
	public long getPosition() { return prepared ? mp.getCurrentPosition() : 0L; }

	public void setPosition(long ms) { if (prepared) mp.seekTo((int) ms); }

	public void setVolume(float volume) {
		this.volume = volume;
		if (mp != null) mp.setVolume(volume, volume);
	}

	/** Called by SimpleExoPlayerViewWrapper: the surface to draw on (used once valid), or null when it is gone. */
	void setDisplay(SurfaceHolder holder) {
		display = holder;
		if (holder == null && mp != null) mp.setDisplay(null);
		attach();
	}

	private void attach() {
		if (mp != null && display != null && display.getSurface() != null && display.getSurface().isValid())
			mp.setDisplay(display);
	}
}
