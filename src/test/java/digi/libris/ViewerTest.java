/*
 * Robolectric tests that play an .mp4 through ShadowMediaPlayer with .vtxt subtitle files and
 * check the launched activity. open() writes an empty film file and the subtitle files into the
 * downloads folder, registers the film's length for that exact Uri, captures the shadow player as
 * it is created, sets the item's fields and launches the next activity. Each test then clicks
 * views, or lets settle() run the timers, and checks player state, reader text, visibility,
 * widths, toasts and saved prefs. provider() adds a local HTTP server for the download tests, and
 * stopServer() stops it after every test. The fields m, mp, viewer and server are shared by the
 * helpers and the tests, so mp and viewer are only valid after open().
 */
package digi.libris;

import static org.junit.Assert.*;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.streams.File;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ViewerTest extends AppTest {

	private main m;
	private ShadowMediaPlayer mp;
	private ActivityController<vi> viewer;
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** Starts main, writes film.mp4 (playable for ms) and the given subtitle files (name, text, ...), opens it as edit's View button does. */
	private vi open(int ms, String... vtxt) throws Exception {
		// m is kept, so a second open() in one test reuses the same main instead of starting
		// another.
		if (m == null) m = startMain();
		String url = "file:///" + starter._downloadsdir + "/film.mp4";
		// The file only has to exist: the player's length comes from the MediaInfo registered for
		// url below, so the Uri opened at _openitem must be the same string.
		File.WriteString(starter._downloadsdir, "film.mp4", "");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
				new ShadowMediaPlayer.MediaInfo(ms, 0));
		// mp is set only when a player is created, so it is read after open() returns and points
		// at the newest player when open() runs twice.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> mp = shadow);
		// Arguments come in name/text pairs; open(20000) writes no file, and an odd count throws
		// ArrayIndexOutOfBoundsException at vtxt[i + 1].
		for (int i = 0; i < vtxt.length; i += 2)
			File.WriteString(starter._downloadsdir, vtxt[i], vtxt[i + 1]);
		s._resetitemfields(null);
		// languageListDownloadsMissingSubtitles expects the language dialog to list exactly these
		// three, as "en  English,fr  Français,de  Deutsch".
		s._itemfields[13] = "en English;fr Français;de Deutsch";
		s._itemfields[15] = "vtxt:film_en.vtxt";
		s._openitem(m.activityBA, ".mp4", url);
		settle();
		viewer = launchNext(vi.class);
		settle();
		return viewer.get();
	}

	/** Pauses and ends the finishing viewer as Android does, then runs its timers for three seconds. */
	private void closeFinished() {
		assertTrue(viewer.get().isFinishing());
		viewer.pause().stop().destroy();
		for (int i = 0; i < 3; i++) settle();
	}

	private static String reader(vi v) {
		// The reader's lines joined with "|", so two shown cues read "Hello|World".
		return String.join("|", texts((View) v._scrollview.getObject()));
	}

	private static boolean shown(Object wrapper) {
		// Only VISIBLE counts; INVISIBLE and GONE both give false.
		return ((View) ((AbsObjectWrapper<?>) wrapper).getObject()).getVisibility() == View.VISIBLE;
	}

	/** A provider on 127.0.0.1 that serves film_fr.vtxt only; the item's provider address points at it. */
	private void provider() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back into the provider
		// address below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/subs/", ex -> {
			byte[] b = "film\n1\tBonjour\n".getBytes(StandardCharsets.UTF_8);
			// Only this exact path is served, so a request for film_de.vtxt gets 404 and
			// failedDownloadLeavesNoFile sees the failure.
			boolean ok = ex.getRequestURI().getPath().equals("/subs/film_fr.vtxt");
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(ok ? 200 : 404, ok ? b.length : -1);
			if (ok) ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		s._itemfields[29] = "Provider#http://127.0.0.1:" + server.getAddress().getPort() + "/subs";
		s._teleprompter = true;
	}

	@Test
	public void playsWithTimedSubtitles() throws Exception {
		vi v = open(20000, "film_en.vtxt", "film\n1\tHello\n6\tWorld\n");
		assertTrue(s._vieweropen);
		assertEquals(State.STARTED, mp.getState());
		// Cue 1 is expected at once; cue 6 only after the five settle() rounds below.
		assertEquals("Hello", reader(v));
		assertEquals("\uF09Een", v._btnlang.getText());
		assertTrue(shown(v._reader1) && shown(v._btnlang));
		for (int i = 0; i < 5; i++) settle();
		assertEquals("Hello|World", reader(v));
		assertFalse(ShadowToast.showedToast("sync timed"));
	}

	@Test
	public void readerOutsideSidesAndVolume() throws Exception {
		vi v = open(20000, "film_en.vtxt", "film\n1\tHello\n");
		View player = (View) v._simpleexoplayerview1.getObject();
		int full = Common.PerXToCurrent(100, v.activityBA), right = Common.PerXToCurrent(68, v.activityBA);
		// The first click is expected to hide the reader and the language button; the second shows
		// it outside the film, narrowing the player to 68% of the width and saving
		// readOutside=true.
		v._reader1.getObject().performClick();
		settle();
		assertFalse(shown(v._scrollview) || shown(v._reader) || shown(v._btnlang));
		v._reader1.getObject().performClick();
		settle();
		assertTrue(shown(v._scrollview) && shown(v._btnoutside));
		assertEquals(right, player.getWidth());
		assertEquals("true", File.ReadMap(starter._rscdir, "prefs.log").Get("readOutside"));
		v._btnoutside.getObject().performClick();
		settle();
		assertEquals(full, player.getWidth());
		assertEquals("false", File.ReadMap(starter._rscdir, "prefs.log").Get("readOutside"));
		v._btnrleft.getObject().performClick();
		assertEquals(0, v._reader.getLeft());
		assertEquals(0, v._scrollview.getLeft());
		v._btnrright.getObject().performClick();
		assertEquals(right, v._reader.getLeft());
		assertTrue(shown(v._btnrleft) && !shown(v._btnrright));
		// Three clicks are expected to step the volume through 0.5, 0 and back to 1.
		float[] volumes = new float[3];
		for (int i = 0; i < 3; i++) {
			v._btnvolume.getObject().performClick();
			volumes[i] = mp.getLeftVolume();
		}
		assertArrayEquals(new float[] {0.5f, 0f, 1f}, volumes, 0f);
		// Outside is turned back on before stopping, so the reopened viewer must restore the 68%
		// width from prefs.log.
		v._btnoutside.getObject().performClick();
		v._btnstop.getObject().performClick();
		v = open(20000, "film_en.vtxt", "film\n1\tHello\n");
		assertEquals(right, v._simpleexoplayerview1.getWidth());
	}

	@Test
	public void languageListDownloadsMissingSubtitles() throws Exception {
		vi v = open(20000, "film_en.vtxt", "film\n1\tHello\n");
		provider();
		// With rows en, fr, de, answer 1 is expected to end on fr, as the asserts below check;
		// answer 2 in failedDownloadLeavesNoFile lands on de, which the server refuses.
		ArrayList<String> rows = answer(1);
		v._btnlang.getObject().performClick();
		// The download runs over real HTTP, so the test polls until the file appears, then settles
		// twice more before reading the reloaded reader.
		assertTrue(settleUntil(() -> File.Exists(starter._downloadsdir, "film_fr.vtxt")));
		settle();
		settle();
		assertTrue(rows.toString(), String.join(",", rows).contains("en  English,fr  Français,de  Deutsch"));
		assertEquals("Bonjour", reader(v));
		assertEquals("\uF09Efr", v._btnlang.getText());
		assertEquals("fr", s._prefs.Get("promptlanguage"));
	}

	@Test
	public void youTubeAddressReportsNoStreams() throws Exception {
		m = startMain();
		ArrayList<String> msg = answer(-1);
		// s._openitem does this for a video item (it would also fetch the address itself, from outside)
		Common.CallSubDelayed2(m.activityBA, vi.class, "showFilm", "https://www.youtube.com/watch?v=abc123");
		settle();
		startNext(vi.class);
		settle();
		assertTrue(msg.toString(), msg.contains("Failed to find streams for this video abc123"));
	}

	@Test
	public void stopCompletionAndBackCloseTheViewer() throws Exception {
		vi v = open(20000, "film_en.vtxt", "film\n1\tHello\n");
		// A row added while the viewer is open; after stop the title list is expected to show it,
		// so closing must reload the list.
		starter.database.ExecNonQuery("INSERT INTO Stock (title, author) VALUES ('Added while viewing', 'X')");
		v._btnstop.getObject().performClick();
		settle();
		assertTrue(v.isFinishing());
		assertEquals(State.END, mp.getState());
		assertFalse(s._vieweropen);
		assertTrue(texts((View) m._listtitles.getObject()).contains("Added while viewing"));

		// The film lasts 2500 ms and the cue at 60 is never reached, so the two settles let
		// playback complete, and completion alone must finish the viewer.
		v = open(2500, "film_en.vtxt", "film\n1\tHello\n60\tEnd\n");
		settle();
		settle();
		closeFinished();
		assertEquals(State.END, mp.getState());

		v = open(20000, "film_en.vtxt", "film\n1\tHello\n60\tEnd\n");
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		closeFinished();
		assertEquals(State.END, mp.getState());
		assertFalse(s._vieweropen);
	}

	@Test
	public void switchKeyMovesTheReaderToTheLeft() throws Exception {
		// Before the -3 cue the reader is expected at 68% of the width, and after three settles at
		// 0, with the cue's text shown.
		vi v = open(20000, "film_en.vtxt", "film\n1\tHello\n-3\tLeft\n5\tEnd\n");
		assertEquals(Common.PerXToCurrent(68, v.activityBA), v._reader.getLeft());
		for (int i = 0; i < 3; i++) settle();
		assertEquals("Hello|Left", reader(v));
		assertEquals(0, v._reader.getLeft());
	}

	@Test
	public void missingSubtitleFilePlaysWithoutReader() throws Exception {
		vi v = open(20000);
		assertEquals(State.STARTED, mp.getState());
		// A position above 0 shows playback went on although film_en.vtxt does not exist.
		assertTrue(vi._player.getPosition() > 0);
		assertFalse(shown(v._reader1) || shown(v._btnlang) || shown(v._reader));
	}

	@Test
	public void failedDownloadLeavesNoFile() throws Exception {
		vi v = open(20000, "film_en.vtxt", "film\n1\tHello\n");
		provider();
		// The expected toast comes from the app's own string lookup, not from text spelled here.
		String sorry = s._getstring(m.activityBA, 184);
		answer(2);
		v._btnlang.getObject().performClick();
		assertTrue(settleUntil(() -> sorry.equals(ShadowToast.getTextOfLatestToast())));
		// A refused download must leave no film_de.vtxt behind and keep the button on en.
		assertFalse(File.Exists(starter._downloadsdir, "film_de.vtxt"));
		assertEquals("\uF09Een", v._btnlang.getText());
	}
}
