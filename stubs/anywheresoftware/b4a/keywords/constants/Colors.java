// Stand-in for the B4A runtime's Colors constants, written from their callers in this project.
package anywheresoftware.b4a.keywords.constants;

import android.graphics.Color;

public class Colors {
	public static final int White = Color.WHITE, Black = Color.BLACK, Gray = Color.GRAY, DarkGray = Color.DKGRAY,
			Red = Color.RED, Blue = Color.BLUE, Cyan = Color.CYAN, Yellow = Color.YELLOW;

	public static int RGB(int r, int g, int b) {
		return Color.rgb(r, g, b);
	}

	public static int ARGB(int a, int r, int g, int b) {
		return Color.argb(a, r, g, b);
	}
}
