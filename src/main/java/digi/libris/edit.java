/*
 * Shows one record of the Stock table, chosen by main._currenttitle, as a two-line list of fields
 * 0 to 31. The user edits a field in an edit box, and all fields are written back with
 * dbutils._updatefromarrays. onCreate installs a BALayout, and WaitForLayout polls until that
 * layout has a size; afterFirstLayout then runs the globals and raises activity_create and
 * activity_resume through processBA, which reach the static handlers below by their lowercase
 * names. The handlers share static state: _stringtable is the working copy of 35 fields,
 * s._itemfields the copy filled from the database row, _editedfield the open row, and
 * _pendingcount with _blinkmode drives the blinking of the update and save buttons through
 * _timer1. Field 1 holds semicolon-separated backslash paths built from tp.topicsMap keys, which
 * three list columns and regex searches over _pendingtopics pick, add and remove.
 */
package digi.libris;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.EditTextWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.ListViewWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.WebViewWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4a.samples.httputils2.httpjob;
import anywheresoftware.b4a.samples.httputils2.httputils2service;

import com.tchart.inputmenu.InputMenuWrapper;

import flm.b4a.betterdialogs.BetterDialogs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class edit extends Activity implements B4AActivity{
	/**
	 * Instance in front; set in onCreate and onResume and cleared in onPause. The static handlers
	 * reach every view through it, so they need it to be non-null while they run.
	 */
	public static edit mostCurrent;
	/**
	 * True once WaitForLayout has pinned the layout size; onCreate resets it so each new instance
	 * waits again.
	 */
	static boolean afterFirstLayout;
	/**
	 * True until the first activity_create of this process; it is passed as the firstTime argument
	 * and then cleared.
	 */
	static boolean isFirst = true;
    private static boolean processGlobalsRun = false;
	BALayout layout;
	public static BA processBA;
	BA activityBA;
    ActivityWrapper _activity;
    ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = false;
	public static final boolean includeTitle = false;
    /**
     * Weak reference to an instance that paused without finishing; a later onCreate finishes it so
     * only one instance stays alive.
     */
    public static WeakReference<Activity> previousOne;
    /**
     * Cached results of subExists, left null until the first key event asks for them.
     */
    private Boolean onKeyUpSubExist = null;
    private Boolean onKeySubExist = null;

@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mostCurrent = this;
		// processBA is built once per process; on later creates, the branch below finishes a
		// leftover instance instead.
		if (processBA == null) {
			processBA = new BA(this.getApplicationContext(), null, null, "digi.libris", "digi.libris.edit");
			processBA.loadHtSubs(this.getClass());
	        float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
	        BALayout.setDeviceScale(deviceScale);
		}
		else if (previousOne != null) {
			Activity p = previousOne.get();
			if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (edit).");
				p.finish();
			}
		}
        // The activity counts as paused until afterFirstLayout or ResumeMessage clears the flag.
        processBA.setActivityPaused(true);
        processBA.runHook("oncreate", this, null);
        this.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
        // Drops the old activity BA reference; afterFirstLayout installs the new one.
        processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
        // wl is handed to the starter helper, and when the call returns true it is posted here
        // with a 5 ms delay.
        WaitForLayout wl = new WaitForLayout();
        if (ServiceHelper.StarterHelper.startFromActivity(processBA, wl, false))
		    BA.handler.postDelayed(wl, 5);
	}
	/**
	 * Re-posts itself every 5 ms while the layout still has zero width. It then copies the
	 * measured width and height into the layout params and calls afterFirstLayout, at most once
	 * per instance because of the flag.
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
	/**
	 * Steps run in a fixed order: build the activity BA and wrapper, run the process globals, then
	 * the activity globals, then raise create, then resume. The second mostCurrent check stops
	 * resume if another instance took over during create.
	 */
	private void afterFirstLayout() {
        if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "digi.libris", "digi.libris.edit");
        processBA.sharedProcessBA.activityBA = new WeakReference<BA>(activityBA);
        // Restarts view id numbering for the views of this layout.
        ViewWrapper.lastId = 0;
        _activity = new ActivityWrapper(activityBA, "activity");
        Msgbox.isDismissing = false;
        if (BA.isShellModeRuntimeCheck(processBA)) {
			if (isFirst)
				processBA.raiseEvent2(null, true, "SHELL", false);
			processBA.raiseEvent2(null, true, "CREATE", true, "digi.libris.edit", processBA, activityBA, _activity, Common.Density, mostCurrent);
			_activity.reinitializeForShell(activityBA, "activity");
        }
        // Process globals of main run before this activity's _globals builds its wrappers.
        initializeProcessGlobals();
        initializeGlobals();

        BA.LogInfo("** Activity (edit) Create, isFirst = " + isFirst + " **");
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		if (this != mostCurrent)
			return;
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (edit) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // Rebuilds the options menu so that items added during activity_create are shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Collects items, creating the list on first use; onCreateOptionsMenu turns them into menu
	 * entries.
	 */
	@Override
	public void addMenuItem(B4AMenuItem item) {
		if (menuItems == null)
			menuItems = new ArrayList<B4AMenuItem>();
		menuItems.add(item);
	}
	/**
	 * Enables the home button only when an activity_actionbarhomeclick handler exists. A hook
	 * returning true takes over the menu; with no items the method returns false and no menu
	 * shows; otherwise each item gets a listener that raises "<eventname>_click", lowercased.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        try {
            if (processBA.subExists("activity_actionbarhomeclick")) {
                Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
                    getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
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
			mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
		return true;
	}
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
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
       if (processBA.subExists("activity_windowfocuschanged"))
           processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
    }
	/**
	 * Raises "<eventname>_click" from the UI thread with the item title as sender, and always
	 * reports the click as handled.
	 */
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
		return edit.class;
	}
	/**
	 * A hook may consume the key first. With an activity_keypress handler, the back key on API 18
	 * and later is posted for later handling and consumed at once; other keys run directly and are
	 * consumed when the handler returns true or null.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
            return true;
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				if (new HandleKeyDelayed().runDirectly(keyCode))
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * A null result from activity_keyup counts as handled, just like true.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
			return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res == true)
				return true;
		}
        return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
		this.setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[] {intent});
    }
    /**
     * Ignored before _activity exists or for an instance that is no longer current. activity_pause
     * gets isFinishing as userClosed; an instance that is not finishing is kept in previousOne.
     */
    @Override
	public void onPause() {
		super.onPause();
        if (_activity == null)
            return;
        if (this != mostCurrent)
			return;
		Msgbox.dismiss(true);
        BA.LogInfo("** Activity (edit) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        if (mostCurrent != null)
		    processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());
        processBA.setActivityPaused(true);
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
	/**
	 * Resume is posted only when activityBA exists; on first start, afterFirstLayout raises it
	 * instead.
	 */
	@Override
	public void onResume() {
		super.onResume();
        mostCurrent = this;
        Msgbox.isDismissing = false;
        if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
        	ResumeMessage rm = new ResumeMessage(mostCurrent);
        	BA.handler.post(rm);
        }
        processBA.runHook("onresume", this, null);
	}
     /**
      * Holds the activity weakly and drops the resume if that instance is no longer mostCurrent
      * when the message runs, for example when it was paused in between.
      */
     private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) {
    		this.activity = new WeakReference<Activity>(activity);
    	}
		@Override
		public void run() {
			edit current = mostCurrent;
			if (current == null || current != activity.get())
				return;
			processBA.setActivityPaused(false);
            BA.LogInfo("** Activity (edit) Resume **");
		    if (current == mostCurrent)
                processBA.raiseEvent(current._activity, "activity_resume", (Object[])null);
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    Intent data) {
		processBA.onActivityResult(requestCode, resultCode, data);
        processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}
    private static void initializeGlobals() {
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
    }
	/**
	 * Raises one activity_permissionresult event per permission, with a flag telling whether that
	 * permission was granted; grantResults is read at the same index as permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		for (int i = 0;i < permissions.length;i++) {
			Object[] o = new Object[] {permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED};
			processBA.raiseEventFromDifferentThread(null,null, 0, "activity_permissionresult", true, o);
		}
	}
    /**
     * Raises activity_keypress; a true or null result consumes the key. A false result finishes
     * the activity for the back key, and for other keys returns false so onKeyDown falls through
     * to super.
     */
    private class HandleKeyDelayed implements Runnable {
    	int kc;
		@Override
		public void run() {
			runDirectly(kc);
		}
		public boolean runDirectly(int key) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keypress", false, key);
			if (res == null || res == true) {
                return true;
            }
            else if (key == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK) {
				finish();
                return true;
            }
            return false;
		}
    }
/**
 * When true, field 1 is drawn with a red second label, resume starts blink mode 1, and the two
 * navigation buttons are hidden.
 */
public static boolean _linkmode = false;
/**
 * Newline-separated topic keys, rebuilt from tp.topicsMap in the topic menu flow and extended in
 * _topselect_click; the MULTILINE regexes of the picker columns search it one line per key.
 */
