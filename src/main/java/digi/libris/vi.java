/*
 * Plays a video in an Android activity and, beside it, a reader panel that scrolls timed text
 * lines from a .vtxt file in step with playback. The lifecycle methods build a process-wide BA
 * dispatcher, wait for the first real layout, and then raise activity_create, activity_resume and
 * key events, which reach the underscore-prefixed static handlers. Playback starts in showFilm: it
 * first waits for getVtxtLang to choose a text file. It then either prepares the player from the
 * URL or asks the YouTube stream finder, whose ready event calls playvideo. setupvoice parses the
 * chosen file into a map keyed by playback second. Timer0 polls until the position moves, then
 * starts Timer1, which each second calls showsubtitle; that in turn appends rows through showtext.
 * All of this shares static fields and the mostCurrent instance, so handlers assume the activity
 * has been created and its globals have been initialised.
 */
package digi.libris;

import adr.stringfunctions.stringfunctions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.keywords.constants.KeyCodes;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.ScrollViewWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.SimpleExoPlayerViewWrapper;
import anywheresoftware.b4a.objects.SimpleExoPlayerWrapper;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.samples.httputils2.httpjob;
import anywheresoftware.b4a.samples.httputils2.httputils2service;

import com.tchart.inputmenu.InputMenuWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.martinpearman.b4a.youtubestreamfinder.StreamFinder;
import uk.co.martinpearman.b4a.youtubestreamfinder.StreamInfo;
import uk.co.martinpearman.b4a.youtubestreamfinder.VideoInfo;

/**
 * Only one instance is meant to be live: mostCurrent points at the resumed instance, is cleared in
 * onPause, and is what every static handler below uses to reach views.
 */
