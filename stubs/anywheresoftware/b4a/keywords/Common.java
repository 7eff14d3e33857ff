// Stand-in for the B4A runtime's Common keywords, written from their callers in this project:
// constants, conversions, logging, toasts, modal dialogs, starting activities, calling subs by name
// (CallSub*) and the resumable-sub keywords (Sleep, WaitFor, ReturnFromResumableSub).
package anywheresoftware.b4a.keywords;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;
import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.keywords.constants.DialogResponse;
import anywheresoftware.b4a.keywords.constants.Gravity;
import anywheresoftware.b4a.objects.B4AException;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Random;
import java.util.regex.Pattern;

public class Common {
	public static final Object Null = null;
	public static final boolean True = true, False = false;
	/**
	 * Fixed at 1 here unless code assigns it, whereas in B4A Density holds the device's display
	 * scale (DPI / 160).
	 */
	public static float Density = 1f;
	public static Colors Colors = null;
	public static Gravity Gravity = null;
	public static DialogResponse DialogResponse = null;

	private static final Random random = new Random();
	private static final Pattern number = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	private static final HashSet<Class<?>> starting = new HashSet<>();

	/** Screen size in px and the display density, as returned by GetDeviceLayoutValues. */
	public static class LayoutValues {
		public int Width, Height;
		public float Scale;
	}

	/** A resumable sub given back to the caller, which can Wait For its "complete" event. */
	public static class ResumableSubWrapper extends AbsObjectWrapper<BA.ResumableSub> {
	}

	// ---- conversions and maths ----

	public static char Chr(int code) {
		return (char) code;
	}

	public static int Asc(char c) {
		return c;
	}

	/**
	 * Takes and returns an int here, whereas B4A's Abs works on Double values.
	 */
	public static int Abs(int n) {
		return Math.abs(n);
	}

	public static double Min(double a, double b) {
		return Math.min(a, b);
	}

	/** A random int in [min, max). */
	public static int Rnd(int min, int max) {
		return min + random.nextInt(max - min);
	}

	public static boolean Not(boolean b) {
		return !b;
	}

	public static boolean IsNumber(String s) {
		return s != null && number.matcher(s.trim()).matches();
	}

	/** At least {@code minIntegers} integer digits, at most {@code maxFractions} fraction digits, no grouping. */
	public static String NumberFormat(double n, int minIntegers, int maxFractions) {
		java.text.DecimalFormat f = new java.text.DecimalFormat("0", java.text.DecimalFormatSymbols.getInstance(BA.cul));
		f.setMinimumIntegerDigits(minIntegers);
		f.setMaximumFractionDigits(maxFractions);
		// Grouping is always off here, so 12345.6789 with (0, 2) gives "12345.68", whereas B4A's
		// NumberFormat groups the integer digits and gives "12,345.68".
		f.setGroupingUsed(false);
		return f.format(n);
	}

	/** The smart-string "${x}" text: with an empty format, the value's default text. */
	public static String SmartStringFormatter(String format, Object value) {
		if (format.isEmpty())
			return BA.ObjectToString(value);
		// Any non-empty format throws here, whereas B4A smart strings also handle number formats
		// such as $1.2{...} and the xml, Date, Time and DateTime formats.
		throw new IllegalArgumentException("Unsupported format: " + format);
	}

	public static List ArrayToList(Object[] items) {
		List l = new List();
		l.Initialize();
		for (Object o : items)
			l.Add(o);
		return l;
	}

	public static int DipToCurrent(int dip) {
		return (int) (dip * BALayout.getDeviceScale());
	}

	public static int PerXToCurrent(float percent, BA ba) {
		View vg = layoutOf(ba);
		int w = vg != null && vg.getWidth() > 0 ? vg.getWidth() : metrics(ba).widthPixels;
		return (int) (w * percent / 100);
	}

	public static int PerYToCurrent(float percent, BA ba) {
		View vg = layoutOf(ba);
		int h = vg != null && vg.getHeight() > 0 ? vg.getHeight() : metrics(ba).heightPixels;
		return (int) (h * percent / 100);
	}

	/** The layout of the BA's activity, or of the current activity of its process BA. */
	private static View layoutOf(BA ba) {
		if (ba.vg != null)
			return ba.vg;
		BA a = ba.sharedProcessBA == null || ba.sharedProcessBA.activityBA == null ? null : ba.sharedProcessBA.activityBA.get();
		return a == null ? null : a.vg;
	}

