/*
 * Keeps the app's topic tree, screen facts and list styling in static state, and runs the slower
 * jobs as resumable subs. _initopics initializes the shared maps and lists.
 * ResumableSub_loadTopics fills topicsMap from the resource folder or the bundled asset, indexes
 * its keys into childTopics and childPaths through _registerpath, rebuilds topicsUsed from the
 * Stock table via _addtopicpaths, then builds the language lookups and baseTopics. _readall and
 * _readpdf wait for _getfiles on three storage roots in turn, and each walk reports files to main
 * one at a time. _sellistshow fills s._itemfields from the selected item's metadata and hands main
 * a details map.
 */
package digi.libris;

import android.graphics.Bitmap;
import android.os.Build;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.reflection.Reflection;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.keywords.constants.Gravity;
import anywheresoftware.b4a.objects.ListViewWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;
import anywheresoftware.b4a.objects.drawable.ColorDrawable;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.PackageManagerWrapper;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4a.samples.httputils2.httputils2service;
import anywheresoftware.b4j.object.JavaObject;

import java.util.Arrays;

public class tp {
    private static tp mostCurrent = new tp();

    public static Map topicsMap = null; // topic paths, stored in the "topicsMap" file
    public static Map topicsUsed = null; // topic paths used by stored items, stored in the "topicsUsed" file
    public static List baseTopics = null; // top level topics
    public static Map childTopics = null; // base topic -> child topics separated by '#'
    public static Map childPaths = null; // base\child path -> grandchild topics separated by '#'
    public static List topicKeys = null; // topic paths with '\' replaced by Chr(31)
    public static boolean usedSaved = false; // set once topicsUsed has been saved
    public static Map topicCodes = null; // topic code -> name in the current language column
    public static Map topicNames = null; // name in the current language column -> topic code
    public static int langColumn = 0; // column of the current language in the topic entries
    /**
     * Set by _setscreensize when the width is strictly larger than the height. _setuplistview
     * reads it to choose a 30 dip rather than a 44 dip row allowance.
     */
    public static boolean isLandscape = false;
    public static int unusedCounter = 0;
    /**
     * Stored exactly as passed to _setscreensize, in whatever unit that caller uses; nothing in
     * this module measures them from the device.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static boolean unusedFlag = false;
    public Common common = null;
    public httputils2service httpService = null;
    public main mainActivity = null;
    public starter starterModule = null;
    public dbutils dbUtils = null;
    public edit editPage = null;
    public s stringsModule = null;
    public vi viModule = null;
    public page1 pageOne = null;
    public elxfview elxfView = null;

    /**
     * A code module has no instance object, so this always throws; the module is reached only
     * through its static methods.
     */
    public static Object getObject() {
        throw new RuntimeException("Code module does not support this method.");
    }

    /**
     * Returns, as a string, maxBottomOffset minus id and myYoffset after both of those are
     * converted from dip to pixels; maxBottomOffset itself is used unconverted. For example, at a
     * density factor of 2, maxBottomOffset 1000, id 20 and myYoffset 100 give 1000 - 40 - 200 =
     * "760". A negative difference is returned as it is.
     */
    public static String _calcremainingspace(BA ba, int id, int myYoffset, int maxBottomOffset) throws Exception {
        return BA.NumberToString(maxBottomOffset - Common.DipToCurrent(id) - Common.DipToCurrent(myYoffset));
    }

    /**
     * Scales through a reflected call to Bitmap.createScaledBitmap with filtering on, so width and
     * height are target pixel sizes and the aspect ratio is not preserved. Android rejects a width
     * or height of zero or less with an exception, which propagates to the caller.
     */
    public static CanvasWrapper.BitmapWrapper _resizebitmap(BA ba, CanvasWrapper.BitmapWrapper original, int width, int height)
            throws Exception {
        Reflection reflection = new Reflection();
        CanvasWrapper.BitmapWrapper scaled = new CanvasWrapper.BitmapWrapper();
        // The type-name array tells Reflection which createScaledBitmap overload to resolve, and
        // its order must match the argument array exactly.
        scaled.setObject((Bitmap) reflection.RunStaticMethod("android.graphics.Bitmap", "createScaledBitmap",
                new Object[]{original.getObject(), width, height, true},
                new String[]{"android.graphics.Bitmap", "java.lang.int", "java.lang.int", "java.lang.boolean"}));
        return scaled;
    }

    /**
     * Splits path on separator, which is a regular expression, and files it by depth: one part
     * marks a base in topicsUsed, two parts append the child to childTopics under its base and
     * seed childPaths, three parts append the grandchild to childPaths. A child must be fed before
     * its grandchildren, because the two-part case replaces the childPaths value. An empty first
     * part registers nothing. Returns "" in every case.
     */
    public static String _registerpath(BA ba, String path, String separator) throws Exception {
        String[] parts = Regex.Split(separator, path);
        if (!parts[0].equals("")) {
            // switchObjectToInt maps the part counts 1, 2 and 3 to cases 0, 1 and 2. Four or more
            // parts fall to default, so only the topicsMap block below runs for them.
            switch (BA.switchObjectToInt(parts.length, 1, 2, 3)) {
                case 0:
                    {
                        // A bare base is marked "n" here; when the separator is the backslash
                        // pattern, the block below overwrites that mark with "x".
                        topicsUsed.Put(parts[0], "n");
                        break;
                    }
                case 1:
                    {
                        // childPaths keys always join base and child with a single backslash,
                        // whatever separator split the path, so lookups by base\child work for
                        // both callers.
                        String childPath = parts[0] + "\\" + parts[1];
                        if (childTopics.ContainsKey(parts[0])) {
                            String children = BA.ObjectToString(childTopics.Get(parts[0]));
                            // Children accumulate as a '#'-separated list in call order with no
                            // duplicate check; registering Art\Painting twice yields
                            // "Painting#Painting".
                            childTopics.Put(parts[0], children + "#" + parts[1]);
                        } else {
                            childTopics.Put(parts[0], parts[1]);
                        }
                        // The value is seeded with the child name itself, so after a grandchild is
                        // added it reads, for example, "Painting#Oil". A later repeat of this case
                        // for the same path would drop every grandchild appended so far.
                        childPaths.Put(childPath, parts[1]);
                        break;
                    }
                case 2:
                    {
                        String childPath = parts[0] + "\\" + parts[1];
                        // Appends the grandchild to the existing list; when the child path was
                        // never seeded, the grandchild starts the list on its own.
                        if (childPaths.ContainsKey(childPath)) {
                            String children = BA.ObjectToString(childPaths.Get(childPath));
                            childPaths.Put(childPath, children + "#" + parts[2]);
                            break;
                        }
                        childPaths.Put(childPath, parts[2]);
                        break;
                    }
                default:
                    break;
            }
            // register the base category and its chain
            if (separator.equals("\\\\")) {
                // Keys mirror the forms _completepath produces: the base followed by two
                // backslashes marked "x", base\child\ marked "y", and base\child\grandchild marked
                // "z". topicsUsed receives the same markers, except that the base is stored there
                // without any trailing backslash.
                topicsMap.Put(parts[0] + "\\\\", "x");
                topicsUsed.Put(parts[0], "x");
                if (parts.length > 1) {
                    topicsMap.Put(parts[0] + "\\" + parts[1] + "\\", "y");
                    topicsUsed.Put(parts[0] + "\\" + parts[1] + "\\", "y");
                }
                if (parts.length == 3) {
                    topicsMap.Put(parts[0] + "\\" + parts[1] + "\\" + parts[2], "z");
                    topicsUsed.Put(parts[0] + "\\" + parts[1] + "\\" + parts[2], "z");
                }
            }
        }
        return "";
    }

    /**
     * Turns a topic path into the key form used in topicsMap. With no backslash, or one at the
     * very start, two backslashes are appended, so "Art" becomes Art followed by two backslashes.
     * Otherwise a second backslash is searched for from two characters past the first, and one
     * backslash is appended only when none is found: "Art\Painting" becomes "Art\Painting\", while
     * "Art\Painting\Oil" comes back unchanged. Pass raw paths: a base key that already ends in two
     * backslashes gains a third.
     */
    public static String _completepath(BA ba, String path) throws Exception {
        int index = path.indexOf("\\");
        if (index < 1) {
            path = path + "\\\\";
        } else {
            index += 2;
            if (path.indexOf("\\", index) <= 0) {
                path = path + "\\";
            }
        }
        return path;
    }

    public static BA.ResumableSub _getfiles(BA ba, String fldr, String ending) throws Exception {
        // The walk runs as a resumable sub, and this call returns it at its first Sleep; it raises
        // "complete" when the walk ends. processBA is used when present.
        BA.ResumableSub rsub = new ResumableSub_getFiles(null, ba, fldr, ending);
        rsub.resume(ba.processBA != null ? ba.processBA : ba, null);
        return rsub;
    }

    /**
     * Shows the assets file languages.lst as a sorted pick list and returns the code paired with
     * the chosen line, or "" when the dialog returns a negative index. Each line is split at a
     * tab: the piece s._substringafterlast returns is the shown entry and the piece s._cutbefore
     * returns is its code. Two lines with the same shown entry both appear in the list, but the
     * map keeps only the later code for that entry.
     */
    public static String _chooselanguage(BA ba, String captionItem) throws Exception {
        List items = new List();
        List langCodes = new List();
        Map codes = new Map();
        codes.Initialize();
        items.Initialize();
        langCodes.Initialize();
        List lines = File.ReadList(File.getDirAssets(), "languages.lst");
        int last = lines.getSize() - 1;
        for (int i = 0; i <= last; i++) {
            String line = BA.ObjectToString(lines.Get(i));
            String name = s._substringafterlast(ba, line, BA.ObjectToString(Common.Chr(9)));
            String code = s._cutbefore(ba, line, BA.ObjectToString(Common.Chr(9)));
            langCodes.Add(name);
            // Only the first eight pairs are logged, as a sample of what was read.
            if (i < 8) {
                Common.Log(name + " >> " + code);
            }
            codes.Put(name, code);
        }
        // Sorting happens after the map is filled, so the index InputList returns refers to the
        // sorted list and is turned back into a code through the map, not by its position in the
        // file.
        langCodes.Sort(true);
        int choice = Common.InputList(langCodes, BA.ObjectToCharSequence(s._getstring(ba, 88)), -1, ba);
        return choice >= 0 ? BA.ObjectToString(codes.Get(BA.ObjectToString(langCodes.Get(choice)))) : "";
    }

    /**
     * A square size counts as portrait, because only a strictly larger width sets isLandscape.
     */
    public static String _setscreensize(BA ba, int wdt, int hgt) throws Exception {
        screenWidth = wdt;
        screenHeight = hgt;
        if (wdt > hgt) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        return "";
    }

