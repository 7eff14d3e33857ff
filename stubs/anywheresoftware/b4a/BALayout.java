// Stand-in for the B4A runtime's BALayout, written from its callers in this project:
// a ViewGroup that places each child at the absolute position and size of its LayoutParams (px).
package anywheresoftware.b4a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class BALayout extends ViewGroup {
	private static float deviceScale = 1f;

	public static void setDeviceScale(float scale) { deviceScale = scale; }

	public static float getDeviceScale() { return deviceScale; }

	public BALayout(Context context) { super(context); }

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int left, top;

		public LayoutParams(int left, int top, int width, int height) {
			super(width, height);
			this.left = left;
			this.top = top;
		}
	}

	// A size given in px is kept; -1 fills the parent; -2 wraps the content.
	private static int childSpec(int size, int parent) {
		if (size >= 0) return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		return MeasureSpec.makeMeasureSpec(parent, size == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
	}

	private static int ownSize(int spec, int own, int content) {
		int mode = MeasureSpec.getMode(spec), size = MeasureSpec.getSize(spec);
		if (mode == MeasureSpec.EXACTLY) return size;
		int v = own >= 0 ? own : content;
		return mode == MeasureSpec.AT_MOST ? Math.min(v, size) : v;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int cw = 0, ch = 0;
		for (int i = 0; i < getChildCount(); i++) {
			LayoutParams p = (LayoutParams) getChildAt(i).getLayoutParams();
			cw = Math.max(cw, p.left + Math.max(p.width, 0));
			ch = Math.max(ch, p.top + Math.max(p.height, 0));
		}
		ViewGroup.LayoutParams own = getLayoutParams();
		int w = ownSize(widthSpec, own == null ? -1 : own.width, cw);
		int h = ownSize(heightSpec, own == null ? -1 : own.height, ch);
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getVisibility() == GONE) continue;
			LayoutParams p = (LayoutParams) c.getLayoutParams();
			c.measure(childSpec(p.width, w), childSpec(p.height, h));
		}
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getVisibility() == GONE) continue;
			LayoutParams p = (LayoutParams) c.getLayoutParams();
			c.layout(p.left, p.top, p.left + c.getMeasuredWidth(), p.top + c.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof LayoutParams; }

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() { return new LayoutParams(0, 0, -2, -2); }

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(0, 0, p.width, p.height);
	}
}
