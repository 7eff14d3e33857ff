/*
 * Runs the app's background starter service and a set of static routines that set up storage
 * folders, preferences, the topic translation maps and the SQLite catalog for the other screens.
 * Android creates the service, the shared BA context raises service_create and then service_start,
 * which sets _shareddir and dbName; _second_service relies on those values and reports back by
 * calling Service_Ready on the object it was handed. Topic data flows from a tab-separated list
 * through _readtopics into the topics module's topicsMap, then through _changelang into
 * per-language lookup maps saved under _rscdir. Two resumable subs run a download and a clipboard
 * poll without blocking the caller, and _webshow starts that poll after sending a query to a
 * translation page or app. The static routines reach the other modules through mostCurrent, which
 * onCreate assigns.
 */
package digi.libris;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.constants.TypefaceWrapper;
import anywheresoftware.b4a.objects.B4AException;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.RuntimePermissions;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.WebViewWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.samples.httputils2.httpjob;
import anywheresoftware.b4a.samples.httputils2.httputils2service;
import anywheresoftware.b4a.sql.SQL;
import anywheresoftware.b4j.object.JavaObject;

import b4a.example.callsubutils;
import b4a.util.BClipboard;

import java.lang.reflect.Method;

public class starter extends Service {

	// Polls the clipboard until a result appears or the time limit runs out, then hands it to the requesting screen
	public static class ResumableSub_waitClick extends BA.ResumableSub {
		/**
		 * This counts polls, not seconds. The loop at state 14 runs while index <= timeLimit, so a
		 * limit of 60 gives 61 sleeps of 256 ms (about 15.6 s), and 90 gives about 23.3 s.
		 */
		int timeLimit;
		public ResumableSub_waitClick(starter parent, int timeLimit) {
			this.parent = parent;
			this.timeLimit = timeLimit;
		}
		starter parent;
		BClipboard clip = null;
		String clipText = "";
		/**
		 * step, limit and index are fields rather than locals because each Sleep returns from
		 * resume, and the loop carries on in a later call.
		 */
		int step;
		int limit;
		int index = 0;

		@Override
		public void resume(BA ba, Object[] result) throws Exception{

        // Each case sets the next state before it acts. A return suspends the sub after a Sleep,
        // while a break moves on within the same call.
        while (true) {
            switch (state) {
                case -1:
                    return;
                case 0:
                    state = 1;
                    clip = new BClipboard();
                    clipText = "";
                    break;
                case 1:
                    state = 8;
                    step = 1;
                    limit = timeLimit;
                    index = 0;
                    state = 14;
                    break;
                case 3:
                    state = 4;
                    // The sub returns here and is resumed about 256 ms later at state 16, which
                    // reads the clipboard.
                    Common.Sleep(processBA, this, 256);
                    this.state = 16;
                    return;
                case 4:
                    state = 7;
                    // Non-empty text ends the loop early, going from state 6 to 8. Empty text goes
                    // through states 7 and 15, which add step to index and test the bound again.
                    if (!clipText.equals("")) {
                        state = 6;
                    }
                    break;
                case 6:
                    state = 7;
                    state = 8;
                    break;
                case 7:
                    state = 15;
                    break;
                case 8:
                {
                    // This state is reached both when text is found and on timeout, so showResult
                    // is always delivered, with an empty string if nothing was copied in time.
                    // Translation mode 5 sends it to elxfview and every other mode sends it to
                    // main.
                    state = 13;
                    if (mostCurrent.settingsModule._translationmode == 5) {
                        state = 10;
                    } else {
                        state = 12;
                    }
                    break;
                }
                case 10: {
                    state = 13;
                    Common.CallSubDelayed2(processBA, elxfview.getObject(), "showResult", clipText);
                    break;
                }
                case 12: {
                    state = 13;
                    Common.CallSubDelayed2(processBA, main.getObject(), "showResult", clipText);
                    break;
                }
                case 13:
                    state = -1;
                    break;
                case 14:
                    state = 8;
                    if (step > 0 && index <= limit || step < 0 && index >= limit) {
                        state = 3;
                    }
                    break;
                case 15:
                    state = 14;
                    // index + 0 + step is simply index + 1 here, because step is fixed at 1 in
                    // state 1.
                    index = index + 0 + step;
                    break;
                case 16:
                    state = 4;
                    clipText = clip.getText(processBA);
                    break;
            }
        }

}}
	// Downloads a remote item into sharedDir under its own name, the text after the last "/", and
	// opens it there when s._openitem left a pdf, epub or mp3 to it
	public static class ResumableSub_tempload extends BA.ResumableSub {
		String url;
		String ext;
		public ResumableSub_tempload(starter parent, String url, String ext) {
			this.parent = parent;
			this.url = url;
			this.ext = ext;
		}
		starter parent;
		httpjob job = null;

