// Stand-in for the B4A runtime's ActivityWrapper, written from its callers in this project: the
// activity's root BALayout, and the loader of the designer layouts.
//
// Layout files: asset "<name lower-case>.bal", UTF-8 text, one view per line; blank lines and lines
// starting with '#' are skipped. Fields, separated by '|':
//   Type|name|parent|left|top|width|height|event|tag|text
// Type: Button, Label, EditText, Panel, ListView, WebView, ScrollView, SimpleExoPlayerView.
// name: designer name; the view is bound to the activity's field _<name lower-case>.
// parent: empty for the activity, else the name of a Panel on an earlier line.
// left, top, width, height: dip, or a number followed by % (of the parent's width for left/width,
//   of its height for top/height); -1 as width or height fills the parent.
// event: the event name (empty = the name); tag: the tag string; text: the rest of the line, in which
//   a backslash followed by u and 4 hex digits is that character, backslash-n a newline and a
//   doubled backslash one backslash.
// Then designerscripts.LS_<name lower-case>.LS_general(views, width, height, scale) runs, if present.
package anywheresoftware.b4a.objects;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.keywords.LayoutBuilder;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ActivityWrapper extends ViewWrapper<BALayout> {
	public ActivityWrapper(BA ba, String eventName) {
		setObject(ba.vg);
		this.ba = ba;
		this.eventName = eventName.toLowerCase(Locale.ROOT);
	}

	public void reinitializeForShell(BA ba, String eventName) {
	}

	public void AddView(View view, int left, int top, int width, int height) {
		getObject().addView(view, new BALayout.LayoutParams(left, top, width, height));
	}

	public void Finish() {
		Activity a = BA.findActivity(ba);
		if (a != null) a.finish();
	}

	private static int size(View v, boolean width) {
		int s = width ? v.getWidth() : v.getHeight();
		ViewGroup.LayoutParams p = v.getLayoutParams();
		if (s <= 0 && p != null) s = width ? p.width : p.height;
		DisplayMetrics dm = v.getResources().getDisplayMetrics();
		return s > 0 ? s : width ? dm.widthPixels : dm.heightPixels;
	}

	private static int dim(String s, int parent, boolean isSize) {
		s = s.trim();
		if (s.endsWith("%")) return Math.round(Float.parseFloat(s.substring(0, s.length() - 1)) * parent / 100f);
		int v = Integer.parseInt(s);
		return isSize && v == -1 ? parent : Math.round(v * BALayout.getDeviceScale());
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			char n = i + 1 < s.length() ? s.charAt(i + 1) : 0;
			if (c == '\\' && n == 'u' && i + 5 < s.length()) {
				b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else if (c == '\\' && (n == 'n' || n == '\\')) {
				b.append(n == 'n' ? '\n' : '\\');
				i++;
			} else b.append(c);
		}
		return b.toString();
	}

	private static ViewWrapper<?> newWrapper(String type) {
		switch (type) {
			case "Button": return new ButtonWrapper();
			case "Label": return new LabelWrapper();
			case "EditText": return new EditTextWrapper();
			case "Panel": return new PanelWrapper();
			case "ListView": return new ListViewWrapper();
			case "WebView": return new WebViewWrapper();
			case "ScrollView": return new ScrollViewWrapper();
			case "SimpleExoPlayerView": return new SimpleExoPlayerViewWrapper();
			default: throw new IllegalArgumentException("Unknown view type in layout: " + type);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void LoadLayout(String layoutName, BA ba) throws Exception {
		String lname = layoutName.toLowerCase(Locale.ROOT);
		Object target = ba.activity;
		BALayout root = getObject();
		int rootW = size(root, true), rootH = size(root, false);
		HashMap<String, BALayout> panels = new HashMap<>();
		LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views = new LinkedHashMap<>();
		// Reads the line-based text format described above, whereas B4A's own .bal layout files
		// are binary designer files.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				BA.findContext(ba).getAssets().open(lname + ".bal"), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) {
				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				String[] f = line.split("\\|", 10);
				if (f.length < 10) throw new IllegalArgumentException("Bad layout line in " + lname + ".bal: " + line);
				String name = f[1].trim().toLowerCase(Locale.ROOT);
				BALayout parent = f[2].trim().isEmpty() ? root : panels.get(f[2].trim().toLowerCase(Locale.ROOT));
				if (parent == null) throw new IllegalArgumentException("Unknown parent in " + lname + ".bal: " + f[2]);
				int pw = parent == root ? rootW : parent.getLayoutParams().width;
				int ph = parent == root ? rootH : parent.getLayoutParams().height;
				ViewWrapper<?> w = newWrapper(f[0].trim());
				w.create(ba, f[7].trim().isEmpty() ? f[1].trim() : f[7].trim());
				View v = w.getObject();
				parent.addView(v, new BALayout.LayoutParams(dim(f[3], pw, false), dim(f[4], ph, false),
						dim(f[5], pw, true), dim(f[6], ph, true)));
				w.setTag(f[8]);
				if (w instanceof TextViewWrapper) ((TextViewWrapper<?>) w).setText(unescape(f[9]));
				if (v instanceof BALayout) panels.put(name, (BALayout) v);
				views.put(name, new LayoutBuilder.ViewWrapperAndAnchor(w));
				Field fld = null;
				try {
					if (target != null) fld = target.getClass().getField("_" + name);
				} catch (NoSuchFieldException e) {
					// the view has no field
				}
				if (fld != null) {
					Object cur = fld.get(target);
					if (cur instanceof AbsObjectWrapper) ((AbsObjectWrapper) cur).setObject(v);
					else if (cur == null && AbsObjectWrapper.class.isAssignableFrom(fld.getType())) {
						AbsObjectWrapper nw = (AbsObjectWrapper) fld.getType().getDeclaredConstructor().newInstance();
						nw.setObject(v);
						fld.set(target, nw);
					}
				}
				w.events();
			}
		}
		String cls = target != null ? target.getClass().getName() : ba.className;
		Class<?> script;
		try {
			script = Class.forName(cls.substring(0, cls.lastIndexOf('.')) + ".designerscripts.LS_" + lname);
		} catch (ClassNotFoundException e) {
			return;
		}
		try {
			script.getMethod("LS_general", LinkedHashMap.class, int.class, int.class, float.class)
					.invoke(null, views, rootW, rootH, BALayout.getDeviceScale());
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}
}