public static String _pendingtopics = "";
public static String _pagetitle = "";
/**
 * Column and row parsed from a URL in _webview1_overrideurl.
 */
public static int _linkcolumn = 0;
public static int _linkrow = 0;
public static int _toplevel = 0;
/**
 * Index of the list row and field being edited. _filllist sets it to -1; rows 1 and 13 open their
 * own editors instead of the edit box.
 */
public static int _editedfield = 0;
/**
 * Value of the field when its row was clicked; text changes equal to it are not stored.
 */
public static String _selectedtext = "";
public static boolean _dirty = false;
/**
 * Working copy of the record's 35 fields, created in _globals. _filllist shows indices 0 to 31,
 * and _btnsave_click compares it with s._itemfields and copies it there.
 */
public static String[] _stringtable = null;
public static boolean _topicschanged = false;
public static double _scale = 0.0;
/**
 * True while the picker assigns a topic to field 1 (label text 82); false while it browses and
 * creates topics (label text 80). It changes _topselect_click, whether the root row is listed, and
 * whether the third column appears.
 */
public static boolean _assignmode = false;
public static String _selectlabel = "";
public static String _rootlabel = "";
/**
 * Depth of the last column tapped, 0 to 2; _selectitems keeps the name chosen in each column.
 */
public static int _selectindex = 0;
public static String[] _selectitems = null;
/**
 * The semicolon-separated entry under the cursor in fields 26, 27 or 30, which _btnview_click
 * opens.
 */
public static String _currentvalue = "";
public static String _itemlanguage = "";
/**
 * 0 stops blinking; 1 blinks save, 2 blinks save and update together, 3 blinks update. Read by
 * _timer1_tick.
 */
public static int _blinkmode = 0;
/**
 * Number of updates applied since the record was loaded; _btnsave_click writes to the database
 * only when it is above zero.
 */
public static int _pendingcount = 0;
public Common __c = null;
public EditTextWrapper _edt1 = null;
public PanelWrapper _panel1 = null;
public PanelWrapper _panel2 = null;
public PanelWrapper _tpanel = null;
public ButtonWrapper _btnlinks = null;
public ButtonWrapper _btnupdate = null;
public ButtonWrapper _btnundo = null;
public ButtonWrapper _btncancel = null;
public ButtonWrapper _btnright = null;
public ButtonWrapper _btnsave = null;
public ButtonWrapper _btntopic = null;
public ButtonWrapper _btnview = null;
public ButtonWrapper _topselect = null;
public ButtonWrapper _transbtn3 = null;
public ButtonWrapper _transbtn4 = null;
public ListViewWrapper _topslist = null;
public ListViewWrapper _sublist = null;
public ListViewWrapper _subsublist = null;
public LabelWrapper _lblpage = null;
public LabelWrapper _tlabel = null;
public WebViewWrapper _webview1 = null;
public WebViewWrapper _webview8 = null;
/**
 * Holds the String arrays of the memory table after _loadstockrecord, but the topic pickers reuse
 * it for plain strings. After a picker has run, the cast in _webview1_overrideurl fails and is
 * only logged.
 */
public List _allrows = null;
public ListViewWrapper _listview2 = null;
public InputMenuWrapper _menu1 = null;
public BetterDialogs _betterdialogs = null;
public EditTextWrapper _searchbox = null;
public StringUtils _sutils = null;
public Timer _timer1 = null;
public httputils2service _hc = null;
public main _main = null;
public starter _starter = null;
public dbutils _dbutils = null;
public tp _tp = null;
public s _s = null;
public vi _vi = null;
public page1 _page1 = null;
public elxfview _elxfview = null;

/**
 * Calls main.initializeProcessGlobals by reflection on the package name; any failure is rethrown
 * unchecked.
 */
