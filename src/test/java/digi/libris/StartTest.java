/*
 * Checks that starting main creates the app's folders, english.lng and the three tables, and that
 * a stock record added afterwards appears on the main screen.
 */
package digi.libris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startSetsUpFoldersTablesAndListsStock() throws Exception {
		main m = startMain();
		for (String dir : new String[] {starter._rscdir, starter._downloadsdir, starter._thumbnailsdir, starter.dbDir, starter._shareddir})
			assertTrue(dir, new java.io.File(dir).isDirectory());
		assertTrue(File.Exists(starter._rscdir, "english.lng"));
		// The count of matching names in sqlite_master is 3 only if all three tables exist.
		assertEquals("3", starter.database.ExecQuerySingleResult(
				"SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN ('Stock','Provider','Topics')"));

		String[] item = new String[35];
		Arrays.fill(item, "");
		item[0] = "Moby Dick";
		item[5] = "Herman Melville";
		dbutils._addstockitem(starter.processBA, starter.database, item);
		settle();
		// The title is searched among all texts under the decor view, so it may appear anywhere in
		// the window.
		assertTrue(texts(m.getWindow().getDecorView()).contains("Moby Dick"));
	}
}
