// Stand-in for the B4A runtime's B4AMenuItem, written from its callers in this project:
// the data of one options-menu item, read by the generated activities' onCreateOptionsMenu.
package anywheresoftware.b4a;

import android.graphics.drawable.Drawable;

public class B4AMenuItem {
	public CharSequence title;
	public Drawable drawable;
	public boolean addToBar;
	public String eventName;
}