		@Override
		public void resume(BA ba, Object[] result) throws Exception{
        while (true) {
            switch (state) {
                case -1:
                    return;
                case 0:
                    state = 1;
                    job = new httpjob();
                    job._initialize(processBA, "", starter.getObject());
                    job._download(url);
                    // Suspends until the job's jobdone event fires; state 1 then takes the
                    // finished job from result[0].
                    Common.WaitFor("jobdone", processBA, this, job);
                    return;
                case 1:
                    state = -1;
                    job = (httpjob) result[0];
                    if (job._success) {
                        File.InputStreamWrapper in = job._getinputstream();
                        // The saved name is the part of the url after the last slash, so
                        // ".../books/b.pdf" becomes b.pdf in _shareddir, replacing any older copy.
                        java.nio.file.Files.copy(in.getObject(), new java.io.File(_shareddir, url.substring(url.lastIndexOf("/") + 1)).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        in.Close();
                    }
                    // The job is released whether or not the download succeeded; only its _success
                    // flag is read afterwards.
                    job._release();
                    if (ext.equals(".pdf") || ext.equals(".epub") || ext.equals(".mp3")) {
                        if (job._success) {
                            mostCurrent.settingsModule._openitem(processBA, ext, "file://" + _shareddir + url.substring(url.lastIndexOf("/")));
                        } else {
                            mostCurrent.settingsModule._showtoast(processBA, mostCurrent.settingsModule._getstring(processBA, 35));
                        }
                    }
                    break;
            }
        }

}}
    /**
     * Forwards any broadcast to the starter service and attaches the received intent under the
     * extra b4a_internal_intent, so the start handling can unwrap it.
     */
    public static class starter_BR extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			BA.LogInfo("** Receiver (starter) OnReceive **");
			Intent in = new Intent(context, starter.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			ServiceHelper.StarterHelper.startServiceFromReceiver
					(context, in, true, BA.class);
		}

    }
	/**
	 * Process-wide BA context, created by the first onCreate and reused by every later instance
	 * and by all static routines.
	 */
	public static BA processBA;
	public static SQL database = null;
	public static String dbDir = "";
	public static String dbName = "";
	public static String rootDir = "";
	public static String _downloadsdir = "";
	public static String _thumbnailsdir = "";
	public static String _rscdir = "";
	public static String tempDir = "";
	public static callsubutils callSubUtils = null;
	public static String htmlTableCss = "";
	/**
	 * Holds one header column index per recognised name, in the order Topics, Français, Русский,
	 * Español; _readtopics fills it.
	 */
	public static int[] columnIndexes = null;
	public static String _buffertext = "";
	public static String queryText = "";
	public static RuntimePermissions permissions = null;
	public static String _shareddir = "";
	public static boolean hasExternalPermission = false;
    /**
     * The most recently created service instance; the static routines and the resumable subs reach
     * the other modules through it.
     */
    static starter mostCurrent;
	private ServiceHelper _service;
	public Common __c = null;
	public httputils2service httpService = null;
	public main mainActivity = null;
	public dbutils dbUtils = null;
	public edit editModule = null;
	public tp topicsModule = null;
	public s settingsModule = null;
	public vi viModule = null;
	public page1 pageModule = null;
	public elxfview elxfView = null;

