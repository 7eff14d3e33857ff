// Stand-in for the B4A string-functions class library, written from its callers in this project
// (only _split is used).
package adr.stringfunctions;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import java.util.regex.Pattern;

public class stringfunctions {
	public String _initialize(BA ba) {
		return "";
	}

	/** Splits text at every literal delimiter; keeps order, empty and untrimmed parts. */
	public List _split(String text, String delimiter) {
		List l = new List();
		l.Initialize();
		for (String part : text.split(Pattern.quote(delimiter), -1)) l.Add(part);
		return l;
	}
}