public static void initializeProcessGlobals() {
		try {
		    Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, (Object[]) null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
}
/**
 * Loads layout Page3 and sizes the two-line rows from s._textsizestep. With a step of 2: item
 * height 58 dip, first label 20 dip high with text size 13, second label starting at 20 dip, 42
 * dip high, with text size 12.
 */
public static String  _activity_create(boolean _firsttime) throws Exception{
mostCurrent._activity.LoadLayout("Page3",mostCurrent.activityBA);
_rootlabel = s._getstring(mostCurrent.activityBA,81);
mostCurrent._listview2.getTwoLinesLayout().setItemHeight(Common.DipToCurrent(s._textsizestep*5+48));
mostCurrent._listview2.getTwoLinesLayout().Label.setTop(0);
mostCurrent._listview2.getTwoLinesLayout().Label.setLeft(0);
mostCurrent._listview2.getTwoLinesLayout().Label.setWidth(Common.PerXToCurrent(108.0F,mostCurrent.activityBA));
mostCurrent._listview2.getTwoLinesLayout().Label.setHeight(Common.DipToCurrent(s._textsizestep*2+16));
mostCurrent._listview2.getTwoLinesLayout().Label.setGravity(Common.Gravity.TOP);
mostCurrent._listview2.getTwoLinesLayout().Label.setColor(Common.Colors.Blue);
mostCurrent._listview2.getTwoLinesLayout().Label.setTextSize(s._textsizestep+11);
mostCurrent._listview2.getTwoLinesLayout().Label.setTextColor(Common.Colors.White);
mostCurrent._listview2.getTwoLinesLayout().SecondLabel.setTop(Common.DipToCurrent(s._textsizestep*2+16));
mostCurrent._listview2.getTwoLinesLayout().SecondLabel.setLeft(0);
mostCurrent._listview2.getTwoLinesLayout().SecondLabel.setWidth(Common.PerXToCurrent(100.0F,mostCurrent.activityBA));
mostCurrent._listview2.getTwoLinesLayout().SecondLabel.setHeight(Common.DipToCurrent(s._textsizestep*5+32));
mostCurrent._listview2.getTwoLinesLayout().SecondLabel.setGravity(Common.Gravity.TOP);
mostCurrent._listview2.getTwoLinesLayout().SecondLabel.setColor(Common.Colors.RGB(220,220,255));
mostCurrent._listview2.getTwoLinesLayout().SecondLabel.setTextColor(Common.Colors.Black);
mostCurrent._listview2.getTwoLinesLayout().SecondLabel.setTextSize(s._textsizestep+10);
return "";
}
public static String  _activity_pause(boolean _userclosed) throws Exception{
return "";
}
/**
 * Reloads the record from the database on every resume, so unsaved values in _stringtable are
 * replaced by row 0 of the query. The item language is the lowercased first word of field 13.
 */
public static String  _activity_resume() throws Exception{
_loadstockrecord();
_itemlanguage = s._firstwordlower(mostCurrent.activityBA,_stringtable[13]);
// 61556 is a glyph of the icon font
mostCurrent._transbtn3.setText(BA.ObjectToCharSequence(BA.ObjectToString(Common.Chr(61556))+" "+s._readlanguage));
_topicschanged = false;
mostCurrent._btncancel.setTextColor(Common.Colors.White);
mostCurrent._btnundo.setTextColor(Common.Colors.Gray);
mostCurrent._btnupdate.setTextColor(Common.Colors.Gray);
mostCurrent._btnsave.setTextColor(Common.Colors.Gray);
mostCurrent._panel1.setVisible(false);
mostCurrent._listview2.setTop(mostCurrent._panel2.getHeight());
// Centres panel2 horizontally; with an activity 1080 wide and a panel 400 wide, left becomes 340.
mostCurrent._panel2.setLeft((int) (mostCurrent._activity.getWidth()/2.0-mostCurrent._panel2.getWidth()/2.0));
_updatenavbuttons();
_hidetopicpanels();
tp._setscreensize(mostCurrent.activityBA,mostCurrent._activity.getWidth(),mostCurrent._activity.getHeight());
// In link mode, the save button blinks and navigation is hidden. In portrait outside link mode,
// navigation is shown; landscape leaves the buttons as they were.
if (_linkmode) {
_settimermode(1);
mostCurrent._btnlinks.setVisible(false);
mostCurrent._btnright.setVisible(false);
}else if(!tp.isLandscape) {
mostCurrent._btnlinks.setVisible(true);
mostCurrent._btnright.setVisible(true);
 };
mostCurrent._timer1.setEnabled(_linkmode);
return "";
}
/**
 * With _add false, the topic replaces field 1 after backslash trimming. With _add true, an entry
 * equal to the topic's first segment is removed and the topic is appended unless field 1 already
 * contains it. Example: field 1 "Art;Maps" and topic "Maps\Old": ";Maps;" is found, field 1
 * becomes "Art;", and the result is "Art;Maps\Old".
 */
public static String  _setlinkvalue(String _topic,boolean _add) throws Exception{
if (_add) {
_topic = _topic.replace("null\\","");
String _current = _stringtable[1];
if (_current.startsWith(";")) {
_current = _current.substring(1);};
if (!_current.equals("") && !_current.endsWith(";")) {
_current = _current+";";};
// The regex splits on a single backslash, giving one element per path level.
List _splits = Common.ArrayToList(Regex.Split("\\\\",_topic));
if (_splits.getSize()>0 && _current.indexOf(";"+BA.ObjectToString(_splits.Get(0))+";")>=0) {
_stringtable[1] = (";"+_current).replace(";"+BA.ObjectToString(_splits.Get(0))+";",";").substring(1);
 };
for (int _j = 0; _j <= _splits.getSize()-1; _j++) {
String _part = BA.ObjectToString(_splits.Get(_j));
if (_current.indexOf(";"+_part+";")>=0) {
_current = _current.replace(_part,"");
 };
}
if (_stringtable[1].indexOf(_topic)>=0) {
_topic = _stringtable[1];
 }else if (!_stringtable[1].equals("")) {
if (_stringtable[1].endsWith(";")) {
_topic = _stringtable[1]+_topic;
 }else {
_topic = _stringtable[1]+";"+_topic;
 };
 };
 };
// Trimming drops up to two trailing backslashes and one leading one, so level markers never stay
// in field 1.
_stringtable[1] = _trimbackslashes(_topic);
_dirty = true;
_filllist();
// Set after _filllist, which greys the undo button, so undo stays available for this change.
mostCurrent._btnsave.setTextColor(Common.Colors.Red);
mostCurrent._btnundo.setTextColor(Common.Colors.White);
return "";
}
/**
 * Mode 0 stops the timer and greys update and save. Any other mode re-initializes Timer1 at 700
 * ms, so the next tick uses the new mode.
 */
public static String  _settimermode(int _j) throws Exception{
if (_j==0) {
_blinkmode = 0;
mostCurrent._timer1.setEnabled(false);
mostCurrent._btnupdate.setTextColor(Common.Colors.Gray);
mostCurrent._btnsave.setTextColor(Common.Colors.Gray);
 }else {
_blinkmode = _j;
mostCurrent._timer1.Initialize(processBA,"Timer1",700L);
mostCurrent._timer1.setEnabled(true);
 };
return "";
}
/**
 * Sets main._mainstate from main._choice: "5" gives 11 and starts main, "2" gives 12, anything
 * else gives 10. Bax in main is then called with a 500 ms delay.
 */
public static String  _btncancel_click() throws Exception{
_hidetopicpanels();
if (main._choice.equals(BA.NumberToString(5))) {
main._mainstate = 11;
Common.StartActivity(processBA,main.getObject());
 }else if(main._choice.equals(BA.NumberToString(2))) {
main._mainstate = 12;
 }else {
main._mainstate = 10;
starter.callSubUtils._callsubdelayedplus(main.getObject(),"Bax",500);
 };
mostCurrent._btncancel.setTextColor(Common.Colors.Red);
starter.callSubUtils._callsubdelayedplus(main.getObject(),"Bax",500);
return "";
}
/**
 * The sender's tag picks the direction: "11" steps back while the index is above 0, "1" steps
 * forward while it is below main._listcount. Each step loads the new title through
 * _activity_resume.
 */
public static String  _btnnext_click() throws Exception{
ButtonWrapper _btn = null;
int _i = 0;
int _imax = 0;
_hidetopicpanels();
_btn = new ButtonWrapper();
_btn.setObject((Button)(Common.Sender(mostCurrent.activityBA)));
_i = main._listindex;
_imax = main._listcount;
switch (BA.switchObjectToInt(_btn.getTag(),"11","1")) {
case 0:
if (_i>0) {
_i = _i-1;
main._listindex = _i;
main._currenttitle = BA.ObjectToString(dbutils.selectedTitles.Get(_i));
_activity_resume();
 };
 break;
case 1:
if (_i<_imax) {
_i = _i+1;
main._listindex = _i;
main._currenttitle = BA.ObjectToString(dbutils.selectedTitles.Get(_i));
_activity_resume();
 };
 break;
default:
 break;
}
;
_updatenavbuttons();
return "";
}
/**
 * If field 1 differs from the loaded copy, an update is forced first; setting the button red lets
 * _btnupdate_click pass its grey check. The database is written only when updates are pending,
 * after all 35 fields are copied into s._itemfields.
 */
public static String  _btnsave_click() throws Exception{
Common.Log("BTNSAVE CLICKED y(1) = "+s._itemfields[1]+" vs "+_stringtable[1]);
_hidetopicpanels();
if (!s._itemfields[1].equals(_stringtable[1])) {
mostCurrent._btnupdate.setTextColor(Common.Colors.Red);
_btnupdate_click();
 };
if (_pendingcount>0) {
_pendingcount = 0;
_settimermode(0);
_filllist();
for (int _j = 0; _j <= 34; _j++) {
s._itemfields[_j] = _stringtable[_j];
}
_btncancel_click();
// Writes 34 columns of the Stock row whose title matches main._currenttitle.
dbutils._updatefromarrays(mostCurrent.activityBA,starter.database,"Stock","title",main._currenttitle,34);
 };
return "";
}
public static void  _btntopic_click() throws Exception{
ResumableSub_btnTopic_click rsub = new ResumableSub_btnTopic_click(null);
rsub.resume(processBA, null);
}
/**
 * Resumes by state number, and Sleep returns here at the stored state. The first menu offers
 * remove (text 75) only when field 1 has more than one character; _k shifts the choice so 0 is
 * remove, 1 assign and 2 browse. Example: empty field 1, first entry picked, index 0 plus 1 gives
 * assign.
 */
public static class ResumableSub_btnTopic_click extends BA.ResumableSub {
public ResumableSub_btnTopic_click(edit parent) {
this.parent = parent;
}
edit parent;
String _a = "";
String _b = "";
String _ilabel = "";
int _j = 0;
int _k = 0;
List _l = null;
int _i = 0;
int step26;
int limit26;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        try {
        switch (state) {
            case -1:
return;

case 0:
state = 1;
_a = "";
_b = "";
_j = 0;
_k = 0;
_l = new List();
_hidetopicpanels();
mostCurrent._topslist.setHeight(mostCurrent._listview2.getHeight());
_l.Initialize();
_ilabel = s._getstringpair(mostCurrent.activityBA,73,74);
break;

case 1:
state = 6;
if (_stringtable[1].length()>1) {
state = 3;
}else {
state = 5;
}
break;

case 3:
state = 6;
_l.Add(s._getstring(mostCurrent.activityBA,75));
_ilabel = s._getstring(mostCurrent.activityBA,76)+" "+_ilabel;
_k = 0;
break;

case 5:
state = 6;
_k = 1;
break;

case 6:
state = 7;
_l.Add(s._getstring(mostCurrent.activityBA,73));
_l.Add(s._getstring(mostCurrent.activityBA,74));
// A negative choice is kept unshifted and matches no branch in state 26, so the flow ends.
_j = _showmenu(_l,_ilabel);
if (_j>=0) {
_j = _j+_k;};
break;

case 7:
state = 12;
if (!tp.topicsMap.IsInitialized()) {
state = 9;
}
break;

case 9:
state = 12;
tp._loadtopics(mostCurrent.activityBA);
break;

case 12:
state = 13;
break;

case 13:
state = 26;
// For assign and browse, _pendingtopics is rebuilt from all tp.topicsMap keys after two sleeps of
// 150 and 600 ms; any error jumps to state 24.
if (_j>0) {
state = 15;
}
break;

case 15:
state = 16;
break;

case 16:
state = 25;
this.catchState = 24;
state = 18;
break;

case 18:
state = 19;
this.catchState = 24;
s._showtoast(mostCurrent.activityBA,s._getstring(mostCurrent.activityBA,36));
Common.Sleep(mostCurrent.activityBA,this,150);
this.state = 74;
return;

case 74:
this.state = 19;
_pendingtopics = "";
tp._loadtopics(mostCurrent.activityBA);
Common.Sleep(mostCurrent.activityBA,this,600);
this.state = 75;
return;

case 75:
this.state = 19;
break;

case 19:
this.state = 22;
step26 = 1;
limit26 = tp.topicsMap.getSize()-1;
_i = 0;
this.state = 76;
break;

case 76:
this.state = 22;
if ((step26 > 0 && _i <= limit26) || (step26 < 0 && _i >= limit26)) this.state = 21;
break;

case 77:
this.state = 76;
_i = _i + step26;
break;

case 21:
this.state = 77;
_a = BA.ObjectToString(tp.topicsMap.GetKeyAt(_i));
_pendingtopics = _pendingtopics+_a+"\n";
break;

case 22:
this.state = 25;
break;

case 24:
this.state = 25;
this.catchState = 0;
s._showtoast(mostCurrent.activityBA,s._getstringpair(mostCurrent.activityBA,19,102).toUpperCase());
// Setting _j to -1 means state 26 selects no branch.
_j = -1;
break;

case 25:
this.state = 26;
this.catchState = 0;
break;

case 26:
this.state = 73;
if (_j==0) {
this.state = 28;
}else if(_j==1) {
this.state = 58;
}else if(_j==2) {
this.state = 66;
}
break;

case 28:
this.state = 29;
// Remove branch: with a single entry, field 1 is cleared; otherwise the user picks one entry to
// remove.
_a = _trimsemicolons(_stringtable[1]);
break;

case 29:
this.state = 56;
if (_a.indexOf(";")<0) {
this.state = 31;
}else {
this.state = 33;
}
break;

case 31:
this.state = 56;
_setlinkvalue("",false);
break;

case 33:
this.state = 34;
break;

case 34:
this.state = 55;
this.catchState = 54;
this.state = 36;
break;

case 36:
this.state = 37;
this.catchState = 54;
_l.Clear();
_l = Common.ArrayToList(Regex.Split(";",_a));
// A cancelled menu gives index -1; the Get below then throws, and catch state 54 ends this branch
// with field 1 unchanged.
_j = _showmenu(_l,s._getstring(mostCurrent.activityBA,7)+" 1");
_b = BA.ObjectToString(_l.Get(main._menuchoice));
break;

case 37:
this.state = 52;
if (_j>=0) {
this.state = 39;
}
break;

case 39:
this.state = 40;
break;

case 40:
this.state = 45;
// Example "Art;Maps;Old" without "Maps": ";Maps;" is found and the value becomes "Art;Old". For
// "Old" no ";Old;" exists, so the text is cut after the last ";" to "Art;Maps;", and state 48
// drops the trailing semicolon.
if ((";"+_a).indexOf(";"+_b+";")>=0) {
this.state = 42;
}else {
this.state = 44;
}
break;

case 42:
this.state = 45;
_a = (";"+_a).replace(";"+_b+";",";").substring(1);
break;

case 44:
this.state = 45;
_a = _a.substring(0,_a.lastIndexOf(";")+1);
break;

case 45:
this.state = 46;
_a = _a.replace(";;",";");
break;

case 46:
this.state = 51;
if (_a.endsWith(";")) {
this.state = 48;
}
break;

case 48:
this.state = 51;
_a = _a.substring(0,_a.length()-1);
break;

case 51:
this.state = 52;
_setlinkvalue("",false);
// Both calls pass false, so field 1 is set to the new value rather than added to.
_setlinkvalue(_a,false);
break;

case 52:
this.state = 55;
break;

case 54:
this.state = 55;
this.catchState = 0;
break;

case 55:
this.state = 56;
this.catchState = 0;
break;

case 56:
this.state = 73;
break;

case 58:
this.state = 59;
break;

case 59:
this.state = 64;
this.catchState = 63;
this.state = 61;
break;

case 61:
this.state = 64;
this.catchState = 63;
_assignmode = true;
_selectlabel = s._getstring(mostCurrent.activityBA,82);
_filltoplists();
break;

case 63:
this.state = 64;
this.catchState = 0;
break;

case 64:
this.state = 73;
this.catchState = 0;
break;

case 66:
this.state = 67;
break;

case 67:
this.state = 72;
this.catchState = 71;
this.state = 69;
break;

case 69:
this.state = 72;
this.catchState = 71;
_assignmode = false;
_selectlabel = s._getstring(mostCurrent.activityBA,80);
_filltoplists();
break;

case 71:
this.state = 72;
this.catchState = 0;
break;

case 72:
this.state = 73;
this.catchState = 0;
break;

case 73:
this.state = -1;
break;

default:
break;
            }
        } catch (Exception e) {
            // Exceptions outside a guarded region rethrow; inside one, the flow continues at that
            // region's catch state.
            if (this.catchState == 0)
                throw e;
            this.state = this.catchState;
            processBA.setLastException(e);
        }
    }
}
}
/**
 * Acts only while the undo button is white. It restores fields 0 to 31 from s._itemfields and
 * refills the list.
 */