public class vi extends Activity implements B4AActivity {
	public static vi mostCurrent;
	/**
	 * Set once WaitForLayout has seen a non-zero layout width; each onCreate resets it so that a
	 * new instance waits again.
	 */
	static boolean afterFirstLayout;
	/**
	 * True until the first activity_create of the process has been raised; it is passed to that
	 * handler as its firstTime argument.
	 */
	static boolean isFirst = true;
	private static boolean processGlobalsRun = false;
	BALayout layout;
	/**
	 * Process-wide dispatcher, created by the first onCreate and reused by later instances;
	 * timers, HTTP jobs and events are routed through it.
	 */
	public static BA processBA;
	/**
	 * Dispatcher bound to this instance's layout; it stays null until afterFirstLayout runs, which
	 * is how onResume detects that creation is still pending.
	 */
	BA activityBA;
	ActivityWrapper _activity;
	ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = false;
	public static final boolean includeTitle = false;
	/**
	 * Weak link to an instance that paused without finishing, so that the next onCreate can finish
	 * it; onDestroy clears it.
	 */
	public static WeakReference<Activity> previousOne;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mostCurrent = this;
		// The first instance in the process builds the shared dispatcher and records the display
		// density, while a later instance finishes any older paused copy instead.
		if (processBA == null) {
			processBA = new BA(this.getApplicationContext(), null, null, "digi.libris", "digi.libris.vi");
			processBA.loadHtSubs(this.getClass());
			float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
			BALayout.setDeviceScale(deviceScale);
		}
		else if (previousOne != null) {
			Activity p = previousOne.get();
			if (p != null && p != this) {
				BA.LogInfo("Killing previous instance (vi).");
				p.finish();
			}
		}
		// Events stay paused until afterFirstLayout has raised activity_create.
		processBA.setActivityPaused(true);
		processBA.runHook("oncreate", this, null);
		// requestFeature has to run before setContentView; fullScreen and includeTitle are both
		// false here, so the title bar is removed.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Drops the old activity dispatcher until afterFirstLayout installs the new one.
		processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
		// wl is handed to StarterHelper.startFromActivity, and it is posted here with a 5 ms delay
		// only when that call returns true.
		WaitForLayout wl = new WaitForLayout();
		if (ServiceHelper.StarterHelper.startFromActivity(processBA, wl, false))
			BA.handler.postDelayed(wl, 5);
	}

	/**
	 * Re-posts itself every 5 ms until the layout has a non-zero width, then writes the measured
	 * size into the layout params and runs afterFirstLayout once.
	 */
	static class WaitForLayout implements Runnable {
		@Override
		public void run() {
			if (afterFirstLayout)
				return;
			if (mostCurrent == null)
				return;
			if (mostCurrent.layout.getWidth() == 0) {
				BA.handler.postDelayed(this, 5);
				return;
			}
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}
	}

	private void afterFirstLayout() {
		// A WaitForLayout that was queued by an instance since replaced must not build views for
		// it.
		if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "digi.libris", "digi.libris.vi");
		processBA.sharedProcessBA.activityBA = new WeakReference<BA>(activityBA);
		// Restarts the static view id counter before this activity's views are created.
		ViewWrapper.lastId = 0;
		_activity = new ActivityWrapper(activityBA, "activity");
		Msgbox.isDismissing = false;
		// In shell mode, SHELL is raised once per process and CREATE carries the dispatcher,
		// wrapper and density to the shell.
		if (BA.isShellModeRuntimeCheck(processBA)) {
			if (isFirst)
				processBA.raiseEvent2(null, true, "SHELL", false);
			processBA.raiseEvent2(null, true, "CREATE", true, "digi.libris.vi", processBA, activityBA, _activity, Common.Density, mostCurrent);
			_activity.reinitializeForShell(activityBA, "activity");
		}
		// Process globals run first, then the globals event resets per-activity fields and
		// wrappers, and only after that does activity_create load the layout.
		initializeProcessGlobals();
		initializeGlobals();

		BA.LogInfo("** Activity (vi) Create, isFirst = " + isFirst + " **");
		processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// activity_create may itself have replaced this instance, and in that case resume is
		// skipped.
		if (this != mostCurrent)
			return;
		processBA.setActivityPaused(false);
		BA.LogInfo("** Activity (vi) Resume **");
		processBA.raiseEvent(null, "activity_resume");
		// invalidateOptionsMenu is called by reflection on API 11 and later so that the menu is
		// rebuilt with the items added during creation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Activity.class.getMethod("invalidateOptionsMenu").invoke(this, (Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void addMenuItem(B4AMenuItem item) {
		// The list is created lazily, so onCreateOptionsMenu returns false when nothing was added.
		if (menuItems == null)
			menuItems = new ArrayList<B4AMenuItem>();
		menuItems.add(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			// The action bar home button is enabled only when an activity_actionbarhomeclick
			// handler exists, which matches the check made in onOptionsItemSelected.
			if (processBA.subExists("activity_actionbarhomeclick")) {
				Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
						getClass().getMethod("getActionBar").invoke(this), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A hook that returns true takes over menu building completely.
		if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
			return true;
		if (menuItems == null)
			return false;
		for (B4AMenuItem bmi : menuItems) {
			MenuItem mi = menu.add(bmi.title);
			if (bmi.drawable != null)
				mi.setIcon(bmi.drawable);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					if (bmi.addToBar) {
						MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Each item raises "<eventname>_click" in lower case, with the item title as the
			// sender.
			mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button is consumed here; every other item falls through to the per-item click
		// listeners.
		if (item.getItemId() == android.R.id.home) {
			processBA.raiseEvent(null, "activity_actionbarhomeclick");
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		processBA.runHook("onprepareoptionsmenu", this, new Object[] {menu});
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		processBA.runHook("onstart", this, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		processBA.runHook("onstop", this, null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The event is raised only if a handler exists, which avoids an unnecessary dispatch on
		// every focus change.
		if (processBA.subExists("activity_windowfocuschanged"))
			processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
	}

	private class B4AMenuItemsClickListener implements MenuItem.OnMenuItemClickListener {
		private final String eventName;

		public B4AMenuItemsClickListener(String eventName) {
			this.eventName = eventName;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			processBA.raiseEventFromUI(item.getTitle(), eventName + "_click");
			return true;
		}
	}

	public static Class<?> getObject() {
		return vi.class;
	}

	/**
	 * Caches of whether keypress and keyup handlers exist: null means not yet looked up, and the
	 * lookup happens on the first key event.
	 */
	private Boolean onKeySubExist = null;
	private Boolean onKeyUpSubExist = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A hook that returns true consumes the key before any handler sees it.
		if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
			return true;
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			// On API 18 and later, Back is consumed at once and handled on a later message-loop
			// turn through HandleKeyDelayed.
			if (keyCode == KeyCodes.KEYCODE_BACK &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				// Other keys run the handler synchronously, and the key passes on to default
				// handling only when runDirectly returns false.
				if (new HandleKeyDelayed().runDirectly(keyCode))
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private class HandleKeyDelayed implements Runnable {
		int kc;

		@Override
		public void run() {
			runDirectly(kc);
		}

		/**
		 * A null or true result consumes the key. A false result for Back finishes the activity,
		 * while for other keys it returns false. _activity_keypress below returns false, so Back
		 * logs and then closes this screen.
		 */
		public boolean runDirectly(int keyCode) {
			Boolean res = (Boolean) processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			if (res == null || res == true)
				return true;
			else if (keyCode == KeyCodes.KEYCODE_BACK) {
				finish();
				return true;
			}
			return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Same order as onKeyDown: the hook first, then the cached handler check, then default
		// handling unless the handler returns null or true.
		if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
			return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			Boolean res = (Boolean) processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res == true)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent rather than the one that
		// started the activity.
		this.setIntent(intent);
		processBA.runHook("onnewintent", this, new Object[] {intent});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Instances that never finished creation, or that are no longer current, raise no pause
		// event.
		if (_activity == null)
			return;
		if (this != mostCurrent)
			return;
		Msgbox.dismiss(true);
		// UserClosed is isFinishing(): it is true when the activity is being finished rather than
		// just hidden.
		BA.LogInfo("** Activity (vi) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
		if (mostCurrent != null)
			processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());
		processBA.setActivityPaused(true);
		// With mostCurrent cleared, pending ResumeMessages and static handlers find no current
		// activity; a non-finishing instance is kept in previousOne so that a fresh onCreate can
		// finish it.
		mostCurrent = null;
		if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
		Msgbox.isDismissing = false;
		processBA.runHook("onpause", this, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		previousOne = null;
		processBA.runHook("ondestroy", this, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mostCurrent is restored here before the resume event is queued, so ResumeMessage can
		// match it against the posting instance.
		mostCurrent = this;
		Msgbox.isDismissing = false;
		if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
			// Resume is posted rather than raised inline, so it runs after this lifecycle call
			// returns.
			ResumeMessage rm = new ResumeMessage(mostCurrent);
			BA.handler.post(rm);
		}
		processBA.runHook("onresume", this, null);
	}

	/**
	 * Raises activity_resume only if the instance that posted it is still mostCurrent; the weak
	 * reference means a queued message does not hold a destroyed activity.
	 */
	private static class ResumeMessage implements Runnable {
		private final WeakReference<Activity> activity;

		public ResumeMessage(Activity activity) {
			this.activity = new WeakReference<Activity>(activity);
		}

		@Override
		public void run() {
			vi current = mostCurrent;
			if (current == null || current != activity.get())
				return;
			processBA.setActivityPaused(false);
			BA.LogInfo("** Activity (vi) Resume **");
			if (current == mostCurrent)
				processBA.raiseEvent(current._activity, "activity_resume", (Object[]) null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		processBA.onActivityResult(requestCode, resultCode, data);
		// Only the request and result codes reach the hook; the data intent goes to
		// processBA.onActivityResult.
		processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}

	private static void initializeGlobals() {
		processBA.raiseEvent2(null, true, "globals", false, (Object[]) null);
	}

	/**
	 * Raises one activity_permissionresult event per entry, pairing the permission name with
	 * whether its result equals PERMISSION_GRANTED.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		for (int i = 0; i < permissions.length; i++) {
			// One event is raised per permission.
			Object[] o = new Object[] {permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED};
			processBA.raiseEventFromDifferentThread(null, null, 0, "activity_permissionresult", true, o);
		}
	}

	/**
	 * Looks up the class named "<package>.main" and calls its static initializeProcessGlobals; any
	 * reflection failure is rethrown unchecked, which aborts creation.
	 */
	public static void initializeProcessGlobals() {
		try {
			Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals")
					.invoke(null, (Object[]) null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

public Common __c = null;
/**
 * Shared player: showFilm initialises it again before each film, and player_complete pauses and
 * releases it.
 */
public static SimpleExoPlayerWrapper _player = null;
/**
 * Set by showFilm when the URL contains "youtube.com"; playvideo then prepares the player from a
 * found stream instead of the URL.
 */
public static boolean _isyoutube = false;
public static String _orientation = "";
/**
 * Empty until checkorientation first records an orientation; a change away from it restarts the
 * open film.
 */
public static String _lastorientation = "";
/**
 * Kept so that checkorientation can restart the same film after a rotation.
 */
public static String _currenturl = "";
public static String _vtxtdir = "";
/**
 * Name of the chosen timed-text file inside _vtxtdir; getVtxtLang sets both, and setupvoice reads
 * both.
 */
public static String _vtxtfilename = "";
/**
 * Timer0, 50 ms: waits for playback to start.
 */
public static Timer _startuptimer = null;
/**
 * Timer1, 1 s: drives the reader panel; Timer0 starts it.
 */
public static Timer _positiontimer = null;
/**
 * Takes one of 1.0, 0.5 or 0.0, cycled by btnvolume_click.
 */
public static float _volume = 0f;
/**
 * True when the video view is narrowed to 68% of the width so that the reader sits beside it
 * rather than over it.
 */
public static boolean _readeroutside = false;
public static StreamFinder _streamfinder = null;
/**
 * Set by activity_pause; getVtxtLang and showFilm use it to read from the shared directory and to
 * wait longer, and getVtxtLang clears it.
 */
public static boolean _ispaused = false;
/**
 * Maps a language key to its file name, or to "X" for a language listed for the item that has no
 * file found yet; each getVtxtLang(false) rebuilds it.
 */
public static Map _langfiles = null;
/**
 * Height of the row added last, which showsubtitle multiplies by _maxlines to size the scroll
 * panel.
 */
public static int _itemheight = 0;
public static int _startoffset = 0;
public static int _panelwidth = 0;
public static int _maxlines = 0;
/**
 * Top y of the next reader row, equal to the summed heights of the rows added since the last
 * clearpanel.
 */
public static int _nexttop = 0;
public static String _lasttext = "";
/**
 * Text of the row added last, used by showtext to skip repeats.
 */
public static String _lastadded = "";
/**
 * Second key of the last line parsed by setupvoice; Timer1 stops once playback passes it.
 */
public static int _endsecond = 0;
public static int _shownsecond = 0;
/**
 * Set when getVtxtLang finds a file; showsubtitle uses it to reveal the reader once and then
 * clears it.
 */
public static boolean _hassubtitles = false;
/**
 * Timer0 starts Timer1 only when this is true.
 */
public static boolean _linemapready = false;
public static boolean _movieprepared = false;
/**
 * Second seen at the previous Timer1 tick, used to detect a backward seek.
 */
public static float _lastsecond = 0f;
public static int _selectedvoice = 0;
/**
 * Flipped by every "-" line, so the reader alternates between the left and right positions.
 */
public static boolean _readerleft = false;
public static String _voicefile = "";
public static int _selectedsubtitle = 0;
public SimpleExoPlayerViewWrapper _simpleexoplayerview1 = null;
public ButtonWrapper _btnstop = null;
public ButtonWrapper _btnvolume = null;
public PanelWrapper _vipanel = null;
public LabelWrapper _measurelabel = null;
public LabelWrapper _titlabel = null;
public PanelWrapper _reader = null;
public ButtonWrapper _btnrleft = null;
public ButtonWrapper _btnrright = null;
public ButtonWrapper _reader1 = null;
public ButtonWrapper _btnoutside = null;
public ButtonWrapper _btnlang = null;
public ScrollViewWrapper _scrollview = null;
public List _subtitlelines = null;
/**
 * Maps the playback second (as text) to the line shown at that second; a key prefixed with "-"
 * also switches the reader's side.
 */
public Map _linemapholder = null;
public Map _voicemapholder = null;
/**
 * Maps a video title to the stream map found for it, and playvideo looks streams up by
 * s._pendingtitle.
 */
public Map _youtubestreams = null;
public stringfunctions _stringhelper = null;
public InputMenuWrapper _inputmenu = null;
public httputils2service _httputils2service = null;
public main _main = null;
public starter _starter = null;
public dbutils _dbutils = null;
public edit _edit = null;
public tp _tp = null;
public s _s = null;
public page1 _page1 = null;
public elxfview _elxfview = null;

public static String _activity_create(boolean _firsttime) throws Exception {
// The views declared above are bound by this layout load, so none of the handlers below may run
// before it.
mostCurrent._activity.LoadLayout("Page7", mostCurrent.activityBA);
_volume = 1.0F;
return "";
}

public static boolean _activity_keypress(int _keycode) throws Exception {
// Returning false lets runDirectly finish the activity on Back.
if (_keycode == KeyCodes.KEYCODE_BACK) {
Common.Log("KEYCODE_BACK pressed in Vi");
}
return false;
}

public static String _activity_pause(boolean _userclosed) throws Exception {
Common.Log("VI PAUSED " + BA.ObjectToString(_userclosed));
_ispaused = true;
// When the user closes the screen while playing a non-YouTube film, the player is released and the
// activity finished.
if (_userclosed && !_isyoutube) {
_player_complete();
}
return "";
}

public static String _activity_resume() throws Exception {
// Passing false allows a film that is open to restart when the orientation differs from the last
// one recorded.
_checkorientation(false);
_lastadded = "\u00a7";
return "";
}

public static String _btncont_click() throws Exception {
_player.Play();
return "";
}

public static String _btnlang_click() throws Exception {
// true selects the branch that shows the language menu instead of scanning files.
_getvtxtlang(true);
return "";
}

public static String _btnoutside_click() throws Exception {
// Toggles between two layouts. The outside layout puts the reader at 68% of the width, narrows the
// video to 68% and hides the side arrows; on a 1000 px wide screen, for example, the reader starts
// at x 680. The choice is passed to s._savepref under "readOutside", which setupvoice reads back
// from s._prefs.
if (!_readeroutside) {
mostCurrent._reader.setLeft(Common.PerXToCurrent(68.0F, mostCurrent.activityBA));
mostCurrent._btnrleft.setVisible(false);
mostCurrent._btnrright.setVisible(false);
mostCurrent._simpleexoplayerview1.setWidth(Common.PerXToCurrent(68.0F, mostCurrent.activityBA));
mostCurrent._simpleexoplayerview1.setHeight(Common.PerYToCurrent(88.0F, mostCurrent.activityBA));
mostCurrent._scrollview.setLeft(Common.PerXToCurrent(68.0F, mostCurrent.activityBA));
_readeroutside = true;
s._savepref(mostCurrent.activityBA, "readOutside", "true");
mostCurrent._btnoutside.setText(BA.ObjectToCharSequence(Common.Chr(61714)));
} else {
mostCurrent._simpleexoplayerview1.setWidth(Common.PerXToCurrent(100.0F, mostCurrent.activityBA));
mostCurrent._simpleexoplayerview1.setHeight(Common.PerYToCurrent(88.0F, mostCurrent.activityBA));
mostCurrent._scrollview.setLeft(Common.PerXToCurrent(68.0F, mostCurrent.activityBA));
mostCurrent._reader.setVisible(true);
mostCurrent._btnrleft.setVisible(true);
_readeroutside = false;
s._savepref(mostCurrent.activityBA, "readOutside", "false");
mostCurrent._btnoutside.setText(BA.ObjectToCharSequence(Common.Chr(61540)));
}
return "";
}

public static String _btnrleft_click() throws Exception {
// Moves the reader and its text to the left edge and puts the right arrow at the reader's right
// edge, so it can move them back.
mostCurrent._reader.setLeft(0);
mostCurrent._scrollview.setLeft(0);
mostCurrent._btnrleft.setVisible(false);
mostCurrent._btnrright.setVisible(true);
mostCurrent._btnrright.setLeft(mostCurrent._reader.getWidth() - mostCurrent._btnrright.getWidth());
return "";
}

public static String _btnrright_click() throws Exception {
// Restores the default right-hand position at 68% of the width.
mostCurrent._reader.setLeft(Common.PerXToCurrent(68.0F, mostCurrent.activityBA));
mostCurrent._scrollview.setLeft(Common.PerXToCurrent(68.0F, mostCurrent.activityBA));
mostCurrent._btnrleft.setVisible(true);
mostCurrent._btnrright.setVisible(false);
return "";
}

public static String _btnstop_click() throws Exception {
// An open viewer is closed through player_complete; then, after this event returns, main's Bax is
// queued with _backmode set to 1.
if (s._vieweropen) {
_player_complete();
}
_positiontimer.setEnabled(false);
s._vieweropen = false;
main._backmode = 1;
Common.CallSubDelayed(processBA, main.getObject(), "Bax");
return "";
}

public static String _btnvolume_click() throws Exception {
// Cycles the volume while the first character code is shown: 1.0 goes to 0.5 with the text kept,
// and 0.5 goes to 0.0 with the text switched. From the other text it goes back to 1.0, so three
// presses from full give 0.5, 0.0, 1.0.
if (mostCurrent._btnvolume.getText().equals(BA.ObjectToString(Common.Chr(61479)))) {
if (_volume > 0.5) {
_volume = 0.5F;
} else {
mostCurrent._btnvolume.setText(BA.ObjectToCharSequence(Common.Chr(61480)));
_volume = 0.0F;
}
} else {
mostCurrent._btnvolume.setText(BA.ObjectToCharSequence(Common.Chr(61479)));
_volume = 1.0F;
}
_player.setVolume(_volume);
return "";
}

public static String _checkorientation(boolean _onresume) throws Exception {
// Width greater than height counts as landscape, and equal sizes count as portrait.
if (Common.GetDeviceLayoutValues(mostCurrent.activityBA).Width > Common.GetDeviceLayoutValues(mostCurrent.activityBA).Height) {
_orientation = "Landscape";
} else {
_orientation = "Portrait";
}
// When called on resume, this only records the first orientation. Called with false, a change of
// orientation while the viewer is open releases the player and restarts _currenturl with the new
// layout.
if (!_onresume || _lastorientation.equals("")) {
Common.Log("checking orientation on resume " + _orientation + "  vs  " + _lastorientation);
if (_lastorientation.equals("") || !_orientation.equals(_lastorientation)) {
_lastorientation = _orientation;
if (s._vieweropen && !_onresume) {
mostCurrent._simpleexoplayerview1.setHeight(Common.PerYToCurrent(88.0F, mostCurrent.activityBA));
mostCurrent._simpleexoplayerview1.setPlayer(_player);
s._vieweropen = false;
_player.Pause();
_player.Release();
// restart the current film with the new layout
_showfilm(_currenturl);
}
}
}
return "";
}

public static String _clearpanel() throws Exception {
// Views are removed from the last index downwards, so each removal leaves the remaining indexes
// unchanged.
for (int _i = mostCurrent._scrollview.getPanel().getNumberOfViews() - 1; _i >= 0; _i--) {
mostCurrent._scrollview.getPanel().RemoveViewAt(_i);
}
mostCurrent._scrollview.getPanel().setHeight(0);
// The next row starts at the top again; the panel height is set again by showsubtitle.
_nexttop = 0;
return "";
}

public static float _measuretextheight(String _newtext) throws Exception {
// Uses the same width inset and text size as the labels made by showtext, so the measured height
// matches the row that will be added, plus 5 dip of padding.
mostCurrent._measurelabel.setWidth(_panelwidth - Common.DipToCurrent(10));
mostCurrent._measurelabel.setTextSize(s._textsizestep + 10);
mostCurrent._measurelabel.setText(BA.ObjectToCharSequence(_newtext));
return new StringUtils().MeasureMultilineTextHeight(mostCurrent._measurelabel.getObject(),
BA.ObjectToCharSequence(mostCurrent._measurelabel.getText())) + Common.DipToCurrent(5);
}

/**
 * The resumable sub runs at once until its first wait; callers can Wait For the returned wrapper,
 * whose completion value is _success.
 */
public static Common.ResumableSubWrapper _getvtxtlang(boolean _fromstart) throws Exception {
ResumableSub_getVtxtLang rsub = new ResumableSub_getVtxtLang(null, _fromstart);
rsub.resume(processBA, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}

// Without language choice: finds the subtitle files of the current item; otherwise lets the user pick a language.
public static class ResumableSub_getVtxtLang extends BA.ResumableSub {
public ResumableSub_getVtxtLang(vi parent, boolean _fromstart) {
this.parent = parent;
this._fromstart = _fromstart;
}
/**
 * Each stepNN/limitNN pair holds the bounds of one loop, and all the loops share the counter _i.
 */
vi parent;
boolean _fromstart;
boolean _success = false;
List _filelist = null;
String _path = "";
String _langkey = "";
String _filename = "";
String _entry = "";
String[] _parts = null;
int _i = 0;
int _k = 0;
boolean _done = false;
List _languages = null;
Map _languagemap = null;
httpjob _j = null;
int step13;
int limit13;
int step40;
int limit40;
int step88;
int limit88;
int step100;
int limit100;

@Override
public void resume(BA ba, Object[] result) throws Exception {
while (true) {
try {
switch (state) {
case -1:
// Completes any waiting caller with _success as it stands, which is false unless a file was
// chosen.
Common.ReturnFromResumableSub(this, _success);
return;

case 0:
state = 1;
_success = false;
_filelist = new List();
_path = "";
_langkey = "";
_filename = "";
_entry = "";
_parts = new String[0];
Arrays.fill(_parts, "");
continue;

case 1:
// State 150 is the catch target for the whole body: an exception there shows "action timed out"
// and ends the sub.
state = 151;
catchState = 150;
state = 3;
continue;

case 3:
state = 4;
catchState = 150;
continue;

case 4:
state = 148;
// false rebuilds the language list and picks a file, while true shows the language menu for the
// list already built.
if (!_fromstart) {
state = 6;
} else {
state = 92;
}
continue;

case 6:
state = 7;
continue;

case 7:
state = 12;
// The map is created on first use and emptied on later runs, so languages from a previous item do
// not remain.
if (!_langfiles.IsInitialized()) {
state = 9;
} else {
state = 11;
}
continue;

case 9:
state = 12;
_langfiles.Initialize();
continue;

case 11:
state = 12;
_langfiles.Clear();
continue;

case 12:
state = 13;
// Item field 13 lists the item's languages separated by ";".
_parts = Regex.Split(";", s._itemfields[13]);
continue;

case 13:
state = 16;
step13 = 1;
limit13 = _parts.length - 1;
_i = 0;
state = 152;
continue;

case 15:
state = 153;
// Each listed language is entered with the placeholder "X", which the file scan below replaces
// wherever it finds a matching file.
_langfiles.Put(s._cutbefore(mostCurrent.activityBA, _parts[_i], " "), "X");
continue;

case 16:
state = 23;
// Paths under /storage are used as they are, other plain names are taken relative to the downloads
// directory, and http or empty values use the downloads directory itself.
if (s._itemfields[2].startsWith("/storage")) {
state = 18;
} else if (!s._itemfields[2].equals("") && !s._itemfields[2].startsWith("http")) {
state = 20;
} else {
state = 22;
}
continue;

case 18:
state = 23;
_path = s._itemfields[2];
continue;

case 20:
state = 23;
_path = starter._downloadsdir + "/" + s._itemfields[2];
continue;

case 22:
state = 23;
_path = starter._downloadsdir;
continue;

case 23:
state = 26;
// Remote items, "link" items and a run after a pause read from the shared directory instead,
// overriding the choice above.
if (s._itemfields[2].startsWith("http") || s._itemfields[18].startsWith("link") || _ispaused) {
state = 25;
}
continue;

case 25:
state = 26;
_path = starter._shareddir;
_ispaused = false;
continue;

case 26:
state = 27;
_langkey = s._cutbefore(mostCurrent.activityBA, _vtxtfilename, "_");
continue;

case 27:
state = 32;
// A "vtxt:" prefix is stripped with substring(5), so "vtxt:film" becomes "film".
if (_langkey.startsWith("vtxt:")) {
state = 29;
}
continue;

case 29:
state = 32;
_langkey = _langkey.substring(5);
continue;

case 32:
state = 33;
continue;

case 33:
state = 42;
// If neither the English nor the read-language file for this key exists, the directory of
// main._currentfile is searched instead, so "/a/b/c.mp4" gives "/a/b"; the downloads directory is
// used when there is no current file.
if (!File.Exists(_path, _langkey + "_en.vtxt")
&& !File.Exists(_path, _langkey + "_" + s._readlanguage + ".vtxt")) {
state = 35;
}
continue;

case 35:
state = 36;
continue;

case 36:
state = 41;
if (!main._currentfile.equals("")) {
state = 38;
} else {
state = 40;
}
continue;

case 38:
state = 41;
_path = main._currentfile;
_path = _path.substring(0, _path.lastIndexOf("/"));
continue;

case 40:
state = 41;
_path = starter._downloadsdir;
continue;

case 41:
state = 42;
continue;

case 42:
state = 43;
_filelist.Initialize();
// Lists the directory without blocking; state 154 takes the success flag and the file list from
// the complete event.
Common.WaitFor("complete", processBA, this, File.ListFilesAsync(processBA, _path));
state = 154;
return;

case 43:
state = 48;
// A trailing "/" is ensured for the path that is later stored in _vtxtdir.
if (!_path.endsWith("/")) {
state = 45;
}
continue;

case 45:
state = 48;
_path = _path + "/";
continue;

case 48:
state = 49;
continue;

case 49:
state = 60;
step40 = 1;
limit40 = _filelist.getSize() - 1;
_i = 0;
state = 155;
continue;

case 51:
state = 52;
_filename = BA.ObjectToString(_filelist.Get(_i));
continue;

case 52:
state = 59;
// A name counts as timed text only if it contains ".vtxt" after its first character and also
// contains the language key.
if (_filename.indexOf(".vtxt") > 0) {
state = 54;
}
continue;

case 54:
state = 55;
continue;

case 55:
state = 58;
if (_filename.indexOf(_langkey) >= 0) {
state = 57;
}
continue;

case 57:
state = 58;
// The key comes from the part after the last "_", cut at ".", and its entry replaces any "X"
// placeholder for the same key.
_entry = s._substringafterlast(mostCurrent.activityBA, _filename, "_");
_entry = s._cutbefore(mostCurrent.activityBA, _entry, ".");
_langfiles.Put(_entry, _filename);
continue;

case 58:
state = 59;
continue;

case 59:
state = 156;
continue;

case 60:
state = 90;
// An empty map skips the choice, leaving _success false.
if (_langfiles.getSize() > 0) {
state = 62;
}
continue;

case 62:
state = 63;
continue;

case 63:
state = 89;
catchState = 88;
state = 65;
continue;

case 65:
state = 66;
catchState = 88;
continue;

case 66:
state = 75;
// Preference order: the pending key, then the read language, then "en", then the first entry.
if (!s._pendingkey.equals("") && _langfiles.ContainsKey(s._pendingkey)) {
state = 68;
} else if (_langfiles.ContainsKey(s._readlanguage)) {
state = 70;
} else if (_langfiles.ContainsKey("en")) {
state = 72;
} else {
state = 74;
}
continue;

case 68:
state = 75;
_vtxtfilename = BA.ObjectToString(_langfiles.Get(s._pendingkey));
continue;

case 70:
state = 75;
_vtxtfilename = BA.ObjectToString(_langfiles.Get(s._readlanguage));
continue;

case 72:
state = 75;
_vtxtfilename = BA.ObjectToString(_langfiles.Get("en"));
continue;

case 74:
state = 75;
_vtxtfilename = BA.ObjectToString(_langfiles.GetValueAt(0));
continue;

case 75:
state = 76;
Common.Log("voicetext= " + _vtxtfilename);
continue;

case 76:
state = 81;
// Only a name longer than five characters counts as a real file, so a choice that is still the
// placeholder "X" leaves _success false.
if (_vtxtfilename.length() > 5) {
state = 78;
} else {
state = 80;
}
continue;

case 78:
state = 81;
_hassubtitles = true;
_linemapready = true;
_vtxtdir = _path;
s._lastprompt = _vtxtfilename;
_success = true;
continue;

case 80:
state = 81;
_success = false;
continue;

case 81:
state = 86;
// Paused runs, /storage paths and http paths wait a further second before completing.
if (_ispaused || _path.startsWith("/storage") || _path.startsWith("http://")) {
state = 83;
}
continue;

case 83:
state = 86;
Common.Sleep(mostCurrent.activityBA, this, 1000);
state = 157;
return;

case 86:
state = 89;
continue;

case 88:
// Errors in the choice only show a toast, and the handler then returns the outer catch target to
// state 150.
state = 89;
catchState = 150;
s._showtoast(mostCurrent.activityBA, "no Textprompt found");
continue;

case 89:
state = 90;
catchState = 150;
continue;

case 90:
state = 148;
continue;

case 92:
state = 93;
// Playback pauses while the menu is open; both the cancel path and the restart path deal with it
// afterwards.
_player.Pause();
_filename = "";
_entry = "";
_k = 0;
_done = false;
_langkey = BA.ObjectToString(_langfiles.GetKeyAt(0));
Common.Log("START VOICE WITH " + _langkey);
_languagemap = new Map();
_languagemap.Initialize();
// languages.lst in the assets holds lines of the form code, tab, display name, which are loaded
// into _languagemap.
_languages = File.ReadList(File.getDirAssets(), "languages.lst");
continue;

case 93:
state = 100;
step88 = 1;
limit88 = _languages.getSize() - 1;
_i = 0;
state = 158;
continue;

case 95:
state = 96;
_langkey = BA.ObjectToString(_languages.Get(_i));
_filename = s._substringafterlast(mostCurrent.activityBA, _langkey, BA.ObjectToString(Common.Chr(9)));
_langkey = s._cutbefore(mostCurrent.activityBA, _langkey, BA.ObjectToString(Common.Chr(9)));
_languagemap.Put(_langkey, _filename);
continue;

case 96:
state = 99;
if (_i < 8) {
state = 98;
}
continue;

case 98:
state = 99;
continue;

case 99:
state = 159;
continue;

case 100:
state = 101;
_langkey = BA.ObjectToString(_langfiles.GetKeyAt(0));
// A key missing from the assets list yields the text "null", and the code shows "English" for it.
_filename = BA.ObjectToString(_languagemap.Get(_langkey));
continue;

case 101:
state = 106;
if (_filename.equals("null")) {
state = 103;
}
continue;

case 103:
state = 106;
_filename = "English";
continue;

case 106:
state = 107;
_langkey = _langkey + "  " + _filename;
continue;

case 107:
state = 110;
step100 = 1;
limit100 = _langfiles.getSize() - 1;
_i = 1;
state = 160;
continue;

case 109:
state = 161;
_filename = BA.ObjectToString(_langfiles.GetKeyAt(_i));
// Builds the menu text in _langfiles order, so keys en and de give "en  English,de  Deutsch", and
// the menu index therefore equals the map index.
_langkey = _langkey + "," + _filename + "  " + BA.ObjectToString(_languagemap.Get(_filename));
continue;

case 110:
state = 111;
_k = _showlist(_langkey);
continue;

case 111:
state = 147;
// A negative index resumes playback with nothing changed.
if (_k < 0) {
state = 113;
} else {
state = 115;
}
continue;

case 113:
state = 147;
_player.Play();
continue;

case 115:
state = 116;
_langkey = BA.ObjectToString(_langfiles.GetKeyAt(_k));
_filename = BA.ObjectToString(_langfiles.GetValueAt(_k));
Common.Log("K returned(" + BA.NumberToString(_k) + ") A=" + _langkey + "  B=" + _filename);
// The picked key becomes the pending key and is passed to s._savepref as "promptlanguage", which
// showFilm reads back.
s._pendingkey = _langkey;
s._savepref(mostCurrent.activityBA, "promptlanguage", s._pendingkey);
continue;

case 116:
state = 143;
// "X" marks a language listed for the item but not yet stored locally
if (_filename.equals("X")) {
state = 118;
} else {
state = 142;
}
continue;

case 118:
state = 119;
continue;

case 119:
state = 140;
// The placeholder is downloaded only when s._teleprompter is set; otherwise _done stays false and
// nothing restarts.
if (s._teleprompter) {
state = 121;
}
continue;

case 121:
state = 122;
// The new name keeps the current file's prefix with the picked key, and the base URL is the part
// of item field 29 after its last "#", with a "/" appended.
_filename = s._cutbefore(mostCurrent.activityBA, _vtxtfilename, "_") + "_" + _langkey + ".vtxt";
_entry = s._substringafterlast(mostCurrent.activityBA, s._itemfields[29], "#");
continue;

case 122:
state = 127;
if (!_entry.endsWith("/")) {
state = 124;
}
continue;

case 124:
state = 127;
_entry = _entry + "/";
continue;

case 127:
state = 128;
_j = new httpjob();
_j._initialize(processBA, "", vi.getObject());
_j._download(_entry + _filename);
// Resumes in state 162 with the finished job.
Common.WaitFor("jobdone", processBA, this, _j);
state = 162;
return;

case 128:
state = 139;
if (_j._success) {
state = 130;
} else {
state = 138;
}
continue;

case 130:
state = 131;
File.WriteString(starter._downloadsdir, _filename, _j._getstring());
continue;

case 131:
state = 136;
// The download counts only if the written file can then be found in the downloads directory.
if (File.Exists(starter._downloadsdir, _filename)) {
state = 133;
} else {
state = 135;
}
continue;

case 133:
state = 136;
_vtxtfilename = _filename;
_done = true;
continue;

case 135:
state = 136;
Common.Log("sorry, NO C there");
continue;

case 136:
state = 139;
continue;

case 138:
state = 139;
s._showtoast(mostCurrent.activityBA, s._getstring(mostCurrent.activityBA, 184));
continue;

case 139:
state = 140;
// The job is released whether or not it succeeded.
_j._release();
continue;

case 140:
state = 143;
continue;

case 142:
state = 143;
_done = true;
// The picked language already has a file, so only the key part of the file name is replaced.
_vtxtfilename = s._cutbefore(mostCurrent.activityBA, _vtxtfilename, "_") + "_" + _langkey + ".vtxt";
continue;

case 143:
state = 146;
if (_done) {
state = 145;
}
continue;

case 145:
state = 146;
s._lastprompt = _langkey;
s._savepref(mostCurrent.activityBA, "promptlanguage", s._pendingkey);
// Restarts the film from position 0 with an empty reader, so that the new text lines up from the
// beginning.
_player.Pause();
_player.setPosition(0);
_nexttop = 0;
_setupvoice(_vtxtdir, _vtxtfilename);
continue;

case 146:
state = 147;
continue;

case 147:
state = 148;
continue;

case 148:
state = 151;
continue;

case 150:
state = 151;
catchState = 0;
Common.ToastMessageShow(BA.ObjectToCharSequence("action timed out"), false);
continue;

case 151:
state = -1;
catchState = 0;
continue;

case 152:
state = 16;
// For-loop test: the step is 1, so the body runs while _i <= limit, and an empty list (limit -1)
// skips it.
if ((step13 > 0 && _i <= limit13) || (step13 < 0 && _i >= limit13)) {
state = 15;
}
continue;

case 153:
state = 152;
_i = _i + 0 + step13;
continue;

case 154:
state = 43;
// Values delivered by the File.ListFilesAsync complete event.
_success = (Boolean) result[0];
_filelist = (List) result[1];
continue;

case 155:
state = 60;
if ((step40 > 0 && _i <= limit40) || (step40 < 0 && _i >= limit40)) {
state = 51;
}
continue;

case 156:
state = 155;
_i = _i + 0 + step40;
continue;

case 157:
state = 86;
continue;

case 158:
state = 100;
if ((step88 > 0 && _i <= limit88) || (step88 < 0 && _i >= limit88)) {
state = 95;
}
continue;

case 159:
state = 158;
_i = _i + 0 + step88;
continue;

case 160:
state = 110;
if ((step100 > 0 && _i <= limit100) || (step100 < 0 && _i >= limit100)) {
state = 109;
}
continue;

case 161:
state = 160;
_i = _i + 0 + step100;
continue;

case 162:
state = 128;
_j = (httpjob) result[0];
continue;

default:
continue;
}
} catch (Exception e) {
// catchState 0 means no handler is active, so the error propagates; otherwise control jumps to the
// handler state and the error is stored for LastException.
if (catchState == 0) {
throw e;
}
state = catchState;
processBA.setLastException(e);
}
}
}
}

/**
 * Both bodies are empty; the "complete" and "jobdone" events are taken by Common.WaitFor in the
 * resumable subs.
 */
public static void _complete(boolean _success, List _files) throws Exception {
}

public static void _jobdone(httpjob _j) throws Exception {
}

/**
 * Runs on every activity creation before activity_create, so the line map, stream map and reader
 * counters reset with each new instance, whereas fields set only in process_globals keep their
 * values.
 */
public static String _globals() throws Exception {
mostCurrent._simpleexoplayerview1 = new SimpleExoPlayerViewWrapper();
mostCurrent._btnstop = new ButtonWrapper();
mostCurrent._btnvolume = new ButtonWrapper();
mostCurrent._vipanel = new PanelWrapper();
mostCurrent._measurelabel = new LabelWrapper();
mostCurrent._titlabel = new LabelWrapper();
mostCurrent._reader = new PanelWrapper();
mostCurrent._btnrleft = new ButtonWrapper();
mostCurrent._btnrright = new ButtonWrapper();
mostCurrent._reader1 = new ButtonWrapper();
mostCurrent._btnoutside = new ButtonWrapper();
mostCurrent._btnlang = new ButtonWrapper();
mostCurrent._scrollview = new ScrollViewWrapper();
_itemheight = 0;
_startoffset = Common.DipToCurrent(35);
_panelwidth = 0;
// An initial value that setupvoice lowers to 1000 once a file is loaded.
_maxlines = 2000;
mostCurrent._subtitlelines = new List();
_nexttop = 0;
_lasttext = "";
_lastadded = "";
mostCurrent._linemapholder = new Map();
_endsecond = 0;
_shownsecond = 0;
_hassubtitles = false;
_linemapready = false;
_movieprepared = false;
_lastsecond = 0.0F;
_selectedvoice = 0;
_readerleft = false;
mostCurrent._voicemapholder = new Map();
_voicefile = "";
mostCurrent._youtubestreams = new Map();
_selectedsubtitle = 0;
mostCurrent._stringhelper = new stringfunctions();
mostCurrent._stringhelper._initialize(processBA);
mostCurrent._inputmenu = new InputMenuWrapper();
return "";
}

public static String _showsubtitle(String _newtext) throws Exception {
// Timer1 passes the current second as text, and seconds with no entry in the map show nothing.
// Second "0" equals the initial _shownsecond, so it takes the else branch.
if (!_newtext.equals(BA.NumberToString(_shownsecond))) {
try {
// keys prefixed with "-" mark lines that switch the reader panel side
if (mostCurrent._linemapholder.ContainsKey(_newtext) || mostCurrent._linemapholder.ContainsKey("-" + _newtext)) {
mostCurrent._reader1.setVisible(true);
// The language button appears only when more than one language is known.
if (_langfiles.getSize() > 1) {
mostCurrent._btnlang.setVisible(true);
}
// The outside button follows the reader toggle's current character code: it is hidden for one code
// when the reader is not outside, and shown for the other; any other code hides the reader.
if (mostCurrent._reader1.getText().equals(BA.ObjectToString(Common.Chr(61544))) && !_readeroutside) {
mostCurrent._btnoutside.setVisible(false);
} else if (mostCurrent._reader1.getText().equals(BA.ObjectToString(Common.Chr(61552)))) {
mostCurrent._btnoutside.setVisible(true);
} else {
mostCurrent._reader.setVisible(false);
}
if (mostCurrent._linemapholder.ContainsKey("-" + _newtext)) {
_lasttext = BA.ObjectToString(mostCurrent._linemapholder.Get("-" + _newtext));
try {
// A side switch applies only while the reader is over the video and its text is visible.
if (!_readeroutside && mostCurrent._scrollview.getVisible()) {
if (_readerleft) {
_readerleft = false;
_btnrright_click();
} else {
_readerleft = true;
_btnrleft_click();
}
}
} catch (Exception e) {
processBA.setLastException(e);
}
} else {
_lasttext = BA.ObjectToString(mostCurrent._linemapholder.Get(_newtext));
}
try {
if (_hassubtitles) {
// The first line of a newly loaded file reveals the reader; clearing the flag keeps later lines
// from forcing it visible again.
mostCurrent._reader.setVisible(true);
_hassubtitles = false;
}
if (_lasttext != null) {
_showtext(_lasttext);
// Scrolls so that the newest row sits at the bottom: with _nexttop 900 and a 600 px view, the
// position is 300.
mostCurrent._scrollview.getPanel().setHeight(_maxlines * _itemheight);
mostCurrent._scrollview.setScrollPosition(_nexttop - mostCurrent._scrollview.getHeight());
}
} catch (Exception e) {
processBA.setLastException(e);
}
}
} catch (Exception e) {
processBA.setLastException(e);
}
} else {
_shownsecond = (int) Double.parseDouble(_newtext);
}
return "";
}

public static String _player_complete() throws Exception {
// The player is released and must be initialised again before reuse, which showFilm does.
_player.Pause();
_player.Release();
mostCurrent._activity.Finish();
s._vieweropen = false;
return "";
}

public static String _player_error(String _message) throws Exception {
Common.Log("Error: " + _message);
return "";
}

public static String _playvideo() throws Exception {
if (_isyoutube) {
Map _streams = new Map();
// The first stream found for the pending title is used, and its URL is decoded as UTF-8 before the
// source is built.
_streams.setObject((Map.MyMap) mostCurrent._youtubestreams.Get(s._pendingtitle));
StreamInfo _youtubestreaminfo1 = (StreamInfo) _streams.GetValueAt(0);
Common.Log("YouTubeStreamInfo1 = " + BA.ObjectToString(_youtubestreaminfo1));
Common.Log("Streamer.URL = " + _youtubestreaminfo1.getStreamUrl());
Common.Log("WIDTH  = " + BA.NumberToString(_youtubestreaminfo1.getWidth()));
Common.Log("Height = " + BA.NumberToString(_youtubestreaminfo1.getHeight()));
String _streamurl = new StringUtils().DecodeUrl(_youtubestreaminfo1.getStreamUrl(), "UTF-8");
_player.Prepare(_player.CreateUriSource(_streamurl));
}
// With a text file, setupvoice starts playback itself after loading the lines; otherwise the film
// plays directly.
if (_hassubtitles && !_vtxtfilename.equals("")) {
_setupvoice(_vtxtdir, _vtxtfilename);
} else {
_player.Play();
}
_checkorientation(true);
mostCurrent._simpleexoplayerview1.setHeight(Common.PerYToCurrent(88.0F, mostCurrent.activityBA));
mostCurrent._simpleexoplayerview1.setPlayer(_player);
// The control panel goes just below the video, which takes 88% of the height, so on a 2000 px tall
// screen its top is 1760 px below the video's top.
mostCurrent._vipanel.setTop(mostCurrent._simpleexoplayerview1.getTop() + mostCurrent._simpleexoplayerview1.getHeight());
s._vieweropen = true;
mostCurrent._vipanel.BringToFront();
mostCurrent._btnstop.BringToFront();
mostCurrent._btnvolume.BringToFront();
mostCurrent._btnoutside.BringToFront();
mostCurrent._reader1.BringToFront();
return "";
}

public static String _process_globals() throws Exception {
_player = new SimpleExoPlayerWrapper();
_isyoutube = false;
_orientation = "";
_lastorientation = "";
_currenturl = "";
_vtxtdir = "";
_vtxtfilename = "";
_startuptimer = new Timer();
_positiontimer = new Timer();
_volume = 0.0F;
_readeroutside = false;
_streamfinder = new StreamFinder();
_ispaused = false;
_langfiles = new Map();
return "";
}

public static String _reader1_click() throws Exception {
// Showing the text while the reader is not outside calls btnoutside_click, which switches to the
// outside layout.
if (!mostCurrent._scrollview.getVisible()) {
mostCurrent._scrollview.setVisible(true);
mostCurrent._reader1.setText(BA.ObjectToCharSequence(Common.Chr(61552)));
mostCurrent._btnoutside.setVisible(true);
if (!_readeroutside) {
mostCurrent._reader.setVisible(true);
_btnoutside_click();
}
if (_langfiles.getSize() > 1) {
mostCurrent._btnlang.setVisible(true);
}
} else {
mostCurrent._scrollview.setVisible(false);
mostCurrent._reader1.setText(BA.ObjectToCharSequence(Common.Chr(61550)));
mostCurrent._reader.setVisible(false);
mostCurrent._btnoutside.setVisible(false);
// Hiding it from the outside layout calls btnoutside_click to restore full width, and since that
// call makes the reader visible, it is hidden again.
if (_readeroutside) {
_btnoutside_click();
mostCurrent._reader.setVisible(false);
}
mostCurrent._btnlang.setVisible(false);
}
return "";
}

public static void _showfilm(String _url) throws Exception {
// Starts the resumable sub and returns at its first wait, without waiting for the film to open.
new ResumableSub_showFilm(null, _url).resume(processBA, null);
}

public static class ResumableSub_showFilm extends BA.ResumableSub {
public ResumableSub_showFilm(vi parent, String _url) {
this.parent = parent;
this._url = _url;
}
vi parent;
String _url;
boolean _success = false;

@Override
public void resume(BA ba, Object[] result) throws Exception {
while (true) {
try {
switch (state) {
case -1:
return;

case 0:
state = 1;
continue;

case 1:
state = 6;
// The title is shown up to any "("; when there is no pending title, "preparing movie" is shown
// instead.
if (!s._pendingtitle.equals("")) {
state = 3;
} else {
state = 5;
}
continue;

case 3:
state = 6;
s._pendingtitle = s._cutbefore(mostCurrent.activityBA, s._pendingtitle, "(");
mostCurrent._titlabel.setText(BA.ObjectToCharSequence(s._pendingtitle));
continue;

case 5:
state = 6;
mostCurrent._titlabel.setText(BA.ObjectToCharSequence("preparing movie"));
continue;

case 6:
state = 7;
// The reader controls stay hidden until a text file is loaded and a line is shown.
mostCurrent._reader.setVisible(false);
mostCurrent._reader1.setVisible(false);
mostCurrent._btnlang.setVisible(false);
mostCurrent._btnoutside.setVisible(false);
continue;

case 7:
state = 12;
catchState = 11;
state = 9;
continue;

case 9:
state = 12;
catchState = 11;
// Waits for the language scan; an error there only shows "sync timed", and playback goes on.
Common.WaitFor("complete", processBA, this, _getvtxtlang(false));
state = 61;
return;

case 11:
state = 12;
catchState = 0;
Common.ToastMessageShow(BA.ObjectToCharSequence("sync timed"), false);
continue;

case 12:
state = 17;
catchState = 0;
// After a pause, a further 1.2 s passes; otherwise the sub only yields once.
if (_ispaused) {
state = 14;
} else {
state = 16;
}
continue;

case 14:
state = 17;
Common.Sleep(mostCurrent.activityBA, this, 1200);
state = 63;
return;

case 16:
state = 17;
Common.Sleep(mostCurrent.activityBA, this, 0);
state = 64;
return;

case 17:
state = 22;
// Remote items wait another 600 ms.
if (s._itemfields[2].startsWith("http")) {
state = 19;
}
continue;

case 19:
state = 22;
Common.Sleep(mostCurrent.activityBA, this, 600);
state = 65;
return;

case 22:
state = 23;
mostCurrent._reader.setVisible(false);
_positiontimer.setEnabled(false);
// The last picked language wins; with none saved, the read language is used, defaulting to "en".
s._pendingkey = BA.ObjectToString(s._prefs.Get("promptlanguage"));
continue;

case 23:
state = 34;
if (s._pendingkey.equals("")) {
state = 25;
} else {
state = 33;
}
continue;

case 25:
state = 26;
continue;

case 26:
state = 31;
if (s._readlanguage.equals("")) {
state = 28;
}
continue;

case 28:
state = 31;
s._readlanguage = "en";
continue;

case 31:
state = 34;
s._pendingkey = s._readlanguage;
continue;

case 33:
state = 34;
continue;

case 34:
state = 35;
_currenturl = _url;
continue;

case 35:
state = 38;
// An open film is closed first through player_complete, which also calls Finish on the activity.
if (s._vieweropen) {
state = 37;
}
continue;

case 37:
state = 38;
_player_complete();
continue;

case 38:
state = 39;
// The event prefix "player" routes completion and errors to _player_complete and _player_error.
_player.Initialize(processBA, "player");
continue;

case 39:
state = 60;
if (_url.indexOf("youtube.com") >= 0) {
state = 41;
} else {
state = 47;
}
continue;

case 41:
state = 42;
_isyoutube = true;
// Only the part after the last "=" is kept as the video id, so "watch?v=abc" gives "abc". The
// finder is set up once with the prefix that reaches _youtubestreamfinder1_ready, which starts
// playback.
_url = s._substringafterlast(mostCurrent.activityBA, _url, "=");
continue;

case 42:
state = 45;
if (!mostCurrent._youtubestreams.IsInitialized()) {
state = 44;
}
continue;

case 44:
state = 45;
mostCurrent._youtubestreams.Initialize();
_streamfinder.Initialize("YouTubeStreamFinder1");
continue;

case 45:
state = 60;
_streamfinder.GetVideoInfo(processBA, _url);
continue;

case 47:
state = 48;
_isyoutube = false;
continue;

case 48:
state = 59;
catchState = 52;
state = 50;
continue;

case 50:
state = 59;
catchState = 52;
// Other URLs are prepared directly; if this fails, playvideo is retried once after 500 ms, and a
// second failure is only logged.
_player.Prepare(_player.CreateUriSource(_url));
_playvideo();
continue;

case 52:
state = 53;
catchState = 0;
Common.Sleep(mostCurrent.activityBA, this, 500);
state = 66;
return;

case 53:
state = 58;
catchState = 57;
state = 55;
continue;

case 55:
state = 58;
catchState = 57;
_playvideo();
Common.Log("TRY playOne AGAIN");
continue;

case 57:
state = 58;
catchState = 0;
Common.Log(BA.ObjectToString(Common.LastException(mostCurrent.activityBA)));
continue;

case 58:
state = 59;
catchState = 0;
continue;

case 59:
state = 60;
catchState = 0;
continue;

case 60:
state = -1;
continue;

case 61:
state = 12;
// The sub's result is stored, and one more yield follows before the next step.
_success = (Boolean) result[0];
Common.Sleep(mostCurrent.activityBA, this, 0);
state = 62;
return;

case 62:
state = 12;
continue;

case 63:
state = 17;
continue;

case 64:
state = 17;
continue;

case 65:
state = 22;
continue;

case 66:
state = 53;
continue;

default:
continue;
}
} catch (Exception e) {
if (catchState == 0) {
throw e;
}
state = catchState;
processBA.setLastException(e);
}
}
}
}

public static String _showtext(String _newtext) throws Exception {
// Repeated text is not added again. Resume sets _lastadded to a marker character, so the next line
// is always added unless it equals that character.
if (!_newtext.equals(_lastadded)) {
_lastadded = _newtext;
PanelWrapper _wrap = new PanelWrapper();
LabelWrapper _ilabel = new LabelWrapper();
// Each U+00A6 character becomes a line break before the text is measured and shown.
_lasttext = _newtext.replace("\u00a6", "\n");
_itemheight = (int) _measuretextheight(_lasttext);
_wrap.Initialize(mostCurrent.activityBA, "pnlTest");
_wrap.setWidth(_panelwidth);
_wrap.setColor(Colors.ARGB(150, 9, 0, 40));
// Each row spans the full panel width at _nexttop, with its label inset by 10 dip on the left and
// 5 dip at the top.
mostCurrent._scrollview.getPanel().AddView(_wrap.getObject(), 0, _nexttop, _panelwidth, _itemheight);
_wrap.setTag(_lasttext);
_ilabel.Initialize(mostCurrent.activityBA, "lblTest");
_ilabel.setWidth(_panelwidth - Common.DipToCurrent(10));
_wrap.AddView(_ilabel.getObject(), Common.DipToCurrent(10), Common.DipToCurrent(5), _panelwidth - Common.DipToCurrent(10), _itemheight);
try {
_ilabel.setTextColor(Colors.White);
} catch (Exception e) {
processBA.setLastException(e);
}
_ilabel.setTextSize(s._textsizestep + 10);
_ilabel.setText(BA.ObjectToCharSequence(_lasttext));
// Rows stack downwards, so rows of 60 and 90 px put the next one at 150.
_nexttop += _itemheight;
}
return "";
}

// Loads the tab separated subtitle lines (second, text) and prepares the reader panel.
public static String _setupvoice(String _dir, String _filename) throws Exception {
// The language button shows a fixed character code followed by the part of the file name after its
// last "_", without ".vtxt".
String _langname = s._substringafterlast(mostCurrent.activityBA, _vtxtfilename, "_").replace(".vtxt", "");
mostCurrent._btnlang.setText(BA.ObjectToCharSequence(BA.ObjectToString(Common.Chr(61598)) + _langname));
if (!mostCurrent._linemapholder.IsInitialized()) {
mostCurrent._linemapholder.Initialize();
mostCurrent._voicemapholder.Initialize();
} else {
mostCurrent._linemapholder.Clear();
}
mostCurrent._subtitlelines.Initialize();
try {
mostCurrent._subtitlelines = File.ReadList(_vtxtdir, _vtxtfilename);
int _last = mostCurrent._subtitlelines.getSize() - 1;
for (int _i = 1; _i <= _last; _i++) {
try {
String _line = BA.ObjectToString(mostCurrent._subtitlelines.Get(_i));
// Each line is split at its first tab, so "12<TAB>Hello" stores "Hello" under "12"; a line with no
// tab throws, and is logged and skipped.
int _tab = _line.indexOf(BA.ObjectToString(Common.Chr(9)));
String _text = _line.substring(_tab + 1);
String _key = _line.substring(0, _tab);
mostCurrent._linemapholder.Put(_key, _text);
_endsecond = (int) Double.parseDouble(_key);
} catch (Exception e) {
processBA.setLastException(e);
Common.Log("showlist.error in " + BA.NumberToString(_i));
}
}
_maxlines = 1000;
// The reader takes the right 32% of the width from 2% down, and the scroll view fills the space
// from below it to 90% of the height.
mostCurrent._reader.setLeft(Common.PerXToCurrent(68.0F, mostCurrent.activityBA));
mostCurrent._reader.setWidth(Common.PerXToCurrent(32.0F, mostCurrent.activityBA));
mostCurrent._reader.setTop(Common.PerYToCurrent(2.0F, mostCurrent.activityBA));
if (!mostCurrent._scrollview.IsInitialized()) {
mostCurrent._scrollview.Initialize(mostCurrent.activityBA, mostCurrent._subtitlelines.getSize());
} else {
_clearpanel();
}
try {
mostCurrent._activity.AddView(mostCurrent._scrollview.getObject(),
Common.PerXToCurrent(68.0F, mostCurrent.activityBA),
mostCurrent._reader.getTop() + mostCurrent._reader.getHeight(),
Common.PerXToCurrent(32.0F, mostCurrent.activityBA),
Common.PerYToCurrent(90.0F, mostCurrent.activityBA) - mostCurrent._reader.getTop() - mostCurrent._reader.getHeight());
} catch (Exception e) {
processBA.setLastException(e);
}
// The row width is read after the scroll view has been added, so rows match its actual width.
_panelwidth = mostCurrent._scrollview.getWidth();
mostCurrent._measurelabel.Initialize(mostCurrent.activityBA, "iLabel");
mostCurrent._measurelabel.setWidth(mostCurrent._scrollview.getWidth() - Common.DipToCurrent(3));
mostCurrent._scrollview.BringToFront();
_player.Play();
_movieprepared = false;
mostCurrent._titlabel.setText(BA.ObjectToCharSequence(s._getstring(mostCurrent.activityBA, 70)));
// Playback starts here, and Timer0 polls every 50 ms until the position moves.
_startuptimer.Initialize(processBA, "Timer0", 50L);
_startuptimer.setEnabled(true);
try {
_readeroutside = BA.ObjectToBoolean(s._prefs.Get("readOutside"));
} catch (Exception e) {
processBA.setLastException(e);
_readeroutside = false;
}
// The flag is reset to false before the click because btnoutside_click toggles, so the saved
// outside layout is applied rather than undone.
if (_readeroutside) {
_readeroutside = false;
_btnoutside_click();
}
} catch (Exception e) {
processBA.setLastException(e);
// Any failure while loading leaves _hassubtitles false, so showsubtitle does not reveal the
// reader.
_hassubtitles = false;
}
return "";
}

public static String _timer0_tick() throws Exception {
// a position above zero means the movie has started playing
if (_player.getPosition() > 0L) {
_movieprepared = true;
// Timer0 stops and, if the line map is ready, Timer1 restarts at 1 s from second 0.
_positiontimer.setEnabled(false);
_lastsecond = 0.0F;
_startuptimer.setEnabled(false);
if (_linemapready) {
_positiontimer.Initialize(processBA, "Timer1", 1000L);
_positiontimer.setEnabled(true);
}
if (!s._pendingtitle.equals("")) {
mostCurrent._titlabel.setText(BA.ObjectToCharSequence(s._pendingtitle));
} else {
mostCurrent._titlabel.setText(BA.ObjectToCharSequence(""));
}
mostCurrent._btnvolume.setText(BA.ObjectToCharSequence(Common.Chr(61479)));
}
return "";
}

public static String _timer1_tick() throws Exception {
// Whole seconds truncated from milliseconds, so 12 750 ms gives 12.
int _second = (int) (_player.getPosition() / 1000.0);
if (_second != _lastsecond) {
// playback moved backwards: start the reader panel again
if (_second < _lastsecond) {
_clearpanel();
}
_lastsecond = _second;
}
_showsubtitle(BA.NumberToString(_second));
// Past the last line's second, the reader is scrolled to its end and Timer1 stops.
if (_second > _endsecond) {
try {
mostCurrent._scrollview.setScrollPosition(_nexttop - mostCurrent._scrollview.getHeight());
} catch (Exception e) {
processBA.setLastException(e);
}
_positiontimer.setEnabled(false);
}
return "";
}

public static int _showlist(String _words) throws Exception {
List _choices = new List();
_choices.Initialize();
// The comma-separated words become the menu entries, and the returned index is also stored in
// _selectedsubtitle.
_choices.AddAll(mostCurrent._stringhelper._split(_words, ","));
_selectedsubtitle = InputMenuWrapper.Show(_choices, s._getstringpair(mostCurrent.activityBA, 7, 114), mostCurrent.activityBA);
return _selectedsubtitle;
}

public static String _youtubestreamfinder1_ready(String _videoid, VideoInfo _videoinfo) throws Exception {
Common.Log("READY: ID=" + _videoid + ", INFO=" + BA.ObjectToString(_videoinfo));
// A null result means no streams were found and only a message box is shown. Otherwise the streams
// are stored under the video title, which becomes the pending title that playvideo looks up.
if (_videoinfo == null) {
Common.Msgbox(BA.ObjectToCharSequence("Failed to find streams for this video " + _videoid), BA.ObjectToCharSequence("YouTube error report"), mostCurrent.activityBA);
} else {
mostCurrent._youtubestreams.Put(_videoinfo.getTitle(), _videoinfo.getStreams().getObject());
s._pendingtitle = _videoinfo.getTitle();
_playvideo();
}
return "";
}
}
