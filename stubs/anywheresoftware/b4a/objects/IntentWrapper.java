// Stand-in for the B4A runtime's IntentWrapper, written from its callers in this project.
package anywheresoftware.b4a.objects;

import android.content.Intent;
import android.net.Uri;
import anywheresoftware.b4a.AbsObjectWrapper;

public class IntentWrapper extends AbsObjectWrapper<Intent> {
	/** A new intent with the action and, when not empty, the data URI. */
	public void Initialize(String action, String uri) {
		setObject(uri == null || uri.isEmpty() ? new Intent(action) : new Intent(action, Uri.parse(uri)));
	}

	/** Sets the MIME type and keeps the data URI. */
	public void SetType(String type) { getObject().setDataAndType(getObject().getData(), type); }

	public void setFlags(int flags) { getObject().setFlags(flags); }
}
