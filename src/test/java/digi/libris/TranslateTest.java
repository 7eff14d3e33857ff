/*
 * Drives the editor's two translate buttons against a local HTTP server and the clipboard.
 * openEditor stores a record with language de and opens its description, and serve points
 * s._translateurl at the server. Plain text is posted and the reply replaces the editor text. WIDE
 * text instead opens a page in the webview, and its result arrives later through the clipboard,
 * which the app polls. Every request body is kept in bodies for later checks.
 */
package digi.libris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TranslateTest extends AppTest {
	/**
	 * Text that the tests expect to take the page or app route instead of a POST.
	 */
	private static final String WIDE = "\u65e5\u672c\u8a9e\u306e\u672c";
	private HttpServer server;
	/**
	 * Synchronized because the server thread adds to it while the test thread reads it.
	 */
	private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
	private main m;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** Starts the app with the given preferences, stores a German record and opens its description in the editor. */
	private edit openEditor(boolean teleprompter, String text) throws Exception {
		m = startMain();
		// The preferences are saved and then reloaded, so the editor sees the teleprompter flag
		// and the fr languages.
		s._savepref(starter.processBA, "teleprompter", String.valueOf(teleprompter));
		s._savepref(starter.processBA, "language", "fr");
		s._savepref(starter.processBA, "readlanguage", "fr");
		s._loadprefs(starter.processBA);
		String[] item = new String[35];
		Arrays.fill(item, "");
		item[0] = "Der Zauberberg";
		// Index 13 is the record language, which button 3 sends as sl=de.
		item[13] = "de";
		dbutils._addstockitem(starter.processBA, starter.database, item);
		settle();
		ListView titles = m._listtitles.getObject();
		titles.performItemClick(titles, 0, 0);
		edit e = startNext(edit.class);
		ListView fields = e._listview2.getObject();
		fields.performItemClick(fields, 9, 9);
		settle();
		e._edt1.setText(text);
		return e;
	}

	/** A translation service on 127.0.0.1: the path /fail answers 500, any other the array form. */
	private void serve(String path) throws Exception {
		// Port 0 lets the system choose a free port, which is then put into the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			bodies.add(x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean fail = x.getRequestURI().getPath().equals("/fail");
			// On success the translation comes first in the innermost array; any other path gets
			// status 200 with this body.
			byte[] out = (fail ? "error" : "[[[\"Good day\",\"Guten Tag\",null,null,10]],null,\"de\"]").getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(fail ? 500 : 200, out.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(out);
			}
		});
		server.start();
		s._translateurl = "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static void copy(String text) {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("t", text));
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock, running the timers that fall due, without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private String result() {
		return String.valueOf(m._lblresult.getText());
	}

	@Test
	public void plainTextIsPostedAndTheTranslationFillsTheEditor() throws Exception {
		edit e = openEditor(true, "Guten Tag?");
		serve("/translate_a/single");
		assertTrue(e._transbtn3.getVisible() && e._transbtn4.getVisible());
		e._transbtn3.getObject().performClick();
		assertTrue(settleUntil(() -> e._edt1.getText().equals("Good day")));
		// Button 3 sends the record language as sl and the UI language as tl in a form body.
		assertEquals(Arrays.asList("POST client=gtx&sl=de&tl=fr&dt=t&q=Guten TagEL4XF"), bodies);
		assertEquals("", e._lblpage.getText());
	}

	@Test
	public void wideTextOpensTheTranslatePageAndTheCopiedTextReachesMain() throws Exception {
		edit e = openEditor(true, WIDE);
		copy("stale");
		e._transbtn3.getObject().performClick();
		settle();
		WebView w = e._webview8.getObject();
		assertTrue(e._webview8.getVisible());
		// The page URL carries auto as the source, fr as the target and the text itself.
		assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("/#auto/fr/" + WIDE));
		copy("Japanese book");
		settle();
		assertEquals("Japanese book", result());
	}

	@Test
	public void copiedTextGoesToTheViewerInMode5AndNothingCopiedGivesEmptyAfterTheLimit() throws Exception {
		edit e = openEditor(true, WIDE);
		e._transbtn3.getObject().performClick();
		settle();
		// In mode 5, copied text opens elxfview instead of going to main's result label.
		s._translationmode = 5;
		copy("Japanese book");
		settle();
		elxfview x = startNext(elxfview.class);
		assertEquals("Japanese book", String.valueOf(x._lbltext.getText()));

		m._lblresult.setText("old");
		e._transbtn3.getObject().performClick();
		// Ten seconds with nothing copied leave the label untouched. By twenty seconds the wait
		// has ended and the label is cleared.
		idle(10);
		assertEquals("old", result());
		idle(10);
		assertEquals("", result());
	}

	@Test
	public void teleprompterOffToastsPlainTextAndSendsWideTextToTheTranslateApp() throws Exception {
		edit e = openEditor(false, "Guten Tag");
		serve("/translate_a/single");
		e._transbtn3.getObject().performClick();
		settle();
		// With teleprompter off, plain text only produces toast string 184, and the editor text
		// stays unchanged.
		assertEquals(s._getstring(e.activityBA, 184), ShadowToast.getTextOfLatestToast());
		assertFalse(s._getstring(e.activityBA, 184).isEmpty());
		assertEquals("Guten Tag", e._edt1.getText());
		ComponentName app = new ComponentName("com.google.android.apps.translate", "t.Main");
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("http");
		// Registers an activity that handles http views in that package, so the app can hand WIDE
		// text to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, f);
		e._edt1.setText(WIDE);
		e._transbtn3.getObject().performClick();
		settle();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(app.getPackageName(), i.getPackage());
		// The text travels in the q query parameter.
		assertEquals(WIDE, i.getData().getQueryParameter("q"));
		// Neither click in this test sends a request to the server.
		assertFalse(settleUntil(() -> !bodies.isEmpty()));
	}

	@Test
	public void failedRequestLeavesTheEditorAsItWas() throws Exception {
		edit e = openEditor(true, "Guten Tag");
		serve("/fail");
		e._transbtn4.getObject().performClick();
		// The page label is cleared even when the server answers 500.
		assertTrue(settleUntil(() -> "".equals(String.valueOf(e._lblpage.getText()))));
		// Button 4 translates in the other direction, from the UI language fr into en.
		assertEquals(Arrays.asList("POST client=gtx&sl=fr&tl=en&dt=t&q=Guten Tag"), bodies);
		assertEquals("Guten Tag", e._edt1.getText());
	}

	@Test
	public void pollingStopsAtTheFirstCopiedText() throws Exception {
		edit e = openEditor(true, WIDE);
		e._transbtn3.getObject().performClick();
		settle();
		copy("first");
		idle(1);
		assertEquals("first", result());
		copy("second");
		// Polling ends at the first copied text, so a second copy within 30 seconds is ignored.
		idle(30);
		assertEquals("first", result());
	}
}
