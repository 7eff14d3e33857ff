/*
 * Shared base for the Robolectric tests. Each test starts from reset static state and launches
 * main the way Android would, with the starter service run by hand. The main looper is then driven
 * so posted and delayed work runs. Helpers answer modal dialogs by posting clicks ahead of the
 * blocking call, collect the texts of a view tree, and read or write private static fields by
 * reflection.
 */
package digi.libris;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ServiceHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Base of the tests: a fresh process for each test, and the app started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Robolectric keeps static fields between tests; the runtime and the app's process state start anew. */
	@Before
	public void newProcess() throws Exception {
		// Setting APPLOG sends the app's log output to standard output.
		if (System.getenv("APPLOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		// The same field names are cleared on each activity and service class; setStatic skips any
		// field a class lacks.
		for (Class<?> c : new Class<?>[] {main.class, starter.class, edit.class, vi.class, elxfview.class}) {
			setStatic(c, "processBA", null);
			setStatic(c, "mostCurrent", null);
			setStatic(c, "previousOne", null);
			setStatic(c, "isFirst", true);
			setStatic(c, "afterFirstLayout", false);
			setStatic(c, "processGlobalsRun", false);
		}
		setStatic(main.class, "serviceReady", false);
		// Also empties the runtime's static queues and its record of open dialogs left from an
		// earlier test.
		setStatic(ServiceHelper.StarterHelper.class, "starterCreated", false);
		for (Object[] f : new Object[][] {{ServiceHelper.StarterHelper.class, "waiting"}, {BA.class, "waiters"},
				{Msgbox.class, "open"}, {Common.class, "starting"}})
			((Collection<?>) getStatic((Class<?>) f[0], (String) f[1])).clear();
	}

	/** Launches main, lets the starter service start up, and waits for Service_Ready. */
	protected static main startMain() {
		// setup() runs create, start and resume, but the starter service has only been requested
		// at this point, not created.
		main m = Robolectric.buildActivity(main.class).setup().get();
		// The intent that startFromActivity asked Android to start.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// As on a device, the start command is queued with the creation, before what onCreate posts.
		starter svc = Robolectric.buildService(starter.class, service).get();
		svc.onCreate();
		svc.onStartCommand(service, 0, 1);
		// After the service starts, settle lets the layout poll, activity_create and Service_Ready
		// run.
		settle();
		return m;
	}

	/** Creates the activity that the app has asked Android to start. */
	protected static <T extends Activity> T startNext(Class<T> cls) {
		return launchNext(cls).get();
	}

	/** As startNext, giving the activity's controller (to pause it as Android does once it finishes). */
	protected static <T extends Activity> ActivityController<T> launchNext(Class<T> cls) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Skips started intents meant for other classes; if none matches, the activity is built
		// with a null intent.
		while (i != null && !cls.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()))
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<T> a = Robolectric.buildActivity(cls, i).setup();
		settle();
		return a;
	}

	/** Runs the main looper, delayed posts included, for a second of app time. */
	protected static void settle() {
		// Twenty steps of 50 ms move the clock on by one second and run whatever falls due.
		for (int i = 0; i < 20; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the main looper until the condition holds (real time passes too, for worker threads). */
	protected static boolean settleUntil(BooleanSupplier done) {
		// At most 200 rounds, each moving the looper on 50 ms and sleeping 25 ms of real time;
		// returns the condition's final value, which is false on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return done.getAsBoolean();
	}

	/** Posts an answer for the next modal dialog: a button (DialogInterface.BUTTON_*) of an alert dialog. */
	protected static void answerButton(int which) {
		// Posted rather than run at once, so the click happens after the dialog is showing and the
		// app waits on it.
		BA.handler.post(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick());
	}

	/** Posts an answer for the next modal list dialog: a click on its item. */
	protected static void answerItem(int index) {
		BA.handler.post(() -> {
			ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			// Clicks the row's view if it is laid out, otherwise passes the list itself as the
			// clicked view.
			lv.performItemClick(lv.getChildAt(index) != null ? lv.getChildAt(index) : lv, index, index);
		});
	}

	/**
	 * Answers the next modal dialog once it shows (item index of a list dialog, or -1 for OK); returns its
	 * list rows or message.
	 */
	protected static ArrayList<String> answer(int item) {
		ArrayList<String> seen = new ArrayList<>();
		BA.handler.post(new Runnable() {
			public void run() {
				AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
				// Posts itself again every 20 ms until a dialog is showing and, for an item
				// answer, has a list.
				if (d == null || !d.isShowing() || item >= 0 && d.getListView() == null) {
					BA.handler.postDelayed(this, 20);
					return;
				}
				// seen is returned empty and filled only when this post runs, so read it after the
				// dialog call has returned.
				seen.addAll(texts(d.getWindow().getDecorView()));
				ListView lv = d.getListView();
				if (item < 0) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				else lv.performItemClick(lv, item, item);
			}
		});
		return seen;
	}

	/** The texts of every TextView under the view, in order. */
	protected static ArrayList<String> texts(View v) {
		ArrayList<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, ArrayList<String> out) {
		// A ListView's rows come from its adapter, so rows not on screen are listed too; TextView
		// subclasses such as buttons count as text.
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				collect(lv.getAdapter().getView(i, null, lv), out);
		} else if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	protected static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (NoSuchFieldException e) {
			// not every module has every field
		}
	}
}
