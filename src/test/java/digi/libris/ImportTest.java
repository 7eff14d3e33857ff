/*
 * These Robolectric tests cover how files and media reach the library: s._openitem hands files to
 * viewer apps, in-app screens or a download, metadata from XMP packets, catalogue blocks, .dmeta
 * and .epub archives and MediaStore rows is parsed into s._itemfields and main's info list, and
 * items are stored in Stock with their attachments moved into place. Static builders write the
 * fixtures: xmp wraps a Dublin Core fragment with a created date and a topic, pdf embeds that
 * packet in a metadata stream, zip writes name/text pairs. Tests call start() first so m and ba
 * point at the running main activity, then check the info list, the item fields, the Stock table
 * or the next started activity.
 */
package digi.libris;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ImageView;

import anywheresoftware.b4a.BA;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ImportTest extends AppTest {

	/**
	 * Title and creator sit inside rdf:Alt and rdf:Seq containers, the shape XMP uses for these
	 * properties.
	 */
	static final String DC = "<dc:title>\n<rdf:Alt>\n<rdf:li xml:lang=\"x-default\">Moby Dick</rdf:li>\n</rdf:Alt>\n</dc:title>\n"
			+ "<dc:creator>\n<rdf:Seq>\n<rdf:li>Herman Melville</rdf:li>\n</rdf:Seq>\n</dc:creator>\n";

	private main m;
	private BA ba;

	private void start() {
		m = startMain();
		ba = m.activityBA;
	}

	static String xmp(String dc) {
		// The packet also carries a created date and the topic "Science#Physics", which parsing
		// shows as the backslash path "Science\Physics".
		return "<?xpacket begin=''?>\n<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n<rdf:RDF>\n"
				+ "<rdf:Description xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n" + dc + "</rdf:Description>\n"
				+ "<rdf:Description xmlns:dcterms=\"http://purl.org/dc/terms/\">\n<dcterms:created>2020-01-01</dcterms:created>\n</rdf:Description>\n"
				+ "<rdf:Description xmlns:pdfx=\"http://ns.adobe.com/pdfx/1.3/\">\n<pdfx:topic>Science#Physics</pdfx:topic>\n</rdf:Description>\n"
				+ "</rdf:RDF>\n</x:xmpmeta>\n<?xpacket end='w'?>";
	}

	static String pdf(String packet) {
		// Only the metadata stream is given, not a full PDF structure; the tests show the packet
		// is still found and read from this text.
		return "%PDF-1.4\n1 0 obj\n<< /Type /Metadata >>\nstream\n" + packet + "\nendstream\nendobj\n%%EOF\n";
	}

	static File put(String dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// Creates missing parent folders so names below subfolders can be written directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(UTF_8));
		return f;
	}

	/** A zip of (entry name, text) pairs; returns its path. */
	static String zip(String dir, String name, String... entries) throws Exception {
		File f = new File(dir, name);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			// Entries come as name/text pairs; an odd count throws ArrayIndexOutOfBoundsException
			// at entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry(entries[i]));
				z.write(entries[i + 1].getBytes(UTF_8));
				z.closeEntry();
			}
		}
		return f.getPath();
	}

	static void png(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank bitmap of the given size, so tests can tell which image is shown by its
			// width or height.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void remove(File f) {
		// listFiles gives null for a plain file or a missing path, so children are deleted first
		// and File.delete can then remove the emptied folder.
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++)
			remove(in[i]);
		f.delete();
	}

	static String cache() {
		return RuntimeEnvironment.getApplication().getCacheDir().getPath();
	}

	List<String> lines() {
		return texts((View) m._listinfo.getObject());
	}

	Bitmap rowIcon() {
		android.widget.ListView lv = (android.widget.ListView) m._listinfo.getObject();
		// The icon is taken as the first child of row 0's view, so the row layout must put its
		// ImageView first.
		return shown((ImageView) ((android.view.ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0));
	}

	static Bitmap shown(ImageView v) {
		// Null when nothing is shown; any drawable other than a BitmapDrawable throws
		// ClassCastException.
		return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	static String stock(String title, String col) throws Exception {
		try (Cursor c = starter.database.ExecQuery2("SELECT " + col + " FROM Stock WHERE title = ?", new String[] {title})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static int count() throws Exception {
		return Integer.parseInt(starter.database.ExecQuerySingleResult("SELECT count(*) FROM Stock"));
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** A viewer app that takes any VIEW intent. */
	static void viewerApp() {
		ComponentName c = new ComponentName("org.example.viewer", "org.example.viewer.Show");
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		try {
			// The wildcard type always parses, but the checked exception still has to be handled.
			f.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException(e);
		}
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
	}

	private void assertViewed(String type, String name) {
		Intent i = nextStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(type, i.getType());
		// The viewer must get a provider URI made of the authority, the root path and the absolute
		// shared-folder path, and the file must have been copied there.
		assertEquals("content://digi.libris.provider/root" + starter._shareddir + "/" + name, i.getData().toString());
		assertTrue(new File(starter._shareddir, name).exists());
	}

	@Test
	public void openItemHandsFilesToViewersAndScreens() throws Exception {
		start();
		String d = starter._downloadsdir;
		put(d, "notes.xyz", "x");
		// With no app able to view the file, string 35 is shown as a toast instead.
		s._openitem(ba, ".xyz", "file:///" + d + "/notes.xyz");
		assertEquals(s._getstring(ba, 35), ShadowToast.getTextOfLatestToast());
		// an e-book reader app: started when no app views the book, else the book is viewed by it
		put(d, "book.epub", "data");
		ComponentName reader = new ComponentName("epubreader", "epubreader.Main");
		IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(reader);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(reader, launch);
		// A reader that only has a launcher filter is started itself; once it also views the type,
		// the book is handed to it through the provider and nothing else starts.
		s._openitem(ba, ".epub", "file:///" + d + "/book.epub");
		assertEquals(reader, nextStarted().getComponent());
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW, "application/epub+zip");
		view.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(reader, view);
		s._openitem(ba, ".epub", "file:///" + d + "/book.epub");
		assertViewed("application/epub+zip", "book.epub");
		assertNull(nextStarted());
		viewerApp();
		// Types known to the app are passed as their MIME type, audio as the wildcard audio type,
		// and an unknown extension as the full wildcard.
		for (String[] t : new String[][] {{".pdf", "application/pdf"}, {".epub", "application/epub+zip"}, {".mp3", "audio/*"}}) {
			put(d, "item" + t[0], "data");
			s._openitem(ba, t[0], "file:///" + d + "/item" + t[0]);
			assertViewed(t[1], "item" + t[0]);
		}
		s._openitem(ba, ".xyz", "file:///" + d + "/notes.xyz");
		assertEquals("*/*", nextStarted().getType());
		s._openitem(ba, ".mp4", "file:///" + d + "/clip.mp4");
		settle();
		// Video opens the in-app vi activity and an image is drawn into main's imageview; with tab
		// 6 selected the image goes to elxfview instead.
		assertEquals(vi.class.getName(), nextStarted().getComponent().getClassName());
		png(new File(d, "pic.png"), 40, 30);
		s._openitem(ba, ".png", "file:///" + d + "/pic.png");
		settle();
		assertEquals(40, shown(m._imageview).getWidth());
		main._tabselected = 6;
		s._openitem(ba, ".png", "file:///" + d + "/pic.png");
		settle();
		elxfview e = startNext(elxfview.class);
		settle();
		assertEquals(30, shown(e._imageview).getHeight());
	}

	@Test
	public void openedItemIsServedThroughTheAppsProvider() throws Exception {
		start();
		viewerApp();
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		for (String[] t : new String[][] {{"book.pdf", "application/pdf"}, {"song.mp3", "audio/mpeg"}}) {
			put(starter._downloadsdir, t[0], "bytes of " + t[0]);
			// The extension is cut at the first dot, so "book.pdf" is opened as ".pdf".
			s._openitem(ba, t[0].substring(t[0].indexOf('.')), "file:///" + starter._downloadsdir + "/" + t[0]);
			Uri uri = nextStarted().getData();
			try (java.io.InputStream in = cr.openInputStream(uri)) {
				assertArrayEquals(Files.readAllBytes(new File(starter._shareddir, t[0]).toPath()), in.readAllBytes());
			}
			assertEquals(t[1], cr.getType(uri));
			try (Cursor c = cr.query(uri, null, null, null, null)) {
				assertTrue(c.moveToFirst());
				// The size column equals the file length, for example 17 for "bytes of book.pdf".
				assertEquals(("bytes of " + t[0]).length(), c.getLong(c.getColumnIndex(android.provider.OpenableColumns.SIZE)));
			}
		}
		// A URI for a file that does not exist opens with FileNotFoundException rather than an
		// empty stream.
		Uri gone = (Uri) s._getfileuri(ba, starter._shareddir, "gone.pdf");
		assertThrows(java.io.FileNotFoundException.class, () -> cr.openInputStream(gone));
	}

	@Test
	public void openItemFetchesHttpAddressThroughStarter() throws Exception {
		// Port 0 lets the system pick a free port; paths ending in gone.pdf get a 404 so the
		// failing download can be tested.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] b = "%PDF-remote".getBytes(UTF_8);
			x.sendResponseHeaders(x.getRequestURI().getPath().endsWith("gone.pdf") ? 404 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		try {
			start();
			viewerApp();
			List<String> shown = answer(-1);
			s._openitem(ba, ".pdf", "http://127.0.0.1:" + server.getAddress().getPort() + "/lib/remote.pdf");
			// Nothing starts at once, since the download runs through starter; settleUntil keeps
			// running the loopers until the file holds the response bytes.
			assertNull(nextStarted());
			File f = new File(starter._shareddir, "remote.pdf");
			assertTrue(settleUntil(() -> f.exists() && f.length() > 0));
			assertEquals("%PDF-remote", new String(Files.readAllBytes(f.toPath()), UTF_8));
			assertViewed("application/pdf", "remote.pdf");
			// the viewer is started once the file is here, with no "could not be located" message before
			assertTrue(shown.toString(), shown.isEmpty());
			// a download that fails opens nothing and says so
			String failed = s._getstring(ba, 35);
			s._openitem(ba, ".pdf", "http://127.0.0.1:" + server.getAddress().getPort() + "/lib/gone.pdf");
			// A failed download shows string 35 and starts no viewer.
			assertTrue(settleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
			assertNull(nextStarted());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void xmpPacketInFileBecomesLinesAndIcon() throws Exception {
		start();
		put(cache(), "moby.pdf", pdf(xmp(DC)));
		// The file is chosen as main's file list would set it: folder with trailing slash, name
		// and file type 1, then row 0 is shown.
		main._folderpath = cache() + "/";
		main._filename = "moby.pdf";
		main._filetype = 1;
		tp._sellistshow(ba, 0);
		settle();
		assertTrue(lines().toString(), lines().containsAll(Arrays.asList("title", "Moby Dick", "author", "Herman Melville",
				"date", "2020-01-01", "topics", "Science\\Physics;")));
		// Items with a packet get main's _ibutton image as their icon, and the stored topic drops
		// the trailing semicolon shown in the list.
		assertSame(main._ibutton.getObject(), shown(m._imageview));
		assertEquals("Science\\Physics", s._itemfields[1]);
	}

	@Test
	public void catalogueBlockIsStoredAndItsFilesQueued() throws Exception {
		start();
		// Records are separated by carriage returns, so _linebreak is set to match, and _seenkeys
		// is emptied before each import so keys read earlier do not block this one.
		String body = "Block=1\rMetaObject=A1\rType=item;file\rFileName=moby.pdf\rdc:title=Moby Dick\rdc:creator=Herman Melville\r"
				+ "Path=books\rThumbnail=moby.png\rattachments=notes.txt;cover.jpg\rdc:relation=vtxt:moby\rDate=2020-01-01\r"
				+ "MetaObject=B2\rType=item;file\rFileName=web.html\rdc:title=Web Page\rPath=papers\r";
		s._xmptext = body;
		elxfview._bodytext = "/lib/";
		s._linebreak = "\r";
		s._seenkeys.Initialize();
		// Mode 0 only fills the item fields, with the title prefixed by the icon of its file type;
		// modes 1 and -1 store the blocks.
		s._parsemetadata(ba, "A1", 0);
		assertEquals("moby.pdf", s._itemfields[3]);
		assertEquals("2020-01-01", s._itemfields[8]);
		assertEquals(s._typetoicon(ba, "pdf") + " Moby Dick", s._itemfields[0]);
		s._parsemetadata(ba, "A1", 1);
		s._parsemetadata(ba, "B2", -1);
		// Stored titles get a " [demo]" suffix; the path is prefixed with elxfview._bodytext only
		// for an item that gives one.
		assertEquals("/lib/books", stock("Moby Dick [demo]", "path"));
		assertEquals("Herman Melville", stock("Moby Dick [demo]", "author"));
		assertEquals("", stock("Web Page [demo]", "path"));
		String base = "http://www.library-demo.example/TestBlock/", dl = starter._downloadsdir;
		// Each queued download reads "source#target folder#name": the main file and cover go into
		// the item's folder, the thumbnail into the thumbnails folder, loose attachments into
		// downloads, and relation "vtxt:moby" becomes moby_en.vtxt.
		assertTrue(elxfview._entries.getObject().containsAll(Arrays.asList(base + "books/moby.pdf#" + dl + "/books/#moby.pdf",
				base + "moby.png#" + starter._thumbnailsdir + "#moby.png", base + "cover.jpg#" + dl + "/books/#cover.jpg",
				base + "notes.txt#" + dl + "#notes.txt", base + "moby_en.vtxt#" + dl + "/#moby_en.vtxt",
				base + "papers/web.html#" + dl + "/papers/#web.html")));
		int entries = elxfview._entries.getSize();
		// Mode 2 on a block already stored adds no row and queues no further downloads.
		s._parsemetadata(ba, "A1", 2);
		assertEquals(2, count());
		assertEquals(entries, elxfview._entries.getSize());
		// the next import of a newer date updates the stored item (download mode 0)
		s._xmptext = body.replace("2020-01-01", "2021-05-05").replace("Herman", "H.");
		s._seenkeys.Initialize();
		s._parsemetadata(ba, "A1", 0);
		dbutils._checkitemstatus(ba, starter.database, "Moby Dick [demo]", false);
		// A later date gives status 3, and storing then updates the existing row instead of adding
		// one, so the count stays 2.
		assertEquals(3, s._itemstatus);
		s._parsemetadata(ba, "A1", 1);
		assertEquals(2, count());
		assertEquals("H. Melville", stock("Moby Dick [demo]", "author"));
	}

	@Test
	public void metadataArchiveFillsItemFields() throws Exception {
		start();
		String d = starter._downloadsdir;
		zip(d, "moby.dmeta", "moby.xmp", xmp(DC + "<dc:author>Herman Melville</dc:author>\n"), "moby.pdf", "%PDF");
		// Opening a .dmeta archive reads its .xmp entry into the fields and shows them with the
		// labels from strings 101 and 106.
		s._openitem(ba, ".dmeta", "file:///" + d + "/moby.dmeta");
		settle();
		assertEquals("Moby Dick", s._itemfields[0]);
		assertEquals("Herman Melville", s._itemfields[5]);
		assertEquals("Science\\Physics", s._itemfields[1]);
		assertTrue(lines().toString(), lines().containsAll(Arrays.asList(s._getstring(ba, 101), "Moby Dick", s._getstring(ba, 106), "Herman Melville")));
		// a metadata file chosen in main's file list (type 8): no topic gives the default category and today's date
		zip(d, "plain.dmeta", "plain.xmp", "<x:xmpmeta>\n<dc:title>Plain</dc:title>\n</x:xmpmeta>\n");
		main._folderpath = d + "/";
		main._filename = "plain.dmeta";
		main._filetype = 8;
		tp._sellistshow(ba, 0);
		settle();
		assertEquals("Plain", s._itemfields[0]);
		// A packet with no topic gets the default category, and with no date it gets s._todaydate.
		assertEquals("*Text documents", s._itemfields[1]);
		assertEquals(s._todaydate, s._itemfields[8]);
	}

	@Test
	public void zipEntriesChosenAreStoredAndEscapingOnesRefused() throws Exception {
		start();
		String z = zip(cache(), "bundle.zip", "a.txt", "hello", "doc.pdf", pdf(xmp(DC)), "../evil.txt", "bad");
		// Three list answers pick every entry of the archive and the positive button confirms;
		// extraction posts further work, hence the two settles.
		answerItem(0);
		answerItem(1);
		answerItem(2);
		answerButton(DialogInterface.BUTTON_POSITIVE);
		s._openitem(ba, ".zip", "file:///" + z);
		settle();
		settle();
		String d = starter._downloadsdir;
		assertEquals("hello", new String(Files.readAllBytes(new File(d, "a.txt").toPath()), UTF_8));
		assertEquals("doc.pdf", stock("Moby Dick", "filename"));
		assertEquals("Herman Melville", stock("Moby Dick", "author"));
		assertEquals(2, count());
		// The entry named with "../" is written neither outside downloads nor outside the shared
		// folder, while the two other entries give two stored rows, one of them the PDF with its
		// packet's title and author.
		assertFalse(new File(d, "../evil.txt").exists());
		assertFalse(new File(starter._shareddir, "../evil.txt").exists());
		assertTrue(texts((View) m._listtitles.getObject()).contains("Moby Dick"));
	}

	@Test
	public void epubOpfGivesMetadataAndOpensTopics() throws Exception {
		start();
		String opf = "<?xml version=\"1.0\"?>\n<package><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
				+ "<dc:title>Moby Dick</dc:title><dc:description>A whale</dc:description><dc:creator opf:role=\"aut\">Herman Melville</dc:creator>"
				+ "<dc:publisher>Harper</dc:publisher><dc:language>en</dc:language><dc:subject>Whales</dc:subject><dc:subject>Sea</dc:subject>"
				+ "</metadata></package>";
		String e = zip(cache(), "moby.epub", "mimetype", "application/epub+zip", "OEBPS/content.opf", opf);
		// After extraction and confirmation the OPF metadata is listed, with the subjects joined
		// by semicolons as keywords, and the topics map dialog is opened.
		s._extractzipasync(ba, e);
		answerButton(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertTrue(lines().toString(), lines().containsAll(Arrays.asList("title", "Moby Dick", "description", "A whale", "creator",
				"Herman Melville", "publisher", "Harper", "language", "en", "keywords", "Whales;Sea")));
		assertEquals("TopicsMap", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("file;Book", s._itemfields[18]);
	}

	/** MediaStore rows: uri path -> {columns, values}. */
	public static class Media extends ContentProvider {
		/**
		 * Static so rows set in a test are seen by the instance Robolectric creates; each entry
		 * maps a URI path to {column names, one row of values}.
		 */
		static final HashMap<String, String[][]> rows = new HashMap<>();
		static final List<String> thumbnails = new java.util.ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			String[][] r = rows.get(uri.getPath());
			MatrixCursor c = new MatrixCursor(r == null ? new String[] {"_id"} : r[0]);
			// The single row is returned only when its first value, the id, equals the first
			// selection argument; otherwise the cursor is empty.
			if (r != null && r[1][0].equals(args[0]))
				c.addRow(r[1]);
			return c;
		}

		@Override
		public AssetFileDescriptor openTypedAssetFile(Uri uri, String type, Bundle opts, CancellationSignal signal)
				throws java.io.FileNotFoundException {
			// Records each thumbnail request and then fails it, so tests can check which items
			// asked for one while no thumbnail is produced.
			thumbnails.add(uri.toString());
			throw new java.io.FileNotFoundException("no thumbnail");
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void mediaStoreItemsReachMain() throws Exception {
		start();
		Robolectric.setupContentProvider(Media.class, "media");
		String d = "/storage/emulated/0/DCIM/";
		Media.thumbnails.clear();
		Media.rows.put("/external/video/media", new String[][] {{"_id", "_data", "_display_name", "resolution", "_size", "datetaken"},
				{"7", d + "clip.mp4", "clip.mp4", "640x480", "2345678", "1577836800000"}});
		Media.rows.put("/external/audio/media", new String[][] {{"_id", "_data", "title", "artist", "album", "duration", "year", "track"},
				{"8", d + "song.mp3", "Song", "Singer", "Hits", "225000", "1999", "3"}});
		Media.rows.put("/external/images/media", new String[][] {{"_id", "_data", "width", "height", "_size", "datetaken"},
				{"9", d + "pic.jpg", "40", "30", "1500000", ""}});
		for (int i = 0; i < 4; i++)
			main._itemids.Put(i, i == 3 ? 99 : 7 + i);
		// Each run pairs a main file type with a list position: video at 0, audio at 1, images at
		// 2.
		int[][] runs = {{2, 0}, {3, 1}, {4, 2}};
		// The values are derived from the rows: 2345678 bytes show as "02.35MB", 225000 ms is 225
		// seconds shown as "03:45 min.", and 1500000 bytes show as "01.5MB".
		String[][] expect = {{"Title", "clip", "Resolution", "640x480", "Size", "02.35MB"},
				{"Title", "Song", "Performer", "Singer", "Album", "Hits", "Duration", "03:45 min.", "Year", "1999", "Track", "3"},
				{"Title", "pic", "Measures", "40x30 pixels", "Size", "01.5MB"}};
		for (int r = 0; r < 3; r++) {
			main._filetype = runs[r][0];
			tp._sellistshow(ba, runs[r][1]);
			settle();
			assertTrue(lines().toString(), lines().containsAll(Arrays.asList(expect[r])));
			if (r == 1)
				assertSame(main._audioicon.getObject(), shown(m._imageview));
		}
		// Thumbnails are requested for the video and the image, by content URI with the row id.
		assertTrue(Media.thumbnails.containsAll(Arrays.asList("content://media/external/video/media/7", "content://media/external/images/media/9")));
		// The last row read sets main's folder and file name from its _data path.
		assertEquals(d, main._folderpath);
		assertEquals("pic.jpg", main._filename);
		// Giving the image a datetaken value adds a Date line and fills item field 8; position 3,
		// with no matching row, shows "no metadata available".
		Media.rows.get("/external/images/media")[1][5] = "1577880000000";
		m._listinfo.Clear();
		tp._sellistshow(ba, 2);
		settle();
		assertEquals("2020-01-01", s._itemfields[8]);
		assertTrue(lines().toString(), lines().containsAll(Arrays.asList("Date", "2020-01-01")));
		tp._sellistshow(ba, 3);
		settle();
		assertTrue(lines().contains("no metadata available"));
	}

	@Test
	public void fileScansPostEachFileToMain() throws Exception {
		start();
		// the scans walk the device's fixed folders: the test makes one below /storage, and removes what it made
		boolean had = new File("/storage").exists();
		File dir = new File("/storage/emulated/0/Download/importtest-" + System.nanoTime());
		assertTrue(dir.mkdirs());
		try {
			put(dir.getPath(), "paper.pdf", "%PDF");
			put(dir.getPath(), "notes.txt", "n");
			put(dir.getPath(), ".hidden", "h");
			// The PDF scan lists only PDFs, each with name and full path and the PDF icon; the
			// full scan lists other files but not PDFs or dot files, and its results need more
			// looper passes.
			tp._readpdf(ba);
			settle();
			settle();
			List<String> l = lines();
			assertTrue(l.toString(), l.containsAll(Arrays.asList("paper.pdf", dir + "/paper.pdf")));
			assertFalse(l.contains("notes.txt"));
			assertSame(main._pdficon.getObject(), rowIcon());
			m._listinfo.Clear();
			tp._readall(ba);
			for (int i = 0; i < 4; i++)
				settle();
			l = lines();
			assertTrue(l.toString(), l.containsAll(Arrays.asList("notes.txt", dir + "/notes.txt")));
			assertFalse(l.contains("paper.pdf"));
			assertFalse(l.contains(".hidden"));
			assertSame(main._fileicon.getObject(), rowIcon());
		} finally {
			remove(had ? dir : new File("/storage"));
		}
	}

	@Test
	public void copyAttachmentsMovesItemFilesOutOfSharedFolder() throws Exception {
		start();
		String sh = starter._shareddir, d = starter._downloadsdir;
		for (String n : new String[] {"moby.pdf", "moby.png", "cover.jpg", "notes.txt", "moby_en.vtxt", "../evil.txt"})
			put(sh, n, n);
		s._resetitemfields(ba);
		s._itemfields[3] = "moby.pdf";
		s._itemfields[4] = "moby.png";
		s._itemfields[26] = "cover.jpg";
		// Field 3 is the main file, 4 the thumbnail, 26 a cover, 30 a semicolon list of
		// attachments and 15 the relation that names moby_en.vtxt.
		s._itemfields[30] = "notes.txt;../evil.txt";
		s._itemfields[15] = "vtxt:moby";
		s._copyattachments(ba);
		settle();
		for (String n : new String[] {"moby.pdf", "cover.jpg", "notes.txt", "moby_en.vtxt"})
			assertEquals(n, new String(Files.readAllBytes(new File(d, n).toPath()), UTF_8));
		assertTrue(new File(starter._thumbnailsdir, "moby.png").exists());
		assertFalse(new File(d, "../evil.txt").exists());
		// Every file is moved out, including the one written above the shared folder, yet nothing
		// lands outside downloads.
		assertEquals(0, new File(sh).list().length);
	}

	@Test
	public void duplicateTitleGetsNumberedSuffix() throws Exception {
		start();
		for (int i = 0; i < 3; i++) {
			s._resetitemfields(ba);
			s._itemfields[0] = "Moby Dick";
			dbutils._addstockitem(ba, starter.database, s._itemfields);
		}
		// The first insert keeps the title, the second gets [1] and the third [2], which is also
		// remembered as main's last title.
		assertEquals("Moby Dick[2]", main._lasttitle);
		assertEquals("3", starter.database.ExecQuerySingleResult("SELECT count(*) FROM Stock WHERE title IN ('Moby Dick', 'Moby Dick[1]', 'Moby Dick[2]')"));
	}

	@Test
	public void storedItemGetsItsStatus() throws Exception {
		start();
		s._resetitemfields(ba);
		s._itemfields[0] = "Moby Dick";
		s._itemfields[2] = "/lib";
		s._itemfields[3] = "moby.pdf";
		s._itemfields[8] = "2020-06-01";
		dbutils._addstockitem(ba, starter.database, s._itemfields);
		// Each case is {stored item's date, expected status, string id ending the message}: the
		// same date, a later one and an earlier one each give their own status.
		String[][] cases = {{"2020-06-01", "2", "25"}, {"2021-01-01", "3", "26"}, {"2019-01-01", "4", "27"}};
		for (String[] c : cases) {
			s._itemfields[8] = c[0];
			String r = dbutils._checkitemstatus(ba, starter.database, "Moby Dick", false);
			assertEquals(c[0], Integer.parseInt(c[1]), s._itemstatus);
			assertTrue(r, r.endsWith(s._getstring(ba, Integer.parseInt(c[2]))));
		}
		// Another title with the same file gives status 1 and string 21; with a different file
		// too, status 0 and string 28.
		assertEquals(s._getstring(ba, 21), dbutils._checkitemstatus(ba, starter.database, "Other title", false));
		assertEquals(1, s._itemstatus);
		s._itemfields[3] = "other.pdf";
		assertEquals(s._getstring(ba, 28), dbutils._checkitemstatus(ba, starter.database, "Other title", false));
		assertEquals(0, s._itemstatus);
	}

	@Test
	public void corruptPacketGivesNoMetadataLine() throws Exception {
		start();
		// A packet without its closing tags, read in mode 3, leaves only the two-line message in
		// the info list.
		s._parsemetadata(ba, "<x:xmpmeta>\n<dc:title>Moby Dick</dc:title>\n", 3);
		settle();
		assertEquals(Arrays.asList("no metadata", "This file is either encrypted, password protected or corrupt or too old."), lines());
	}
}
