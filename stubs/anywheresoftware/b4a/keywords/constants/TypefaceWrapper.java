// Stand-in for the B4A runtime's Typeface wrapper, written from its callers in this project.
package anywheresoftware.b4a.keywords.constants;

import android.graphics.Typeface;
import anywheresoftware.b4a.AbsObjectWrapper;

public class TypefaceWrapper extends AbsObjectWrapper<Typeface> {
	public static final Typeface DEFAULT = Typeface.DEFAULT, SERIF = Typeface.SERIF, SANS_SERIF = Typeface.SANS_SERIF;
}