public static String  _btnundo_click() throws Exception{
if (mostCurrent._btnundo.getTextColor()==Common.Colors.White) {
for (int _j = 0; _j <= 31; _j++) {
_stringtable[_j] = s._itemfields[_j];
}
_filllist();
mostCurrent._btnundo.setTextColor(Common.Colors.Gray);
 };
return "";
}
/**
 * Acts only while the update button is not grey. The box text goes into both copies of the field,
 * except for fields 1 and 13, which have their own editors; then the list is rebuilt and the save
 * button starts blinking.
 */
public static String  _btnupdate_click() throws Exception{
_hidetopicpanels();
if (mostCurrent._btnupdate.getTextColor()!=Common.Colors.Gray) {
_pendingcount = _pendingcount+1;
Phone.HideKeyboard(mostCurrent._activity);
_settimermode(1);
if (_editedfield>=0 && _editedfield!=13 && _editedfield!=1) {
_stringtable[_editedfield] = mostCurrent._edt1.getText();
s._itemfields[_editedfield] = mostCurrent._edt1.getText();
 };
// _filllist sets _editedfield to -1, so the edited row is kept to reselect it.
int _row = _editedfield;
_filllist();
if (_row>=0) {
mostCurrent._listview2.SetSelection(_row);};
mostCurrent._btnupdate.setTextColor(Common.Colors.Gray);
mostCurrent._btnundo.setTextColor(Common.Colors.Gray);
 };
return "";
}
public static String  _btnview_click() throws Exception{
String _choice = "";
// http values open in the browser only while s._teleprompter is true, otherwise text 184 is shown.
// Other values open by extension from starter._downloadsdir. Example: "scan.PDF" gives ".pdf". A
// value with no dot throws and shows text 35.
if (!_currentvalue.equals("")) {
try {
if (_currentvalue.startsWith("http")) {
if (!s._teleprompter) {
s._showtoast(mostCurrent.activityBA,s._getstring(mostCurrent.activityBA,184));
 }else {
Common.StartActivity(processBA,Phone.PhoneIntents.OpenBrowser(_currentvalue));
 };
 }else {
_choice = _currentvalue.substring(_currentvalue.lastIndexOf("."));
_choice = _choice.toLowerCase();
s._openitem(mostCurrent.activityBA,_choice,"file:///"+starter._downloadsdir+"/"+_currentvalue);
 };
 }
       catch (Exception e) {
			processBA.setLastException(e);
s._showtoast(mostCurrent.activityBA,s._getstring(mostCurrent.activityBA,35));
 };
 };
return "";
}
/**
 * Returns a backslash level count of 0 to 2 as a string. The second search starts two characters
 * after the first backslash. Example: "a\b\c" gives 2, while "a\\" gives 1 because its second
 * backslash is skipped.
 */
public static String  _pathdepth(String _p) throws Exception{
int _i = _p.indexOf("\\");
int _depth;
if (_i<0) {
_depth = 0;
 }else {
_depth = 1;
_i = _i+2;
if (_p.indexOf("\\",_i)>0) {
_depth = 2;};
 };
return BA.NumberToString(_depth);
}
/**
 * For fields 26, 27 and 30, the entry around the cursor is cut out between semicolons. Example:
 * "a.pdf;b.jpg;c.txt" with the cursor at 8: the next ";" is at 11 and the previous at 5, which
 * yields "b.jpg".
 */
public static String  _edittext1_click() throws Exception{
int _j = 0;
int _j2 = 0;
String _a = "";
mostCurrent._btnview.setVisible(false);
if ((_editedfield==26 || _editedfield==30 || _editedfield==27) && !mostCurrent._edt1.getText().equals("")) {
_currentvalue = "";
_j = mostCurrent._edt1.getSelectionStart();
// The search starts two past the cursor. When there is no later ";", j2 is -1 and the end of the
// text is used.
_j2 = mostCurrent._edt1.getText().indexOf(";",_j+2);
if (_j2<_j) {
_j2 = mostCurrent._edt1.getText().length();};
_j = mostCurrent._edt1.getText().lastIndexOf(";",_j);
if (_j<0) {
_j = 0;};
_a = mostCurrent._edt1.getText().substring(_j,_j2);
if (_a.startsWith(";")) {
_a = _a.substring(1);};
mostCurrent._btnview.setVisible(true);
_currentvalue = _a;
 };
return "";
}
/**
 * Text equal to the value loaded on click is not stored, and field 1 is edited only through the
 * topic menu.
 */
public static String  _edittext1_textchanged(String _old,String _new) throws Exception{
// Empty text returns early. This also covers the setText("") in _filllist, where _editedfield
// later becomes -1.
if (!mostCurrent._edt1.getText().equals("")) {
if (!mostCurrent._edt1.getText().equals(_selectedtext) && _editedfield!=1) {
// Fields 2, 3 and 26 are not stored. The toast is shown and no field is edited any more.
if (_editedfield!=2 && _editedfield!=3 && _editedfield!=26) {
// Blink mode 3 flags the update button while no update is pending; mode 2 flags both buttons once
// one is. With _editedfield at -1, the store throws and the catch only records it.
try {
_stringtable[_editedfield] = mostCurrent._edt1.getText();
_dirty = true;
if (_pendingcount==0) {
_settimermode(3);
 }else {
_settimermode(2);
 };
 }
       catch (Exception e) {
			processBA.setLastException(e);
 };
 }else {
s._showtoast(mostCurrent.activityBA,s._getstring(mostCurrent.activityBA,37));
_editedfield = -1;
 };
 };
 };
return "";
}
public static String  _edt1_enterpressed() throws Exception{
return "";
}
public static String  _edt1_textchanged(String _old,String _new) throws Exception{
return "";
}
/**
 * Clears the edit box and sets _editedfield to -1 before rebuilding, so the text-change handler
 * stores nothing. Each row shows header text j+101 in upper case over the field value. The second
 * label colour is set before each add, red for field 1 in link mode.
 */
