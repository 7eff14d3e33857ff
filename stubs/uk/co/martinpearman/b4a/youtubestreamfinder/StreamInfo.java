// Plain stand-in for the stream-finder library's stream description, written from its callers in this
// project: a data holder.
package uk.co.martinpearman.b4a.youtubestreamfinder;

public class StreamInfo {
	private String streamUrl = "";
	private int width, height;

	public StreamInfo() {
	}

	/** streamUrl URL-encoded (the caller decodes it). */
	public StreamInfo(String streamUrl, int width, int height) {
		this.streamUrl = streamUrl;
		this.width = width;
		this.height = height;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return "StreamInfo " + width + "x" + height + " " + streamUrl;
	}
}
