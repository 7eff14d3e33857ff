// Stand-in for the B4A runtime's Regex keywords (and their MatcherWrapper), written from their callers in this project.
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.AbsObjectWrapper;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {
	/** Pattern.split semantics: Split(x, "") gives [""], trailing empty parts are dropped. */
	public static String[] Split(String regex, String text) {
		return Pattern.compile(regex).split(text);
	}

	/** flags are java.util.regex.Pattern flags. */
	public static MatcherWrapper Matcher2(String regex, int flags, String text) {
		MatcherWrapper m = new MatcherWrapper();
		m.setObject(Pattern.compile(regex, flags).matcher(text));
		return m;
	}

	public static class MatcherWrapper extends AbsObjectWrapper<Matcher> {
		public boolean Find() {
			return getObject().find();
		}

		public String getMatch() {
			return getObject().group();
		}
	}
}
