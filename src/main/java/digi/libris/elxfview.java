/*
 * A full-screen activity that shows a text label over a picture, filled by the static _showpix and
 * _showresult subs that other modules call. onCreate builds the process-wide BA once, sets an
 * empty BALayout and polls through WaitForLayout until the layout has a width. afterFirstLayout
 * then creates the activity BA, runs the shared process-global setup through main, and raises the
 * globals and activity_create events. The static mostCurrent points at the visible instance:
 * onPause clears it and onResume sets it again, and the static subs reach the views only through
 * it.
 */
package digi.libris;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.collections.List;

import java.lang.ref.WeakReference;

// The download view: holds the download queue and path prefix that s uses, and shows the picture
// and the text sent to it (showPix, showResult).
public class elxfview extends Activity implements B4AActivity{
	/**
	 * The instance in front, or null between onPause and the next onResume or onCreate; the static
	 * subs below reach the views through it.
	 */
	public static elxfview mostCurrent;
	/**
	 * True once the first layout pass has been handled; onCreate resets it so the poll runs again
	 * for each new instance.
	 */
	static boolean afterFirstLayout;
	/**
	 * Passed to activity_create as its firsttime argument, so only the first instance in the
	 * process sees true.
	 */
	static boolean isFirst = true;
	BALayout layout;
	/**
	 * One BA for the whole process, shared by every instance and created by the first onCreate
	 * only.
	 */
	public static BA processBA;
	BA activityBA;
	ActivityWrapper _activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mostCurrent = this;
		// Only the first creation in a process builds processBA and sets the device scale; later
		// instances reuse both.
		if (processBA == null) {
			processBA = new BA(this.getApplicationContext(), null, null, "digi.libris", "digi.libris.elxfview");
			processBA.loadHtSubs(this.getClass());
			BALayout.setDeviceScale(getApplicationContext().getResources().getDisplayMetrics().density);
		}
		// Stays paused until afterFirstLayout unpauses it at the end of the create sequence.
		processBA.setActivityPaused(true);
		this.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
		// Drops the previous instance's activity BA; afterFirstLayout stores the new one.
		processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
		WaitForLayout wl = new WaitForLayout();
		// startFromActivity may hold the poll until the starter service is up; the poll is posted
		// here only when it returns true.
		if (ServiceHelper.StarterHelper.startFromActivity(processBA, wl, false))
			BA.handler.postDelayed(wl, 5);
	}
	static class WaitForLayout implements Runnable {
		@Override
		public void run() {
			// Stops when a layout was already handled or no instance is current (paused).
			if (afterFirstLayout || mostCurrent == null)
				return;
			// A width of 0 means the view has not been measured yet, so it retries in 5 ms.
			if (mostCurrent.layout.getWidth() == 0) {
				BA.handler.postDelayed(this, 5);
				return;
			}
			// Fixes the layout params to the measured size before any view is added.
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}
	}
	private void afterFirstLayout() {
		// A newer instance may have become current while the poll waited; in that case this one
		// does nothing.
		if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "digi.libris", "digi.libris.elxfview");
		processBA.sharedProcessBA.activityBA = new WeakReference<BA>(activityBA);
		// View ids start again at 0 for each new activity.
		ViewWrapper.lastId = 0;
		_activity = new ActivityWrapper(activityBA, "activity");
		Msgbox.isDismissing = false;
		// Runs every module's _process_globals through main, which guards it so it happens once
		// per process.
		initializeProcessGlobals();
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
		BA.LogInfo("** Activity (elxfview) Create, isFirst = " + isFirst + " **");
		processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		// Cleared after the first create, so activity_create is told true only once per process.
		isFirst = false;
		// activity_create may have made another instance current; in that case this one stays
		// paused.
		if (this != mostCurrent)
			return;
		processBA.setActivityPaused(false);
	}
	@Override
	public void addMenuItem(B4AMenuItem item) {
	}
	public static Class<?> getObject() {
		return elxfview.class;
	}
	@Override
	public void onPause() {
		super.onPause();
		// An instance that never finished its create sequence, or is no longer current, leaves the
		// shared state alone.
		if (_activity == null || this != mostCurrent)
			return;
		Msgbox.dismiss(true);
		processBA.setActivityPaused(true);
		// Null while paused; onResume or a new onCreate sets it again.
		mostCurrent = null;
	}
	@Override
	public void onResume() {
		super.onResume();
		mostCurrent = this;
		// activityBA is null until afterFirstLayout, which unpauses itself, so only an instance
		// that finished its create is unpaused here.
		if (activityBA != null)
			processBA.setActivityPaused(false);
	}
/**
 * The three statics are process-wide and reset by _process_globals; _lbltext and _imageview belong
 * to each instance.
 */
public static String _bodytext = "";
public static int _dialogresult = 0;
public static List _entries = null;
public LabelWrapper _lbltext = null;
public ImageView _imageview = null;

/**
 * Calls main.initializeProcessGlobals by reflection. Any failure, such as a missing class or
 * method, is rethrown unchecked.
 */
public static void initializeProcessGlobals() {
		try {
		    Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, (Object[]) null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
}
public static String _process_globals() throws Exception{
_bodytext = "";
_dialogresult = 0;
// Each reset gives a fresh list that is already initialized.
_entries = new List();
_entries.Initialize();
return "";
}
public static String _activity_create(boolean _firsttime) throws Exception{
// The text takes the top third, the picture the rest.
mostCurrent._lbltext = new LabelWrapper();
mostCurrent._lbltext.Initialize(mostCurrent.activityBA,"lbltext");
mostCurrent._activity.AddView(mostCurrent._lbltext.getObject(),0,0,mostCurrent._activity.getWidth(),Common.PerYToCurrent(33.0F,mostCurrent.activityBA));
mostCurrent._imageview = new ImageView(mostCurrent);
// On a screen 1200 px high, PerYToCurrent(33) gives 396 px, so the picture starts at y=396 and
// PerYToCurrent(67) makes it 804 px tall.
mostCurrent._activity.AddView(mostCurrent._imageview,0,Common.PerYToCurrent(33.0F,mostCurrent.activityBA),mostCurrent._activity.getWidth(),Common.PerYToCurrent(67.0F,mostCurrent.activityBA));
return "";
}
public static String _showpix(String _dir,String _file) throws Exception{
// LoadBitmapSample reads the file downsampled to about the activity's width and height, and the
// result replaces whatever picture was shown.
mostCurrent._imageview.setImageBitmap(Common.LoadBitmapSample(_dir,_file,mostCurrent._activity.getWidth(),mostCurrent._activity.getHeight()).getObject());
return "";
}
public static String _showresult(String _text) throws Exception{
// The string is converted to the label's text type and replaces the previous text.
mostCurrent._lbltext.setText(BA.ObjectToCharSequence(_text));
return "";
}
}