	public static Class<?> getObject() {
		return starter.class;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		mostCurrent = this;
        // Setting up processBA, the globals and the sub table happens once per process. Later
        // service instances skip this block and only rebind below.
        if (processBA == null) {
			processBA = new BA(this, null, null, "digi.libris", "digi.libris.starter");
			if (BA.isShellModeRuntimeCheck(processBA)) {
				processBA.raiseEvent2(null, true, "SHELL", false);
			}
			try {
                // Calls main.initializeProcessGlobals by reflection; any failure is rethrown
                // unchecked, which stops service creation.
                Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Builds processBA.htSubs, the name-to-method table that raiseEvent and handleStart
            // look up.
            processBA.loadHtSubs(this.getClass());
			ServiceHelper.init();
        }
		// Each instance gets a new ServiceHelper, and processBA.service is pointed at the current
		// service.
		_service = new ServiceHelper(this);
		processBA.service = this;
		
		if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "digi.libris.starter", processBA, _service, Common.Density);
		}
		processBA.setActivityPaused(false);
        BA.LogInfo("*** Service (starter) Create ***");
        processBA.raiseEvent(null, "service_create");
        processBA.runHook("oncreate", this, null);
		ServiceHelper.StarterHelper.runWaitForLayouts();
    }
		@Override
	public void onStart(Intent intent, int startId) {
		// The older start entry point; it routes to onStartCommand with zero for both the flags
		// and the start id.
		onStartCommand(intent, 0, 0);
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
    	// If the helper accepts the start, it takes the runnable that calls handleStart. Otherwise
    	// the start is queued until layouts are ready, and the queued runnable raises
    	// service_create again before handling the start.
    	if (true && ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
			@Override
			public void run() {
				handleStart(intent);
			}}))
			;
		else {
			ServiceHelper.StarterHelper.addWaitForLayout (new Runnable() {
				@Override
				public void run() {
					processBA.setActivityPaused(false);
                    BA.LogInfo("** Service (starter) Create **");
                    processBA.raiseEvent(null, "service_create");
					handleStart(intent);
					ServiceHelper.StarterHelper.removeWaitForLayout();
				}
			});
		}
        processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		// START_NOT_STICKY means Android does not restart the service on its own after killing it.
		return android.app.Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        processBA.raiseEvent(null, "service_taskremoved");
    }
    private void handleStart(Intent intent) {
        BA.LogInfo("** Service (starter) Start **");
        Method startEvent = processBA.htSubs.get("service_start");
        if (startEvent != null) {
            // _service_start in this class takes an IntentWrapper, so the intent is unwrapped and
            // passed in. A parameterless handler would be raised without it.
            if (startEvent.getParameterTypes().length > 0) {
                IntentWrapper iw = ServiceHelper.StarterHelper.handleStartIntent(intent, _service, processBA);
                processBA.raiseEvent(null, "service_start", iw);
            }
            else {
                processBA.raiseEvent(null, "service_start");
            }
        }
    }
    
    @Override
	public void onDestroy() {
        super.onDestroy();
        // Only logs a message; process-wide state stays in the static fields.
        BA.LogInfo("** Service (starter) Destroy (ignored)**");
    }

    @Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is used through starts only.
		return null;
	}