public static String  _filllist() throws Exception{
mostCurrent._edt1.setText(BA.ObjectToCharSequence(""));
_editedfield = -1;
mostCurrent._listview2.Clear();
_pagetitle = _stringtable[0];
// 61504 is a glyph of the icon font
mostCurrent._lblpage.setText(BA.ObjectToCharSequence(BA.ObjectToString(Common.Chr(61504))+"  "+_pagetitle));
for (int _j = 0; _j <= 31; _j++) {
if (_j==1 && _linkmode) {
mostCurrent._listview2.getTwoLinesLayout().SecondLabel.setColor(Common.Colors.Red);
mostCurrent._listview2.AddTwoLines(BA.ObjectToCharSequence(s._getstring(mostCurrent.activityBA,_j+101).toUpperCase()),BA.ObjectToCharSequence(_stringtable[_j]));
 }else {
mostCurrent._listview2.getTwoLinesLayout().SecondLabel.setColor(Common.Colors.White);
mostCurrent._listview2.AddTwoLines(BA.ObjectToCharSequence(s._getstring(mostCurrent.activityBA,_j+101).toUpperCase()),BA.ObjectToCharSequence(_stringtable[_j]));
 };
}
mostCurrent._btnundo.setTextColor(Common.Colors.Gray);
return "";
}
/**
 * Runs the same title query twice: once as HTML for webview1 and once as a memory table into
 * _allrows. The call that follows selects column 1, row 0, so row 0 fills both field copies and
 * the list. Errors are only recorded.
 */
public static String  _loadstockrecord() throws Exception{
_pendingcount = 0;
_settimermode(0);
try {
mostCurrent._btnundo.setTextColor(Common.Colors.White);
mostCurrent._btnupdate.setTextColor(Common.Colors.Red);
mostCurrent._webview1.LoadHtml(dbutils._executehtml(mostCurrent.activityBA,starter.database,"SELECT * FROM Stock WHERE Title = ?",new String[]{main._currenttitle},0,true));
mostCurrent._allrows = dbutils._executememorytable(mostCurrent.activityBA,starter.database,"SELECT * FROM Stock WHERE Title = ?",new String[]{main._currenttitle},0);
_webview1_overrideurl("http://1.0.com");
 }
       catch (Exception e) {
			processBA.setLastException(e);
 };
return "";
}
/**
 * Recreates every view wrapper and resets per-activity state; afterFirstLayout runs it before
 * activity_create. _stringtable gets 35 empty strings and _selectitems gets 3.
 */
public static String  _globals() throws Exception{
mostCurrent._edt1 = new EditTextWrapper();
mostCurrent._panel1 = new PanelWrapper();
mostCurrent._panel2 = new PanelWrapper();
mostCurrent._tpanel = new PanelWrapper();
mostCurrent._btnlinks = new ButtonWrapper();
mostCurrent._btnupdate = new ButtonWrapper();
mostCurrent._btnundo = new ButtonWrapper();
mostCurrent._btncancel = new ButtonWrapper();
mostCurrent._btnright = new ButtonWrapper();
mostCurrent._btnsave = new ButtonWrapper();
mostCurrent._btntopic = new ButtonWrapper();
mostCurrent._btnview = new ButtonWrapper();
mostCurrent._topselect = new ButtonWrapper();
mostCurrent._transbtn3 = new ButtonWrapper();
mostCurrent._transbtn4 = new ButtonWrapper();
mostCurrent._topslist = new ListViewWrapper();
mostCurrent._sublist = new ListViewWrapper();
mostCurrent._subsublist = new ListViewWrapper();
mostCurrent._lblpage = new LabelWrapper();
mostCurrent._tlabel = new LabelWrapper();
mostCurrent._webview1 = new WebViewWrapper();
mostCurrent._webview8 = new WebViewWrapper();
mostCurrent._allrows = new List();
_pagetitle = "";
mostCurrent._listview2 = new ListViewWrapper();
_linkcolumn = 0;
_linkrow = 0;
_toplevel = 0;
_editedfield = 0;
_selectedtext = "";
_dirty = false;
_stringtable = new String[35];
Arrays.fill(_stringtable,"");
_topicschanged = false;
_scale = 0.0;
mostCurrent._menu1 = new InputMenuWrapper();
_assignmode = false;
_selectlabel = "";
_rootlabel = "";
_selectindex = 0;
_selectitems = new String[3];
Arrays.fill(_selectitems,"");
_currentvalue = "";
mostCurrent._betterdialogs = new BetterDialogs();
mostCurrent._searchbox = new EditTextWrapper();
_itemlanguage = "";
mostCurrent._sutils = new StringUtils();
mostCurrent._timer1 = new Timer();
_blinkmode = 0;
_pendingcount = 0;
return "";
}
/**
 * Hides all topic columns, the picker panel and the edit panel, and moves the list back directly
 * under the page label.
 */
public static String  _hidetopicpanels() throws Exception{
mostCurrent._topslist.setVisible(false);
mostCurrent._sublist.setVisible(false);
mostCurrent._subsublist.setVisible(false);
mostCurrent._tpanel.setVisible(false);
mostCurrent._panel1.setVisible(false);
mostCurrent._btnview.setVisible(false);
mostCurrent._listview2.setTop(mostCurrent._lblpage.getTop()+mostCurrent._lblpage.getHeight());
return "";
}
/**
 * Result of the "Translate" job started in _translatetext. Without wide characters, the parsed
 * translation replaces the box text with newlines turned into spaces, so the text-change handler
 * stores it in the edited field. Otherwise the text goes to starter's WebShow on webview8. A
 * failed job is only released.
 */
public static String  _jobdone(httpjob _job) throws Exception{
mostCurrent._webview8.setVisible(false);
mostCurrent._lblpage.setText(BA.ObjectToCharSequence(""));
if (_job._success) {
if (!s._haswidechars) {
String _b = s._parsetranslation(mostCurrent.activityBA,_job._getstring());
mostCurrent._edt1.setInputType(Bit.Or(mostCurrent._edt1.getInputType(),524289));
mostCurrent._edt1.setText(BA.ObjectToCharSequence(_b.replace("\n"," ")));
 }else {
starter.queryText = _job._getstring();
Common.CallSubNew2(processBA,starter.getObject(),"WebShow",mostCurrent._webview8);
Common.CallSubDelayed2(processBA,starter.getObject(),"waitClick",60);
 };
 };
_job._release();
return "";
}
/**
 * Blinking restarts from the pending count. Row 1 opens the topic menu; row 13 applies a chosen
 * language at once through an update and colours save cyan. Any other row opens the edit panel
 * with the field's loaded value.
 */
public static String  _listview2_itemclick(int _j,Object _value) throws Exception{
float _h = 0f;
String _a = "";
String _languagename = "";
if (_pendingcount>0) {
_settimermode(1);
 }else {
_settimermode(0);
 };
_editedfield = _j;
if (_editedfield==1) {
_btntopic_click();
 }else if(_editedfield==13) {
_a = tp._chooselanguage(mostCurrent.activityBA,"");
if (!_a.equals("")) {
_stringtable[13] = _a;
mostCurrent._btnupdate.setTextColor(Common.Colors.Red);
_settimermode(1);
_btnupdate_click();
mostCurrent._btnsave.setTextColor(Common.Colors.Cyan);
 };
}else {
_hidetopicpanels();
_a = s._itemfields[_editedfield];
_selectedtext = _a;
mostCurrent._edt1.setInputType(Bit.Or(mostCurrent._edt1.getInputType(),524289));
mostCurrent._edt1.setText(BA.ObjectToCharSequence(s._itemfields[_editedfield]));
mostCurrent._panel1.setVisible(true);
mostCurrent._panel1.BringToFront();
// The panel height follows the text: empty gives 64; otherwise the measured height plus 14, at
// least 64. Example: measured 120 gives 134, and with the panel top at 50 the list starts at 184.
if (mostCurrent._edt1.getText().equals("")) {
_h = 64f;
 }else {
_h = mostCurrent._sutils.MeasureMultilineTextHeight(mostCurrent._edt1.getObject(),BA.ObjectToCharSequence(_a))+14;
if (_h<64) {
_h = 64f;};
 };
mostCurrent._panel1.setHeight((int) (_h));
mostCurrent._edt1.setHeight((int) (_h));
_h = _h+mostCurrent._panel1.getTop();
mostCurrent._listview2.setTop((int) (_h));
// Fields 2 to 4 are shown but the box is disabled for them.
if (_editedfield>=2 && _editedfield<=4) {
mostCurrent._edt1.setEnabled(false);
mostCurrent._panel1.setVisible(false);
 }else {
mostCurrent._edt1.setEnabled(true);
mostCurrent._edt1.setHint("edit "+s._dckeys[_editedfield]);
mostCurrent._edt1.setHintColor(Common.Colors.DarkGray);
if (_editedfield==24) {
// Field 24 gets the hint built from text 72 when field 3 does not contain ".pdf" from index 1 on.
if (_stringtable[3].indexOf(".pdf")<1) {
mostCurrent._edt1.setHint(s._getstring(mostCurrent.activityBA,72)+" "+s._getstring(mostCurrent.activityBA,_editedfield+101));
 };
 };
 };
mostCurrent._panel1.setVisible(true);
mostCurrent._panel1.BringToFront();
_languagename = s._cutbefore(mostCurrent.activityBA,_stringtable[13]," ");
mostCurrent._transbtn3.setVisible(false);
mostCurrent._transbtn4.setVisible(false);
// Translation buttons appear only while s._teleprompter is true. Button 3 shows when the first
// word of field 13 differs from s._readlanguage, and button 4 when s._uilanguage is not
// "en".
if (s._teleprompter) {
if (!s._readlanguage.equals(_languagename)) {
mostCurrent._transbtn3.setVisible(true);
 };
if (!s._uilanguage.equals("en")) {
mostCurrent._transbtn4.setVisible(true);
 };
 };
mostCurrent._listview2.SetSelection(_j);
 };
return "";
}
/**
 * A long click on row 27 opens an http value in the browser when s._teleprompter is true, and
 * shows text 184 otherwise.
 */
