/*
 * Sets a scale rate of 0.3, runs scaleAll on every view in the map, then centers pnltoolbox
 * horizontally within the given width.
 */
package digi.libris.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_main {
 public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale) {
LayoutBuilder.setScaleRate(0.3);
// Runs before centering, so the new left edge uses the width scaling left.
LayoutBuilder.scaleAll(views);
//Center object horizontally on the screen
views.get("pnltoolbox").vw.setLeft((int)((0.5d * width) - (views.get("pnltoolbox").vw.getWidth() / 2)));
}
}
