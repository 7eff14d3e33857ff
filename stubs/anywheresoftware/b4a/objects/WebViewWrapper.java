// Stand-in for the B4A runtime's WebViewWrapper, written from its callers in this project.
// Event: <event>_overrideurl(url); a true result from the sub stops the navigation.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import anywheresoftware.b4a.BA;

public class WebViewWrapper extends ViewWrapper<WebView> {
	@Override
	protected WebView createView(Context context) {
		WebView w = new WebView(context);
		w.getSettings().setJavaScriptEnabled(true);
		return w;
	}

	@Override
	protected void attachEvents(final BA ba, final String event, final WebView v) {
		// Only overrideurl is raised in this stub; the B4A WebView also raises PageFinished.
		v.setWebViewClient(new WebViewClient() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return Boolean.TRUE.equals(ba.raiseEvent(v, event + "_overrideurl", url));
			}
		});
	}

	public void LoadHtml(String html) { getObject().loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null); }

	public void LoadUrl(String url) { getObject().loadUrl(url); }
}
