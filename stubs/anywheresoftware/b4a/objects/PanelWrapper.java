// Stand-in for the B4A runtime's PanelWrapper, written from its callers in this project: a BALayout
// whose children are placed at absolute positions.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.view.View;
import anywheresoftware.b4a.BALayout;

public class PanelWrapper extends ViewWrapper<BALayout> {
	@Override
	protected BALayout createView(Context context) { return new BALayout(context); }

	public void AddView(View view, int left, int top, int width, int height) {
		getObject().addView(view, new BALayout.LayoutParams(left, top, width, height));
	}

	public int getNumberOfViews() { return getObject().getChildCount(); }

	public void RemoveViewAt(int index) { getObject().removeViewAt(index); }
}
