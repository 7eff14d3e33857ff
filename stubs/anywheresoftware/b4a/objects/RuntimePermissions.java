// Stand-in for the B4A runtime's RuntimePermissions, written from its callers in this project.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;
import java.io.File;

public class RuntimePermissions {
	/** The app's own external files folder plus subFolder, created; it needs no permission. */
	public String GetSafeDirDefaultExternal(String subFolder) {
		File base = BA.applicationContext.getExternalFilesDir(null);
		if (base == null) base = BA.applicationContext.getFilesDir();
		File dir = new File(base, subFolder);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