public static String  _listview2_itemlongclick(int _j,Object _value) throws Exception{
String _lastpath = "";
_editedfield = _j;
_lastpath = BA.ObjectToString(_value);
if (_editedfield==27 && _lastpath.startsWith("http")) {
if (!s._teleprompter) {
s._showtoast(mostCurrent.activityBA,s._getstring(mostCurrent.activityBA,184));
 }else {
Common.StartActivity(processBA,Phone.PhoneIntents.OpenBrowser(_lastpath));
 };
 };
return "";
}
/**
 * Shows a modal choice menu and keeps the index in main._menuchoice as well; callers treat a
 * negative index as cancel.
 */
public static int  _showmenu(List _l,String _label) throws Exception{
main._menuchoice = InputMenuWrapper.Show(_l,_label,mostCurrent.activityBA);
return main._menuchoice;
}
/**
 * Keys ending in two backslashes are level 1, keys ending in one are level 2, keys with none are
 * level 3; the marker is stripped. Example at depth 2: key "Art\Maps\" is listed as "Art\Maps". An
 * empty string is returned on cancel.
 */
public static String  _pickfrommap(Map _m,int _depth,String _titlefront) throws Exception{
List _l = null;
String _a = "";
_l = new List();
_l.Initialize();
for (int _j = 0; _j <= _m.getSize()-1; _j++) {
_a = BA.ObjectToString(_m.GetKeyAt(_j));
if (_a.endsWith("\\\\") && _depth==1) {
_l.Add(_a.substring(0,_a.length()-2));
 }else if(_a.endsWith("\\") && !_a.endsWith("\\\\") && _depth==2) {
_l.Add(_a.substring(0,_a.length()-1));
 }else if(_depth==3 && !_a.endsWith("\\")) {
_l.Add(_a);
 };
}
_l.SortCaseInsensitive(true);
main._menuchoice = InputMenuWrapper.Show(_l,_titlefront+BA.NumberToString(_depth),mostCurrent.activityBA);
if (main._menuchoice<0) {
return "";};
return BA.ObjectToString(_l.Get(main._menuchoice));
}
/**
 * Resets link mode and the topic list once per process.
 */
public static String  _process_globals() throws Exception{
_linkmode = false;
_pendingtopics = "";
return "";
}
/**
 * Each 700 ms tick flips the blinking buttons between red and white. Mode 1 keeps update grey,
 * mode 3 keeps save grey, and mode 2 makes update follow save.
 */
public static String  _timer1_tick() throws Exception{
// blink the pending buttons red/normal
switch (_blinkmode) {
case 1: {
mostCurrent._btnupdate.setTextColor(Common.Colors.Gray);
if (mostCurrent._btnsave.getTextColor()==Common.Colors.Red) {
mostCurrent._btnsave.setTextColor(Common.Colors.White);
 }else {
mostCurrent._btnsave.setTextColor(Common.Colors.Red);
 };
 break; }
case 2: {
if (mostCurrent._btnsave.getTextColor()==Common.Colors.Red) {
mostCurrent._btnsave.setTextColor(Common.Colors.White);
mostCurrent._btnupdate.setTextColor(Common.Colors.White);
 }else {
mostCurrent._btnsave.setTextColor(Common.Colors.Red);
mostCurrent._btnupdate.setTextColor(Common.Colors.Red);
 };
 break; }
case 3: {
mostCurrent._btnsave.setTextColor(Common.Colors.Gray);
if (mostCurrent._btnupdate.getTextColor()==Common.Colors.Red) {
mostCurrent._btnupdate.setTextColor(Common.Colors.White);
 }else {
mostCurrent._btnupdate.setTextColor(Common.Colors.Red);
 };
 break; }
default:
 break;
}
;
return "";
}
/**
 * Assign mode joins the names picked in the columns with backslashes and adds the path to field 1;
 * the third column name passes through _getdisplayname. Browse mode asks for a search or new topic
 * name.
 */
public static String  _topselect_click() throws Exception{
if (_assignmode) {
switch (_selectindex) {
case 0:
_setlinkvalue(_selectitems[0],true);
 break;
case 1:
_setlinkvalue(_selectitems[0]+"\\"+_selectitems[1],true);
 break;
case 2:
_setlinkvalue(_selectitems[0]+"\\"+_selectitems[1]+"\\"+_getdisplayname(_selectitems[2]),true);
 break;
default:
 break;
}
;
_hidetopicpanels();
 }else {
String _top;
// The root row has no prefix, so case 0 searches the top-level keys, which end in two backslashes;
// otherwise the search stays under the quoted first name.
if (_selectitems[0].startsWith(_rootlabel)) {
_top = "";
 }else {
_top = Pattern.quote(_selectitems[0]);
 };
BetterDialogs.InputParams _params = new BetterDialogs.InputParams();
String _title = s._getstring(mostCurrent.activityBA,74);
String _dialogtitle = _title.substring(_title.indexOf(" ")+1);
_params.Initialize();
_params.setQuestion("<I>"+s._getstring(mostCurrent.activityBA,174)+"</I>");
_params.setQuestionTextSize(24);
_params.setSpaceBetween(Common.DipToCurrent(4));
_params.setInputTextSize(24);
_params.setInputType(16385);
_params.setValidationCallback("Input_Validation");
_params.setWithSuggestions(true);
int _result = BetterDialogs.InputBox(_dialogtitle,_params,s._getstring(mostCurrent.activityBA,42),s._getstring(mostCurrent.activityBA,41),"",Common.Null,mostCurrent.activityBA);
if (_result==Common.DialogResponse.POSITIVE) {
String _answer = _params.getAnswer().trim();
if (_answer.length()>2) {
// Answers longer than 4 characters lose their last 2, and spaces become alternatives. Example:
// "old maps" becomes "old ma", then "(old|ma)". Each word is quoted, so "*", brackets and other
// regex characters match literally.
String _term = Pattern.quote(_answer.length()>4 ? _answer.substring(0,_answer.length()-2) : _answer);
// Quoting puts \Q first, so any space sits at an index above 0.
if (_term.indexOf(" ")>0) {
_term = "("+_term.replace(" ","\\E|\\Q")+")";
 };
String _qs;
switch (_selectindex) {
case 0:
_qs = _top.equals("") ? ".*"+_term+".*\\\\\\\\" : _top+"\\\\.*"+_term+".*\\\\";
 break;
case 1:
_qs = _top+"\\\\"+Pattern.quote(_selectitems[1])+"\\\\.*"+_term+".*";
 break;
default:
_qs = "";
 break;
}
;
mostCurrent._allrows.Clear();
mostCurrent._allrows.Add(s._getstring(mostCurrent.activityBA,79));
Regex.MatcherWrapper _m = Regex.Matcher2(_qs,Bit.Or(Pattern.MULTILINE,Pattern.CASE_INSENSITIVE),_pendingtopics);
int _found = 0;
while (_m.Find()) {
mostCurrent._allrows.Add(_trimbackslashes(_m.getMatch()));
_found = 1;
}
;
// The menu lists text 79 first and text 41 last. Text 79 restarts the picker in browse mode, text
// 41 or a cancel hides the panels, and any other match is added to field 1.
if (_found==1) {
mostCurrent._allrows.Add(s._getstring(mostCurrent.activityBA,41));
_showmenu(mostCurrent._allrows,s._getstring(mostCurrent.activityBA,77)+"\n"+s._getstring(mostCurrent.activityBA,78));
String _chosen = main._menuchoice<0 ? s._getstring(mostCurrent.activityBA,41) : BA.ObjectToString(mostCurrent._allrows.Get(main._menuchoice));
if (_chosen.equals(s._getstring(mostCurrent.activityBA,79))) {
_assignmode = false;
_selectlabel = s._getstring(mostCurrent.activityBA,80);
_filltoplists();
 }else if (!_chosen.equals(s._getstring(mostCurrent.activityBA,41))) {
_setlinkvalue(_chosen,true);
 }else {
_hidetopicpanels();
 };
 }else {
// With no match, a new key is built: a top-level name gets two trailing backslashes, a name under
// a first column gets one, and a name under a second column gets none, matching the levels used in
// _pickfrommap.
if (_selectindex==0) {
if (_selectitems[0].equals(_rootlabel)) {
_answer = _answer+"\\\\";
 }else {
_answer = _selectitems[0]+"\\"+_answer+"\\";
 };
 }else if (_selectindex==1) {
_answer = _selectitems[0]+"\\"+_selectitems[1]+"\\"+_answer;
 };
_setlinkvalue(_trimbackslashes(_answer),true);
// A path whose first name came out as "null" loses that prefix and gets a trailing backslash
// unless it already ends with two.
if (_answer.startsWith("null\\")) {
_answer = _answer.replace("null\\","");
if (!_answer.endsWith("\\\\")) {
_answer = _answer+"\\";
 };
 };
// The new key goes into topicsUsed, topicsMap and _pendingtopics together. The map is then
// written to "topicsMap" in starter._rscdir and the topics reloaded, so all three agree.
tp.topicsUsed.Put(_answer,"n");
_topicschanged = true;
_pendingtopics = _pendingtopics+_answer+"\n";
tp.topicsMap.Put(_answer,"n");
File.WriteMap(starter._rscdir,"topicsMap",tp.topicsMap);
tp._loadtopics(mostCurrent.activityBA);
_hidetopicpanels();
 };
 };
 };
 };
return "";
}
/**
 * Lays out the three columns, collects the keys ending in two backslashes as the first column, and
 * lists them sorted through _maptopicname. The root label row comes first only in browse mode.
 */
