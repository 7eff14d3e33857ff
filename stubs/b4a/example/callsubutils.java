// Stand-in for the B4A delayed-call class library, written from its callers in this project.
package b4a.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

public class callsubutils {
	private BA ba;

	public String _initialize(BA ba) {
		this.ba = ba;
		return "";
	}

	/** After delayMs, calls sub of component as CallSubDelayed does. Before _initialize the component's own
	 * processBA is used; without one the call is skipped. */
	public String _callsubdelayedplus(Object component, String sub, int delayMs) {
		BA.handler.postDelayed(() -> {
			BA b = ba;
			if (b == null && component instanceof Class) {
				try {
					b = (BA) ((Class<?>) component).getField("processBA").get(null);
				} catch (Exception e) {
					b = null;
				}
			}
			if (b == null) Common.Log("callsubutils: no BA for " + sub);
			else Common.CallSubDelayed(b, component, sub);
		}, delayMs);
		return "";
	}
}
