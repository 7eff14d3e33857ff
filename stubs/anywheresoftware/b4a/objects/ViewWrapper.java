// Stand-in for the B4A runtime's ViewWrapper, written from its callers in this project: the base of
// every view wrapper. Position and size are px values kept in the view's BALayout.LayoutParams.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import java.util.Locale;

public class ViewWrapper<T extends View> extends AbsObjectWrapper<T> {
	/** The view id counter; the activities reset it before each layout. */
	public static int lastId;
	protected BA ba;
	protected String eventName;

	/** Creates the native view and makes it the source of the events {@code <eventName>_xxx}. */
	public void Initialize(BA ba, String eventName) {
		create(ba, eventName);
		events();
	}

	/** Creates the view without its events (the layout loader sets the designer text first). */
	void create(BA ba, String eventName) {
		T v = createView(BA.findContext(ba));
		v.setId(++lastId);
		setObject(v);
		this.ba = ba;
		this.eventName = eventName.toLowerCase(Locale.ROOT);
	}

	void events() { attachEvents(ba, eventName, getObject()); }

	/** The native view a wrapper creates; overridden by each view type. */
	@SuppressWarnings("unchecked")
	protected T createView(Context context) { return (T) new View(context); }

	/** Click raises {@code <event>_click} (always for buttons, else when the module has the sub). */
	protected void attachEvents(final BA ba, final String event, final T v) {
		if (v instanceof android.widget.Button || hasSub(ba, event + "_click"))
			v.setOnClickListener(x -> ba.raiseEvent(v, event + "_click"));
	}

	static boolean hasSub(BA ba, String sub) {
		try {
			for (java.lang.reflect.Method m : Class.forName(ba.className).getMethods())
				if (m.getName().equals("_" + sub)) return true;
		} catch (Exception e) {
			// no module class: no sub
		}
		return false;
	}

	private ViewGroup.LayoutParams lp() {
		ViewGroup.LayoutParams p = getObject().getLayoutParams();
		if (p == null) {
			p = new BALayout.LayoutParams(0, 0, -2, -2);
			getObject().setLayoutParams(p);
		}
		return p;
	}

	private BALayout.LayoutParams abs() {
		ViewGroup.LayoutParams p = lp();
		return p instanceof BALayout.LayoutParams ? (BALayout.LayoutParams) p : null;
	}

	public int getLeft() { BALayout.LayoutParams p = abs(); return p != null ? p.left : getObject().getLeft(); }

	public void setLeft(int left) { BALayout.LayoutParams p = abs(); if (p != null) { p.left = left; getObject().setLayoutParams(p); } }

	public int getTop() { BALayout.LayoutParams p = abs(); return p != null ? p.top : getObject().getTop(); }

	public void setTop(int top) { BALayout.LayoutParams p = abs(); if (p != null) { p.top = top; getObject().setLayoutParams(p); } }

	public int getWidth() { ViewGroup.LayoutParams p = lp(); return p.width >= 0 ? p.width : getObject().getWidth(); }

	public void setWidth(int width) { ViewGroup.LayoutParams p = lp(); p.width = width; getObject().setLayoutParams(p); }

	public int getHeight() { ViewGroup.LayoutParams p = lp(); return p.height >= 0 ? p.height : getObject().getHeight(); }

	public void setHeight(int height) { ViewGroup.LayoutParams p = lp(); p.height = height; getObject().setLayoutParams(p); }

	public boolean getVisible() { return getObject().getVisibility() == View.VISIBLE; }

	public void setVisible(boolean visible) { getObject().setVisibility(visible ? View.VISIBLE : View.GONE); }

	public void BringToFront() {
		getObject().bringToFront();
		if (getObject().getParent() instanceof View) ((View) getObject().getParent()).invalidate();
	}

	/** Sets the background colour. */
	public void setColor(int color) { getObject().setBackgroundColor(color); }

	public Object getTag() { return getObject().getTag(); }

	public void setTag(Object tag) { getObject().setTag(tag); }

	public void setEnabled(boolean enabled) { getObject().setEnabled(enabled); }
}
