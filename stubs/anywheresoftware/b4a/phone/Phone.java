// Stand-in for the B4A runtime's Phone library, written from its callers in this project.
package anywheresoftware.b4a.phone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import anywheresoftware.b4a.objects.ActivityWrapper;

public class Phone {
	public static int getSdkVersion() { return Build.VERSION.SDK_INT; }

	public static void HideKeyboard(ActivityWrapper activity) {
		InputMethodManager imm = (InputMethodManager) activity.getObject().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getObject().getWindowToken(), 0);
	}

	public static class PhoneIntents {
		/** An intent that opens the URL in a browser. */
		public static Intent OpenBrowser(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }
	}
}
