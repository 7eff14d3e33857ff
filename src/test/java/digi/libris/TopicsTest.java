/*
 * Exercises the topic tree, language and preference code in tp and s against the running app.
 * Records are added through dbutils._addstockitem, the topic maps are rebuilt or loaded, and the
 * results are read back from files in the rsc folder or from tp's fields. Message boxes and list
 * dialogs are answered by a runnable posted to BA.handler before the call that opens them. Every
 * test starts main first, which sets the ba that the tp and s calls receive.
 */
package digi.libris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ListViewWrapper;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;
import anywheresoftware.b4a.objects.streams.File;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class TopicsTest extends AppTest {

	/**
	 * The activity BA of the started main; set by start and passed to every tp and s call.
	 */
	private BA ba;

	private main start() {
		main m = startMain();
		ba = m.activityBA;
		return m;
	}

	/**
	 * Builds a record with the title at index 0 and the topic paths at index 1. Several paths are
	 * joined with ';'.
	 */
	private static void addItem(String title, String topics) throws Exception {
		String[] item = new String[35];
		Arrays.fill(item, "");
		item[0] = title;
		item[1] = topics;
		dbutils._addstockitem(starter.processBA, starter.database, item);
	}

	/**
	 * Reads a key/value file that the app wrote in its rsc folder.
	 */
	private static Map rsc(String name) throws Exception {
		return File.ReadMap(starter._rscdir, name);
	}

	private static boolean exists(String name) {
		return new java.io.File(starter._rscdir, name).exists();
	}

	/**
	 * Clicks a row the way the list itself would: the row view comes from the adapter, and
	 * position and id both equal the row index.
	 */
	private static void click(ListView lv, int row) {
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		settle();
	}

	/** Answers the next message box with OK and gives back its title and message. */
	private static String[] answerMessage() {
		// The array is filled only when the posted runnable runs, so callers read it after the
		// call that shows the message box.
		String[] shown = new String[2];
		BA.handler.post(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			shown[0] = String.valueOf(shadowOf(d).getTitle());
			shown[1] = String.valueOf(shadowOf(d).getMessage());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		return shown;
	}

	@Test
	public void basicMapReadsTopicListIntoTopicsAndTranslationMaps() throws Exception {
		start();
		// Deleting topicsMap makes _initopics build it again from the topic list.
		assertTrue(new java.io.File(starter._rscdir, "topicsMap").delete());
		main._fallbacksearch = true;
		s._uilanguage = "fr";
		tp._initopics(ba);
		settle();
		Map map = rsc("topicsMap");
		assertEquals(10, map.getSize());
		// Keys hold three backslash-separated levels, padded at the end. For example, Literature
		// becomes Literature\\ and Literature\Fiction becomes Literature\Fiction\. Values are the
		// tab-separated names, with the English name first.
		assertEquals("Literature\tLittérature\tЛитература\tLiteratura", map.Get("Literature\\\\"));
		assertEquals("Fiction\tFiction\tХудожественная проза\tFicción", map.Get("Literature\\Fiction\\"));
		assertEquals("Novels\tRomans\tРоманы\tNovelas", map.Get("Literature\\Fiction\\Novels"));
		// With fr, names come from column 1, which is the second tab field.
		assertEquals(1, tp.langColumn);
		assertEquals("Romans", rsc("transMap").Get("Novels"));
		// transMap maps English names to the chosen language, and untransMap maps them back.
		assertEquals("Optics", rsc("untransMap").Get("Optique"));
	}

	@Test
	public void editTopicMenuBuildsTheTreeFromTopicsMapAndStock() throws Exception {
		main m = start();
		addItem("Painting book", "Art\\Painting\\;Art\\Painting\\Portraits");
		addItem("Optics book", "Science\\Physics\\Optics");
		addItem("No topic", "");
		settle();
		assertTrue(new java.io.File(starter._rscdir, "topicsMap").delete());
		click((ListView) m._listtitles.getObject(), 0);
		edit e = startNext(edit.class);
		answerItem(2);
		click((ListView) e._listview2.getObject(), 1);
		// Row 0 of topslist is left out, and rows 1 to 4 hold the top topics sorted by name.
		assertEquals(Arrays.asList("Art", "History", "Literature", "Science"), texts((ListView) e._topslist.getObject()).subList(1, 5));
		assertTrue(exists("topicsMap"));
		// baseTopics puts Other topics first, followed by the top topics.
		assertEquals(Arrays.asList("Other topics", "Art", "History", "Literature", "Science"), tp.baseTopics.getObject());
		// childTopics maps a topic to its children joined by '#'. childPaths maps a full path,
		// without its trailing backslash, to the children in the same form.
		assertEquals("Fiction#Poetry", tp.childTopics.Get("Literature"));
		assertEquals("Fiction#Novels", tp.childPaths.Get("Literature\\Fiction"));
		assertEquals("Painting", tp.childTopics.Get("Art"));
		assertEquals("Painting", tp.childPaths.Get("Art\\Painting"));
		// topicsUsed holds each stored path as written plus its first level. For example,
		// 'Art\Painting\;Art\Painting\Portraits' yields Art, Art\Painting\ and
		// Art\Painting\Portraits. The record with no topic adds nothing.
		assertEquals(new HashSet<>(Arrays.asList("Art", "Art\\Painting\\", "Art\\Painting\\Portraits", "Science\\Physics\\Optics")),
				rsc("topicsUsed").getObject().keySet());
		assertTrue(tp.usedSaved);
	}

	@Test
	public void topicNamesFollowTheChosenLanguage() throws Exception {
		start();
		s._uilanguage = "es";
		tp._loadtopics(ba);
		settle();
		// es is column 3. After a plain load, baseTopics follows the order of the loaded list, so
		// Science comes before History.
		assertEquals(3, tp.langColumn);
		assertEquals(Arrays.asList("Other topics", "Science", "History", "Literature"), tp.baseTopics.getObject());
		// _gettopiccode turns an English name into the chosen language, and _gettopictitle turns a
		// translated name back into English.
		assertEquals("Ciencia", tp._gettopiccode(ba, "Science"));
		assertEquals("History", tp._gettopictitle(ba, "Historia"));
	}

	@Test
	public void loadingKeepsTheTranslatedRowsOfTopicsInRecords() throws Exception {
		start();
		addItem("Optics book", "Science\\Physics\\Optics");
		addItem("War book", "History");
		s._uilanguage = "fr";
		tp._loadtopics(ba);
		settle();
		// A row loaded from the records keeps all five names, with German last.
		assertEquals("Science\tSciences\tНаука\tCiencia\tWissenschaft", tp.topicsMap.Get("Science\\\\"));
		assertEquals("Sciences", tp._gettopiccode(ba, "Science"));
		assertEquals("Histoire", tp._gettopiccode(ba, "History"));
		assertEquals("Physique", tp._gettopiccode(ba, "Physics"));
	}

	@Test
	public void showTopicsListsTheSortedKeys() throws Exception {
		start();
		String[] shown = answerMessage();
		main._showtops();
		assertEquals("TopicsMap", shown[0]);
		// Keys are sorted as plain strings, so History\Antiquity\ comes before History\\ because
		// 'A' is lower than a backslash.
		assertTrue(shown[1], shown[1].startsWith("History\\Antiquity\\\nHistory\\\\\nLiterature\\Fiction\\\n"));
		assertEquals(10, shown[1].split("\n").length);
	}

	@Test
	public void addTopicPathsMarksNewPathsAndWritesTopicsUsed() throws Exception {
		start();
		tp._initopics(ba);
		tp._addtopicpaths(ba, "Music\\Jazz\\Bebop;Poetry", false);
		// With false as the last argument, usedSaved stays false even though topicsUsed has
		// already been written.
		assertFalse(tp.usedSaved);
		assertEquals(new HashSet<>(Arrays.asList("Music", "Music\\Jazz\\", "Music\\Jazz\\Bebop", "Poetry")),
				rsc("topicsUsed").getObject().keySet());
		// New paths are also linked into the tree, so Music\Jazz gets Bebop as its child.
		assertEquals("Bebop", tp.childPaths.Get("Music\\Jazz"));
		for (String p : new String[] {"Music", "Music\\Jazz", "Music\\Jazz\\Bebop", "Poetry"})
			assertTrue(p, tp.topicsMap.ContainsKey(tp._completepath(ba, p)));
		String[] shown = answerMessage();
		tp._showtopics(ba, "used");
		assertEquals("TopicsUsed", shown[0]);
		assertEquals("Music\nMusic\\Jazz\\\nMusic\\Jazz\\Bebop\nPoetry\n", shown[1]);
	}

	@Test
	public void languageIsSetAndChosenFromTheList() throws Exception {
		start();
		String[] codes = {"en", "fr", "ru", "es", "de", "xx"};
		// The codes en, fr, ru, es and de map to columns 0 to 4 in that order, and the unknown xx
		// is expected to give 4 as well.
		for (int i = 0; i < codes.length; i++) {
			s._uilanguage = codes[i];
			tp._setlanguage(ba);
			assertEquals(codes[i], Math.min(i, 4), tp.langColumn);
		}
		// The list is sorted by native name, so picking row 2 returns es.
		answerItem(2);
		assertEquals("es", tp._chooselanguage(ba, ""));
		assertEquals(Arrays.asList("Deutsch", "English", "Español", "Français", "Русский"),
				texts(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()));
		// Cancelling the list makes _chooselanguage return an empty string.
		BA.handler.post(() -> ShadowDialog.getLatestDialog().cancel());
		assertEquals("", tp._chooselanguage(ba, ""));
	}

	@Test
	public void languageFileAndPreferencesAreKeptAcrossARestart() throws Exception {
		start();
		File.WriteString(starter._rscdir, "french.lng", "digi.libris\nPour commencer\nAutres \"sujets\"");
		s._uilanguage = "fr";
		s._readlanguage = "de";
		s._langfile = starter._rscdir + "/french.lng";
		s._loadlanguagefile(ba);
		assertEquals("Autres sujets", s._getstring(ba, 2));
		// _getstringpair joins two strings with a space.
		assertEquals("Pour commencer Autres sujets", s._getstringpair(ba, 1, 2));
		// A string that the short French file lacks falls back to the same line of english.lng.
		assertEquals(File.ReadList(starter._rscdir, "english.lng").Get(150), s._getstring(ba, 150));
		s._savepref(ba, "textStyle", "SERIF");
		s._savepref(ba, "textSize", "4");
		s._savepref(ba, "downloadMode", "2");

		// The values checked after this call are expected to come back from the saved preferences
		// and the language file.
		newProcess();
		main m = start();
		assertEquals("fr", s._uilanguage);
		assertEquals("de", s._readlanguage);
		assertEquals(2, s._downloadmode);
		assertEquals("Autres sujets", s._getstring(ba, 2));
		assertEquals(4, s._textsizestep);
		tp._setuplistview(ba, m._listtitles, 0);
		TextView label = m._listtitles.getTwoLinesLayout().Label.getObject();
		assertEquals(Typeface.SERIF, label.getTypeface());
		// Size step 4 gives 14 sp, and scaledDensity turns sp into pixels.
		assertEquals(14 * label.getResources().getDisplayMetrics().scaledDensity, label.getTextSize(), 0.01);
	}

	@Test
	@Config(qualifiers = "w900dp-h1300dp")
	public void textSizeFromScreenSizeAndSansSerifStyleTheLists() throws Exception {
		main m = start();
		// On a 900 by 1300 dp screen the step is 6, and it is saved in prefs.log together with the
		// sans serif style.
		assertEquals(6, s._textsizestep);
		assertEquals("6", rsc("prefs.log").Get("textSize"));
		assertEquals("SANSSERIF", rsc("prefs.log").Get("textStyle"));
		ListViewWrapper lv = m._listinfo;
		// Expected row counts for modes 0 to 7 of _setuplistview; modes 0, 1, 6 and 7 fill no
		// rows.
		int[] rows = {0, 0, 14, 16, 4, 4, 0, 0};
		for (int mode = 0; mode < 8; mode++) {
			tp._setuplistview(ba, lv, mode);
			assertEquals("mode " + mode, rows[mode], lv.getObject().getAdapter().getCount());
		}
		tp._setuplistview(ba, lv, 2);
		assertEquals(s._getstring(ba, 133), texts(lv.getObject()).get(0));
		TextView first = (TextView) ((android.view.ViewGroup) lv.getObject().getAdapter().getView(0, null, lv.getObject())).getChildAt(0);
		assertEquals(Typeface.SANS_SERIF, first.getTypeface());
		// Step 6 gives 16 sp, compared with 14 sp for step 4.
		assertEquals(16 * first.getResources().getDisplayMetrics().scaledDensity, first.getTextSize(), 0.01);
	}

	@Test
	public void thumbnailNameAndResizedBitmap() throws Exception {
		start();
		// The extension, spaces, '-' and '.' are dropped, leaving AVeryLongDocumentTitlev2. A name
		// that long keeps its first 8 and last 6 characters, while Short is kept whole.
		assertEquals("AVeryLonitlev2.png", tp._thumbnailname(ba, "A Very Long-Document Title.v2.pdf"));
		assertEquals("Short.png", tp._thumbnailname(ba, "Short.jpg"));
		CanvasWrapper.BitmapWrapper b = new CanvasWrapper.BitmapWrapper();
		b.setObject(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		// The aspect ratio is not kept: 100 by 50 becomes exactly 20 by 30.
		Bitmap r = tp._resizebitmap(ba, b, 20, 30).getObject();
		assertEquals(20, r.getWidth());
		assertEquals(30, r.getHeight());
	}

	@Test
	public void topicListWithMissingLanguagesShortRowsAndDuplicates() throws Exception {
		start();
		tp._initopics(ba);
		tp.topicsMap.Initialize();
		s._linebreak = "\r";
		s._uilanguage = "fr";
		// The first row names the languages, and a leading backslash makes a child of the last top
		// topic. Missing columns are filled with the English name, a repeated path keeps its first
		// row, and a row without tabs is stored as it is.
		starter._readtopics("Topics\tFrançais\nArt\tArt fr\n\\Painting\tPeinture\n\\Painting\tDoublon\nMusic\n");
		Map map = rsc("topicsMap");
		assertEquals("Art\tArt fr\tArt\tArt", map.Get("Art\\\\"));
		assertEquals("Painting\tPeinture\tPainting\tPainting", map.Get("Art\\Painting\\"));
		assertEquals("Music", map.Get("Music\\\\"));
		// _readtopics does not write transMap.
		assertFalse(exists("transMap"));

		tp._loadtopics(ba);
		settle();
		assertEquals("Art fr", tp._gettopiccode(ba, "Art"));
		assertEquals("Peinture", tp._gettopiccode(ba, "Painting"));
		// Music has no translation, so its code stays English.
		assertEquals("Music", tp._gettopiccode(ba, "Music"));
		assertEquals(1, tp.langColumn);
	}

	@Test
	public void missingPreferencesFileGivesDefaults() throws Exception {
		start();
		Map prefs = rsc("prefs.log");
		// First-start defaults are size step 1, download mode 0 and sans serif.
		assertEquals("1", prefs.Get("textSize"));
		assertEquals("0", prefs.Get("downloadMode"));
		assertEquals(Typeface.SANS_SERIF, s._fonttypeface.getObject());
		assertTrue(new java.io.File(starter._rscdir, "prefs.log").delete());
		s._uilanguage = "fr";
		s._langfile = "";
		// With prefs.log gone and no language file set, _loadprefs writes English defaults even
		// though fr was set just before.
		s._loadprefs(ba);
		prefs = rsc("prefs.log");
		assertEquals("en", prefs.Get("language"));
		assertEquals(starter._rscdir + "/english.lng", prefs.Get("langfile"));
		assertEquals("0", prefs.Get("downloadMode"));
		assertEquals("Other topics", s._getstring(ba, 2));
	}
}
