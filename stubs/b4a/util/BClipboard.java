// Stand-in for the B4A clipboard library, written from its callers in this project, over ClipboardManager.
package b4a.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import anywheresoftware.b4a.BA;

public class BClipboard {
	private static ClipboardManager manager() {
		return (ClipboardManager) BA.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/** The clip's text, "" when there is none (never null). */
	public String getText(BA ba) {
		ClipData clip = manager().getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) return "";
		CharSequence text = clip.getItemAt(0).coerceToText(BA.applicationContext);
		return text == null ? "" : text.toString();
	}

	public void clrText(BA ba) {
		if (Build.VERSION.SDK_INT >= 28) manager().clearPrimaryClip();
		else manager().setPrimaryClip(ClipData.newPlainText("", ""));
	}
}
