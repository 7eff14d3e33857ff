// Stand-in for the B4A HTTP library's job class, written from its callers in this project: one HTTP request
// over HttpURLConnection on a worker thread; when it ends, event "jobdone" (the job as sender and argument)
// is raised on the main thread through the BA given to _initialize, reaching the module's _jobdone or a
// Wait For on the job.
package anywheresoftware.b4a.samples.httputils2;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.streams.File;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class httpjob {
	private BA ba;
	public boolean _success = false;
	private byte[] body;

	/** jobName and target are not needed: the event goes through ba, the target module's BA. */
	public String _initialize(BA ba, String jobName, Object target) {
		this.ba = ba;
		return "";
	}

	public String _download(String url) {
		send(url, null);
		return "";
	}

	public String _poststring(String url, String text) {
		send(url, text.getBytes(StandardCharsets.UTF_8));
		return "";
	}

	/** The response body as UTF-8 text ("" when there is none). */
	public String _getstring() {
		return body == null ? "" : new String(body, StandardCharsets.UTF_8);
	}

	/** The response body as a stream. */
	public File.InputStreamWrapper _getinputstream() {
		File.InputStreamWrapper in = new File.InputStreamWrapper();
		in.setObject(new java.io.ByteArrayInputStream(body == null ? new byte[0] : body));
		return in;
	}

	public String _release() {
		body = null;
		return "";
	}

	private void send(String url, byte[] post) {
		new Thread(() -> {
			boolean ok = false;
			byte[] data = null;
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setConnectTimeout(30000);
				c.setReadTimeout(30000);
				if (post != null) {
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = c.getOutputStream()) {
						out.write(post);
					}
				}
				boolean is2xx = c.getResponseCode() / 100 == 2;
				try (InputStream in = is2xx ? c.getInputStream() : c.getErrorStream()) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[8192];
					for (int n; in != null && (n = in.read(b)) > 0; ) buf.write(b, 0, n);
					data = buf.toByteArray();
				}
				c.disconnect();
				ok = is2xx;
			} catch (Exception e) {
				Common.Log("httpjob " + url + ": " + e);
			}
			_success = ok;
			body = data;
			ba.raiseEventFromDifferentThread(this, null, 0, "jobdone", false, new Object[]{this});
		}).start();
	}
}
