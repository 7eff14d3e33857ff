// Stand-in for the B4A runtime's LayoutBuilder, written from its callers in this project (the
// designer scripts digi.libris.designerscripts.LS_*): autoscaling of the views of a loaded layout.
package anywheresoftware.b4a.keywords;

import android.util.DisplayMetrics;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ViewWrapper;
import java.util.LinkedHashMap;

public class LayoutBuilder {
	private static double scaleRate;

	/** A view of the layout, as handed to the designer script. */
	public static class ViewWrapperAndAnchor {
		public ViewWrapper<?> vw;

		public ViewWrapperAndAnchor(ViewWrapper<?> vw) {
			this.vw = vw;
		}
	}

	public static void setScaleRate(double rate) {
		scaleRate = rate;
	}

	/**
	 * Scales left, top, width and height of every view by 1 + rate * (ratio - 1), where ratio is the
	 * screen diagonal in dip over that of the 320 x 480 dip reference. Negative sizes (fill parent,
	 * wrap content) are kept.
	 */
	public static void scaleAll(LinkedHashMap<String, ViewWrapperAndAnchor> views) {
		DisplayMetrics dm = BA.applicationContext.getResources().getDisplayMetrics();
		double ratio = Math.hypot(dm.widthPixels, dm.heightPixels) / dm.density / Math.hypot(320, 480);
		double f = 1 + scaleRate * (ratio - 1);
		// Only left, top, width and height are scaled here, whereas B4A's autoscale also scales
		// the text size of views that show text.
		for (ViewWrapperAndAnchor v : views.values()) {
			ViewWrapper<?> w = v.vw;
			w.setLeft((int) Math.round(w.getLeft() * f));
			w.setTop((int) Math.round(w.getTop() * f));
			if (w.getWidth() > 0)
				w.setWidth((int) Math.round(w.getWidth() * f));
			if (w.getHeight() > 0)
				w.setHeight((int) Math.round(w.getHeight() * f));
		}
	}
}
