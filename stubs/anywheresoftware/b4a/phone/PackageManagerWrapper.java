// Stand-in for the B4A runtime's PackageManagerWrapper, written from its callers in this project.
package anywheresoftware.b4a.phone;

import android.content.Intent;
import android.content.pm.PackageManager;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.IntentWrapper;

public class PackageManagerWrapper {
	private static PackageManager pm() { return BA.applicationContext.getPackageManager(); }

	/** The launch intent of the package; throws when it is not installed or has none. */
	public IntentWrapper GetApplicationIntent(String packageName) {
		Intent i = pm().getLaunchIntentForPackage(packageName);
		// Unlike B4A's PackageManager, which returns an uninitialized intent in this case, this
		// stub throws for a missing or unlaunchable package.
		if (i == null) throw new IllegalArgumentException("No launch intent for package: " + packageName);
		IntentWrapper w = new IntentWrapper();
		w.setObject(i);
		return w;
	}

	public String GetApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
		return pm().getApplicationLabel(pm().getApplicationInfo(packageName, 0)).toString();
	}

	@SuppressWarnings("deprecation")
	public int GetVersionCode(String packageName) throws PackageManager.NameNotFoundException {
		return pm().getPackageInfo(packageName, 0).versionCode;
	}
}
