/*
 * Sets a scale rate of 0.3, runs scaleAll on every view in the map, then centers lblpage2
 * horizontally within width.
 */
package digi.libris.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_page2 {
 public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale) {
LayoutBuilder.setScaleRate(0.3);
// An absent lblpage2 key makes the get return null and the next line throw.
LayoutBuilder.scaleAll(views);
//Center object horizontally on the screen
views.get("lblpage2").vw.setLeft((int)((0.5d * width) - (views.get("lblpage2").vw.getWidth() / 2)));
}
}
