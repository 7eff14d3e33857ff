// Stand-in for the B4A runtime's ScrollViewWrapper, written from its callers in this project: a
// vertical ScrollView holding one inner panel (a BALayout).
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

public class ScrollViewWrapper extends ViewWrapper<ScrollView> {
	@Override
	protected ScrollView createView(Context context) {
		ScrollView sv = new ScrollView(context);
		sv.addView(new BALayout(context), new FrameLayout.LayoutParams(-1, -2));
		return sv;
	}

	/** Creates the view with an inner panel of the given height (px). */
	public void Initialize(BA ba, int innerHeight) {
		Initialize(ba, "");
		getPanel().setHeight(innerHeight);
	}

	public PanelWrapper getPanel() {
		PanelWrapper p = new PanelWrapper();
		p.setObject((BALayout) getObject().getChildAt(0));
		return p;
	}

	/** Scrolls to y; when a layout is pending (the panel was just resized) it scrolls again after it. */
	public void setScrollPosition(final int y) {
		final ScrollView sv = getObject();
		sv.scrollTo(0, y);
		if (sv.isLayoutRequested()) sv.post(() -> sv.scrollTo(0, y));
	}
}
