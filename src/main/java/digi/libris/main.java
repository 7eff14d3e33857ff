/*
 * The launcher activity forwards each Android lifecycle callback to the B4A runtime as an event or
 * a hook. onCreate waits for the first layout. afterFirstLayout then runs the process and activity
 * globals, activity_create and the first activity_resume, and later resumes arrive as posted
 * messages. On the first create it starts a handshake with starter, and the title list stays empty
 * until _service_ready has run. Static subs let other modules append rows, show pictures and set
 * the result label, always through mostCurrent. previousOne lets a re-created activity finish the
 * older instance.
 */
package digi.libris;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.ListViewWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;

import mediabrowser.MediaBrowser;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

// The launcher: lists the Stock titles, opens edit on a click, and shows what the other modules
// send it (metadata lines, files, pictures, results).
public class main extends Activity implements B4AActivity{
	/**
	 * The visible instance, or null while paused; every static sub reaches the views through it.
	 */
	public static main mostCurrent;
	static boolean afterFirstLayout;
	static boolean isFirst = true;
    /**
     * Makes initializeProcessGlobals run once per process, whichever activity calls it first.
     */
    private static boolean processGlobalsRun = false;
	BALayout layout;
	public static BA processBA;
	BA activityBA;
    ActivityWrapper _activity;
    /**
     * Items collected by addMenuItem in the order they were added; null until the first one
     * arrives.
     */
    ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = false;
	public static final boolean includeTitle = false;
    /**
     * Weak reference to an instance that paused without finishing; a later onCreate finishes it if
     * it is not the new instance.
     */
    public static WeakReference<Activity> previousOne;
    /**
     * Caches whether the key subs exist; null means they have not been looked up yet.
     */
    private Boolean onKeyUpSubExist = null;
    private Boolean onKeySubExist = null;

@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mostCurrent = this;
		if (processBA == null) {
			processBA = new BA(this.getApplicationContext(), null, null, "digi.libris", "digi.libris.main");
			processBA.loadHtSubs(this.getClass());
	        float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
	        BALayout.setDeviceScale(deviceScale);
		}
		else if (previousOne != null) {
			// On a re-creation in the same process, the older instance is finished so only one
			// main stays alive.
			Activity p = previousOne.get();
			if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (main).");
				p.finish();
			}
		}
        processBA.setActivityPaused(true);
        processBA.runHook("oncreate", this, null);
        this.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
        // Cleared so nothing uses the old instance's activity BA before afterFirstLayout sets the
        // new one.
        processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
        // The layout poll is posted only when startFromActivity returns true.
        WaitForLayout wl = new WaitForLayout();
        if (ServiceHelper.StarterHelper.startFromActivity(processBA, wl, false))
		    BA.handler.postDelayed(wl, 5);
	}
	static class WaitForLayout implements Runnable {
		@Override
		public void run() {
			if (afterFirstLayout)
				return;
			if (mostCurrent == null)
				return;
			// Width 0 means no layout pass yet, so this polls every 5 ms. Sizes are then fixed
			// once and afterFirstLayout runs a single time.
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
        if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "digi.libris", "digi.libris.main");
        // Held weakly, so the process BA does not keep a destroyed activity alive.
        processBA.sharedProcessBA.activityBA = new WeakReference<BA>(activityBA);
        ViewWrapper.lastId = 0;
        _activity = new ActivityWrapper(activityBA, "activity");
        Msgbox.isDismissing = false;
        // In shell mode the activity is handed to the shell runtime before the app's own create
        // runs; SHELL is raised only on the first create.
        if (BA.isShellModeRuntimeCheck(processBA)) {
			if (isFirst)
				processBA.raiseEvent2(null, true, "SHELL", false);
			processBA.raiseEvent2(null, true, "CREATE", true, "digi.libris.main", processBA, activityBA, _activity, Common.Density, mostCurrent);
			_activity.reinitializeForShell(activityBA, "activity");
        }
        // Process globals run once per process, while initializeGlobals raises globals again for
        // every new instance.
        initializeProcessGlobals();
        initializeGlobals();

        BA.LogInfo("** Activity (main) Create, isFirst = " + isFirst + " **");
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// activity_create may have replaced this instance, so resume is skipped.
		if (this != mostCurrent)
			return;
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (main) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // Asks the framework to rebuild the options menu. The call goes through reflection and is
        // attempted only on API 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void addMenuItem(B4AMenuItem item) {
		// The list is created lazily on the first item.
		if (menuItems == null)
			menuItems = new ArrayList<B4AMenuItem>();
		menuItems.add(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        try {
            // The home button is enabled only when the app defines activity_actionbarhomeclick;
            // reflection and the catch let this run without the ActionBar class.
            if (processBA.subExists("activity_actionbarhomeclick")) {
                Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
                    getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        // A hook that returns true takes over menu creation entirely.
        if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
            return true;
		// Returning false shows no menu when no item was added.
		if (menuItems == null)
			return false;
		for (B4AMenuItem bmi : menuItems) {
			MenuItem mi = menu.add(bmi.title);
			if (bmi.drawable != null)
				mi.setIcon(bmi.drawable);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
                    if (bmi.addToBar) {
				        // Items marked addToBar show in the action bar when there is room.
				        MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A click raises eventName_click, lower-cased with BA.cul, with the item title as
			// sender.
			mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
		return true;
	}
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
        // The home button raises its own event and is consumed; every other item goes to its click
        // listener or the default handling.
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
       // Raised only when the sub exists, with the new focus state as the argument.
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
		return main.class;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
            return true;
		// Looked up once per instance and then cached.
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			// On API 18 and above, Back is consumed now and handled on the next message.
			if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				// Other keys, and Back below API 18, are handled at once; a false result lets the
				// framework handle the key.
				if (new HandleKeyDelayed().runDirectly(keyCode))
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
			return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			// True or no value from the sub consumes the key, and false passes it on to the
			// framework.
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res == true)
				return true;
		}
        return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it instead of the one that started
		// the activity.
		this.setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[] {intent});
    }
    @Override
	public void onPause() {
		super.onPause();
        // Does nothing before afterFirstLayout has built _activity, or when another instance is
        // already current.
        if (_activity == null)
            return;
        if (this != mostCurrent)
			return;
		Msgbox.dismiss(true);
        BA.LogInfo("** Activity (main) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        // The event gets isFinishing, which is true when the activity is closing rather than only
        // going to the background.
        if (mostCurrent != null)
		    processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());
        processBA.setActivityPaused(true);
        mostCurrent = null;
		// Kept only when not finishing, so the next onCreate can finish this instance.
		if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
        Msgbox.isDismissing = false;
        processBA.runHook("onpause", this, null);
	}
    @Override
	public void onDestroy() {
        super.onDestroy();
		// A destroyed instance no longer needs to be finished by the next onCreate.
		previousOne = null;
        processBA.runHook("ondestroy", this, null);
    }
	@Override
	public void onResume() {
		super.onResume();
        mostCurrent = this;
        Msgbox.isDismissing = false;
        // Null until afterFirstLayout, which raises the first resume itself.
        if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
        	// The resume is posted as a message, so activity_resume runs after onResume returns.
        	ResumeMessage rm = new ResumeMessage(mostCurrent);
        	BA.handler.post(rm);
        }
        processBA.runHook("onresume", this, null);
	}
     private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) {
    		this.activity = new WeakReference<Activity>(activity);
    	}
		@Override
		public void run() {
			main current = mostCurrent;
			// Skipped if another instance became current before this message ran.
			if (current == null || current != activity.get())
				return;
			processBA.setActivityPaused(false);
            BA.LogInfo("** Activity (main) Resume **");
		    if (current == mostCurrent)
                processBA.raiseEvent(current._activity, "activity_resume", (Object[])null);
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    Intent data) {
		// The result first goes to processBA with its data; the hook then gets only the request
		// and result codes.
		processBA.onActivityResult(requestCode, resultCode, data);
        processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}
    private static void initializeGlobals() {
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
    }
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		// Raises one activity_permissionresult event per permission, with its name and whether it
		// was granted; the two arrays are matched by index.
		for (int i = 0;i < permissions.length;i++) {
			Object[] o = new Object[] {permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED};
			processBA.raiseEventFromDifferentThread(null,null, 0, "activity_permissionresult", true, o);
		}
	}
    /**
     * Raises activity_keypress either at once through runDirectly or later through run, which uses
     * the key code stored in kc.
     */
    private class HandleKeyDelayed implements Runnable {
    	int kc;
		@Override
		public void run() {
			runDirectly(kc);
		}
		public boolean runDirectly(int key) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keypress", false, key);
			// A null result (the sub returned nothing) counts as consumed. False on Back finishes
			// the activity.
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
 * Process-wide state, reset by _process_globals; a title click sets _choice, _currenttitle,
 * _listindex and _listcount before edit starts.
 */
public static String _choice = "";
public static int _mainstate = 0;
public static int _listindex = 0;
public static int _listcount = 0;
public static String _currenttitle = "";
public static int _menuchoice = 0;
public static int _backmode = 0;
public static String _currentfile = "";
public static int _tabselected = 0;
public static CanvasWrapper.BitmapWrapper _ibutton = null;
public static CanvasWrapper.BitmapWrapper _thumbnail = null;
public static CanvasWrapper.BitmapWrapper _audioicon = null;
public static CanvasWrapper.BitmapWrapper _pdficon = null;
public static CanvasWrapper.BitmapWrapper _fileicon = null;
public static String _folderpath = "";
public static String _filename = "";
public static int _filetype = 0;
public static Map _itemids = null;
public static MediaBrowser _mediainfo = null;
public static int _viewmode = 0;
public static fontmodule _fontmodule = null;
public static boolean _fallbacksearch = false;
public static String _lasttitle = "";
public static boolean dbReady = false;
// Set once starter has answered with Service_Ready; the database can be listed from then on.
private static boolean serviceReady = false;
/**
 * Per-instance views. _imageview is created in _activity_create, and the others are set when the
 * main layout is loaded.
 */
public PanelWrapper _pnltoolbox = null;
public ListViewWrapper _listtitles = null;
public ListViewWrapper _listinfo = null;
public LabelWrapper _lblresult = null;
public ImageView _imageview = null;

/**
 * Runs each module's _process_globals in a fixed order. The flag is set first, so a failure
 * partway is not retried and surfaces as a RuntimeException.
 */
public static void initializeProcessGlobals() {
	if (processGlobalsRun)
		return;
	processGlobalsRun = true;
	try {
		main._process_globals();
		starter._process_globals();
		dbutils._process_globals();
		edit._process_globals();
		tp._process_globals();
		s._process_globals();
		vi._process_globals();
		page1._process_globals();
		elxfview._process_globals();
	} catch (Exception e) {
		throw new RuntimeException(e);
	}
}
/**
 * Resets main's process state; the four icons are read from assets here, so a missing asset makes
 * process setup fail.
 */
public static String _process_globals() throws Exception{
_choice = "";
_mainstate = 0;
_listindex = 0;
_listcount = 0;
_currenttitle = "";
_menuchoice = 0;
_backmode = 0;
_currentfile = "";
_tabselected = 0;
_ibutton = _loadicon("ibutton.png");
// _thumbnail starts as an empty wrapper with no bitmap.
_thumbnail = new CanvasWrapper.BitmapWrapper();
_audioicon = _loadicon("audioicon.png");
_pdficon = _loadicon("pdficon.png");
_fileicon = _loadicon("fileicon.png");
_folderpath = "";
_filename = "";
_filetype = 0;
_itemids = new Map();
_itemids.Initialize();
_mediainfo = new MediaBrowser();
_viewmode = 0;
_fontmodule = new fontmodule();
_fallbacksearch = false;
_lasttitle = "";
return "";
}
public static CanvasWrapper.BitmapWrapper _loadicon(String _name) throws Exception{
CanvasWrapper.BitmapWrapper _b = new CanvasWrapper.BitmapWrapper();
// Decodes the whole asset into a bitmap; decodeStream gives null for unreadable image data, and
// the wrapper then holds null.
InputStream _in = BA.applicationContext.getAssets().open(_name);
_b.setObject(BitmapFactory.decodeStream(_in));
_in.close();
return _b;
}
public static String _activity_create(boolean _firsttime) throws Exception{
mostCurrent._activity.LoadLayout("main",mostCurrent.activityBA);
// The picture area is the free space to the right of the metadata list.
mostCurrent._imageview = new ImageView(mostCurrent);
// Example: _listinfo at left 0 and width 500 on a 1280 px wide activity gives _left = 500 and a
// picture 780 px wide, with the list's top and height.
int _left = mostCurrent._listinfo.getLeft()+mostCurrent._listinfo.getWidth();
mostCurrent._activity.AddView(mostCurrent._imageview,_left,mostCurrent._listinfo.getTop(),mostCurrent._activity.getWidth()-_left,mostCurrent._listinfo.getHeight());
// Only the first create in a process calls s._initconstants and s._initdatetoday and starts the
// starter handshake.
if (_firsttime) {
s._initconstants(mostCurrent.activityBA);
s._initdatetoday(mostCurrent.activityBA);
// starter sets up folders, prefs and database, then calls Service_Ready here.
Common.CallSubDelayed2(processBA,starter.getObject(),"Second_Service",main.getObject());
 };
return "";
}
public static String _activity_resume() throws Exception{
// Every resume refreshes the list, which does nothing until serviceReady is set.
_filltitles();
return "";
}
public static String _service_ready() throws Exception{
// The flag is set before filling, because _filltitles returns early without it.
serviceReady = true;
_filltitles();
return "";
}
// Lists title and author of every Stock row; dbutils keeps the titles in selectedTitles for edit's paging.
public static String _filltitles() throws Exception{
// Skipped when no instance is current, before afterFirstLayout, or before Service_Ready; in those
// cases _service_ready or the next resume fills the list later.
if (mostCurrent == null || mostCurrent.activityBA == null || !serviceReady) {
return "";};
// The true argument gives two-line rows, with the title above the author.
dbutils._executelistview(mostCurrent.activityBA,starter.database,"SELECT title, author FROM Stock",null,0,mostCurrent._listtitles,true);
return "";
}
public static String _listtitles_itemclick(int _position,Object _value) throws Exception{
// selectedTitles is in the same order as the rows, so the position picks the clicked title.
_currenttitle = BA.ObjectToString(dbutils.selectedTitles.Get(_position));
_listindex = _position;
// _listcount is the last valid index: with 5 titles it is 4.
_listcount = dbutils.selectedTitles.getSize()-1;
_choice = "1";
Common.StartActivity(processBA,edit.getObject());
return "";
}
/**
 * _bax, _set4 and _showweb2 only refresh the title list; _showweb2 ignores its text.
 */
public static String _bax() throws Exception{
_filltitles();
return "";
}
public static String _set4() throws Exception{
_filltitles();
return "";
}
public static String _showweb2(String _text) throws Exception{
_filltitles();
return "";
}
public static String _addaline(String _label,Object _value) throws Exception{
// Appends a two-line row to the metadata list, with the label first and the value, converted to
// text, beneath it.
mostCurrent._listinfo.AddTwoLines(BA.ObjectToCharSequence(_label),BA.ObjectToCharSequence(BA.ObjectToString(_value)));
return "";
}
public static String _addalist(Map _m) throws Exception{
// Adds one row per entry in the map's own order; with an empty map the bound is -1, so nothing is
// added.
for (int _i = 0; _i <= _m.getSize()-1; _i++) {
_addaline(BA.ObjectToString(_m.GetKeyAt(_i)),_m.GetValueAt(_i));
}
return "";
}
public static String _addafile(CanvasWrapper.BitmapWrapper _icon) throws Exception{
// _folderpath and _filename must be set first: folder /x/ and file a.pdf give a.pdf over /x/a.pdf.
mostCurrent._listinfo.AddTwoLinesAndBitmap(BA.ObjectToCharSequence(_filename),BA.ObjectToCharSequence(_folderpath+_filename),_icon.getObject());
return "";
}
// kind 0 = item icon, 1 = audio icon, 2 = media thumbnail; each is shown in the picture area.
public static String _showima(CanvasWrapper.BitmapWrapper _bitmap,int _kind) throws Exception{
// Does nothing while no instance is current; _kind is not read here.
if (mostCurrent == null) {
return "";};
mostCurrent._imageview.setImageBitmap(_bitmap.getObject());
return "";
}
public static String _showpix(String _dir,String _file) throws Exception{
// The file is loaded sampled down to about the activity's size before it is shown in the picture
// area.
mostCurrent._imageview.setImageBitmap(Common.LoadBitmapSample(_dir,_file,mostCurrent._activity.getWidth(),mostCurrent._activity.getHeight()).getObject());
return "";
}
public static String _showresult(String _text) throws Exception{
// The text replaces whatever the result label showed before.
mostCurrent._lblresult.setText(BA.ObjectToCharSequence(_text));
return "";
}
public static String _showtops() throws Exception{
tp._showtopics(mostCurrent.activityBA,"TopicsMap");
return "";
}
}
