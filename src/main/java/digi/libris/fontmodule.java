/*
 * Loads the icon font from the app's assets on the first request, then returns the same cached
 * wrapper on every later call.
 */
package digi.libris;

import android.graphics.Typeface;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.constants.TypefaceWrapper;

// Provides the icon font that the list rows use for their glyph column (tp._setuplistview).
public class fontmodule {
private TypefaceWrapper _typeface = null;

public TypefaceWrapper _fontawesometypeface() throws Exception{
if (_typeface == null) {
_typeface = new TypefaceWrapper();
_typeface.setObject(Typeface.createFromAsset(BA.applicationContext.getAssets(),"iconfont.ttf"));
 };
return _typeface;
}
}
