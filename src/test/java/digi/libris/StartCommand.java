/*
 * Runs the main activity under the test harness and adds one stock record for each title in the
 * titles system property. It then prints the visible view tree of the main screen to standard
 * output. Titles are split on '|' and empty pieces are skipped, so an unset property adds no
 * records.
 */
package digi.libris;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

/**
 * The README's start command (left out of the test suite): launches main, lets the starter service start
 * up, stores the titles given in -Dtitles="A|B" through the app's own dbutils._addstockitem, and prints what
 * the main screen shows.
 */
public class StartCommand extends AppTest {

	@Test
	public void run() throws Exception {
		main m = startMain();
		for (String title : System.getProperty("titles", "").split("\\|")) {
			if (title.isEmpty())
				continue;
			// A record is 35 strings, all filled with "" so that no slot is null, with only index
			// 0 set to the title.
			String[] item = new String[35];
			Arrays.fill(item, "");
			item[0] = title;
			dbutils._addstockitem(starter.processBA, starter.database, item);
		}
		settle();
		StringBuilder out = new StringBuilder("Main screen of digi.libris:\n");
		print(((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0), "  ", out);
		System.out.print(out);
	}

	/**
	 * Walks the tree depth first, adding two spaces of indent per level, and skips hidden views
	 * together with their children. A ListView's rows are built from its adapter rather than read
	 * from its child views, so rows that are off screen are printed too, each as its texts joined
	 * by " | ".
	 */
	private static void print(View v, String indent, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		out.append(indent).append(v.getClass().getSimpleName());
		if (v instanceof TextView)
			out.append(": ").append(((TextView) v).getText());
		out.append('\n');
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				out.append(indent).append("  row ").append(i).append(": ")
						.append(String.join(" | ", texts(lv.getAdapter().getView(i, null, lv)))).append('\n');
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ", out);
	}
}
