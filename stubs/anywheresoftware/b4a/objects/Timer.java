// Stand-in for the B4A runtime's Timer, written from its callers in this project: while enabled it
// raises <event>_tick on its BA every interval, on the main looper; a tick is dropped while the activity
// of its BA is paused.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;
import java.util.Locale;

public class Timer {
	private BA ba;
	private String event;
	private long interval;
	private boolean enabled;
	private final Runnable tick = new Runnable() {
		public void run() {
			if (!enabled) return;
			BA.handler.postDelayed(this, interval);
			ba.raiseEvent2(Timer.this, false, event, false);
		}
	};

	/** Sets the event and interval (ms); any running schedule stops until setEnabled(true). */
	public void Initialize(BA ba, String eventName, long interval) {
		setEnabled(false);
		this.ba = ba;
		this.event = eventName.toLowerCase(Locale.ROOT) + "_tick";
		this.interval = interval;
	}

	public void setEnabled(boolean enabled) {
		BA.handler.removeCallbacks(tick);
		this.enabled = enabled && ba != null;
		if (this.enabled) BA.handler.postDelayed(tick, interval);
	}
}