public static void  _filltoplists() throws Exception{
ResumableSub_fillTopLists rsub = new ResumableSub_fillTopLists(null);
rsub.resume(processBA, null);
}
public static class ResumableSub_fillTopLists extends BA.ResumableSub {
public ResumableSub_fillTopLists(edit parent) {
this.parent = parent;
}
edit parent;
String _a = "";
int _i = 0;
List _l = null;
int step34;
int limit34;
int step47;
int limit47;
int step51;
int limit51;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
state = 1;
mostCurrent._tpanel.setVisible(false);
mostCurrent._tpanel.setWidth(mostCurrent._activity.getWidth());
mostCurrent._tpanel.setTop(mostCurrent._activity.getHeight()-mostCurrent._tpanel.getHeight());
mostCurrent._panel1.setVisible(false);
mostCurrent._btnview.setVisible(false);
mostCurrent._topslist.setLeft(0);
mostCurrent._topslist.getSingleLineLayout().setItemHeight(Common.DipToCurrent(34));
mostCurrent._topslist.getSingleLineLayout().Label.setTextSize(12.0F);
mostCurrent._sublist.getSingleLineLayout().setItemHeight(Common.DipToCurrent(34));
mostCurrent._sublist.getSingleLineLayout().Label.setTextSize(12.0F);
mostCurrent._subsublist.getSingleLineLayout().setItemHeight(Common.DipToCurrent(34));
mostCurrent._subsublist.getSingleLineLayout().Label.setTextSize(12.0F);
break;

case 1:
state = 6;
if (!tp.isLandscape) {
state = 3;
}else {
state = 5;
}
break;

// Portrait places the columns side by side at thirds. Landscape overlaps them from 0, 25% and 50%
// of the width.
case 3:
state = 6;
mostCurrent._topslist.setWidth((int) (mostCurrent._activity.getWidth()/3.0));
mostCurrent._sublist.setWidth((int) (mostCurrent._activity.getWidth()/3.0));
mostCurrent._sublist.setLeft(mostCurrent._topslist.getLeft()+mostCurrent._topslist.getWidth());
mostCurrent._subsublist.setLeft(mostCurrent._sublist.getLeft()+mostCurrent._sublist.getWidth());
mostCurrent._subsublist.setWidth((int) (mostCurrent._activity.getWidth()*0.67));
break;

case 5:
state = 6;
mostCurrent._topslist.setWidth((int) (mostCurrent._activity.getWidth()*0.8));
mostCurrent._sublist.setWidth((int) (mostCurrent._activity.getWidth()*0.7));
mostCurrent._sublist.setLeft(Common.PerXToCurrent(25.0F,mostCurrent.activityBA));
mostCurrent._subsublist.setWidth((int) (mostCurrent._activity.getWidth()/2.0));
mostCurrent._subsublist.setLeft(Common.PerXToCurrent(50.0F,mostCurrent.activityBA));
break;

case 6:
state = 7;
_a = "";
mostCurrent._allrows.Clear();
mostCurrent._topslist.setHeight(mostCurrent._listview2.getHeight());
mostCurrent._sublist.setHeight(mostCurrent._listview2.getHeight());
mostCurrent._subsublist.setHeight(mostCurrent._listview2.getHeight());
mostCurrent._topslist.setVisible(true);
mostCurrent._topslist.BringToFront();
// lets the busy indicator show
Common.Sleep(mostCurrent.activityBA,this,0);
this.state = 27;
return;

case 27:
this.state = 7;
break;

case 7:
this.state = 14;
step34 = 1;
limit34 = tp.topicsMap.getSize()-1;
_i = 0;
this.state = 28;
break;

case 28:
this.state = 14;
if ((step34 > 0 && _i <= limit34) || (step34 < 0 && _i >= limit34)) this.state = 9;
break;

case 29:
this.state = 28;
_i = _i + step34;
break;

case 9:
this.state = 10;
_a = BA.ObjectToString(tp.topicsMap.GetKeyAt(_i));
break;

case 10:
this.state = 13;
if (_a.endsWith("\\\\")) {
this.state = 12;
}
break;

case 12:
this.state = 13;
mostCurrent._allrows.Add(_a.substring(0,_a.length()-2));
break;

case 13:
this.state = 29;
break;

case 14:
this.state = 15;
mostCurrent._allrows.Sort(true);
mostCurrent._topslist.Clear();
break;

case 15:
this.state = 18;
if (!_assignmode) {
this.state = 17;
}
break;

case 17:
this.state = 18;
mostCurrent._topslist.AddSingleLine(BA.ObjectToCharSequence(""+_rootlabel));
break;

case 18:
this.state = 19;
_l = new List();
_l.Initialize();
break;

case 19:
this.state = 22;
step47 = 1;
limit47 = mostCurrent._allrows.getSize()-1;
_i = 0;
this.state = 30;
break;

case 30:
this.state = 22;
if ((step47 > 0 && _i <= limit47) || (step47 < 0 && _i >= limit47)) this.state = 21;
break;

case 31:
this.state = 30;
_i = _i + step47;
break;

case 21:
this.state = 31;
_l.Add(_maptopicname(BA.ObjectToString(mostCurrent._allrows.Get(_i))));
break;

case 22:
this.state = 23;
_l.SortCaseInsensitive(true);
break;

case 23:
this.state = 26;
step51 = 1;
limit51 = _l.getSize()-1;
_i = 0;
this.state = 32;
break;

case 32:
this.state = 26;
if ((step51 > 0 && _i <= limit51) || (step51 < 0 && _i >= limit51)) this.state = 25;
break;

case 33:
this.state = 32;
_i = _i + step51;
break;

case 25:
this.state = 33;
mostCurrent._topslist.AddSingleLine(BA.ObjectToCharSequence(_l.Get(_i)));
break;

case 26:
this.state = -1;
break;

default:
break;
            }
        }
    }
}
/**
 * First column tap: picker panel in blue, and _pendingtopics searched for lines of the form name,
 * backslash, anything, backslash. Greedy matching runs to the last backslash, so "Art\Maps\Old"
 * gives "Art\Maps\", listed as "Maps". A top-level key "Art\\" also matches but leaves only two
 * backslashes, which the check skips.
 */
