// Stand-in for the B4A input-menu library, written from its callers in this project: a modal single-choice
// list, through Common.InputList.
package com.tchart.inputmenu;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.constants.DialogResponse;
import anywheresoftware.b4a.objects.collections.List;

public class InputMenuWrapper {
	/** Blocks until answered; returns the chosen index, or DialogResponse.CANCEL (-3) when cancelled. */
	public static int Show(List items, CharSequence title, BA ba) {
		int i = Common.InputList(items, title, -1, ba);
		return i < 0 ? DialogResponse.CANCEL : i;
	}
}
