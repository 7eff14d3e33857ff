// Stand-in for the B4A runtime's text view base, written from its callers in this project: the text
// members shared by ButtonWrapper, LabelWrapper and EditTextWrapper.
package anywheresoftware.b4a.objects;

import android.graphics.Typeface;
import android.widget.TextView;

public class TextViewWrapper<T extends TextView> extends ViewWrapper<T> {
	public String getText() { return getObject().getText().toString(); }

	public void setText(CharSequence text) { getObject().setText(text); }

	/** The colour last set (the code compares it with Colors values). */
	public int getTextColor() { return getObject().getCurrentTextColor(); }

	public void setTextColor(int color) { getObject().setTextColor(color); }

	/** Size in sp. */
	public void setTextSize(float size) { getObject().setTextSize(size); }

	public void setGravity(int gravity) { getObject().setGravity(gravity); }

	public void setTypeface(Typeface typeface) { getObject().setTypeface(typeface); }
}