public static String  _topslist_itemclick(int _j,Object _value) throws Exception{
try {
Map _m = new Map();
_m.Initialize();
mostCurrent._allrows.Clear();
_selectindex = 0;
String _top = _getdisplayname(_trimbackslashes(BA.ObjectToString(_value)));
_selectitems[0] = _top;
mostCurrent._tpanel.setVisible(true);
mostCurrent._tpanel.setColor(Common.Colors.RGB(0,0,168));
mostCurrent._topselect.setText(BA.ObjectToCharSequence(_selectlabel));
mostCurrent._tlabel.setText(BA.ObjectToCharSequence(_value));
mostCurrent._tpanel.BringToFront();
String _n = _top.replace("*","\\*");
String _qs = Pattern.quote(_top)+"\\\\.*\\\\";
Regex.MatcherWrapper _matcher = Regex.Matcher2(_qs,Bit.Or(Pattern.MULTILINE,Pattern.CASE_INSENSITIVE),_pendingtopics);
while (_matcher.Find()) {
String _a = _matcher.getMatch().replace(_n,"");
// The map stops the same remainder from being listed twice when several keys share a second level.
if (!_m.ContainsKey(_a) && !_a.equals(BA.ObjectToString(_value)) && !_a.equals("\\\\")) {
_m.Put(_a,"x");
mostCurrent._allrows.Add(_trimbackslashes(_a));
 };
}
;
mostCurrent._subsublist.setVisible(false);
if (mostCurrent._allrows.getSize()>0) {
mostCurrent._sublist.Clear();
mostCurrent._allrows.Sort(true);
for (int _x = 0; _x <= mostCurrent._allrows.getSize()-1; _x++) {
mostCurrent._sublist.AddSingleLine(BA.ObjectToCharSequence(_maptopicname(BA.ObjectToString(mostCurrent._allrows.Get(_x)))));
}
mostCurrent._sublist.setVisible(true);
mostCurrent._sublist.BringToFront();
mostCurrent._tpanel.BringToFront();
 }else {
mostCurrent._topselect.setText(BA.ObjectToCharSequence(_selectlabel));
mostCurrent._tlabel.setText(BA.ObjectToCharSequence(_value));
mostCurrent._sublist.setVisible(false);
mostCurrent._tpanel.BringToFront();
 };
 }
       catch (Exception e) {
			processBA.setLastException(e);
 };
return "";
}
/**
 * Differs from _transbtn4_click only in the s._translationmode value set before the box text is
 * translated.
 */
public static String  _transbtn3_click() throws Exception{
s._translationmode = 8;
_translatetext(mostCurrent._edt1.getText());
return "";
}
public static String  _transbtn4_click() throws Exception{
s._translationmode = 11;
_translatetext(mostCurrent._edt1.getText());
return "";
}
/**
 * Looks the name up in tp.topicNames; _maptopicname adds names not yet known there.
 */
public static String  _getdisplayname(String _topic) throws Exception{
return BA.ObjectToString(tp.topicNames.Get(_topic));
}
/**
 * A known code maps to its name through tp.topicCodes. An unknown value is registered as mapping
 * to itself in both shared maps, so later lookups in _getdisplayname find it.
 */
public static String  _maptopicname(String _topic) throws Exception{
if (tp.topicCodes.ContainsKey(_topic)) {
_topic = BA.ObjectToString(tp.topicCodes.Get(_topic));
 }else {
tp.topicCodes.Put(_topic,_topic);
tp.topicNames.Put(_topic,_topic);
 };
return _topic;
}
/**
 * When s._checkwidechars returns the text of false, the text is posted as a "Translate" job while
 * s._teleprompter is true; the reply arrives in _jobdone. Other text goes straight to starter's
 * WebShow on webview8.
 */
public static String  _translatetext(String _text) throws Exception{
if (s._checkwidechars(mostCurrent.activityBA,_text).equals(BA.ObjectToString(false))) {
if (!s._teleprompter) {
s._showtoast(mostCurrent.activityBA,s._getstring(mostCurrent.activityBA,184));
 }else {
httpjob _job = new httpjob();
_job._initialize(processBA,"Translate",getObject());
_job._poststring(s._translateurl,s._buildtranslatequery(mostCurrent.activityBA,_text));
 };
 }else {
starter.queryText = _text;
Common.CallSubDelayed2(processBA,starter.getObject(),"WebShow",mostCurrent._webview8);
 };
return "";
}
/**
 * Drops one leading and one trailing semicolon. Two replace passes collapse runs of up to four
 * semicolons: "a;;;b" becomes "a;;b", then "a;b".
 */
public static String  _trimsemicolons(String _v) throws Exception{
if (_v.startsWith(";")) {
_v = _v.substring(1);};
return (_v.endsWith(";") ? _v.substring(0,_v.length()-1) : _v).replace(";;",";").replace(";;",";");
}
/**
 * Example: "\Art\Maps\\" loses both trailing backslashes and then the leading one, giving
 * "Art\Maps".
 */
public static String  _trimbackslashes(String _v) throws Exception{
if (_v.endsWith("\\")) {
_v = _v.substring(0,_v.length()-1);};
if (_v.endsWith("\\")) {
_v = _v.substring(0,_v.length()-1);};
return _v.startsWith("\\") ? _v.substring(1) : _v;
}
/**
 * Each navigation button is white while a step in its direction stays within 0 to main._listcount,
 * and grey otherwise.
 */
public static String  _updatenavbuttons() throws Exception{
int _i = main._listindex;
int _imax = main._listcount;
if (_i>0) {
mostCurrent._btnlinks.setTextColor(Common.Colors.White);
 }else {
mostCurrent._btnlinks.setTextColor(Common.Colors.Gray);
 };
if (_i<_imax) {
mostCurrent._btnright.setTextColor(Common.Colors.White);
 }else {
mostCurrent._btnright.setTextColor(Common.Colors.Gray);
 };
return "";
}
/**
 * Second column tap: picker panel in purple, and the remainder of each key below the two picked
 * names is collected. Example: "Art" and "Maps" with key "Art\Maps\Old" give "Old". The key
 * "Art\Maps\" itself leaves an empty remainder, which the blank check below keeps out of the third
 * column.
 */
public static String  _sublist_itemclick(int _j,Object _value) throws Exception{
Map _m = new Map();
_m.Initialize();
_selectindex = 1;
String _name = _getdisplayname(_trimbackslashes(BA.ObjectToString(_value)));
_selectitems[1] = _name;
mostCurrent._tpanel.setVisible(true);
mostCurrent._tpanel.setColor(Common.Colors.RGB(139,0,139));
mostCurrent._topselect.setText(BA.ObjectToCharSequence(_selectlabel));
mostCurrent._tlabel.setText(BA.ObjectToCharSequence(_value));
mostCurrent._tpanel.BringToFront();
mostCurrent._allrows.Clear();
// Both names are quoted, so they match literally. Only assign mode shows the third column.
String _qs = Pattern.quote(_selectitems[0])+"\\\\"+Pattern.quote(_name)+"\\\\.*";
String _n = _selectitems[0]+"\\"+_selectitems[1]+"\\";
Regex.MatcherWrapper _matcher = Regex.Matcher2(_qs,Bit.Or(Pattern.MULTILINE,Pattern.CASE_INSENSITIVE),_pendingtopics);
while (_matcher.Find()) {
String _rest = _matcher.getMatch().replace(_n,"");
if (!_m.ContainsKey(_rest) && !_rest.equals(BA.ObjectToString(_value)) && !_rest.equals(_n+"\\\\")) {
_m.Put(_trimbackslashes(_rest),"x");
mostCurrent._allrows.Add(_rest);
 };
}
;
if (_assignmode) {
if (mostCurrent._allrows.getSize()>0) {
mostCurrent._subsublist.Clear();
mostCurrent._allrows.Sort(true);
for (int _x = 0; _x <= mostCurrent._allrows.getSize()-1; _x++) {
if (!_maptopicname(BA.ObjectToString(mostCurrent._allrows.Get(_x))).trim().equals("")) {
mostCurrent._subsublist.AddSingleLine(BA.ObjectToCharSequence(_maptopicname(BA.ObjectToString(mostCurrent._allrows.Get(_x)))));
 };
}
mostCurrent._subsublist.setVisible(true);
mostCurrent._subsublist.BringToFront();
mostCurrent._tpanel.BringToFront();
 }else {
mostCurrent._subsublist.setVisible(false);
mostCurrent._tpanel.BringToFront();
 };
 };
return "";
}
/**
 * Third column tap: only records the value and shows the picker panel in brown; _topselect_click
 * then adds the full path.
 */
public static String  _subsublist_itemclick(int _j,Object _value) throws Exception{
_selectindex = 2;
_selectitems[2] = BA.ObjectToString(_value);
mostCurrent._tpanel.setVisible(true);
mostCurrent._tpanel.setColor(Common.Colors.RGB(139,69,19));
mostCurrent._topselect.setText(BA.ObjectToCharSequence(_selectlabel));
mostCurrent._tlabel.setText(BA.ObjectToCharSequence(_value));
mostCurrent._tpanel.BringToFront();
return "";
}
public static boolean  _webview1_overrideurl(String _url) throws Exception{
String[] _b = null;
String[] _c = null;
try {
// strip "http://" and read the row and column indices
_b = Regex.Split("[.]",_url.substring(7));
_linkcolumn = (int)(Double.parseDouble(_b[0]));
_linkrow = (int)(Double.parseDouble(_b[1]));
_c = (String[])(mostCurrent._allrows.Get(_linkrow));
for (int _j = 0; _j <= 34; _j++) {
s._itemfields[_j] = _c[_j];
_stringtable[_j] = _c[_j];
}
_filllist();
mostCurrent._listview2.SetSelection(0);
 }
       catch (Exception e) {
			processBA.setLastException(e);
Common.Log("ERROR W1: list empty or invalid");
 };
return false;
}
}
