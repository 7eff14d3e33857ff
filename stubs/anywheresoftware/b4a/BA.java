// Stand-in for the B4A runtime's BA, written from its callers in this project: one per module
// (process BA) and one per activity instance (activity BA). It dispatches events to the module's
// subs (public static methods "_" + lower-case name) by reflection, keeps the Wait For registry,
// and holds the conversions the generated code calls.
package anywheresoftware.b4a;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import anywheresoftware.b4a.keywords.Common;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BA {
	public static Context applicationContext;
	public static final Handler handler = new Handler(Looper.getMainLooper());
	public static final Locale cul = Locale.US;

	public Context context;
	public Activity activity;
	public BALayout vg;
	public BA processBA;
	public SharedProcessBA sharedProcessBA;
	public Service service;
	public String className;
	public HashMap<String, Method> htSubs = new HashMap<>();
	private boolean activityPaused;

	private static Exception lastException;
	private static Object sender;
	private static final ArrayList<Object[]> waiters = new ArrayList<>(); // {event, raw sender, BA, ResumableSub}

	public static class SharedProcessBA {
		public WeakReference<BA> activityBA;
	}

	public abstract static class ResumableSub {
		public int state;
		public int catchState;

		public abstract void resume(BA ba, Object[] result) throws Exception;
	}

	public interface IterableList {
		int getSize();

		Object Get(int index);
	}

	public BA(Context ctx, BALayout vg, BA processBA, String pkg, String className) {
		applicationContext = ctx.getApplicationContext();
		Common.Density = ctx.getResources().getDisplayMetrics().density;
		this.context = ctx;
		this.activity = ctx instanceof Activity ? (Activity) ctx : null;
		this.vg = vg;
		this.processBA = processBA;
		this.sharedProcessBA = processBA == null ? new SharedProcessBA() : processBA.sharedProcessBA;
		this.className = className;
	}

	public static Activity findActivity(BA ba) {
		if (ba.activity != null)
			return ba.activity;
		BA a = ba.sharedProcessBA == null || ba.sharedProcessBA.activityBA == null ? null : ba.sharedProcessBA.activityBA.get();
		if (a != null && a.activity != null)
			return a.activity;
		return ba.processBA != null ? findActivity(ba.processBA) : null;
	}

	public static Context findContext(BA ba) {
		Activity a = findActivity(ba);
		return a != null ? a : ba.context != null ? ba.context : applicationContext;
	}

	/** Fills htSubs with the module's subs: key = lower-case name without the leading "_". */
	public void loadHtSubs(Class<?> cls) {
		for (Method m : cls.getMethods())
			if (m.getName().startsWith("_") && Modifier.isStatic(m.getModifiers()))
				htSubs.putIfAbsent(m.getName().substring(1).toLowerCase(cul), m);
	}

	private Method findSub(String name) {
		if (htSubs.isEmpty()) {
			try {
				loadHtSubs(Class.forName(className));
			} catch (ClassNotFoundException e) {
				LogInfo("No module class " + className);
			}
		}
		return htSubs.get(name);
	}

	public boolean subExists(String sub) {
		return findSub(sub.toLowerCase(cul)) != null;
	}

	public boolean runHook(String name, Object target, Object[] args) {
		return false;
	}

	public void setActivityPaused(boolean paused) {
		activityPaused = paused;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This stub only logs; the B4A runtime passes the result to the listener that started the
		// activity for a result.
		LogInfo("Activity result " + requestCode + "/" + resultCode + " (no handler registered)");
	}

	public void setLastException(Exception e) {
		lastException = e;
	}

	public static Exception getLastException() {
		return lastException;
	}

	/** The raw sender of the event being handled (for Common.Sender). */
	public static Object getSender() {
		return sender;
	}

	public Object raiseEvent(Object sender, String event, Object... params) {
		return raiseEvent2(sender, true, event, false, params);
	}

	/**
	 * Resumes the resumable sub that waits for (event, sender) if there is one; else calls the sub
	 * {@code _event} and returns its result. An event that does not allow a pause is dropped while the
	 * activity is paused; a missing sub is skipped.
	 */
	public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub, Object... params) {
		String ev = event.toLowerCase(cul);
		Object raw = unwrap(sender);
		Object[] args = params == null ? new Object[0] : params;
		if (resumeWaiter(ev, raw, args))
			return null;
		if (!allowDuringPause && (processBA != null ? processBA : this).activityPaused)
			return null;
		Method m = findSub(ev);
		if (m == null) {
			// A missing sub is only logged here even when throwErrorIfMissingSub is set; the B4A
			// runtime throws in that case.
			if (throwErrorIfMissingSub)
				LogInfo("Sub not found: " + ev + " (" + className + ")");
			return null;
		}
		Object previous = BA.sender;
		BA.sender = raw;
		try {
			return runSub(m, null, args);
		} finally {
			BA.sender = previous;
		}
	}

	/**
	 * Invokes a sub with the arguments coerced to its parameter types. A RuntimeException from the
	 * sub is rethrown (wrapped); another exception is logged and stored as the last exception.
	 */
	public static Object runSub(Method m, Object target, Object[] args) {
		try {
			return m.invoke(target, coerce(m.getParameterTypes(), args));
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause();
			if (c instanceof Error)
				throw (Error) c;
			if (c instanceof RuntimeException)
				throw new RuntimeException(c);
			Log.e("B4A", "Error in sub " + m.getName(), c);
			lastException = (Exception) c;
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			Log.e("B4A", "Cannot call sub " + m.getName(), e);
			lastException = e;
		}
		return null;
	}

	public void raiseEventFromUI(final Object sender, final String event, final Object... params) {
		handler.post(() -> raiseEvent(sender, event, params));
	}

	public void raiseEventFromDifferentThread(final Object sender, Object container, int taskId, final String event,
			final boolean throwErrorIfMissingSub, final Object[] params) {
		handler.post(() -> raiseEvent2(sender, true, event, throwErrorIfMissingSub, params));
	}

	// ---- Wait For registry ----

	public static void addWaiter(String event, Object sender, BA ba, ResumableSub rs) {
		waiters.add(new Object[] {event.toLowerCase(cul), unwrap(sender), ba, rs});
	}

	/** Resumes (and unregisters) the sub waiting for (event, raw sender); false when none waits. */
	public static boolean resumeWaiter(String event, Object rawSender, Object[] result) {
		for (int i = 0; i < waiters.size(); i++) {
			Object[] w = waiters.get(i);
			if (w[0].equals(event) && w[1] == rawSender) {
				waiters.remove(i);
				resumeSafely((BA) w[2], (ResumableSub) w[3], result);
				return true;
			}
		}
		return false;
	}

	/** Re-enters a resumable sub; an exception escaping it is logged and stored, not thrown. */
	public static void resumeSafely(BA ba, ResumableSub rs, Object[] result) {
		try {
			rs.resume(ba, result);
		} catch (Exception e) {
			Log.e("B4A", "Error in resumable sub " + rs.getClass().getName(), e);
			e.printStackTrace();
			lastException = e;
		}
	}

	// ---- conversions ----

	static Object unwrap(Object o) {
		return o instanceof AbsObjectWrapper ? ((AbsObjectWrapper<?>) o).getObject() : o;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	static Object[] coerce(Class<?>[] types, Object[] args) {
		if (types.length != args.length)
			return args;
		Object[] r = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Class<?> t = types[i];
			Object o = args[i];
			if (t.isPrimitive()) {
				o = unwrap(o);
				if (t == boolean.class)
					r[i] = o != null && ObjectToBoolean(o);
				else if (t == char.class)
					r[i] = o == null ? '\0' : ObjectToChar(o);
				else {
					double d = o == null ? 0 : ObjectToNumber(o);
					r[i] = t == int.class ? (Object) (int) d : t == long.class ? (Object) (long) d : t == float.class ? (Object) (float) d
							: t == short.class ? (Object) (short) d : t == byte.class ? (Object) (byte) d : (Object) d;
				}
			} else if (o == null || t.isInstance(o))
				r[i] = o;
			else if (AbsObjectWrapper.class.isAssignableFrom(t)) {
				try {
					AbsObjectWrapper w = (AbsObjectWrapper) t.getDeclaredConstructor().newInstance();
					w.setObject(unwrap(o));
					r[i] = w;
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			} else if (t.isInstance(unwrap(o)))
				r[i] = unwrap(o);
			else
				r[i] = t == String.class ? ObjectToString(o) : o;
		}
		return r;
	}

	public static void LogInfo(String s) {
		Log.i("B4A", s);
	}

	public static String NumberToString(int n) {
		return Integer.toString(n);
	}

	public static String NumberToString(long n) {
		return Long.toString(n);
	}

	/** Whole numbers without ".0"; others with up to 15 significant digits. */
	public static String NumberToString(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		if (d == Math.rint(d) && Math.abs(d) < 1e18)
			return Long.toString((long) d);
		return new BigDecimal(d).round(new MathContext(15)).stripTrailingZeros().toPlainString();
	}

	public static String ObjectToString(Object o) {
		if (o instanceof Double || o instanceof Float)
			return NumberToString(((Number) o).doubleValue());
		return String.valueOf(o);
	}

	public static CharSequence ObjectToCharSequence(Object o) {
		return o instanceof CharSequence ? (CharSequence) o : ObjectToString(o);
	}

	public static double ObjectToNumber(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		return Double.parseDouble(String.valueOf(o).trim());
	}

	public static long ObjectToLongNumber(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		String s = String.valueOf(o).trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return (long) Double.parseDouble(s);
		}
	}

	public static boolean ObjectToBoolean(Object o) {
		if (o instanceof Boolean)
			return (Boolean) o;
		String s = String.valueOf(o).trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
			return Boolean.parseBoolean(s);
		throw new IllegalArgumentException("Cannot parse: " + s + " as boolean");
	}

	/** The character itself, or the first character of the text; an empty text gives char 0. */
	public static char ObjectToChar(Object o) {
		if (o instanceof Character)
			return (Character) o;
		String s = String.valueOf(o);
		return s.isEmpty() ? '\0' : s.charAt(0);
	}

	/** The index of the first value equal to {@code test} (numbers by value), or -1. */
	public static int switchObjectToInt(Object test, Object... values) {
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			if (test instanceof Number && v instanceof Number ? ((Number) test).doubleValue() == ((Number) v).doubleValue()
					: test != null && test.equals(v))
				return i;
		}
		return -1;
	}

	public static boolean isShellModeRuntimeCheck(BA ba) {
		return false;
	}

	/** Returns the bytes as plain text (nothing is decoded). */
	public static String __b(byte[] data, int key) {
		return new String(data, StandardCharsets.UTF_8);
	}
}