    /**
     * Returns the display height in pixels. From API 17 on it calls
     * getWindowManager().getDefaultDisplay().getRealMetrics() through JavaObject, which measures
     * the whole display including areas the system reserves; on older versions it falls back to
     * the layout height B4A reports.
     */
    public static int _getrealscreenheight(BA ba) throws Exception {
        int height;
        if (Phone.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            JavaObject display = new JavaObject();
            // getWindowManager is called by name on the object InitializeContext returns, so this
            // branch needs an activity as its context.
            display.setObject(display.InitializeContext(ba.processBA != null ? ba.processBA : ba)
                    .RunMethodJO("getWindowManager", (Object[]) Common.Null)
                    .RunMethod("getDefaultDisplay", (Object[]) Common.Null));
            JavaObject metrics = new JavaObject();
            // getRealMetrics fills a DisplayMetrics object supplied by the caller, so a fresh
            // instance is created first and its heightPixels field is read afterwards.
            metrics.InitializeNewInstance("android.util.DisplayMetrics", (Object[]) Common.Null);
            display.RunMethod("getRealMetrics", new Object[]{metrics.getObject()});
            height = (int) BA.ObjectToNumber(metrics.GetField("heightPixels"));
        } else {
            height = Common.GetDeviceLayoutValues(ba).Height;
        }
        return height;
    }

    public static String _globals(BA ba) throws Exception {
        return "";
    }

    /**
     * Runs ResumableSub_iniTopics and returns when that sub first pauses or ends. Only its
     * fallback branch sleeps, so otherwise every collection is initialized before this returns;
     * after the fallback request, topicsMap is initialized but still empty at return.
     */
    public static void _initopics(BA ba) throws Exception {
        new ResumableSub_iniTopics(null, ba).resume(ba.processBA != null ? ba.processBA : ba, null);
    }

    /**
     * Maps the UI language code to the column of the tab-separated topic entries that
     * ResumableSub_loadTopics reads. Codes other than en, fr, ru, es and de leave langColumn at
     * its previous value, which starts at 0. Only the comparison is trimmed; s._uilanguage itself
     * keeps any surrounding spaces.
     */
    public static String _setlanguage(BA ba) throws Exception {
        // drop a leading marker character
        if (Common.Asc(BA.ObjectToChar(s._uilanguage)) > 2000) {
            s._uilanguage = s._uilanguage.substring(1);
        }
        switch (BA.switchObjectToInt(s._uilanguage.trim(), "en", "fr", "ru", "es", "de")) {
            case 0:
                langColumn = 0;
                break;
            case 1:
                langColumn = 1;
                break;
            case 2:
                langColumn = 2;
                break;
            case 3:
                langColumn = 3;
                break;
            case 4:
                langColumn = 4;
                break;
            default:
                break;
        }
        return "";
    }

