// Plain stand-in for the stream-finder library's video description, written from its callers in this
// project: a data holder (the stand-in StreamFinder never makes one, as it finds no streams).
package uk.co.martinpearman.b4a.youtubestreamfinder;

import anywheresoftware.b4a.objects.collections.Map;

public class VideoInfo {
	private final String title;
	private final Map streams;

	/** streams: an initialized Map whose values are StreamInfo, the best playable first. */
	public VideoInfo(String title, Map streams) {
		this.title = title;
		this.streams = streams;
	}

	public String getTitle() {
		return title;
	}

	public Map getStreams() {
		return streams;
	}

	@Override
	public String toString() {
		return "VideoInfo " + title + ", " + streams.getSize() + " streams";
	}
}
