/*
 * Tests dbutils against the app's own database after a full start of main. They cover rows
 * rendered as HTML, JSON maps, list and spinner rows, memory tables and single-row maps, table
 * creation and versioning, inserts and updates from maps, updates from the item field array, and
 * the database location lookup. Each test seeds Stock through start and checks the table
 * afterwards with stock() or single-value queries.
 */
package digi.libris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Spinner;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ListViewWrapper;
import anywheresoftware.b4a.objects.SpinnerWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.sql.SQL;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DbUtilsTest extends AppTest {
	/**
	 * Title and author ordered by title, the query most tests list.
	 */
	private static final String TA = "SELECT title, author FROM Stock ORDER BY title";
	private main m;
	private BA ba;
	private SQL db;

	/** Starts the app and puts rows (title, author, date) into Stock. */
	private void start(String... rows) {
		m = startMain();
		ba = m.activityBA;
		db = starter.database;
		// The rows are read three at a time as title, author and date.
		for (int i = 0; i < rows.length; i += 3)
			db.ExecNonQuery2("INSERT INTO Stock (title, author, date) VALUES (?, ?, ?)", list(rows[i], rows[i + 1], rows[i + 2]));
	}

	private static List list(Object... items) {
		List l = new List();
		l.Initialize();
		for (Object o : items) l.Add(o);
		return l;
	}

	private static Map map(Object... kv) {
		Map mp = new Map();
		mp.Initialize();
		for (int i = 0; i < kv.length; i += 2) mp.Put(kv[i], kv[i + 1]);
		return mp;
	}

	private String q(String sql) {
		return db.ExecQuerySingleResult(sql);
	}

	/** Stock as "title/author/date;..." by title. */
	private String stock() {
		// A missing author or date shows as empty, so a row with only a title reads Emma//.
		return q("SELECT group_concat(title || '/' || ifnull(author, '') || '/' || ifnull(date, ''), ';') FROM (SELECT * FROM Stock ORDER BY title)");
	}

	@Test
	public void executeHtmlGivesOneRowPerResultWithCellLinks() throws Exception {
		start("Emma", "Austen", "1815", "Ulysses", "Joyce", "1922");
		String html = dbutils._executehtml(ba, db, TA, null, 0, true);
		assertEquals(3, html.split("http://0\\.").length);
		assertTrue(html, html.contains("http://0.0Emma") && html.contains("http://1.1Joyce"));
		// The false last argument leaves out the links, and the ? is bound to Joyce from the
		// string array.
		String one = dbutils._executehtml(ba, db, "SELECT title FROM Stock WHERE author = ?", new String[] {"Joyce"}, 0, false);
		assertTrue(one, one.contains("Ulysses") && !one.contains("Emma") && !one.contains("http://"));
	}

	@Test
	public void executeJsonListsTypedMaps() throws Exception {
		start("Emma", "Austen", "1815", "Ulysses", "Joyce", "1922");
		// The type names are hidden strings that stay as the code has them, so each type matches the first case.
		Map root = dbutils._executejson(ba, db, "SELECT title, date FROM Stock ORDER BY title", null, 1,
				list(dbutils._db_text, dbutils._db_integer));
		java.util.List<?> rows = (java.util.List<?>) root.Get("root");
		assertEquals(1, rows.size());
		java.util.Map<?, ?> r = (java.util.Map<?, ?>) rows.get(0);
		assertEquals("Emma", r.get("title"));
		assertEquals("1815", r.get("date"));
	}

	@Test
	public void executeListViewFillsOneAndTwoLines() throws Exception {
		start("Emma", "Austen", "1815", "Ulysses", "Joyce", "1922");
		// With true each row has two lines, title above author, and the titles are stored in
		// selectedTitles.
		dbutils._executelistview(ba, db, TA, null, 0, m._listtitles, true);
		assertEquals(Arrays.asList("Emma", "Austen", "Ulysses", "Joyce"), texts(m._listtitles.getObject()));
		assertEquals(2, dbutils.selectedTitles.getSize());
		ListViewWrapper lv = new ListViewWrapper();
		lv.Initialize(ba, "lv");
		// With false each row shows one line, the author here, while the adapter item still holds
		// the whole row as a String array.
		dbutils._executelistview(ba, db, TA, null, 0, lv, false);
		assertEquals(Arrays.asList("Austen", "Joyce"), texts(lv.getObject()));
		assertEquals("Ulysses", ((String[]) lv.getObject().getAdapter().getItem(1))[0]);
	}

	@Test
	public void executeMapGivesFirstRowOrUninitializedMap() throws Exception {
		start("Emma", "Austen", "1815");
		// Column names come back lower-cased, so Title and Author are read as title and author.
		Map r = dbutils._executemap(ba, db, "SELECT Title, Author FROM Stock WHERE date = ?", new String[] {"1815"});
		assertEquals("Emma", r.Get("title"));
		assertEquals("Austen", r.Get("author"));
		// When no row matches, the map is never initialized rather than being empty.
		assertFalse(dbutils._executemap(ba, db, "SELECT * FROM Stock WHERE date = '1900'", null).IsInitialized());
	}

	@Test
	public void executeMemoryTableAndSpinner() throws Exception {
		start("Emma", "Austen", "1815", "Ulysses", "Joyce", "1922");
		List t = dbutils._executememorytable(ba, db, TA, null, 0);
		assertEquals(2, t.getSize());
		// Each row is a String array in column order.
		assertEquals(Arrays.asList("Ulysses", "Joyce"), Arrays.asList((String[]) t.Get(1)));
		SpinnerWrapper sp = new SpinnerWrapper();
		sp.Initialize(ba, "sp");
		dbutils._executespinner(ba, db, "SELECT author FROM Stock ORDER BY author DESC", null, 0, sp);
		Spinner v = sp.getObject();
		assertEquals(2, v.getCount());
		assertEquals("Joyce", v.getItemAtPosition(0));
		// A query with no rows empties the spinner it filled before.
		dbutils._executespinner(ba, db, "SELECT author FROM Stock WHERE title = 'Nobody'", null, 0, sp);
		assertEquals(0, v.getCount());
	}

	@Test
	public void createAndDropTableWithKey() throws Exception {
		start();
		// The key column is stored in the schema as INTEGER PRIMARY KEY.
		dbutils._createtable(ba, db, "Loans", map("id", "INTEGER", "who", "TEXT"), "id");
		assertTrue(q("SELECT sql FROM sqlite_master WHERE name = 'Loans'").contains("[id] INTEGER PRIMARY KEY"));
		dbutils._droptable(ba, db, "Loans");
		assertEquals("0", q("SELECT count(*) FROM sqlite_master WHERE name = 'Loans'"));
	}

	@Test
	public void dbVersionStartsAtOneAndIsSet() throws Exception {
		start();
		// A database with no version yet reports 1 and records that value in DBVersion.
		assertEquals(1, dbutils._getdbversion(ba, db));
		assertEquals("1", q("SELECT version FROM DBVersion"));
		dbutils._setdbversion(ba, db, 4);
		assertEquals(4, dbutils._getdbversion(ba, db));
	}

	@Test
	public void insertMapsAddsAllRows() throws Exception {
		start();
		// Columns a map leaves out stay NULL, and stock() shows them as empty.
		dbutils._insertmaps(ba, db, "Stock", list(map("title", "Emma", "author", "Austen").getObject(),
				map("title", "Ulysses", "date", "1922").getObject()));
		assertEquals("Emma/Austen/;Ulysses//1922", stock());
	}

	@Test
	public void failingMapRollsBackAllAndShowsToast() throws Exception {
		start("Emma", "Austen", "1815");
		// The second map names a column Stock lacks, so the whole batch is rolled back, Ulysses
		// included, and the toast carries the database error.
		dbutils._insertmaps(ba, db, "Stock", list(map("title", "Ulysses").getObject(), map("nosuch", "x").getObject()));
		assertEquals("Emma/Austen/1815", stock());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("nosuch"));
	}

	@Test
	public void updateRecordAndRecord2WithWhereMaps() throws Exception {
		start("Emma", "Austen", "1815", "Ulysses", "Joyce", "1922");
		// Sets one field on the rows picked by the where map, which only Emma fits.
		dbutils._updaterecord(ba, db, "Stock", "author", "J. Austen", map("title", "Emma", "date", "1815"));
		// With 1 as the last argument, the test expects date and language to be written while type
		// stays empty.
		dbutils._updaterecord2(ba, db, "Stock", map("date", "1918", "language", "en", "type", "x"), map("author", "Joyce"), 1);
		assertEquals("Emma/J. Austen/1815;Ulysses/Joyce/1918", stock());
		assertEquals("en|", q("SELECT language || '|' || ifnull(type, '') FROM Stock WHERE title = 'Ulysses'"));
	}

	@Test
	public void updateFromArraysUsesItemFieldsOrProviderValues() throws Exception {
		start("Emma", "Austen", "1815");
		// Index 0 holds the title, 5 the author and 34 the favourite flag; the test expects the
		// date to end empty, since its slot holds no value.
		s._itemfields[0] = "Emma";
		s._itemfields[5] = "Jane Austen";
		s._itemfields[34] = "1";
		dbutils._updatefromarrays(ba, db, "Stock", "title", "Emma", 34);
		assertEquals("Emma/Jane Austen/", stock());
		assertEquals("1", q("SELECT ifavori FROM Stock"));
		db.ExecNonQuery("INSERT INTO Provider (ProviderShort, ProviderTopic, ProviderName) VALUES ('DEMOTEST', 'keep', 'old')");
		// For Provider, the name and download columns come from the update, while ProviderTopic
		// keeps its earlier value.
		dbutils._updatefromarrays(ba, db, "Provider", "ProviderShort", "DEMOTEST", 4);
		assertEquals("keep|Demo Provider/Demo City|http://www.library-demo.example/TestBlock/library_base.elxf",
				q("SELECT ProviderTopic || '|' || ProviderName || '|' || ProviderDownload FROM Provider"));
	}

	@Test
	public void dbLocationIsTheFolderHoldingTheFile() throws Exception {
		start();
		// With external storage removed, a file that exists in rootDir is found there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		new SQL().Initialize(starter.rootDir, "lib.db", true);
		assertEquals(starter.rootDir, dbutils._getdblocation(ba, "lib.db"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted, the test expects the default external folder and the file to exist
		// there afterwards.
		String dir = dbutils._getdblocation(ba, "languages.lst");
		assertEquals(File.getDirDefaultExternal(), dir);
		assertTrue(File.Exists(dir, "languages.lst"));
	}

	@Test
	public void queriesWithNoRows() throws Exception {
		start("Emma", "Austen", "1815");
		String none = "SELECT title, author FROM Stock WHERE title = 'Nobody'";
		// No rows gives an uninitialized table, an empty JSON root list and HTML without links.
		assertFalse(dbutils._executememorytable(ba, db, none, null, 0).IsInitialized());
		assertEquals(0, ((java.util.List<?>) dbutils._executejson(ba, db, none, null, 0, list("", "")).Get("root")).size());
		assertFalse(dbutils._executehtml(ba, db, none, null, 0, true).contains("http://"));
		dbutils._executelistview(ba, db, TA, null, 0, m._listtitles, true);
		// Filling again with no rows clears the rows left by the first fill.
		dbutils._executelistview(ba, db, none, null, 0, m._listtitles, true);
		assertEquals(0, m._listtitles.getObject().getAdapter().getCount());
	}
}