public static boolean _application_error(B4AException e, String tag) throws Exception{
return true;
}
public static String _basicmap() throws Exception{
File.TextReaderWrapper _reader = null;
mostCurrent.settingsModule._showtoast(processBA,"loading basic topics list");
// The line separator is set to a carriage return before parsing because _readtopics both converts
// "\n" into it and splits on it.
mostCurrent.settingsModule._linebreak = BA.ObjectToString(Common.Chr(13));
_reader = new File.TextReaderWrapper();
// Reads the bundled alltopics.lst in full and passes the text to _readtopics, which also builds
// and saves the translation maps.
_reader.Initialize(File.OpenInput(File.getDirAssets(),"alltopics.lst").getObject());
_readtopics(_reader.ReadAll());
_reader.Close();
return "";
}
public static String _changelang() throws Exception{
String[] _a = null;
int _z = 0;

// Keeps a two-letter code; for example, "fr-FR" becomes "fr".
if (mostCurrent.settingsModule._uilanguage.length()>2) { 
mostCurrent.settingsModule._uilanguage = mostCurrent.settingsModule._uilanguage.substring(0,2);};
mostCurrent.topicsModule.topicCodes.Initialize();
mostCurrent.topicsModule.topicNames.Initialize();
mostCurrent.topicsModule._setlanguage(processBA);
try {
if (Common.Not(mostCurrent.topicsModule.topicsMap.IsInitialized())) { 
try {
Common.Log("TOPICSMAP NOT INITIALZED");
// topicsUsed is read after topicsMap, so when both files exist topicsUsed wins. A read error
// leaves whatever was already loaded and is only recorded.
if (File.Exists(_rscdir,"topicsMap")) { 
mostCurrent.topicsModule.topicsMap = File.ReadMap(_rscdir,"topicsMap");};
if (File.Exists(_rscdir,"topicsUsed")) { 
mostCurrent.topicsModule.topicsMap = File.ReadMap(_rscdir,"topicsUsed");};
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
 };
// fill the code -> translation map and its reverse for the current language column
{
// Values come from _readtopics as tab-joined names in the fixed order Topics, Français, Русский,
// Español. langColumn picks one of these fields, and field 0 is the base topic name.
final int limit = mostCurrent.topicsModule.topicsMap.getSize()-1;
for (_z = 0; _z <= limit; _z++) {
_a = Regex.Split(BA.ObjectToString(Common.Chr(9)),BA.ObjectToString(mostCurrent.topicsModule.topicsMap.GetValueAt(_z)));
// topicCodes maps each base name to its translated name and topicNames maps back. If two base
// names share a translation, the later one wins in topicNames.
mostCurrent.topicsModule.topicCodes.Put(_a[0],_a[mostCurrent.topicsModule.langColumn]);
mostCurrent.topicsModule.topicNames.Put(_a[mostCurrent.topicsModule.langColumn],_a[0]);
 }
};
// Both maps are written only if the loop completes. An exception, such as a value with fewer
// fields than langColumn needs, skips the writes and is only recorded.
File.WriteMap(_rscdir,"transMap",mostCurrent.topicsModule.topicCodes);
File.WriteMap(_rscdir,"untransMap",mostCurrent.topicsModule.topicNames);
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
return "";
}
public static String getFileName(String _filename) throws Exception{
int _x = 0;
// Only backslash separators count: "a\b\c.pdf" gives "c.pdf", and a name with no backslash is
// returned unchanged.
_x = _filename.lastIndexOf("\\");
if (_x>=0) { 
_filename = _filename.substring(_x+1);};
return _filename;
}
public static String _process_globals() throws Exception{
database = new SQL();
dbDir = "";
dbName = "";
rootDir = "";
_downloadsdir = "";
_thumbnailsdir = "";
_rscdir = "";
tempDir = "";
callSubUtils = new callsubutils();
htmlTableCss = "";
// Four slots, one per language column that _readtopics recognises.
columnIndexes = new int[4];
_buffertext = "";
queryText = "";
permissions = new RuntimePermissions();
_shareddir = "";
hasExternalPermission = false;
return "";
}
public static String _readtopics(String _t) throws Exception{
List _lines = null;
String[] _header = null;
String _lang = "";
int _z = 0;
String _s = "";
String _sitem = "";
String[] _c = null;
// With a carriage-return separator, Windows line ends "\r\n" become two separators. This produces
// empty entries, which the blank-line check below skips.
_t = _t.replace("\n",mostCurrent.settingsModule._linebreak);
_lines = Common.ArrayToList(Regex.Split(mostCurrent.settingsModule._linebreak,_t));
_header = Regex.Split(BA.ObjectToString(Common.Chr(9)),BA.ObjectToString(_lines.Get(0)));
_lang = mostCurrent.settingsModule._uilanguage;
// drop a leading non-latin marker character from the language code
if (Common.Asc(BA.ObjectToChar(_lang))>2000) { 
_lang = _lang.substring(1);
mostCurrent.settingsModule._uilanguage = _lang;
 };
if (mostCurrent.settingsModule._uilanguage.length()>2) { 
mostCurrent.settingsModule._uilanguage = mostCurrent.settingsModule._uilanguage.substring(0,2);};
{
// Every slot is reset to 0, so a header name that is not found falls back to column 0.
final int limit = 3;
for (_z = 0; _z <= limit; _z++) {
columnIndexes[_z] = 0;
 }
};
// locate the language columns from the header line
{
final int limit = _header.length-1;
for (_z = 0; _z <= limit; _z++) {
// For example, the tab-separated header Topics, Français, Español, Русский gives columnIndexes 0,
// 1, 3, 2. Each stored value is then reordered to the fixed order Topics, Français, Русский,
// Español.
switch (BA.switchObjectToInt(_header[_z],"Topics","Français","Русский","Español")) {
case 0:
columnIndexes[0] = _z;
 break;
case 1:
columnIndexes[1] = _z;
 break;
case 2:
columnIndexes[2] = _z;
 break;
case 3:
columnIndexes[3] = _z;
 break;
}
;
// Only logs the column whose header equals the language code; it does not change the indexes.
if ((_header[_z].equals(_lang))) { 
Common.Log("z = "+BA.NumberToString(_z)+"  "+_header[_z]);};
 }
};
{
final int limit = _lines.getSize()-1;
for (_z = 1; _z <= limit; _z++) {
_sitem = BA.ObjectToString(_lines.Get(_z));
if ((_sitem.trim()).equals("") == false) { 
_c = Regex.Split(BA.ObjectToString(Common.Chr(9)),_sitem);
if ((_c[0]).equals("") == false) { 
_s = _sitem;
// If a line has too few fields, the value keeps what was built before the failure; for example,
// three fields and an index of 3 leave "name0\tname1\tname2". If the very first lookup fails, the
// raw line is kept.
try {
_s = normalizeUncPath(_c[columnIndexes[0]]);
_s = _s+BA.ObjectToString(Common.Chr(9))+normalizeUncPath(_c[columnIndexes[1]]);
_s = _s+BA.ObjectToString(Common.Chr(9))+normalizeUncPath(_c[columnIndexes[2]]);
_s = _s+BA.ObjectToString(Common.Chr(9))+normalizeUncPath(_c[columnIndexes[3]]);
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
try {
// a leading "\\" marks a sub-sub topic, a leading "\" a sub topic
if (_c[0].startsWith("\\\\")) { 
mostCurrent.settingsModule._itemfields[2] = _c[0].substring(2);
 }else if(_c[0].startsWith("\\")) { 
mostCurrent.settingsModule._itemfields[1] = _c[0].substring(1);
mostCurrent.settingsModule._itemfields[2] = "";
 }else {
mostCurrent.settingsModule._itemfields[0] = _c[0];
mostCurrent.settingsModule._itemfields[1] = "";
mostCurrent.settingsModule._itemfields[2] = "";
 };
// _itemfields carries over between lines, so the order of the lines defines the path. The lines
// "Science", then "\Physics", then "\\Optics" give the keys "Science\\", "Science\Physics\" and
// "Science\Physics\Optics".
_sitem = mostCurrent.settingsModule._itemfields[0]+"\\"+mostCurrent.settingsModule._itemfields[1]+"\\"+mostCurrent.settingsModule._itemfields[2];
// The first line for a key wins; later duplicates and entries already loaded are left unchanged.
if (mostCurrent.topicsModule.topicsMap.ContainsKey(_sitem)==Common.False) { 
mostCurrent.topicsModule.topicsMap.Put(_sitem,_s);
 };
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
 };
 };
 }
};
// _changelang builds the translation maps from the filled topicsMap before topicsMap itself is
// saved.
_changelang();
File.WriteMap(_rscdir,"topicsMap",mostCurrent.topicsModule.topicsMap);
return "";
}
public static String _second_service(Object _fordelayedcall) throws Exception{
int _dsize = 0;
long _lastmodshared = 0L;
long _lastmodupdate = 0L;
Common.Log("STARTING SECOND SERVICE with permission = "+BA.ObjectToString(hasExternalPermission));
// With external permission, all folders live under a fixed folder on the external storage root and
// are created here. Without it, the folders come from
// RuntimePermissions.GetSafeDirDefaultExternal.
if (hasExternalPermission) { 
rootDir = File.getDirRootExternal()+"/digi-libris.com";
dbDir = rootDir+"/db";
_downloadsdir = rootDir+"/elxf downloads";
_thumbnailsdir = rootDir+"/thumbnails";
_rscdir = rootDir+"/rsc";
File.MakeDir(rootDir,"/elxf downloads");
File.MakeDir(rootDir,"/db");
File.MakeDir(rootDir,"/thumbnails");
File.MakeDir(rootDir,"/rsc");
hasExternalPermission = Common.True;
 }else {
rootDir = permissions.GetSafeDirDefaultExternal("digi-libris.mobix");
dbDir = permissions.GetSafeDirDefaultExternal("digi-libris.mobix/db");
_downloadsdir = permissions.GetSafeDirDefaultExternal("digi-libris.mobix/elxf downloads");
_thumbnailsdir = permissions.GetSafeDirDefaultExternal("digi-libris.mobix/thumbnails");
_rscdir = permissions.GetSafeDirDefaultExternal("digi-libris.mobix/rsc");
hasExternalPermission = Common.False;
 };
// langmap holds both directions, display name to file and file to display name. english.lng and
// topicsMap are copied from assets only when missing, so edited copies in _rscdir survive
// restarts.
mostCurrent.settingsModule._langmap.Initialize();
if (File.Exists(_rscdir,"english.lng")==Common.False) { 
File.Copy(File.getDirAssets(),"english.lng",_rscdir,"english.lng");};
mostCurrent.settingsModule._langmap.Put("English","english.lng");
mostCurrent.settingsModule._langmap.Put("english.lng","English");
File.WriteMap(_rscdir,"langs.log",mostCurrent.settingsModule._langmap);
if (File.Exists(_rscdir,"topicsMap")==Common.False) { 
File.Copy(File.getDirAssets(),"topicsMap",_rscdir,"topicsMap");};
try {
mostCurrent.settingsModule._loadprefs(processBA);
// A stored textSize is reused. Otherwise a default is chosen once and saved, so later starts read
// it.
if (mostCurrent.settingsModule._prefs.ContainsKey("textSize")==Common.True) { 
mostCurrent.settingsModule._textsizestep = (int) (BA.ObjectToNumber(mostCurrent.settingsModule._prefs.Get("textSize")));
 }else {
// pick a default text size from the smaller screen dimension
_dsize = (int) (Common.Min(Common.GetDeviceLayoutValues(processBA).Width,Common.GetDeviceLayoutValues(processBA).Height));
// Uses the smaller screen side: 1600 gives step 9, 800 gives 6 (any value from 800 through 1201
// does), and 720 gives 1.
if (_dsize>1201) { 
mostCurrent.settingsModule._textsizestep = 9;
 }else if(_dsize>799) { 
mostCurrent.settingsModule._textsizestep = 6;
 }else {
mostCurrent.settingsModule._textsizestep = 1;
 };
mostCurrent.settingsModule._savepref(processBA,"textSize",BA.NumberToString(mostCurrent.settingsModule._textsizestep));
 };
if (mostCurrent.settingsModule._prefs.ContainsKey("textStyle")==Common.True) { 
mostCurrent.settingsModule._fontstyle = BA.ObjectToString(mostCurrent.settingsModule._prefs.Get("textStyle"));
 }else {
mostCurrent.settingsModule._fontstyle = "SANSSERIF";
mostCurrent.settingsModule._savepref(processBA,"textStyle",mostCurrent.settingsModule._fontstyle);
 };
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
// Only the exact value SERIF selects the serif face; any other stored style falls back to sans
// serif.
if ((mostCurrent.settingsModule._fontstyle).equals("SERIF")) { 
mostCurrent.settingsModule._fonttypeface.setObject(TypefaceWrapper.SERIF);
 }else {
mostCurrent.settingsModule._fonttypeface.setObject(TypefaceWrapper.SANS_SERIF);
 };
try {
// The help PDF is always copied to _shareddir first, so that copy has the newest time. The copy in
// rootDir is refreshed when it is missing or older. Any failure is logged and start-up continues.
File.Copy(File.getDirAssets(),"digi-help_en.pdf",_shareddir,"digi-help_en.pdf");
_lastmodshared = File.LastModified(_shareddir,"digi-help_en.pdf");
_lastmodupdate = File.LastModified(rootDir,"digi-help_en.pdf");
if ((File.Exists(rootDir,"digi-help_en.pdf")==Common.True) == false || _lastmodshared>_lastmodupdate) { 
File.Copy(File.getDirAssets(),"digi-help_en.pdf",rootDir,"digi-help_en.pdf");
 };
 } 
       catch (Exception e) {
			processBA.setLastException(e);
Common.Log("failed digi-help_en.pdf copy");
 };
callSubUtils._initialize(processBA);
mostCurrent.dbUtils.selectedTitles.Initialize();
try {
// dbName is set in _service_start, so the service must have started before this runs. A missing
// file is created by Initialize, the languages are reset to English and _sqlinit adds the tables.
if (Common.Not(File.Exists(dbDir,dbName))) { 
database.Initialize(dbDir,dbName,Common.True);
Common.Log("DB DOES NO EXIST in "+dbDir+"  /  "+dbName);
mostCurrent.settingsModule._showtoast(processBA,"ERROR loading data base\n\nMust start a new database system");
mostCurrent.settingsModule._uilanguage = "en";
mostCurrent.settingsModule._readlanguage = "en";
_sqlinit();
 }else {
// dbReady is set to true before the database is opened. If opening fails, SQLInit is queued to run
// later rather than inline.
mostCurrent.mainActivity.dbReady = Common.True;
try {
database.Initialize(dbDir,dbName,Common.True);
 } 
       catch (Exception e) {
			processBA.setLastException(e);
Common.CallSubDelayed(processBA,starter.getObject(),"SQLInit");
 };
 };
 } 
       catch (Exception e) {
			processBA.setLastException(e);
// Any other failure in this block also goes to _sqlinit, which opens the database again and
// creates the tables.
_sqlinit();
 };
htmlTableCss = "table {width: 100%;border: 1px solid #cef;text-align: left; } th { font-weight: bold;\tbackground-color: #acf;\tborder-bottom: 1px solid #cef; }td,th {\tpadding: 4px 5px; }.odd {background-color: #def; } .odd td {border-bottom: 1px solid #cef; }a { text-decoration:none; color: #000;}";
// Signals completion to the object passed in; the call is queued, so it runs after this routine
// returns.
Common.CallSubDelayed(processBA,_fordelayedcall,"Service_Ready");
return "";
}
public static String _service_create() throws Exception{
long _n = 0L;

_n = DateTime.getNow();
Common.Log(">>>>>>>>>>>>>>>>>>>>>>>STARTING FROM SCRATCH "+DateTime.Date(_n)+" at "+DateTime.Time(_n)+" <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< ");
return "";
}
public static String _service_destroy() throws Exception{
return "";
}
public static String _service_start(IntentWrapper _startingintent) throws Exception{
_shareddir = permissions.GetSafeDirDefaultExternal("shared");
dbName = "digilib.db";
return "";
}
public static String _sqlinit() throws Exception{
try {
// Each CREATE TABLE has its own try block, so a table that already exists does not stop the others
// from being created.
database.Initialize(dbDir,dbName,Common.True);
database.ExecNonQuery("CREATE TABLE Stock (title TEXT , topics TEXT , path TEXT , filename TEXT, thumbnail TEXT , author TEXT , contributor TEXT , coverage TEXT , date TEXT , description TEXT , format TEXT , identifier TEXT , keywords TEXT , language TEXT , publisher TEXT , relation TEXT , rights TEXT , source TEXT , type TEXT , abstract TEXT , affiliation TEXT , audience TEXT , citation TEXT , event TEXT , numpages TEXT , publication TEXT , images TEXT , links TEXT , custom TEXT , provider TEXT,attachments TEXT, private TEXT, ichanged BOOLEAN , itype TEXT , ifavori BOOLEAN)");
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
try {
database.ExecNonQuery("CREATE TABLE Provider (ProviderShort TEXT, ProviderTopic TEXT, ProviderName TEXT, ProviderLabel TEXT, ProviderDownload TEXT, ProviderAddress TEXT, ProviderContact TEXT, ProviderPublications TEXT, ProviderReprintRequest TEXT, ProviderOther TEXT)");
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
try {
database.ExecNonQuery("CREATE TABLE Topics (topic TEXT, sub TEXT, subsub TEXT)");
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
// Marks the database as not ready. The English entry is then pointed at the assets copy, replacing
// the file name set in _second_service, and langs.log is rewritten.
mostCurrent.mainActivity.dbReady = Common.False;
mostCurrent.settingsModule._langmap.Put("English",File.getDirAssets()+"/english.lng");
File.WriteMap(_rscdir,"langs.log",mostCurrent.settingsModule._langmap);
return "";
}
public static String _tempload(String _url,String _ext) throws Exception{
// resume runs until the first WaitFor and then returns. The download finishes and the file opens
// later, so this returns "" before either happens.
ResumableSub_tempload rsub = new ResumableSub_tempload(null,_url,_ext);
rsub.resume(processBA, null);
return "";
}
// Strips the UNC-style backslash prefix so topic names can be compared
public static String normalizeUncPath(String _p) throws Exception{
String _r = "";
// A name starting with two backslashes loses both. With one backslash, the rest of the name goes
// to the settings module's _substringafterlast with a backslash separator. Anything else is
// returned unchanged.
if (_p.startsWith("\\\\")) { 
_r = _p.substring(2);
 }else if(_p.startsWith("\\")) { 
_r = mostCurrent.settingsModule._substringafterlast(processBA,_p.substring(1),"\\");
 }else {
_r = _p;
 };
return _r;
}
public static void  _waitclick(int _timelimit) throws Exception{
// Like _tempload, this returns after the first Sleep; the poll loop and showResult run afterwards.
ResumableSub_waitClick rsub = new ResumableSub_waitClick(null,_timelimit);
rsub.resume(processBA, null);
}
public static String _webshow(WebViewWrapper _w) throws Exception{
IntentWrapper _i = null;
String _lang = "";
BClipboard _clip = null;
JavaObject _jo = null;
_clip = new BClipboard();
// The clipboard is cleared first because polling stops at the first non-empty text, and old text
// would end it at once.
_clip.clrText(processBA);
// Modes 0 to 10 use the reading language as the target; any other mode uses English.
if (mostCurrent.settingsModule._translationmode>=0 && mostCurrent.settingsModule._translationmode<=10) { 
_lang = mostCurrent.settingsModule._readlanguage;
 }else {
_lang = "en";
 };
if (mostCurrent.settingsModule._teleprompter) { 
_w.setVisible(Common.True);
_w.BringToFront();
mostCurrent.settingsModule._openmode = 6;
try {
// In this branch the query goes into the page address without URL encoding, and the poll runs for
// 60 rounds. If loading fails, the view is hidden and no polling starts.
_w.LoadUrl("https://translate.google.com/#auto/"+_lang+"/"+queryText);
_waitclick(60);
 } 
       catch (Exception e) {
			processBA.setLastException(e);
_w.setVisible(Common.False);
 };
 }else {
_i = new IntentWrapper();
mostCurrent.settingsModule._openmode = 6;
// In this branch the query is URL-encoded, and the source and target languages come from _fromlang
// and _tolang rather than the language chosen above.
_i.Initialize("android.intent.action.VIEW","http://translate.google.com/m/translate?q="+Common.SmartStringFormatter("",new StringUtils().EncodeUrl(queryText,"UTF8"))+"&sl="+Common.SmartStringFormatter("",mostCurrent.settingsModule._fromlang)+"&tl="+Common.SmartStringFormatter("",mostCurrent.settingsModule._tolang));
// restrict the intent to the Google Translate app
_jo = new JavaObject();
_jo.setObject(_i.getObject());
// setPackage limits the VIEW intent to that app. If the app cannot be started, the exception is
// logged and _waitclick is never called, so no result is delivered.
_jo.RunMethod("setPackage",new Object[]{"com.google.android.apps.translate"});
try {
Common.StartActivity(processBA,_i.getObject());
_waitclick(90);
 } 
       catch (Exception e) {
			processBA.setLastException(e);
Common.Log(BA.ObjectToString(Common.LastException(processBA)));
 };
 };
return "";
}
}