	private static DisplayMetrics metrics(BA ba) {
		return BA.findContext(ba).getResources().getDisplayMetrics();
	}

	public static LayoutValues GetDeviceLayoutValues(BA ba) {
		DisplayMetrics dm = metrics(ba);
		LayoutValues lv = new LayoutValues();
		lv.Width = dm.widthPixels;
		lv.Height = dm.heightPixels;
		lv.Scale = dm.density;
		return lv;
	}

	// ---- logging and errors ----

	public static void Log(String text) {
		android.util.Log.i("B4A", text);
	}

	public static B4AException LastException(BA ba) {
		return new B4AException(BA.getLastException());
	}

	public static void ToastMessageShow(CharSequence text, boolean longDuration) {
		Toast.makeText(BA.applicationContext, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	// ---- modal dialogs ----

	public static void Msgbox(CharSequence message, CharSequence title, BA ba) {
		Msgbox.showModal(new AlertDialog.Builder(BA.findContext(ba)).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create());
	}

	/** The chosen index, or DialogResponse.CANCEL when the list is closed without a choice. */
	public static int InputList(List items, CharSequence title, int checkedIndex, BA ba) {
		final int[] chosen = {anywheresoftware.b4a.keywords.constants.DialogResponse.CANCEL};
		Msgbox.showModal(new AlertDialog.Builder(BA.findContext(ba)).setTitle(title)
				.setSingleChoiceItems(texts(items), checkedIndex, (d, which) -> {
					chosen[0] = which;
					d.dismiss();
				}).create());
		return chosen[0];
	}

	/** A List of the chosen indices (Integers) once OK is pressed; empty when cancelled. */
	public static List InputMultiList(List items, CharSequence title, BA ba) {
		final boolean[] checked = new boolean[items.getSize()];
		final boolean[] ok = {false};
		Msgbox.showModal(new AlertDialog.Builder(BA.findContext(ba)).setTitle(title)
				.setMultiChoiceItems(texts(items), checked, (d, which, isChecked) -> checked[which] = isChecked)
				.setPositiveButton(android.R.string.ok, (d, which) -> ok[0] = true).create());
		List result = new List();
		result.Initialize();
		for (int i = 0; ok[0] && i < checked.length; i++)
			if (checked[i])
				result.Add(i);
		return result;
	}

	private static CharSequence[] texts(List items) {
		CharSequence[] t = new CharSequence[items.getSize()];
		for (int i = 0; i < t.length; i++)
			t[i] = BA.ObjectToCharSequence(items.Get(i));
		return t;
	}

	public static Object Sender(BA ba) {
		return BA.getSender();
	}

	/** Loads a bitmap subsampled by a power of 2, no smaller than maxWidth x maxHeight; "AssetsDir" reads the assets. */
	public static CanvasWrapper.BitmapWrapper LoadBitmapSample(String dir, String fileName, int maxWidth, int maxHeight) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (InputStream in = open(dir, fileName)) {
			BitmapFactory.decodeStream(in, null, o);
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		// halve while the result still covers the requested size
		while (o.outWidth / (o.inSampleSize * 2) >= Math.max(maxWidth, 1) && o.outHeight / (o.inSampleSize * 2) >= Math.max(maxHeight, 1))
			o.inSampleSize *= 2;
		Bitmap b;
		try (InputStream in = open(dir, fileName)) {
			b = BitmapFactory.decodeStream(in, null, o);
		}
		if (b == null)
			throw new IOException("Cannot decode " + dir + "/" + fileName);
		CanvasWrapper.BitmapWrapper w = new CanvasWrapper.BitmapWrapper();
		w.setObject(b);
		return w;
	}

	private static InputStream open(String dir, String fileName) throws IOException {
		if (dir.replaceAll("/+$", "").equals("AssetsDir"))
			return BA.applicationContext.getAssets().open(fileName);
		return new FileInputStream(new java.io.File(dir, fileName));
	}

	// ---- starting components ----

	/** Starts an activity Class of the app, or an Intent; throws when no activity can handle the Intent. */
	public static void StartActivity(BA ba, Object target) {
		// Starts the activity at once and accepts only a Class or an Intent, so a String target
		// fails on the cast to Intent. B4A's StartActivity also takes the activity name as a
		// string and starts the activity once the message queue is next processed.
		Context ctx = BA.findContext(ba);
		Object t = target instanceof AbsObjectWrapper ? ((AbsObjectWrapper<?>) target).getObject() : target;
		Intent i;
		if (t instanceof Class)
			i = new Intent(ctx, (Class<?>) t);
		else {
			i = (Intent) t;
			if (ctx.getPackageManager().resolveActivity(i, 0) == null)
				throw new ActivityNotFoundException("No Activity found to handle " + i);
		}
		if (!(ctx instanceof Activity))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	// ---- calling subs by name ----

	public static void CallSubDelayed(BA ba, Object component, String sub) {
		callDelayed(ba, component, sub);
	}

	public static void CallSubDelayed2(BA ba, Object component, String sub, Object arg) {
		callDelayed(ba, component, sub, arg);
	}

	public static void CallSubDelayed3(BA ba, Object component, String sub, Object arg1, Object arg2) {
		callDelayed(ba, component, sub, arg1, arg2);
	}

	public static Object CallSubNew2(BA ba, Object component, String sub, Object arg) {
		return callSub(component, sub, arg);
	}

	public static Object CallSubNew3(BA ba, Object component, String sub, Object arg1, Object arg2) {
		return callSub(component, sub, arg1, arg2);
	}

	/**
	 * Posts the call to the main looper. An activity or service class that is not running is started
	 * first and the call is served once it runs (checked every 20 ms, for up to 30 s).
	 */
	private static void callDelayed(final BA ba, final Object component, final String sub, final Object... args) {
		final long deadline = SystemClock.uptimeMillis() + 30000;
		BA.handler.post(new Runnable() {
			@Override
			public void run() {
				if (component instanceof Class && !isRunning((Class<?>) component)) {
					Class<?> cls = (Class<?>) component;
					if (starting.add(cls))
						start(ba, cls);
					if (SystemClock.uptimeMillis() < deadline)
						BA.handler.postDelayed(this, 20);
					else {
						starting.remove(cls);
						Log(cls.getName() + " did not start; " + sub + " not called");
					}
					return;
				}
				if (component instanceof Class)
					starting.remove(component);
				callSub(component, sub, args);
			}
		});
	}

	private static boolean isRunning(Class<?> cls) {
		Object current = staticField(cls, "mostCurrent");
		if (Activity.class.isAssignableFrom(cls)) {
			BA p = (BA) staticField(cls, "processBA");
			BA a = p == null || p.sharedProcessBA.activityBA == null ? null : p.sharedProcessBA.activityBA.get();
			return current != null && !((Activity) current).isFinishing() && a != null && a.activity == current;
		}
		return !Service.class.isAssignableFrom(cls) || current != null;
	}

	private static Object staticField(Class<?> cls, String name) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static void start(BA ba, Class<?> cls) {
		Context ctx = BA.findContext(ba);
		Intent i = new Intent(ctx, cls);
		if (Service.class.isAssignableFrom(cls))
			ctx.startService(i);
		else {
			if (!(ctx instanceof Activity))
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
	}

	/** Calls sub "_" + lower-case name with that many arguments on a Class (static) or an object; null when missing. */
	private static Object callSub(Object component, String sub, Object... args) {
		boolean isClass = component instanceof Class;
		Class<?> cls = isClass ? (Class<?>) component : component.getClass();
		String name = "_" + sub.toLowerCase(BA.cul);
		for (Method m : cls.getMethods())
			if (m.getName().toLowerCase(BA.cul).equals(name) && m.getParameterTypes().length == args.length
					&& (!isClass || Modifier.isStatic(m.getModifiers())))
				return BA.runSub(m, isClass ? null : component, args);
		Log("CallSub: no sub " + name + " with " + args.length + " argument(s) in " + cls.getName());
		return null;
	}

	// ---- resumable subs ----

	/** Resumes {@code rs} with a null result after {@code ms} milliseconds (0 = the next loop turn). */
	public static void Sleep(final BA ba, final BA.ResumableSub rs, int ms) {
		BA.handler.postDelayed(() -> BA.resumeSafely(ba, rs, null), ms);
	}

	/** Registers {@code rs} to be resumed with the parameters of the next {@code event} raised by {@code sender}. */
	public static void WaitFor(String event, BA ba, BA.ResumableSub rs, Object sender) {
		BA.addWaiter(event, sender, ba, rs);
	}

	/** Ends {@code rs}: raises "complete" with {value} for the sub waiting on it (on the next loop turn). */
	public static void ReturnFromResumableSub(final BA.ResumableSub rs, final Object value) {
		BA.handler.post(() -> BA.resumeWaiter("complete", rs, new Object[] {value}));
	}
}
