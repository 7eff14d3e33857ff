// Stand-in for the B4A runtime's ServiceHelper, written from its callers in this project: the
// plumbing of the starter service (digi.libris.starter). Activities wait until the starter service
// has been created; uncaught exceptions are handed to the starter's Application_Error sub.
package anywheresoftware.b4a.objects;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import anywheresoftware.b4a.BA;
import java.util.ArrayList;

public class ServiceHelper {
	private static boolean initialized;
	final Service service;

	public ServiceHelper(Service service) {
		this.service = service;
	}

	/**
	 * Once per process: uncaught exceptions raise the starter's application_error(B4AException,
	 * stack trace); unless the sub returns false the previous handler runs as well.
	 */
	public static void init() {
		if (initialized)
			return;
		initialized = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			Object r = null;
			try {
				BA ba = (BA) StarterHelper.starterClass().getField("processBA").get(null);
				r = ba.raiseEvent(null, "application_error", new B4AException(e), Log.getStackTraceString(e));
			} catch (Exception ex) {
				Log.e("B4A", "application_error failed", ex);
			}
			if (Boolean.FALSE.equals(r))
				return;
			if (previous != null)
				previous.uncaughtException(t, e);
			else
				e.printStackTrace();
		});
	}

	public static class StarterHelper {
		private static boolean starterCreated;
		private static final ArrayList<Runnable> waiting = new ArrayList<>();

		static Class<?> starterClass() throws ClassNotFoundException {
			return Class.forName(BA.applicationContext.getPackageName() + ".starter");
		}

		public static void startServiceFromReceiver(Context context, Intent intent, boolean keepAlive, Class<?> baClass) {
			context.startService(intent);
		}

		/**
		 * True when the starter service has been created. Otherwise queues {@code waitForLayout}, starts
		 * the service and returns false; the queue runs at the end of the service's onCreate.
		 */
		public static boolean startFromActivity(BA processBA, Runnable waitForLayout, boolean dontWait) {
			if (starterCreated)
				return true;
			Class<?> starter;
			try {
				starter = starterClass();
			} catch (ClassNotFoundException e) {
				return true;
			}
			waiting.add(waitForLayout);
			processBA.context.startService(new Intent(processBA.context, starter));
			return false;
		}

		/** Called when the starter service is created: runs the queued runnables, oldest first. */
		public static void runWaitForLayouts() {
			starterCreated = true;
			while (!waiting.isEmpty()) {
				Runnable r = waiting.get(0);
				r.run();
				waiting.remove(r);
			}
		}

		/** Runs {@code handleStart} now (true) once the service has been created; else false. */
		public static boolean onStartCommand(BA processBA, Runnable handleStart) {
			if (!starterCreated)
				return false;
			handleStart.run();
			return true;
		}

		public static void addWaitForLayout(Runnable r) {
			waiting.add(r);
		}

		/** Removes the oldest queued runnable (the one that has just run). */
		public static void removeWaitForLayout() {
			if (!waiting.isEmpty())
				waiting.remove(0);
		}

		/** Wraps the start intent; an intent forwarded by the receiver is unwrapped from "b4a_internal_intent". */
		public static IntentWrapper handleStartIntent(Intent intent, ServiceHelper helper, BA ba) {
			IntentWrapper w = new IntentWrapper();
			Intent in = intent != null && intent.hasExtra("b4a_internal_intent") ? intent.getParcelableExtra("b4a_internal_intent") : intent;
			w.setObject(in);
			return w;
		}
	}
}