    /**
     * Styles listView as a two-line list and, for mode above zero, clears it and adds a fixed set
     * of rows. Row height in dip is five text size steps plus an allowance: 20 in view modes 2 and
     * 4, otherwise 30 in landscape or 44 in portrait. For example, textsizestep 2 in portrait with
     * view mode 1 gives 2*5 + 44 = 54 dip. A mode of zero or less only applies layout and fonts
     * and keeps existing rows.
     */
    public static String _setuplistview(BA ba, ListViewWrapper listView, int mode) throws Exception {
        int extraHeight;
        if (main._viewmode != 2) {
            if (main._viewmode != 4) {
                if (isLandscape) {
                    extraHeight = 30;
                } else {
                    extraHeight = 44;
                }
            } else {
                extraHeight = 20;
            }
        } else {
            extraHeight = 20;
        }
        if (!listView.IsInitialized()) {
            listView.Initialize(ba, BA.ObjectToString(listView));
        }
        listView.setScrollingBackgroundColor(Colors.Red);
        listView.getTwoLinesLayout().setItemHeight(Common.DipToCurrent(s._textsizestep * 5 + extraHeight));
        listView.getTwoLinesLayout().Label.setTop(0);
        // Label takes the right 93 percent of the width and SecondLabel the left 7 percent, so the
        // two lines of each item sit side by side rather than stacked.
        listView.getTwoLinesLayout().Label.setLeft(Common.PerXToCurrent(7.0F, ba));
        listView.getTwoLinesLayout().Label.setWidth(Common.PerXToCurrent(93.0F, ba));
        listView.getTwoLinesLayout().Label.setHeight(Common.DipToCurrent(s._textsizestep * 5 + extraHeight));
        listView.getTwoLinesLayout().Label.setGravity(Gravity.CENTER_VERTICAL);
        if (s._fonttypeface.IsInitialized()) {
            listView.getTwoLinesLayout().Label.setTypeface(s._fonttypeface.getObject());
        }
        // Text sizes also follow textsizestep: the first line at step + 10 and the glyph line
        // below at step + 12.
        listView.getTwoLinesLayout().Label.setTextSize(s._textsizestep + 10);
        listView.getTwoLinesLayout().SecondLabel.setTop(0);
        listView.getTwoLinesLayout().SecondLabel.setLeft(Common.PerXToCurrent(0.0F, ba));
        listView.getTwoLinesLayout().SecondLabel.setWidth(Common.PerXToCurrent(7.0F, ba));
        listView.getTwoLinesLayout().SecondLabel.setHeight(Common.DipToCurrent(s._textsizestep * 5 + extraHeight));
        listView.getTwoLinesLayout().Label.setTop(0);
        listView.getTwoLinesLayout().SecondLabel.setGravity(Gravity.CENTER_VERTICAL);
        listView.getTwoLinesLayout().SecondLabel.setTextSize(s._textsizestep + 12);
        listView.getTwoLinesLayout().SecondLabel.setTextColor(Colors.White);
        // SecondLabel uses the typeface from main._fontmodule._fontawesometypeface, so the single
        // Chr characters added as second lines below are drawn in that typeface.
        listView.getTwoLinesLayout().SecondLabel.setTypeface(main._fontmodule._fontawesometypeface().getObject());
        if (mode > 0) {
            // The divider is set through Reflection on the underlying view: a black ColorDrawable
            // with height 1. setDividerHeight is given the string "1" along with the type name
            // java.lang.int, and Reflection converts it.
            Reflection reflection = new Reflection();
            reflection.Target = listView.getObject();
            ColorDrawable divider = new ColorDrawable();
            divider.Initialize(Colors.Black, 0);
            reflection.RunMethod4("setDivider", new Object[]{divider.getObject()},
                    new String[]{"android.graphics.drawable.Drawable"});
            reflection.RunMethod2("setDividerHeight", BA.NumberToString(1), "java.lang.int");
            listView.getTwoLinesLayout().Label.setColor(Colors.RGB(17, 37, 132));
            listView.getTwoLinesLayout().SecondLabel.setGravity(Gravity.CENTER);
            listView.getTwoLinesLayout().SecondLabel.setColor(Colors.RGB(17, 37, 132));
            // Clearing after styling makes each mode rebuild its rows from scratch, so repeated
            // calls do not pile up rows. Mode 1 therefore ends with divider and colors set and no
            // rows.
            listView.Clear();
            // Modes without a case here, 1 and anything above 7, leave the cleared list empty.
            switch (mode) {
                case 2:
                    {
                        // Mode 2 rows pair a string looked up by index in s._getstring, or a pair
                        // from s._getstringpair, with one glyph, two glyphs joined by a slash, a
                        // glyph between underscores, or nothing.
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 133)),
                                BA.ObjectToCharSequence(Common.Chr(61655)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstringpair(ba, 134, 135)),
                                BA.ObjectToCharSequence(""));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 136)),
                                BA.ObjectToCharSequence("_" + BA.ObjectToString(Common.Chr(61655)) + "_"));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 137)),
                                BA.ObjectToCharSequence(Common.Chr(61656)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 138)),
                                BA.ObjectToCharSequence(Common.Chr(61701)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 139)),
                                BA.ObjectToCharSequence("_" + BA.ObjectToString(Common.Chr(61701)) + "_"));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 140)),
                                BA.ObjectToCharSequence(""));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 141)),
                                BA.ObjectToCharSequence(BA.ObjectToString(Common.Chr(61699)) + " / "
                                + BA.ObjectToString(Common.Chr(61698))));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstringpair(ba, 7, 142)),
                                BA.ObjectToCharSequence(Common.Chr(61510)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 143)),
                                BA.ObjectToCharSequence(""));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 144)),
                                BA.ObjectToCharSequence(Common.Chr(61770)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 145)),
                                BA.ObjectToCharSequence(Common.Chr(61465)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 146)),
                                BA.ObjectToCharSequence(Common.Chr(61459)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 147)),
                                BA.ObjectToCharSequence(Common.Chr(61461)));
                        // This list is stretched to the full screen width from the left edge.
                        listView.setLeft(0);
                        listView.setWidth(Common.PerXToCurrent(100.0F, ba));
                        break;
                    }
                case 3:
                    {
                        // In the string at index 163 each "&" becomes a line break; the string at
                        // index 71 below uses "&A&" as its break marker instead.
                        String notice = s._getstring(ba, 163).replace("&", "\n");
                        listView.getTwoLinesLayout().setItemHeight(Common.DipToCurrent(s._textsizestep * 5 + extraHeight));
                        listView.getTwoLinesLayout().Label.setHeight(Common.DipToCurrent(s._textsizestep * 5 + extraHeight));
                        listView.getTwoLinesLayout().SecondLabel.setHeight(Common.DipToCurrent(extraHeight + s._textsizestep * 5));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 150)),
                                BA.ObjectToCharSequence(""));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 151)),
                                BA.ObjectToCharSequence(Common.Chr(61789)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 71)
                                .replace("&A&", "\n")), BA.ObjectToCharSequence(" "));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 152)),
                                BA.ObjectToCharSequence(""));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 153)),
                                BA.ObjectToCharSequence(Common.Chr(61852)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 154)),
                                BA.ObjectToCharSequence(Common.Chr(61444)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 155)),
                                BA.ObjectToCharSequence(Common.Chr(61572)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 156)),
                                BA.ObjectToCharSequence(Common.Chr(61717)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 157)),
                                BA.ObjectToCharSequence(Common.Chr(61465)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstringpair(ba, 158, 168)),
                                BA.ObjectToCharSequence(Common.Chr(61459)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 159)),
                                BA.ObjectToCharSequence(Common.Chr(61530)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 160)),
                                BA.ObjectToCharSequence(Common.Chr(61442)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 162)),
                                BA.ObjectToCharSequence(Common.Chr(61556)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 161)),
                                BA.ObjectToCharSequence(Common.Chr(61556)));
                        listView.AddTwoLines(BA.ObjectToCharSequence(notice), BA.ObjectToCharSequence(""));
                        PackageManagerWrapper packageManager = new PackageManagerWrapper();
                        // The last row reads the application label and version code for the
                        // package digi.libris from PackageManager, so the shown version follows
                        // the installed build.
                        listView.AddTwoLines(BA.ObjectToCharSequence("Feedback: contact@mail.example - subj."
                                + packageManager.GetApplicationLabel("digi.libris") + " ("
                                + BA.NumberToString(packageManager.GetVersionCode("digi.libris")) + ")"),
                                BA.ObjectToCharSequence(""));
                        break;
                    }
                case 4:
                    {
                        // Mode 4 rows are taller because the allowance is counted twice:
                        // textsizestep 2 with extraHeight 20 gives 20 + 20 + 10 = 50 dip. The view
                        // itself is set to one row's height, so one row fills it.
                        int rowHeight = Common.DipToCurrent(extraHeight + extraHeight + s._textsizestep * 5);
                        // Every row after the heading gets this same suffix, the string at index
                        // 183 in parentheses.
                        String suffix = " (" + s._getstring(ba, 183) + ")";
                        listView.setHeight(rowHeight);
                        listView.getTwoLinesLayout().Label.setHeight(rowHeight);
                        listView.getTwoLinesLayout().Label.setGravity(Gravity.TOP);
                        listView.getTwoLinesLayout().SecondLabel.setGravity(Gravity.TOP);
                        listView.setLeft(0);
                        listView.setWidth(Common.PerXToCurrent(100.0F, ba));
                        listView.getTwoLinesLayout().Label.setLeft(Common.PerXToCurrent(10.0F, ba));
                        listView.getTwoLinesLayout().Label.setWidth(Common.PerXToCurrent(90.0F, ba));
                        listView.getTwoLinesLayout().SecondLabel.setWidth(Common.PerXToCurrent(10.0F, ba));
                        listView.getTwoLinesLayout().SecondLabel.setHeight(rowHeight);
                        String heading = s._getstring(ba, 1).toUpperCase();
                        listView.AddTwoLines(BA.ObjectToCharSequence(heading + " (" + s._getstring(ba, 87) + ")"),
                                BA.ObjectToCharSequence(""));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 168) + suffix),
                                BA.ObjectToCharSequence("1. " + BA.ObjectToString(Common.Chr(61459))));
                        listView.AddTwoLines(BA.ObjectToCharSequence(s._getstring(ba, 157) + suffix),
                                BA.ObjectToCharSequence("2. " + BA.ObjectToString(Common.Chr(61465))));
                        CharSequence line = BA.ObjectToCharSequence(s._getstring(ba, 179) + suffix);
                        listView.AddTwoLines(line,
                                BA.ObjectToCharSequence(s._cutbefore(ba, s._getstring(ba, 74),
                                " ") + " " + BA.ObjectToString(Common.Chr(61717))));
                        break;
                    }
                case 5:
                    // The setTop(200) is superseded by the later setTop at 30 percent of the
                    // screen height. These rows use fixed English text rather than s._getstring
                    // lookups.
                    listView.setTop(200);
                    listView.setLeft(0);
                    listView.setWidth(Common.PerXToCurrent(100.0F, ba));
                    listView.setTop(Common.PerYToCurrent(30.0F, ba));
                    listView.AddTwoLines(BA.ObjectToCharSequence("Expand the test block to reveal all listed items"),
                            BA.ObjectToCharSequence("1. " + BA.ObjectToString(Common.Chr(61655))));
                    listView.AddTwoLines(BA.ObjectToCharSequence("Click on an item to see basic metadata and select for downloading"),
                            BA.ObjectToCharSequence("2a. " + BA.ObjectToString(Common.Chr(61539))));
                    listView.AddTwoLines(BA.ObjectToCharSequence("or select all for downloading"),
                            BA.ObjectToCharSequence("2b. " + BA.ObjectToString(Common.Chr(61510))));
                    listView.AddTwoLines(BA.ObjectToCharSequence("Start the download process (loads files and, if available, thumbnails, images, attatchments and links)"),
                            BA.ObjectToCharSequence("3. " + BA.ObjectToString(Common.Chr(61465))));
                    break;
                case 6:
                    {
                        // Mode 6 is the only mode that styles the TwoLinesAndBitmap layout; its
                        // item height is two text steps plus 55 dip, e.g. 59 dip at step 2.
                        // SecondLabel's top of 20 is in raw pixels, not dip.
                        listView.getTwoLinesLayout().Label.setTop(0);
                        listView.getTwoLinesLayout().Label.setLeft(0);
                        listView.getTwoLinesLayout().Label.setWidth(Common.PerXToCurrent(100.0F, ba));
                        listView.getTwoLinesLayout().SecondLabel.setTop(20);
                        listView.getTwoLinesLayout().Label.setLeft(0);
                        listView.getTwoLinesLayout().Label.setWidth(Common.PerXToCurrent(100.0F, ba));
                        listView.getTwoLinesAndBitmap().setItemHeight(Common.DipToCurrent(s._textsizestep * 2 + 55));
                        listView.getTwoLinesAndBitmap().Label.setTextSize(s._textsizestep + 10);
                        listView.getTwoLinesAndBitmap().Label.setTextColor(Colors.White);
                        listView.getTwoLinesAndBitmap().SecondLabel.setTextSize(s._textsizestep + 8);
                        listView.getTwoLinesAndBitmap().SecondLabel.setTextColor(Colors.Yellow);
                        listView.getTwoLinesAndBitmap().SecondLabel.setGravity(Gravity.TOP);
                        listView.getTwoLinesAndBitmap().SecondLabel.setHeight(Common.DipToCurrent(s._textsizestep + 12));
                        break;
                    }
                case 7:
                    {
                        // Mode 7 turns the list into a black two-column table: a yellow Label in
                        // the left 15 percent and a white SecondLabel in the remaining 85, both at
                        // two text steps plus 14 dip, e.g. 18 dip at step 2.
                        listView.setColor(Colors.Black);
                        listView.getTwoLinesLayout().setItemHeight(Common.DipToCurrent(s._textsizestep * 2 + 14));
                        listView.getTwoLinesLayout().Label.setColor(Colors.Black);
                        listView.getTwoLinesLayout().Label.setTop(0);
                        listView.getTwoLinesLayout().Label.setLeft(Common.PerXToCurrent(0.0F, ba));
                        listView.getTwoLinesLayout().Label.setWidth(Common.PerXToCurrent(15.0F, ba));
                        listView.getTwoLinesLayout().Label.setHeight(Common.DipToCurrent(s._textsizestep * 2 + 14));
                        listView.getTwoLinesLayout().Label.setGravity(Gravity.CENTER_VERTICAL);
                        listView.getTwoLinesLayout().Label.setTextSize(s._textsizestep + 10);
                        listView.getTwoLinesLayout().Label.setTextColor(Colors.Yellow);
                        listView.getTwoLinesLayout().SecondLabel.setTop(0);
                        listView.getTwoLinesLayout().SecondLabel.setColor(Colors.Black);
                        listView.getTwoLinesLayout().SecondLabel.setLeft(Common.PerXToCurrent(15.0F, ba));
                        listView.getTwoLinesLayout().SecondLabel.setWidth(Common.PerXToCurrent(85.0F, ba));
                        listView.getTwoLinesLayout().SecondLabel.setHeight(Common.DipToCurrent(s._textsizestep * 2 + 14));
                        listView.getTwoLinesLayout().SecondLabel.setGravity(Gravity.CENTER_VERTICAL);
                        listView.getTwoLinesLayout().SecondLabel.setTextSize(s._textsizestep + 10);
                        listView.getTwoLinesLayout().SecondLabel.setTextColor(Colors.White);
                        break;
                    }
                default:
                    break;
            }
        }
        return "";
    }

    /**
     * Shows every key of topicsMap when which is "TopicsMap", otherwise every key of topicsUsed
     * under the title "TopicsUsed", sorted and one per line in a modal box. It calls _initopics
     * first; when that takes its fallback branch, topicsMap is still empty here and the box is
     * blank. Any exception is recorded as the last exception and replaced by a short message box.
     */
    public static String _showtopics(BA ba, String which) throws Exception {
        int i = 0;
        _initopics(ba);
        String text = "";
        List sorted = new List();
        sorted.Initialize();
        try {
            if (which.equals("TopicsMap")) {
                BA.IterableList keys = topicsMap.Keys();
                int size = keys.getSize();
                for (int k = 0; k < size; k++) {
                    sorted.Add(BA.ObjectToString(keys.Get(k)));
                }
            } else {
                which = "TopicsUsed";
                BA.IterableList keys = topicsUsed.Keys();
                int size = keys.getSize();
                for (int k = 0; k < size; k++) {
                    sorted.Add(BA.ObjectToString(keys.Get(k)));
                }
            }
            // Keys are copied into a separate list so that sorting leaves the map's own key order
            // untouched.
            sorted.Sort(true);
            int last = sorted.getSize() - 1;
            for (; i <= last; i++) {
                text = text + BA.ObjectToString(sorted.Get(i)) + "\n";
            }
            Common.Msgbox(BA.ObjectToCharSequence(text), BA.ObjectToCharSequence(which), ba);
        } catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            Common.Msgbox(BA.ObjectToCharSequence("there ws an error"), BA.ObjectToCharSequence(""), ba);
        }
        return "";
    }

    /**
     * Starts ResumableSub_loadTopics and returns at its first pause, the 300 ms sleep after
     * topicsMap is read, so at return the indexes still hold their previous contents. If no
     * topicsMap file exists even after the asset copy, there is no sleep and the whole sub runs
     * before this returns.
     */
    public static void _loadtopics(BA ba) throws Exception {
        new ResumableSub_loadTopics(null, ba).resume(ba.processBA != null ? ba.processBA : ba, null);
    }

    /**
     * Creates the wrapper objects without calling Initialize, so IsInitialized stays false until
     * ResumableSub_iniTopics or _addtopicpaths initializes them. Flags and sizes are reset to
     * their starting values.
     */
    public static String _process_globals() throws Exception {
        topicsMap = new Map();
        topicsUsed = new Map();
        baseTopics = new List();
        childTopics = new Map();
        childPaths = new Map();
        topicKeys = new List();
        usedSaved = false;
        topicCodes = new Map();
        topicNames = new Map();
        langColumn = 0;
        isLandscape = false;
        unusedCounter = 0;
        screenWidth = 0;
        screenHeight = 0;
        unusedFlag = false;
        return "";
    }

    /**
     * Starts the three-root scan that reports each file whose name does not start with a dot and
     * whose extension is outside the walk's fixed list; returns at the first pause.
     */
    public static void _readall(BA ba) throws Exception {
        new ResumableSub_ReadAll(null, ba).resume(ba.processBA != null ? ba.processBA : ba, null);
    }

    /**
     * Same three-root scan as _readall, but only names ending in ".pdf" are reported, each with
     * main's PDF icon.
     */
    public static void _readpdf(BA ba) throws Exception {
        new ResumableSub_ReadPDF(null, ba).resume(ba.processBA != null ? ba.processBA : ba, null);
    }

    /**
     * position indexes main._itemids for the video, audio and image branches; the other branches
     * use main._folderpath and main._filename as they are already set.
     */
    public static void _sellistshow(BA ba, int position) throws Exception {
        new ResumableSub_SelListShow(null, ba, position).resume(ba.processBA != null ? ba.processBA : ba, null);
    }

    /**
     * Looks up topicCodes, which maps a first-column value of a topic entry to its name in the
     * current language column.
     */
    public static String _gettopiccode(BA ba, String topic) throws Exception {
        return BA.ObjectToString(topicCodes.Get(topic));
    }

    /**
     * Builds a thumbnail file name: spaces and hyphens are removed, the last extension is cut,
     * remaining dots are removed, and long names are shortened. fileName must contain a dot, or
     * the substring call throws. For example "Summer-Trip Album.v2.jpg" gives "SummerTripAlbumv2",
     * 17 characters, shortened to "SummerTr" plus "lbumv2", then ".png" is added. Names of 9 to 13
     * characters repeat letters because the two pieces overlap: "abcdefghij" gives
     * "abcdefghefghij.png".
     */
    public static String _thumbnailname(BA ba, String fileName) throws Exception {
        String compact = fileName.replace(" ", "").replace("-", "");
        String name = compact.substring(0, compact.lastIndexOf(".")).replace(".", "");
        // keep the first 8 and the last 6 characters of long names
        if (name.length() > 8) {
            int tailStart = name.length() - 6;
            name = name.substring(0, 8) + name.substring(tailStart);
        }
        return name + ".png";
    }

    /**
     * Registers a ';'-separated list of topic paths and marks them used. Each '#'-separated piece
     * of a path is marked "y" in topicsUsed. With deferSave false the map is written to the
     * topicsUsed file at once; ResumableSub_loadTopics passes true and writes the file once after
     * its loop.
     */
    public static String _addtopicpaths(BA ba, String topicPaths, boolean deferSave) throws Exception {
        // topicsUsed is loaded from its file here when it is uninitialized, so this method also
        // works before _initopics has run.
        if (!topicsUsed.IsInitialized()) {
            topicsUsed.Initialize();
            if (File.Exists(starter._rscdir, "topicsUsed")) {
                topicsUsed = File.ReadMap(starter._rscdir, "topicsUsed");
            }
        }
        List paths = Common.ArrayToList(Regex.Split(";", topicPaths));
        int last = paths.getSize() - 1;
        for (int i = 0; i <= last; i++) {
            String path = BA.ObjectToString(paths.Get(i));
            String base = s._cutbefore(ba, path, "\\");
            // Registration runs only when topicsMap has no key made of the base followed by two
            // backslashes, as base keys are written.
            if (!topicsMap.ContainsKey(base + "\\\\")) {
                // Registration also adds the base key to topicsMap, so only the first path seen
                // for a base is registered; later paths under the same base, even with new
                // children, skip _registerpath.
                _registerpath(ba, path, "\\\\");
            }
            List parts = Common.ArrayToList(Regex.Split("#", path));
            int lastPart = parts.getSize() - 1;
            for (int j = 0; j <= lastPart; j++) {
                topicsUsed.Put(parts.Get(j), "y");
            }
        }
        if (!deferSave) {
            // Saving directly clears usedSaved, which makes the next ResumableSub_loadTopics
            // rebuild topicsUsed from the database rather than keep the file's contents.
            usedSaved = false;
            File.WriteMap(starter._rscdir, "topicsUsed", topicsUsed);
        }
        return "";
    }

    /**
     * Looks up topicNames, the reverse of topicCodes: a name in the current language column back
     * to the first-column value of its entry.
     */
    public static String _gettopictitle(BA ba, String code) throws Exception {
        return BA.ObjectToString(topicNames.Get(code));
    }

    /**
     * State machine for _sellistshow. Each resume call runs states until one pauses: a Sleep sets
     * the next state and breaks out, which returns from resume, and the runtime calls resume again
     * later. catchState names the state that handles an exception thrown inside a try region; 0
     * means the exception propagates. Fields with a leading underscore keep the sub's locals
     * across pauses.
     */
    public static class ResumableSub_SelListShow extends BA.ResumableSub {
        String _currentitem = "";
        Map _m = null;
        Map _details = null;
        int _id = 0;
        int _j = 0;
        String _a = "";
        String _descript = "";
        StringBuilderWrapper _content = null;
        long _dur = 0L;
        String _durstr = "";
        tp parent;
        BA _ba;
        int _position;

        /**
         * Callers pass null for parent; the states read only _ba and _position.
         */
        public ResumableSub_SelListShow(tp parent, BA ba, int position) {
            this.parent = parent;
            _ba = ba;
            _position = position;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                break;
                            case 0:
                                {
                                    state = 1;
                                    // Today's date is prepared first because several branches fall
                                    // back to s._todaydate, and the date format is set so that
                                    // DateTime.Date below yields yyyy-MM-dd text.
                                    s._initdatetoday(_ba);
                                    // The shared thumbnail is cleared so an earlier item's image
                                    // is not left in place for types that set none.
                                    main._thumbnail.setObject((Bitmap) Common.Null);
                                    DateTime.setDateFormat("yyyy-MM-dd");
                                    Common.Log("Folder = " + main._folderpath);
                                    Common.Log("File = " + main._filename);
                                    _currentitem = "";
                                    continue;
                                }
                            case 1:
                                {
                                    state = 104;
                                    // File types map to branches as follows: 8 goes to
                                    // s._parsexmlblockaszip, 1 to a text file parsed with
                                    // s._parsemetadata, 2 to video, 3 to audio and 4 to image
                                    // metadata; 5, 6, 7 and any other value end the sub without
                                    // output.
                                    switch (BA.switchObjectToInt(main._filetype, 8, 1, 2, 3, 4, 5, 6, 7)) {
                                        case 0:
                                            state = 3;
                                            continue;
                                        case 1:
                                            state = 17;
                                            continue;
                                        case 2:
                                            state = 37;
                                            continue;
                                        case 3:
                                            state = 51;
                                            continue;
                                        case 4:
                                            state = 87;
                                            continue;
                                        case 5:
                                            state = 99;
                                            continue;
                                        case 6:
                                            state = 101;
                                            continue;
                                        case 7:
                                            state = 103;
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                            case 3:
                                {
                                    state = 4;
                                    // The parse fills s._itemfields; the following states only
                                    // fill gaps, field 1 with "*Text documents" and field 8 with
                                    // today's date.
                                    s._parsexmlblockaszip(_ba, main._folderpath + main._filename);
                                    continue;
                                }
                            case 4:
                                {
                                    state = 9;
                                    if (s._itemfields[1].equals("")) {
                                        state = 6;
                                    }
                                    continue;
                                }
                            case 6:
                                {
                                    state = 9;
                                    s._itemfields[1] = "*Text documents";
                                    continue;
                                }
                            case 9:
                                state = 10;
                                continue;
                            case 10:
                                {
                                    state = 15;
                                    if (s._itemfields[8].equals("")) {
                                        state = 12;
                                    }
                                    continue;
                                }
                            case 12:
                                {
                                    state = 15;
                                    s._itemfields[8] = s._todaydate;
                                    continue;
                                }
                            case 15:
                                state = 104;
                                continue;
                            case 17:
                                {
                                    state = 18;
                                    // The text is read before the try region starts, so a read
                                    // failure is not handled by state 34 and ends the sub with the
                                    // exception.
                                    _currentitem = File.GetText(main._folderpath, main._filename);
                                    continue;
                                }
                            // Entering the try region: with catchState 34, a parse failure logs a
                            // line and continues at 35 instead of stopping the sub.
                            case 18:
                                state = 35;
                                catchState = 34;
                                state = 20;
                                continue;
                            case 20:
                                {
                                    state = 21;
                                    catchState = 34;
                                    s._parsemetadata(_ba, _currentitem, 3);
                                    // The 800 ms pause comes between the parse and the default
                                    // checks; state 105 only forwards to 21 once resume is called
                                    // again.
                                    Common.Sleep(_ba, this, 800);
                                    state = 105;
                                    break;
                                }
                            case 21:
                                {
                                    state = 26;
                                    if (s._itemfields[1].equals("")) {
                                        state = 23;
                                    }
                                    continue;
                                }
                            case 23:
                                {
                                    state = 26;
                                    s._itemfields[1] = "*Text documents";
                                    continue;
                                }
                            case 26:
                                state = 27;
                                continue;
                            case 27:
                                {
                                    state = 32;
                                    if (s._itemfields[8].equals("")) {
                                        state = 29;
                                    }
                                    continue;
                                }
                            case 29:
                                {
                                    state = 32;
                                    s._itemfields[8] = s._todaydate;
                                    continue;
                                }
                            case 32:
                                state = 35;
                                continue;
                            case 34:
                                {
                                    state = 35;
                                    catchState = 0;
                                    // Only field 0 is logged, and any fields the parse set before
                                    // failing are kept.
                                    Common.Log("Error 3 " + s._itemfields[0]);
                                    continue;
                                }
                            case 35:
                                state = 104;
                                catchState = 0;
                                continue;
                            case 37:
                                {
                                    state = 38;
                                    _details = new Map();
                                    _j = 0;
                                    _a = "";
                                    // position indexes the values of main._itemids, which supply
                                    // the media ID queried here; GetValueAt fails when position is
                                    // out of range.
                                    _id = (int) BA.ObjectToNumber(main._itemids.GetValueAt(_position));
                                    _m = main._mediainfo.GetVideoFileInfoByID(true, _id);
                                    continue;
                                }
                            case 38:
                                state = 49;
                                // An empty result map means no metadata, and main then receives a
                                // single "no metadata available" line instead of a details map.
                                if (_m.getSize() > 0) {
                                    state = 40;
                                    continue;
                                }
                                state = 48;
                                continue;
                            case 40:
                                {
                                    state = 41;
                                    main._thumbnail.setObject(main._mediainfo.GetVideoThumbnailByID(_id, true));
                                    _details.Initialize();
                                    // Metadata keys carry an index suffix, always 0 here for the
                                    // single file asked for. The location splits at the last '/':
                                    // "/storage/emulated/0/DCIM/clip.mp4" gives folder
                                    // "/storage/emulated/0/DCIM/", slash included, and name
                                    // "clip.mp4".
                                    _a = BA.ObjectToString(_m.Get("Location" + BA.NumberToString(0)));
                                    _j = _a.lastIndexOf("/") + 1;
                                    main._folderpath = _a.substring(0, _j);
                                    main._filename = _a.substring(_j);
                                    s._itemfields[2] = main._folderpath;
                                    s._itemfields[3] = main._filename;
                                    _a = BA.ObjectToString(_m.Get("DisplayName" + BA.NumberToString(0)));
                                    // DisplayName must contain a dot; the title is everything
                                    // before the last one.
                                    _j = _a.lastIndexOf(".");
                                    s._itemfields[0] = _a.substring(0, _j);
                                    s._itemfields[1] = "*Videos and film clips";
                                    _details.Put("Title", _a.substring(0, _j));
                                    _details.Put("Resolution", _m.Get("Resolution" + BA.NumberToString(0)));
                                    s._itemfields[10] = BA.ObjectToString(_m.Get("Resolution" + BA.NumberToString(0)));
                                    _a = BA.ObjectToString(_m.Get("Size" + BA.NumberToString(0)));
                                    // Bytes become megabytes with at most two decimals and at
                                    // least two integer digits, so 15234567 gives "15.23MB".
                                    _a = Common.NumberFormat(Double.parseDouble(_a) / 1E06, 2, 2) + "MB";
                                    _details.Put("Size", _a);
                                    s._itemfields[24] = _a;
                                    _a = BA.ObjectToString(_m.Get("DateTaken" + BA.NumberToString(0)));
                                    continue;
                                }
                            case 41:
                                state = 46;
                                // An empty DateTaken falls back to the current time, written as a
                                // number string so the same parse below serves both cases.
                                if (_a.equals("")) {
                                    state = 43;
                                }
                                continue;
                            case 43:
                                {
                                    state = 46;
                                    _a = BA.NumberToString(DateTime.getNow());
                                    continue;
                                }
                            case 46:
                                {
                                    state = 49;
                                    // Parsing through double accepts the value in any numeric text
                                    // form, then truncates it to whole milliseconds for
                                    // DateTime.Date.
                                    s._itemfields[8] = DateTime.Date((long) Double.parseDouble(_a));
                                    _details.Put("Date", s._itemfields[8]);
                                    _details.Put("File", _m.Get("Location" + BA.NumberToString(0)));
                                    s._itemfields[33] = BA.ObjectToString(Common.Chr(61448));
                                    // showIma is called immediately while addAlist is queued with
                                    // CallSubDelayed, so the image call has finished before main
                                    // handles the details map.
                                    Common.CallSubNew3(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(), "showIma", main._thumbnail, 2);
                                    Common.CallSubDelayed2(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(), "addAlist", _details);
                                    continue;
                                }
                            case 48:
                                {
                                    state = 49;
                                    Common.CallSubDelayed3(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(), "addAline", "",
                                            "no metadata available");
                                    continue;
                                }
                            case 49:
                                state = 104;
                                continue;
                            case 51:
                                {
                                    state = 52;
                                    _details = new Map();
                                    _j = 0;
                                    _a = "";
                                    _descript = "";
                                    _id = (int) BA.ObjectToNumber(main._itemids.GetValueAt(_position));
                                    // Audio uses the same ID lookup as video; _descript is reset
                                    // so text from an earlier run does not carry over.
                                    _m = main._mediainfo.GetAudioFileInfoByID(true, _id);
                                    continue;
                                }
                            case 52:
                                state = 85;
                                if (_m.getSize() > 0) {
                                    state = 54;
                                    continue;
                                }
                                state = 84;
                                continue;
                            case 54:
                                state = 55;
                                _content = new StringBuilderWrapper();
                                _content.Initialize();
                                _dur = 0L;
                                _durstr = "";
                                continue;
                            case 55:
                                state = 58;
                                // A Duration that is not numeric leaves _durstr empty, so field 24
                                // and the details show just " min.".
                                if (Common.IsNumber(BA.ObjectToString(_m.Get("Duration" + BA.NumberToString(0))))) {
                                    state = 57;
                                }
                                continue;
                            case 57:
                                {
                                    state = 58;
                                    // The whole minutes and the second part of the duration (ms) are
                                    // each padded to two digits. For example, 3 and 45 give "03:45".
                                    _dur = BA.ObjectToLongNumber(_m.Get("Duration" + BA.NumberToString(0)));
                                    String minutes = Common.NumberFormat(_dur / 60000L, 2, 0);
                                    _durstr = minutes + ":" + Common.NumberFormat(DateTime.GetSecond(_dur), 2, 0);
                                    continue;
                                }
                            case 58:
                                {
                                    state = 59;
                                    _details.Initialize();
                                    _a = BA.ObjectToString(_m.Get("Location" + BA.NumberToString(0)));
                                    _j = _a.lastIndexOf("/") + 1;
                                    main._folderpath = _a.substring(0, _j);
                                    main._filename = _a.substring(_j);
                                    _details.Put("Title", _m.Get("Title" + BA.NumberToString(0)));
                                    s._itemfields[0] = BA.ObjectToString(_m.Get("Title" + BA.NumberToString(0)));
                                    s._itemfields[1] = "*Music, Audio";
                                    s._itemfields[33] = BA.ObjectToString(Common.Chr(61441));
                                    s._itemfields[2] = main._folderpath;
                                    s._itemfields[3] = main._filename;
                                    // Field 5 is cleared before the artist check, so an artist
                                    // from an earlier item never remains.
                                    s._itemfields[5] = "";
                                    _a = BA.ObjectToString(_m.Get("Artist" + BA.NumberToString(0)));
                                    continue;
                                }
                            case 59:
                                state = 62;
                                // Two placeholder artist values are treated as no artist. For
                                // those, "Performer" is not set and field 5 stays empty.
                                if (!_a.equals("<unknown>") && !_a.equals("Samsung")) {
                                    state = 61;
                                }
                                continue;
                            case 61:
                                {
                                    state = 62;
                                    _details.Put("Performer", _m.Get("Artist" + BA.NumberToString(0)));
                                    s._itemfields[5] = _a;
                                    continue;
                                }
                            case 62:
                                state = 63;
                                // Album is read even when empty; an empty album adds no Album
                                // entry and leaves _descript empty.
                                _a = BA.ObjectToString(_m.Get("Album" + BA.NumberToString(0)));
                                continue;
                            case 63:
                                state = 72;
                                if (!_a.equals("")) {
                                    state = 65;
                                }
                                continue;
                            case 65:
                                {
                                    state = 66;
                                    _details.Put("Album", _m.Get("Album" + BA.NumberToString(0)));
                                    continue;
                                }
                            case 66:
                                {
                                    state = 71;
                                    // Field 5 is set above only for accepted artists. Otherwise it
                                    // is empty and the description names no artist.
                                    if (!s._itemfields[5].equals("")) {
                                        state = 68;
                                        continue;
                                    }
                                    state = 70;
                                    continue;
                                }
                            case 68:
                                {
                                    state = 71;
                                    _descript = "music by " + s._itemfields[5] + " Album: " + _a;
                                    continue;
                                }
                            case 70:
                                state = 71;
                                _descript = "Album: " + _a;
                                continue;
                            case 71:
                                state = 72;
                                continue;
                            case 72:
                                {
                                    state = 73;
                                    _details.Put("Duration", _durstr + " min.");
                                    s._itemfields[24] = _durstr + " min.";
                                    continue;
                                }
                            case 73:
                                state = 78;
                                // A missing Year key gives null rather than an empty string; in
                                // that case field 8 takes today's date.
                                if (_m.Get("Year" + BA.NumberToString(0)) != null) {
                                    state = 75;
                                    continue;
                                }
                                state = 77;
                                continue;
                            case 75:
                                {
                                    state = 78;
                                    _details.Put("Year", _m.Get("Year" + BA.NumberToString(0)));
                                    s._itemfields[8] = BA.ObjectToString(_m.Get("Year" + BA.NumberToString(0)));
                                    continue;
                                }
                            case 77:
                                {
                                    state = 78;
                                    s._itemfields[8] = s._todaydate;
                                    continue;
                                }
                            case 78:
                                state = 79;
                                _a = BA.ObjectToString(_m.Get("Track" + BA.NumberToString(0)));
                                continue;
                            case 79:
                                state = 82;
                                // Track "0" counts as no track. For artist X, album Y and track 4
                                // the description reads "music by X Album: Y, Track 4"; with no
                                // album it is only ", Track 4".
                                if (!_a.equals("") && !_a.equals("0")) {
                                    state = 81;
                                }
                                continue;
                            case 81:
                                {
                                    state = 82;
                                    _details.Put("Track", _a);
                                    s._itemfields[28] = "track=" + _a;
                                    _descript = _descript + ", Track " + _a;
                                    continue;
                                }
                            case 82:
                                {
                                    state = 85;
                                    _details.Put("File", _m.Get("Location" + BA.NumberToString(0)));
                                    s._itemfields[9] = _descript;
                                    // Audio shows main's fixed audio icon with type 1, whereas
                                    // video and images pass main._thumbnail with type 2.
                                    Common.CallSubNew3(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(), "showIma", main._audioicon, 1);
                                    Common.CallSubDelayed2(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(), "addAlist", _details);
                                    continue;
                                }
                            case 84:
                                {
                                    state = 85;
                                    Common.CallSubDelayed3(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(), "addAline", "",
                                            "no metadata available");
                                    continue;
                                }
                            case 85:
                                state = 104;
                                continue;
                            case 87:
                                {
                                    state = 88;
                                    _details = new Map();
                                    _j = 0;
                                    _id = (int) BA.ObjectToNumber(main._itemids.GetValueAt(_position));
                                    _m = main._mediainfo.GetImageFileInfoByID(true, _id);
                                    // Location is read before the size check but only used when
                                    // the map has entries.
                                    _a = BA.ObjectToString(_m.Get("Location" + BA.NumberToString(0)));
                                    continue;
                                }
                            case 88:
                                state = 97;
                                if (_m.getSize() > 0) {
                                    state = 90;
                                    continue;
                                }
                                state = 96;
                                continue;
                            case 90:
                                {
                                    state = 91;
                                    main._thumbnail.setObject(main._mediainfo.GetImgThumbnailByID(_id, true));
                                    _details.Initialize();
                                    _j = _a.lastIndexOf("/") + 1;
                                    main._folderpath = _a.substring(0, _j);
                                    main._filename = _a.substring(_j);
                                    s._itemfields[2] = main._folderpath;
                                    s._itemfields[3] = main._filename;
                                    // Field 10 first holds the name through its dot, "IMG_01." for
                                    // "IMG_01.jpg", and is later wrapped after the size, e.g.
                                    // "12.51MB (IMG_01.)".
                                    _j = main._filename.lastIndexOf(".");
                                    _a = main._filename.substring(0, _j);
                                    s._itemfields[10] = main._filename.substring(0, _j + 1);
                                    s._itemfields[0] = _a;
                                    _details.Put("Title", _a);
                                    s._itemfields[1] = "*Images";
                                    s._itemfields[33] = BA.ObjectToString(Common.Chr(61502));
                                    // Measures read width x height, e.g. "4000x3000 pixels", and
                                    // go both to field 24 and to the details map.
                                    _a = BA.ObjectToString(_m.Get("Width" + BA.NumberToString(0))) + "x"
                                            + BA.ObjectToString(_m.Get("Height" + BA.NumberToString(0))) + " pixels";
                                    s._itemfields[24] = _a;
                                    _details.Put("Measures", _a);
                                    _a = BA.ObjectToString(_m.Get("Size" + BA.NumberToString(0)));
                                    _a = Common.NumberFormat(Double.parseDouble(_a) / 1E06, 2, 2) + "MB";
                                    _details.Put("Size", _a);
                                    s._itemfields[10] = _a + " (" + s._itemfields[10] + ")";
                                    _a = BA.ObjectToString(_m.Get("DateTaken" + BA.NumberToString(0)));
                                    continue;
                                }
                            case 91:
                                state = 94;
                                // An empty DateTaken is replaced by the current time. Field 8 and
                                // the "Date" entry are then set from it.
                                if (_a.equals("")) {
                                    state = 93;
                                }
                                continue;
                            case 93:
                                {
                                    state = 94;
                                    _a = BA.NumberToString(DateTime.getNow());
                                    continue;
                                }
                            case 94:
                                {
                                    state = 97;
                                    s._itemfields[8] = DateTime.Date((long) Double.parseDouble(_a));
                                    _details.Put("Date", s._itemfields[8]);
                                    // Unlike video and audio, the File entry for images holds only
                                    // the name after the last '/'.
                                    _details.Put("File",
                                            s._substringafterlast(_ba,
                                            BA.ObjectToString(_m.Get("Location" + BA.NumberToString(0))), "/"));
                                    // The show and list calls for images run in state 106 after
                                    // this zero-length sleep resumes the sub; state 97 then leads
                                    // to the end.
                                    Common.Sleep(_ba, this, 0);
                                    state = 106;
                                    break;
                                }
                            case 96:
                                {
                                    state = 97;
                                    Common.CallSubDelayed3(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(), "addAline", "",
                                            "no metadata available");
                                    continue;
                                }
                            case 97:
                                state = 104;
                                continue;
                            case 99:
                                state = 104;
                                continue;
                            case 101:
                                state = 104;
                                continue;
                            case 103:
                                state = 104;
                                continue;
                            case 104:
                                state = -1;
                                continue;
                            case 105:
                                state = 21;
                                continue;
                            case 106:
                                {
                                    state = 97;
                                    Common.CallSubNew3(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(), "showIma", main._thumbnail, 2);
                                    Common.CallSubDelayed2(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(), "addAlist", _details);
                                    continue;
                                }
                            default:
                                continue;
                        }
                        return;
                    }
                } catch (Exception e) {
                    // An exception inside a try region jumps to catchState, records the exception
                    // and loops back into the state machine; outside any region it propagates to
                    // the caller of resume.
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    (_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
                }
            }
        }
    }

    /**
     * State machine for _readpdf: a counted loop over three root folders with _i from 0 to limit6
     * in steps of step6, waiting for each _getfiles walk to raise "complete" before the next one
     * starts.
     */
    public static class ResumableSub_ReadPDF extends BA.ResumableSub {
        int limit6;
        int step6;
        Map _m = null;
        int _i = 0;
        tp parent;
        BA _ba;

        public ResumableSub_ReadPDF(tp parent, BA ba) {
            this.parent = parent;
            _ba = ba;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        break;
                    case 0:
                        {
                            state = 1;
                            _m = new Map();
                            _m.Initialize();
                            // Roots are keyed 0 to 2 and read back by position with GetValueAt;
                            // the last root is a parent folder of the first two.
                            _m.Put(0, "/storage/emulated/0/Download/");
                            _m.Put(1, "/storage/emulated/0/Documents/");
                            _m.Put(2, "/storage");
                            continue;
                        }
                    case 1:
                        state = 4;
                        step6 = 1;
                        limit6 = 2;
                        _i = 0;
                        state = 5;
                        continue;
                    case 3:
                        state = 6;
                        // Each folder walk is waited for, so the three walks run one after another
                        // and do not overwrite each other's folder and file globals.
                        Common.WaitFor("complete", _ba, this,
                                tp._getfiles(_ba, BA.ObjectToString(_m.GetValueAt(_i)), ".pdf"));
                        // State 7 is where resume continues after "complete"; it passes to 6,
                        // which advances _i.
                        state = 7;
                        break;
                    case 4:
                        state = -1;
                        continue;
                    case 5:
                        state = 4;
                        // The loop test works for either step sign; with step 1 and limit 2 it
                        // runs for _i = 0, 1 and 2, then ends at state 4.
                        if (step6 > 0 && _i <= limit6 || step6 < 0 && _i >= limit6) {
                            state = 3;
                        }
                        continue;
                    case 6:
                        state = 5;
                        _i = _i + 0 + step6;
                        continue;
                    case 7:
                        state = 6;
                        continue;
                    default:
                        continue;
                }
                return;
            }
        }
    }

    /**
     * Same three-root loop as ResumableSub_ReadPDF, but it passes an empty ending, so _getfiles
     * reports files whose extension is outside its fixed list rather than PDFs.
     */
    public static class ResumableSub_ReadAll extends BA.ResumableSub {
        int limit6;
        int step6;
        Map _m = null;
        int _i = 0;
        tp parent;
        BA _ba;

        public ResumableSub_ReadAll(tp parent, BA ba) {
            this.parent = parent;
            _ba = ba;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        break;
                    case 0:
                        {
                            state = 1;
                            _m = new Map();
                            _m.Initialize();
                            _m.Put(0, "/storage/emulated/0/Download/");
                            _m.Put(1, "/storage/emulated/0/Documents/");
                            _m.Put(2, "/storage");
                            continue;
                        }
                    case 1:
                        state = 4;
                        step6 = 1;
                        limit6 = 2;
                        _i = 0;
                        state = 5;
                        continue;
                    case 3:
                        state = 6;
                        // The WaitFor target is the sub object _getfiles returns, so only that
                        // walk's completion resumes this loop.
                        Common.WaitFor("complete", _ba, this,
                                tp._getfiles(_ba, BA.ObjectToString(_m.GetValueAt(_i)), ""));
                        state = 7;
                        break;
                    case 4:
                        state = -1;
                        continue;
                    case 5:
                        state = 4;
                        if (step6 > 0 && _i <= limit6 || step6 < 0 && _i >= limit6) {
                            state = 3;
                        }
                        continue;
                    case 6:
                        state = 5;
                        _i = _i + 0 + step6;
                        continue;
                    case 7:
                        state = 6;
                        continue;
                    default:
                        continue;
                }
                return;
            }
        }
    }

    /**
     * State machine for _loadtopics in guarded phases: load and index topicsMap, rebuild
     * topicsUsed from the database while usedSaved is false, clear baseTopics, build the code and
     * name lookups with the base list, and sort that list by display name. Each phase has its own
     * catchState, so a failure logs or is dropped and the next phase still runs. Counted loops use
     * step and limit pairs with the shared _i, which each loop resets before use.
     */
    public static class ResumableSub_loadTopics extends BA.ResumableSub {
        BA.IterableList group25;
        int groupLen25;
        int index25;
        int limit29;
        int limit44;
        int limit65;
        int limit92;
        int limit97;
        int step29;
        int step44;
        int step65;
        int step92;
        int step97;
        int _j = 0;
        int _k = 0;
        String _b = "";
        String _c = "";
        String[] _d = null;
        String _key = "";
        int _i = 0;
        String _query = "";
        String[] _a = null;
        boolean _isbase = false;
        List _translated = null;
        tp parent;
        BA _ba;

        public ResumableSub_loadTopics(tp parent, BA ba) {
            this.parent = parent;
            _ba = ba;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                break;
                            case 0:
                                state = 1;
                                // _initopics runs its own sub and this one does not wait for it;
                                // in its fallback branch topicsMap may still be empty when the
                                // checks below run.
                                tp._initopics(_ba);
                                continue;
                            case 1:
                                state = 35;
                                catchState = 34;
                                state = 3;
                                continue;
                            case 3:
                                state = 4;
                                catchState = 34;
                                continue;
                            case 4:
                                {
                                    state = 21;
                                    // An existing topicsMap file is read directly, and only in
                                    // that case is the topicsUsed file read as well.
                                    if (File.Exists(starter._rscdir, "topicsMap")) {
                                        state = 6;
                                        continue;
                                    }
                                    state = 14;
                                    continue;
                                }
                            case 6:
                                {
                                    state = 7;
                                    tp.topicsMap = File.ReadMap(starter._rscdir, "topicsMap");
                                    continue;
                                }
                            case 7:
                                {
                                    state = 12;
                                    if (File.Exists(starter._rscdir, "topicsUsed")) {
                                        state = 9;
                                    }
                                    continue;
                                }
                            case 9:
                                {
                                    state = 12;
                                    tp.topicsUsed = File.ReadMap(starter._rscdir, "topicsUsed");
                                    continue;
                                }
                            case 12:
                                state = 21;
                                continue;
                            case 14:
                                state = 15;
                                continue;
                            case 15:
                                state = 20;
                                catchState = 19;
                                state = 17;
                                continue;
                            case 17:
                                {
                                    state = 20;
                                    catchState = 19;
                                    s._showtoast(_ba, "loading basic topics list");
                                    // When the resource folder has no topicsMap, the bundled asset
                                    // copy seeds it; s._linebreak is also set to a carriage return
                                    // on this path.
                                    s._linebreak = BA.ObjectToString(Common.Chr(13));
                                    File.Copy(File.getDirAssets(), "topicsMap", starter._rscdir, "topicsMap");
                                    continue;
                                }
                            case 19:
                                state = 20;
                                catchState = 34;
                                // A failed copy is only logged; state 21 then finds no file and
                                // skips the indexing phase.
                                Common.Log(BA.ObjectToString(Common.LastException(_ba)));
                                continue;
                            case 20:
                                state = 21;
                                catchState = 34;
                                continue;
                            case 21:
                                {
                                    state = 32;
                                    if (File.Exists(starter._rscdir, "topicsMap")) {
                                        state = 23;
                                    }
                                    continue;
                                }
                            case 23:
                                {
                                    state = 24;
                                    // topicsMap is read again here so the indexing also covers a
                                    // freshly copied file.
                                    tp.topicsMap = File.ReadMap(starter._rscdir, "topicsMap");
                                    // When the file exists this 300 ms sleep is the sub's first
                                    // pause, so _loadtopics returns here; the old indexes are
                                    // cleared only in state 96 after it.
                                    Common.Sleep(_ba, this, 300);
                                    state = 96;
                                    break;
                                }
                            case 24:
                                {
                                    state = 27;
                                    group25 = tp.topicsMap.Keys();
                                    index25 = 0;
                                    groupLen25 = group25.getSize();
                                    state = 97;
                                    continue;
                                }
                            case 26:
                                {
                                    state = 98;
                                    // Backslashes are replaced by Chr(31), which is lower than
                                    // every printable character, so after sorting a base key comes
                                    // before its children and a child key before its
                                    // grandchildren.
                                    tp.topicKeys.Add(_key.replace("\\", BA.ObjectToString(Common.Chr(31))));
                                    continue;
                                }
                            case 27:
                                {
                                    state = 28;
                                    // The order matters: _registerpath's two-part case replaces
                                    // the childPaths value, so each child has to be registered
                                    // before its grandchildren are appended.
                                    tp.topicKeys.Sort(true);
                                    continue;
                                }
                            case 28:
                                {
                                    state = 31;
                                    step29 = 1;
                                    limit29 = tp.topicKeys.getSize() - 1;
                                    _i = 0;
                                    state = 99;
                                    continue;
                                }
                            case 30:
                                {
                                    state = 100;
                                    // With Chr(31) as separator, _registerpath builds only
                                    // childTopics, childPaths and the "n" base markers in
                                    // topicsUsed and leaves topicsMap untouched; those markers are
                                    // cleared again if state 40 rebuilds topicsUsed.
                                    tp._registerpath(_ba, BA.ObjectToString(tp.topicKeys.Get(_i)),
                                            BA.ObjectToString(Common.Chr(31)));
                                    continue;
                                }
                            case 31:
                                state = 32;
                                continue;
                            case 32:
                                state = 35;
                                continue;
                            case 34:
                                state = 35;
                                catchState = 0;
                                Common.Log(BA.ObjectToString(Common.LastException(_ba)));
                                continue;
                            case 35:
                                state = 58;
                                catchState = 0;
                                catchState = 57;
                                state = 37;
                                continue;
                            case 37:
                                state = 38;
                                catchState = 57;
                                continue;
                            case 38:
                                {
                                    state = 55;
                                    // usedSaved is set true only after a rebuild is saved in state
                                    // 54, and is cleared when topicsMap is first initialized or
                                    // when _addtopicpaths saves directly; while it is true, the
                                    // topicsUsed read from file is kept.
                                    if (!tp.usedSaved) {
                                        state = 40;
                                    }
                                    continue;
                                }
                            case 40:
                                {
                                    state = 41;
                                    tp.topicsUsed.Clear();
                                    _query = "SELECT topics FROM Stock";
                                    // Only the topics column of Stock is loaded, and each row
                                    // comes back as a string array, so _a[0] is that column.
                                    dbutils._allrows = dbutils._executememorytable(_ba, starter.database, _query,
                                            (String[]) Common.Null, 0);
                                    _a = new String[0];
                                    Arrays.fill(_a, "");
                                    _j = 0;
                                    _k = 0;
                                    continue;
                                }
                            case 41:
                                {
                                    state = 54;
                                    step44 = 1;
                                    limit44 = dbutils._allrows.getSize() - 1;
                                    _i = 0;
                                    state = 101;
                                    continue;
                                }
                            case 43:
                                state = 44;
                                continue;
                            case 44:
                                state = 53;
                                // Each row has its own try: a failing row is dropped silently
                                // through state 52 and the loop goes on with the next row.
                                catchState = 52;
                                state = 46;
                                continue;
                            case 46:
                                {
                                    state = 47;
                                    catchState = 52;
                                    _a = (String[]) dbutils._allrows.Get(_i);
                                    continue;
                                }
                            case 47:
                                state = 50;
                                if (!_a[0].equals("")) {
                                    state = 49;
                                }
                                continue;
                            case 49:
                                {
                                    state = 50;
                                    // deferSave is true so the file is written once in state 54
                                    // rather than once per row.
                                    tp._addtopicpaths(_ba, _a[0], true);
                                    continue;
                                }
                            case 50:
                                state = 53;
                                continue;
                            case 52:
                                state = 53;
                                catchState = 57;
                                continue;
                            case 53:
                                state = 102;
                                catchState = 57;
                                continue;
                            case 54:
                                {
                                    state = 55;
                                    File.WriteMap(starter._rscdir, "topicsUsed", tp.topicsUsed);
                                    tp.usedSaved = true;
                                    continue;
                                }
                            case 55:
                                state = 58;
                                continue;
                            case 57:
                                state = 58;
                                catchState = 0;
                                // A failure in the query or the save lands here; usedSaved stays
                                // false, so the rebuild is tried again on the next load.
                                Common.Log("USED TOPICS FAILED");
                                continue;
                            case 58:
                                state = 63;
                                catchState = 0;
                                catchState = 62;
                                state = 60;
                                continue;
                            case 60:
                                {
                                    state = 63;
                                    catchState = 62;
                                    // A failure while clearing is dropped through state 62 and the
                                    // language setup still runs.
                                    tp.baseTopics.Clear();
                                    continue;
                                }
                            case 62:
                                state = 63;
                                catchState = 0;
                                continue;
                            case 63:
                                {
                                    state = 64;
                                    catchState = 0;
                                    // langColumn is set before the loop so every entry is read
                                    // with the same column.
                                    tp._setlanguage(_ba);
                                    _isbase = false;
                                    continue;
                                }
                            case 64:
                                {
                                    state = 82;
                                    step65 = 1;
                                    limit65 = tp.topicsMap.getSize() - 1;
                                    _i = 0;
                                    state = 103;
                                    continue;
                                }
                            case 66:
                                {
                                    state = 67;
                                    _b = BA.ObjectToString(tp.topicsMap.GetKeyAt(_i));
                                    continue;
                                }
                            case 67:
                                state = 72;
                                // Base keys end in two backslashes; with those stripped, the key
                                // is added to baseTopics, while child and grandchild entries only
                                // feed the lookups.
                                if (_b.endsWith("\\\\")) {
                                    state = 69;
                                    continue;
                                }
                                state = 71;
                                continue;
                            case 69:
                                state = 72;
                                _b = _b.substring(0, _b.length() - 2);
                                _isbase = true;
                                continue;
                            case 71:
                                state = 72;
                                _isbase = false;
                                continue;
                            case 72:
                                {
                                    state = 73;
                                    _c = BA.ObjectToString(tp.topicsMap.GetValueAt(_i));
                                    // Each topicsMap value is a tab-separated row: column 0 is the
                                    // lookup key and column langColumn the name for the current
                                    // language.
                                    _d = Regex.Split(BA.ObjectToString(Common.Chr(9)), BA.ObjectToString(tp.topicsMap.GetValueAt(_i)));
                                    continue;
                                }
                            case 73:
                                state = 76;
                                if (_isbase) {
                                    state = 75;
                                }
                                continue;
                            case 75:
                                {
                                    state = 76;
                                    tp.baseTopics.Add(_b);
                                    continue;
                                }
                            case 76:
                                state = 81;
                                catchState = 80;
                                state = 78;
                                continue;
                            case 78:
                                {
                                    state = 81;
                                    catchState = 80;
                                    // If two entries share a name in the language column,
                                    // topicNames keeps the column-0 value of the later entry.
                                    tp.topicCodes.Put(_d[0], _d[tp.langColumn]);
                                    tp.topicNames.Put(_d[tp.langColumn], _d[0]);
                                    continue;
                                }
                            case 80:
                                {
                                    // language column missing: this entry falls back to the first
                                    // column, and langColumn stays for the remaining entries.
                                    state = 81;
                                    catchState = 0;
                                    tp.topicCodes.Put(_d[0], _d[0]);
                                    tp.topicNames.Put(_d[0], _d[0]);
                                    continue;
                                }
                            case 81:
                                state = 104;
                                catchState = 0;
                                continue;
                            case 82:
                                {
                                    state = 95;
                                    // For English the base topics are sorted as they stand. For
                                    // other languages each is looked up in topicCodes, the names
                                    // are sorted case-insensitively and mapped back through
                                    // topicNames. For example, bases B1 named "Zeta" and B2 named
                                    // "Alpha" come out as B2, B1, provided each base key equals
                                    // its column 0.
                                    if (s._uilanguage.equals("en")) {
                                        state = 84;
                                        continue;
                                    }
                                    state = 86;
                                    continue;
                                }
                            case 84:
                                {
                                    state = 95;
                                    tp.baseTopics.SortCaseInsensitive(true);
                                    continue;
                                }
                            case 86:
                                state = 87;
                                _translated = new List();
                                _translated.Initialize();
                                continue;
                            case 87:
                                {
                                    state = 90;
                                    step92 = 1;
                                    limit92 = tp.baseTopics.getSize() - 1;
                                    _i = 0;
                                    state = 105;
                                    continue;
                                }
                            case 89:
                                {
                                    state = 106;
                                    _translated.Add(tp._gettopiccode(_ba, BA.ObjectToString(tp.baseTopics.Get(_i))));
                                    continue;
                                }
                            case 90:
                                {
                                    state = 91;
                                    _translated.SortCaseInsensitive(true);
                                    // baseTopics is emptied only after the sorted list has been
                                    // built from it.
                                    tp.baseTopics.Clear();
                                    continue;
                                }
                            case 91:
                                state = 94;
                                step97 = 1;
                                limit97 = _translated.getSize() - 1;
                                _i = 0;
                                state = 107;
                                continue;
                            case 93:
                                {
                                    state = 108;
                                    tp.baseTopics.Add(tp._gettopictitle(_ba, BA.ObjectToString(_translated.Get(_i))));
                                    continue;
                                }
                            case 94:
                                state = 95;
                                continue;
                            case 95:
                                {
                                    state = -1;
                                    // The entry for s._getstring index 2 is inserted after all
                                    // sorting, so it always stays first.
                                    tp.baseTopics.InsertAt(0, s._getstring(_ba, 2));
                                    continue;
                                }
                            case 96:
                                {
                                    state = 24;
                                    _j = 0;
                                    _k = 0;
                                    _b = "";
                                    _c = "";
                                    // Locals and every derived index are reset before the rebuild
                                    // so entries from an earlier topicsMap do not survive;
                                    // topicsUsed is not cleared here.
                                    _d = new String[0];
                                    Arrays.fill(_d, "");
                                    tp.topicKeys.Clear();
                                    tp.childTopics.Clear();
                                    tp.childPaths.Clear();
                                    tp.topicCodes.Clear();
                                    tp.topicNames.Clear();
                                    continue;
                                }
                            case 97:
                                state = 27;
                                // Keys are read from the IterableList taken in state 24, one per
                                // pass, until index25 reaches the count.
                                if (index25 < groupLen25) {
                                    state = 26;
                                    _key = BA.ObjectToString(group25.Get(index25));
                                }
                                continue;
                            case 98:
                                state = 97;
                                index25++;
                                continue;
                            case 99:
                                state = 31;
                                if (step29 > 0 && _i <= limit29 || step29 < 0 && _i >= limit29) {
                                    state = 30;
                                }
                                continue;
                            case 100:
                                state = 99;
                                _i = _i + 0 + step29;
                                continue;
                            case 101:
                                state = 54;
                                if (step44 > 0 && _i <= limit44 || step44 < 0 && _i >= limit44) {
                                    state = 43;
                                }
                                continue;
                            case 102:
                                state = 101;
                                _i = _i + 0 + step44;
                                continue;
                            case 103:
                                state = 82;
                                if (step65 > 0 && _i <= limit65 || step65 < 0 && _i >= limit65) {
                                    state = 66;
                                }
                                continue;
                            case 104:
                                state = 103;
                                _i = _i + 0 + step65;
                                continue;
                            case 105:
                                state = 90;
                                if (step92 > 0 && _i <= limit92 || step92 < 0 && _i >= limit92) {
                                    state = 89;
                                }
                                continue;
                            case 106:
                                state = 105;
                                _i = _i + 0 + step92;
                                continue;
                            case 107:
                                state = 94;
                                if (step97 > 0 && _i <= limit97 || step97 < 0 && _i >= limit97) {
                                    state = 93;
                                }
                                continue;
                            case 108:
                                state = 107;
                                _i = _i + 0 + step97;
                                continue;
                            default:
                                continue;
                        }
                        return;
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    (_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
                }
            }
        }
    }

    /**
     * State machine for _initopics: initializes each shared collection that is not yet initialized
     * and loads topicsMap and topicsUsed from the resource folder when their files exist.
     * Collections already initialized keep their contents, so repeated calls change nothing.
     */
    public static class ResumableSub_iniTopics extends BA.ResumableSub {
        tp parent;
        BA _ba;

        public ResumableSub_iniTopics(tp parent, BA ba) {
            this.parent = parent;
            _ba = ba;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        break;
                    case 0:
                        state = 1;
                        continue;
                    case 1:
                        {
                            state = 10;
                            if (!tp.topicsMap.IsInitialized()) {
                                state = 3;
                            }
                            continue;
                        }
                    case 3:
                        {
                            state = 4;
                            // usedSaved is cleared whenever topicsMap is first set up, so the next
                            // load rebuilds topicsUsed from the database.
                            tp.usedSaved = false;
                            tp.topicsMap.Initialize();
                            continue;
                        }
                    case 4:
                        {
                            state = 9;
                            if (File.Exists(starter._rscdir, "topicsMap")) {
                                state = 6;
                                continue;
                            }
                            // With no file and main._fallbacksearch set, starter's BasicMap is
                            // queued and the sub sleeps 200 ms; this sub does not read the file
                            // again after the pause. With the flag off, topicsMap simply stays
                            // empty.
                            if (main._fallbacksearch) {
                                state = 8;
                            }
                            continue;
                        }
                    case 6:
                        {
                            state = 9;
                            tp.topicsMap = File.ReadMap(starter._rscdir, "topicsMap");
                            continue;
                        }
                    case 8:
                        {
                            state = 9;
                            Common.CallSubDelayed(_ba.processBA == null ? _ba : _ba.processBA, starter.getObject(), "BasicMap");
                            Common.Sleep(_ba, this, 200);
                            // State 45 only forwards to 9, so after the pause the sub carries on
                            // with topicsUsed.
                            state = 45;
                            break;
                        }
                    case 9:
                        state = 10;
                        continue;
                    case 10:
                        {
                            state = 17;
                            if (!tp.topicsUsed.IsInitialized()) {
                                state = 12;
                            }
                            continue;
                        }
                    case 12:
                        {
                            state = 13;
                            tp.topicsUsed.Initialize();
                            continue;
                        }
                    case 13:
                        {
                            state = 16;
                            if (File.Exists(starter._rscdir, "topicsUsed")) {
                                state = 15;
                            }
                            continue;
                        }
                    case 15:
                        {
                            state = 16;
                            tp.topicsUsed = File.ReadMap(starter._rscdir, "topicsUsed");
                            continue;
                        }
                    case 16:
                        state = 17;
                        continue;
                    case 17:
                        {
                            state = 22;
                            if (!tp.topicKeys.IsInitialized()) {
                                state = 19;
                            }
                            continue;
                        }
                    case 19:
                        {
                            state = 22;
                            tp.topicKeys.Initialize();
                            continue;
                        }
                    case 22:
                        state = 23;
                        continue;
                    case 23:
                        {
                            state = 28;
                            if (!tp.baseTopics.IsInitialized()) {
                                state = 25;
                            }
                            continue;
                        }
                    case 25:
                        {
                            state = 28;
                            tp.baseTopics.Initialize();
                            continue;
                        }
                    case 28:
                        state = 29;
                        continue;
                    case 29:
                        {
                            state = 34;
                            if (!tp.childTopics.IsInitialized()) {
                                state = 31;
                            }
                            continue;
                        }
                    case 31:
                        {
                            state = 34;
                            tp.childTopics.Initialize();
                            continue;
                        }
                    case 34:
                        state = 35;
                        continue;
                    case 35:
                        {
                            state = 40;
                            if (!tp.childPaths.IsInitialized()) {
                                state = 37;
                            }
                            continue;
                        }
                    case 37:
                        {
                            state = 40;
                            tp.childPaths.Initialize();
                            continue;
                        }
                    case 40:
                        state = 41;
                        continue;
                    case 41:
                        {
                            state = 44;
                            // topicNames is initialized together with topicCodes and is gated only
                            // on topicCodes, so the two are set up as a pair.
                            if (!tp.topicCodes.IsInitialized()) {
                                state = 43;
                            }
                            continue;
                        }
                    case 43:
                        {
                            state = 44;
                            tp.topicCodes.Initialize();
                            tp.topicNames.Initialize();
                            continue;
                        }
                    case 44:
                        state = -1;
                        continue;
                    case 45:
                        state = 9;
                        continue;
                    default:
                        continue;
                }
                return;
            }
        }
    }

    /**
     * State machine for _getfiles: a breadth-first walk that keeps a queue of folders in _folders,
     * starting with _fldr. Each folder is listed inside a try, subfolders are appended to the
     * queue, and matching files are passed to main one at a time with a pause after each. When the
     * queue is empty it returns through ReturnFromResumableSub, which raises "complete" for the
     * waiting caller.
     */
    public static class ResumableSub_getFiles extends BA.ResumableSub {
        BA.IterableList group15;
        int groupLen15;
        int index15;
        List _folders = null;
        String _a = "";
        String _b = "";
        int _z = 0;
        int _j = 0;
        List _entries = null;
        String _x = "";
        CanvasWrapper.BitmapWrapper _bmp = null;
        tp parent;
        BA _ba;
        String _fldr;
        String _ending;

        public ResumableSub_getFiles(tp parent, BA ba, String fldr, String ending) {
            this.parent = parent;
            _ba = ba;
            _fldr = fldr;
            _ending = ending;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                break;
                            case 0:
                                state = 1;
                                _folders = new List();
                                // Extension list for the general branch; matching against it is a
                                // substring search in this one string.
                                _a = "jpg,png,gif,pdf,mp3,mp4,mov";
                                _b = "";
                                _z = 300;
                                _j = -1;
                                _folders.Initialize();
                                _folders.Add(_fldr);
                                continue;
                            case 1:
                                state = 47;
                                if (_folders.getSize() > 0) {
                                    state = 3;
                                }
                                continue;
                            case 3:
                                state = 4;
                                _fldr = BA.ObjectToString(_folders.Get(0));
                                // The first queued folder is taken and removed, so folders are
                                // visited in the order found; the zero-length sleep yields to the
                                // message loop before each listing.
                                _folders.RemoveAt(0);
                                Common.Sleep(_ba, this, 0);
                                state = 48;
                                break;
                            case 4:
                                state = 46;
                                catchState = 45;
                                state = 6;
                                continue;
                            case 6:
                                {
                                    state = 7;
                                    catchState = 45;
                                    // A folder that cannot be listed throws into state 45, which
                                    // drops it and moves on to the next queued folder.
                                    _entries = File.ListFiles(_fldr);
                                    continue;
                                }
                            case 7:
                                state = 43;
                                // ListFiles can return an uninitialized list; such a folder is
                                // skipped like an empty one.
                                if (_entries.IsInitialized()) {
                                    state = 9;
                                }
                                continue;
                            case 9:
                                state = 10;
                                continue;
                            case 10:
                                state = 42;
                                group15 = _entries;
                                index15 = 0;
                                groupLen15 = group15.getSize();
                                state = 49;
                                continue;
                            case 12:
                                state = 13;
                                continue;
                            case 13:
                                {
                                    state = 41;
                                    // Subfolders are queued with File.Combine, so they are walked
                                    // only after the current folder's remaining entries and the
                                    // folders queued before them.
                                    if (File.IsDirectory(_fldr, _x)) {
                                        state = 15;
                                        continue;
                                    }
                                    state = 17;
                                    continue;
                                }
                            case 15:
                                {
                                    state = 41;
                                    _folders.Add(File.Combine(_fldr, _x));
                                    continue;
                                }
                            case 17:
                                state = 18;
                                continue;
                            case 18:
                                state = 40;
                                // With ending ".pdf" only names ending in ".pdf" are reported and
                                // everything else is ignored; any other ending, "" included, goes
                                // to the general branch.
                                if (_ending.equals(".pdf") && _x.endsWith(".pdf")) {
                                    state = 20;
                                    continue;
                                }
                                if (!_ending.equals(".pdf")) {
                                    state = 22;
                                }
                                continue;
                            case 20:
                                {
                                    state = 40;
                                    _bmp = new CanvasWrapper.BitmapWrapper();
                                    _j = 0;
                                    // The folder and name travel through main's globals and the
                                    // only argument is the icon; the 100 ms sleep comes before the
                                    // next entry can overwrite them.
                                    main._folderpath = _fldr + "/";
                                    main._filename = _x;
                                    Common.CallSubDelayed2(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(), "addAfile", main._pdficon);
                                    Common.Sleep(_ba, this, 100);
                                    state = 51;
                                    break;
                                }
                            case 22:
                                state = 23;
                                continue;
                            case 23:
                                state = 39;
                                // Names starting with a dot are skipped in the general branch.
                                if (!_x.startsWith(".")) {
                                    state = 25;
                                }
                                continue;
                            case 25:
                                state = 26;
                                // The extension is the text after the last dot, or the whole name
                                // when it has no dot.
                                _z = _x.lastIndexOf(".");
                                _b = _x.substring(_z + 1);
                                continue;
                            case 26:
                                state = 38;
                                // Only names whose extension is not found in _a are reported.
                                // Because this is a substring search, "notes.txt" is reported,
                                // "photo.jpg" is not, "README" is reported, and "a.pd" is not,
                                // since "pd" occurs in "pdf".
                                if (_a.indexOf(_b) == -1) {
                                    state = 28;
                                }
                                continue;
                            case 28:
                                state = 29;
                                continue;
                            case 29:
                                state = 34;
                                // A slash is added only when missing, so main._folderpath ends in
                                // '/' on this branch.
                                if (!_fldr.endsWith("/")) {
                                    state = 31;
                                    continue;
                                }
                                state = 33;
                                continue;
                            case 31:
                                {
                                    state = 34;
                                    main._folderpath = _fldr + "/";
                                    continue;
                                }
                            case 33:
                                {
                                    state = 34;
                                    main._folderpath = _fldr;
                                    continue;
                                }
                            case 34:
                                {
                                    state = 37;
                                    // Folders whose path contains a fixed package-name fragment
                                    // after the first character are left out; indexOf below 1
                                    // means the fragment is absent or at the very start.
                                    if (main._folderpath.indexOf("com.google.android.apps") < 1) {
                                        state = 36;
                                    }
                                    continue;
                                }
                            case 36:
                                {
                                    state = 37;
                                    main._filename = _x;
                                    Common.CallSubDelayed2(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(), "addAfile", main._fileicon);
                                    // Each reported file in this branch waits 400 ms, longer than
                                    // the 100 ms of the PDF branch.
                                    Common.Sleep(_ba, this, 400);
                                    state = 52;
                                    break;
                                }
                            case 37:
                                state = 38;
                                continue;
                            case 38:
                                state = 39;
                                continue;
                            case 39:
                                state = 40;
                                continue;
                            case 40:
                                state = 41;
                                continue;
                            case 41:
                                state = 50;
                                continue;
                            case 42:
                                state = 43;
                                continue;
                            case 43:
                                state = 46;
                                continue;
                            case 45:
                                state = 46;
                                catchState = 0;
                                continue;
                            case 46:
                                state = 1;
                                catchState = 0;
                                continue;
                            case 47:
                                state = -1;
                                // The walk ends only here, and this is the single place where
                                // "complete" is raised.
                                Common.ReturnFromResumableSub(this, null);
                                continue;
                            case 48:
                                state = 4;
                                continue;
                            case 49:
                                state = 42;
                                if (index15 < groupLen15) {
                                    state = 12;
                                    _x = BA.ObjectToString(group15.Get(index15));
                                }
                                continue;
                            case 50:
                                state = 49;
                                index15++;
                                continue;
                            case 51:
                                state = 40;
                                continue;
                            case 52:
                                state = 37;
                                continue;
                            default:
                                continue;
                        }
                        return;
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    (_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
                }
            }
        }
    }
}
