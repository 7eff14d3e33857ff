/*
 * These Robolectric tests drive the edit activity: each test starts main, stores records in the
 * Stock table, clicks a title row to open edit on that record, then presses edit's views and
 * checks the field list, the stored columns and main's static state. Every click or press is
 * followed by settle() so work posted to the main looper has run before anything is asserted.
 * Modal dialogs block until answered, so answers are queued before the click that shows them, with
 * answerItem and answer from AppTest or with answerInput and answerCancel here, all posted to
 * BA.handler. The field list holds a label and a value per row, so the value of row j is text
 * 2j+1.
 */
package digi.libris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class EditTest extends AppTest {

	/** Starts main, stores the records (title, topics, field n = value ...) and opens edit on the given row. */
	private static edit open(int row, String[]... records) throws Exception {
		// Builds one 35-column item per record, all blank except title, topics, column 5 set to
		// "Author of " plus the title, column 13 set to "en English", and any index/value pairs;
		// for example {"Beta", "Science", "9", "A sea story"} fills item[0], item[1] and item[9]
		// with those strings.
		main m = startMain();
		for (String[] r : records) {
			String[] item = new String[35];
			Arrays.fill(item, "");
			item[0] = r[0];
			item[1] = r[1];
			item[5] = "Author of " + r[0];
			item[13] = "en English";
			// Pairs after the first two entries are read as column index then value; an odd count
			// of extra entries throws ArrayIndexOutOfBoundsException at r[i + 1].
			for (int i = 2; i < r.length; i += 2)
				item[Integer.parseInt(r[i])] = r[i + 1];
			dbutils._addstockitem(starter.processBA, starter.database, item);
		}
		// Lets main refresh its title list from the new rows, so row indexes match the insertion
		// order before the click.
		settle();
		click(m._listtitles, row);
		return startNext(edit.class);
	}

	private static void click(AbsObjectWrapper<?> list, int row) {
		ListView lv = (ListView) list.getObject();
		// Builds a real row view from the adapter so the item-click listener receives a view,
		// position and id as from a touch; position and id are both the row number.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		settle();
	}

	private static void press(AbsObjectWrapper<?> button) {
		((View) button.getObject()).performClick();
		settle();
	}

	private static View v(AbsObjectWrapper<?> w) {
		return (View) w.getObject();
	}

	/** The value shown in row j of the field list. */
	private static String field(edit e, int j) {
		// Texts alternate label and value, so row 5 is read at index 11 and row 0 at index 1.
		return texts(v(e._listview2)).get(2 * j + 1);
	}

	private static String stock(String title, String col) throws Exception {
		// Reads the first matching row only; null when no record has that title.
		try (Cursor c = starter.database.ExecQuery2("SELECT " + col + " FROM Stock WHERE title = ?", new String[] {title})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Posts the typed answer and OK for the next input box. */
	private static void answerInput(String text) {
		// Runs once the handler reaches it, after the click has shown the box; it takes the latest
		// dialog, fills the first EditText found below its decor view and presses OK.
		BA.handler.post(() -> {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			find(d.getWindow().getDecorView()).setText(text);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		});
	}

	/** Cancels the next modal list dialog once it shows. */
	private static void answerCancel() {
		BA.handler.post(new Runnable() {
			public void run() {
				AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
				// Retries every 20 ms until a showing dialog with a list view exists, so an input
				// box shown before the list is left alone; only that list dialog is cancelled.
				if (d == null || !d.isShowing() || d.getListView() == null)
					BA.handler.postDelayed(this, 20);
				else
					d.cancel();
			}
		});
	}

	/**
	 * Depth-first search returning the first EditText under x, or null when there is none.
	 */
	private static EditText find(View x) {
		if (x instanceof EditText)
			return (EditText) x;
		for (int i = 0; x instanceof ViewGroup && i < ((ViewGroup) x).getChildCount(); i++) {
			EditText t = find(((ViewGroup) x).getChildAt(i));
			if (t != null)
				return t;
		}
		return null;
	}

	/** An outside app that views the intents of this filter. */
	private static void installViewer(String name, IntentFilter f) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName c = new ComponentName("org.example." + name, "org.example." + name + ".View");
		pm.addActivityIfNotPresent(c);
		// Implicit activity resolution only matches filters that carry CATEGORY_DEFAULT, so
		// without it the fake app would never be chosen.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(c, f);
	}

	private static Intent nextStarted() {
		// Each call removes the returned intent from the queue, so repeated calls walk the started
		// activities in order and give null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void loadShowsTheClickedRecord() throws Exception {
		edit e = open(1, new String[] {"Alpha", ""}, new String[] {"Beta", "Science", "9", "A sea story"});
		List<String> t = texts(v(e._listview2));
		// 64 texts are 32 label/value rows, the full record layout whatever columns were filled.
		assertEquals(64, t.size());
		assertEquals(Arrays.asList("TITLE", "Beta", "TOPICS", "Science"), t.subList(0, 4));
		assertEquals("Author of Beta", field(e, 5));
		assertEquals("A sea story", field(e, 9));
		assertEquals("en English", field(e, 13));
		assertTrue(((TextView) v(e._lblpage)).getText().toString().endsWith("Beta"));
		// The edit panel stays hidden until a field row is clicked.
		assertFalse(v(e._panel1).getVisibility() == View.VISIBLE);
	}

	@Test
	public void editUpdateSaveReturnsToMain() throws Exception {
		edit e = open(1, new String[] {"Alpha", ""}, new String[] {"Beta", ""});
		click(e._listview2, 5);
		assertEquals("Author of Beta", e._edt1.getText());
		assertEquals(View.VISIBLE, v(e._panel1).getVisibility());
		e._edt1.setText("Jane Roe");
		settle();
		// Update only changes the shown list; the next assertion shows the database still holds
		// the old author until save.
		press(e._btnupdate);
		assertEquals("Jane Roe", field(e, 5));
		assertEquals("Author of Beta", stock("Beta", "author"));
		// Save writes just the opened record, leaves Alpha alone, puts main in state 10 and
		// refreshes main's title list with the new author.
		press(e._btnsave);
		assertEquals("Jane Roe", stock("Beta", "author"));
		assertEquals("Author of Alpha", stock("Alpha", "author"));
		assertEquals(10, main._mainstate);
		assertTrue(texts(v(main.mostCurrent._listtitles)).contains("Jane Roe"));
	}

	@Test
	public void saveWithNothingPendingWritesNothing() throws Exception {
		edit e = open(0, new String[] {"Alpha", ""});
		click(e._listview2, 5);
		e._edt1.setText("Typed but not updated");
		settle();
		// Text typed but never applied with update is not written, and main's state stays 0.
		press(e._btnsave);
		assertEquals("Author of Alpha", stock("Alpha", "author"));
		assertEquals(0, main._mainstate);
	}

	@Test
	public void typingInAFieldThatIsNotStoredChangesNothing() throws Exception {
		edit e = open(0, new String[] {"Alpha", ""});
		// Row 26 is not a stored column: typing there shows string 37 as a toast, and neither
		// update nor save changes any field or column.
		click(e._listview2, 26);
		e._edt1.setText("typed");
		settle();
		assertEquals(s._getstring(e.activityBA, 37), ShadowToast.getTextOfLatestToast());
		e._edt1.setText("typed more");
		settle();
		press(e._btnupdate);
		press(e._btnsave);
		assertEquals("Author of Alpha", stock("Alpha", "author"));
		assertEquals("Author of Alpha", field(e, 5));
		assertEquals("", field(e, 26));
	}

	@Test
	public void pagingStopsAtBothEnds() throws Exception {
		edit e = open(0, new String[] {"Alpha", ""}, new String[] {"Beta", ""});
		TextView page = (TextView) v(e._lblpage);
		// On the first record the left button does not move and is greyed; right moves one record,
		// and on the last record right is greyed while left turns white again.
		press(e._btnlinks);
		assertTrue(page.getText().toString().endsWith("Alpha"));
		assertEquals(Common.Colors.Gray, e._btnlinks.getTextColor());
		press(e._btnright);
		assertEquals("Beta", field(e, 0));
		assertEquals("Author of Beta", field(e, 5));
		press(e._btnright);
		assertTrue(page.getText().toString().endsWith("Beta"));
		assertEquals(Common.Colors.Gray, e._btnright.getTextColor());
		assertEquals(Common.Colors.White, e._btnlinks.getTextColor());
		press(e._btnlinks);
		assertEquals("Alpha", field(e, 0));
	}

	@Test
	public void topicsRemoveLinkThenUndo() throws Exception {
		edit e = open(0, new String[] {"Alpha", "Science;History"});
		// Both answers are queued in order for the two list menus the topics row shows; the
		// outcome keeps only the first link, and undo becomes active.
		answerItem(0);
		answerItem(1);
		click(e._listview2, 1);
		assertEquals("Science", field(e, 1));
		assertEquals(Common.Colors.White, e._btnundo.getTextColor());
		// Undo restores the whole earlier value, and save stores that restored value.
		press(e._btnundo);
		assertEquals("Science;History", field(e, 1));
		press(e._btnsave);
		assertEquals("Science;History", stock("Alpha", "topics"));
	}

	@Test
	public void topicsAssignThroughTheThreeLists() throws Exception {
		edit e = open(0, new String[] {"Alpha", ""});
		answerItem(0);
		click(e._listview2, 1);
		settle();
		assertEquals(Arrays.asList("History", "Literature", "Science"), texts(v(e._topslist)));
		// The three lists narrow top topic, subtopic and sub-subtopic; the chosen levels are
		// joined with backslashes into one link.
		click(e._topslist, 1);
		assertEquals(Arrays.asList("Fiction", "Poetry"), texts(v(e._sublist)));
		click(e._sublist, 0);
		assertEquals(Arrays.asList("Novels"), texts(v(e._subsublist)));
		click(e._subsublist, 0);
		press(e._topselect);
		assertEquals("Literature\\Fiction\\Novels", field(e, 1));
		press(e._btnsave);
		assertEquals("Literature\\Fiction\\Novels", stock("Alpha", "topics"));
	}

	@Test
	public void topicsBrowseAddsANewTopicFromTheInputBox() throws Exception {
		edit e = open(0, new String[] {"Alpha", ""});
		answerItem(1);
		click(e._listview2, 1);
		settle();
		assertEquals(Arrays.asList("All topics", "History", "Literature", "Science"), texts(v(e._topslist)));
		click(e._topslist, 0);
		// Choosing the first entry of the browse list asks for a new name; the typed name becomes
		// the link and a topics map key ending in two backslashes.
		answerInput("Maps");
		press(e._topselect);
		assertEquals("Maps", field(e, 1));
		assertTrue(tp.topicsMap.ContainsKey("Maps\\\\"));
		// In the saved map file each backslash of the key appears doubled, followed by '='.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(starter._rscdir, "topicsMap").toPath()))
				.contains("Maps\\\\\\\\="));
		press(e._btnsave);
		assertEquals("Maps", stock("Alpha", "topics"));
	}

	@Test
	public void topicSearchUnderATopTopicFindsTheTermInsideANames() throws Exception {
		edit e = open(0, new String[] {"Alpha", ""});
		answerItem(1);
		click(e._listview2, 1);
		settle();
		click(e._topslist, 3);
		// Searching under the fourth top topic offers matching topics through the list answered by
		// answer(1); the term itself never becomes a new topic.
		answerInput("Phys");
		List<String> offered = answer(1);
		press(e._topselect);
		assertTrue(offered.toString(), offered.contains("Science\\Physics"));
		assertEquals("Science\\Physics", field(e, 1));
		assertFalse(tp.topicsMap.ContainsKey("Science\\Phys\\"));
	}

	@Test
	public void topicSearchTakesBracketsAndACancelledResultListChangesNothing() throws Exception {
		edit e = open(0, new String[] {"Alpha", ""});
		answerItem(1);
		click(e._listview2, 1);
		settle();
		click(e._topslist, 3);
		// A term with an unclosed bracket is taken as a plain name and added under the chosen top
		// topic.
		answerInput("Maps (1900");
		press(e._topselect);
		assertEquals("Science\\Maps (1900", field(e, 1));
		answerItem(2);
		click(e._listview2, 1);
		settle();
		click(e._topslist, 3);
		assertEquals(Arrays.asList("Biology", "Maps (1900", "Physics"), texts(v(e._sublist)));
		click(e._sublist, 1);
		// A second new topic is added below the first, and its link is appended after a semicolon.
		answerInput("Physics (modern)");
		press(e._topselect);
		String links = "Science\\Maps (1900;Science\\Maps (1900\\Physics (modern)";
		assertEquals(links, field(e, 1));
		answerItem(2);
		click(e._listview2, 1);
		settle();
		click(e._topslist, 3);
		answerInput("Phys");
		// Cancelling the search result list leaves the links as they were and hides the topics
		// list.
		answerCancel();
		press(e._topselect);
		assertEquals(links, field(e, 1));
		assertFalse(v(e._topslist).getVisibility() == View.VISIBLE);
		press(e._btnsave);
		assertEquals(links, stock("Alpha", "topics"));
	}

	@Test
	public void linkEntriesAreRemovedAndReplacedWhole() throws Exception {
		edit e = open(0, new String[] {"Alpha", "Art;Fine Art;Literature;Modern Literature;Art History;History of Rome;History"});
		answerItem(0);
		// Removing the last entry, History, leaves every entry that only contains that word.
		answerItem(6);
		click(e._listview2, 1);
		assertEquals("Art;Fine Art;Literature;Modern Literature;Art History;History of Rome", field(e, 1));
		answerItem(1);
		click(e._listview2, 1);
		settle();
		// Replacing Literature drops that exact entry, keeps Modern Literature and appends the new
		// path at the end.
		click(e._topslist, texts(v(e._topslist)).indexOf("Literature"));
		click(e._sublist, 0);
		click(e._subsublist, 0);
		press(e._topselect);
		assertEquals("Art;Fine Art;Modern Literature;Art History;History of Rome;Literature\\Fiction\\Novels", field(e, 1));
		answerItem(0);
		// Removing the first entry, Art, keeps Fine Art and Art History, so entries are matched
		// whole and not by substring.
		answerItem(0);
		click(e._listview2, 1);
		String kept = "Fine Art;Modern Literature;Art History;History of Rome;Literature\\Fiction\\Novels";
		assertEquals(kept, field(e, 1));
		press(e._btnsave);
		assertEquals(kept, stock("Alpha", "topics"));
	}

	@Test
	public void cancelledMenusChangeNothing() throws Exception {
		edit e = open(0, new String[] {"Alpha", "Science;History"});
		// Each cancel is queued for one menu: the topics menu itself, the list after picking its
		// first entry, and the language menu; none changes a field, and save leaves main's state
		// at 0.
		answerCancel();
		click(e._listview2, 1);
		answerItem(0);
		answerCancel();
		click(e._listview2, 1);
		answerCancel();
		click(e._listview2, 13);
		assertEquals("Science;History", field(e, 1));
		assertEquals("en English", field(e, 13));
		assertFalse(v(e._topslist).getVisibility() == View.VISIBLE);
		press(e._btnsave);
		assertEquals("Science;History", stock("Alpha", "topics"));
		assertEquals(0, main._mainstate);
	}

	@Test
	public void languageIsTakenAtOnce() throws Exception {
		edit e = open(0, new String[] {"Alpha", ""});
		// Picking a language stores its code in the field at once, with no update press needed
		// before save.
		answerItem(0);
		click(e._listview2, 13);
		assertEquals("de", field(e, 13));
		press(e._btnsave);
		assertEquals("de", stock("Alpha", "language"));
	}

	@Test
	public void viewOpensEntryUnderCursorAndLinksRowOpensLink() throws Exception {
		edit e = open(0, new String[] {"Alpha", "", "30", "notes.txt;book.pdf", "27", "http://127.0.0.1/page"});
		java.nio.file.Files.write(new java.io.File(starter._downloadsdir, "book.pdf").toPath(), "%PDF-1.4".getBytes());
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addDataType("application/pdf");
		installViewer("reader", pdf);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		installViewer("browser", web);
		click(e._listview2, 30);
		((EditText) v(e._edt1)).setSelection(12);
		press(e._edt1);
		assertEquals(View.VISIBLE, v(e._btnview).getVisibility());
		press(e._btnview);
		Intent i = nextStarted();
		assertEquals("application/pdf", i.getType());
		assertTrue(i.getData().toString().endsWith("/book.pdf"));
		// The file is copied from downloads into the shared folder before the reader is started
		// with the PDF type.
		assertTrue(new java.io.File(starter._shareddir, "book.pdf").exists());

		ListView lv = (ListView) v(e._listview2);
		// With _teleprompter false a long click on the links row only shows a toast and starts
		// nothing; with it true the browser gets the link as its data.
		s._teleprompter = false;
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 27, 27);
		assertEquals("Online access is switched off", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted());
		s._teleprompter = true;
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 27, 27);
		assertEquals("http://127.0.0.1/page", nextStarted().getDataString());
	}

	@Test
	public void cancelReturnsToMainAsChoiceAsks() throws Exception {
		edit e = open(0, new String[] {"Alpha", ""});
		// The first cancel press stays in edit, sets main state 10 and turns the button red; once
		// _choice is "5", the next press sets state 11 and starts main, still without saving.
		press(e._btncancel);
		assertEquals(10, main._mainstate);
		assertEquals(Common.Colors.Red, e._btncancel.getTextColor());
		main._choice = "5";
		press(e._btncancel);
		assertEquals(11, main._mainstate);
		assertEquals(main.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("Author of Alpha", stock("Alpha", "author"));
	}
}
