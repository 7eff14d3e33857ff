// Plain stand-in for the B4A YouTube stream-finder library, written from its callers in this project.
// YouTube cannot be reached here, so no streams are ever found: GetVideoInfo always reports null.
package uk.co.martinpearman.b4a.youtubestreamfinder;

import anywheresoftware.b4a.BA;

public class StreamFinder {
	private String eventName = "";

	public void Initialize(String eventPrefix) {
		eventName = eventPrefix.toLowerCase() + "_ready";
	}

	/** Raises <prefix>_ready(videoId, null) later on the main thread (no stream found). */
	public void GetVideoInfo(BA ba, String videoId) {
		ba.raiseEventFromDifferentThread(this, null, 0, eventName, false, new Object[]{videoId, null});
	}
}
