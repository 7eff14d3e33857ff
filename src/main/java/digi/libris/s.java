/*
 * Holds the process-wide state and helper routines that the other modules call. It turns item
 * metadata (XMP/RDF packets, "MetaObject=" key=value blocks, .dmeta archives, epub .opf files)
 * into the 35-slot _itemfields array. It then stores items through dbutils and queues downloads as
 * "source#target folder#file name" strings in elxfview._entries. It also loads preferences and
 * interface strings, builds and parses translate queries, opens files with a matching Android
 * intent or view, and shows toasts. Results mostly travel through the static fields, not return
 * values, which are nearly always "". _process_globals must run first and _initconstants before
 * any parsing, because _striptokens, _dckeys and the other key arrays stay empty until
 * _initconstants fills them.
 */
package digi.libris;

import android.content.Intent;
import android.os.Build;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.reflection.Reflection;
import anywheresoftware.b4a.keywords.B4AApplication;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.constants.Gravity;
import anywheresoftware.b4a.keywords.constants.TypefaceWrapper;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.RuntimePermissions;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.PackageManagerWrapper;
import anywheresoftware.b4a.samples.httputils2.httputils2service;
import anywheresoftware.b4j.object.JavaObject;

import com.AB.ABZipUnzip.ABZipUnzip;

import java.util.Arrays;

/**
 * Every member that callers use is static, and getObject throws, so other modules reach this one
 * only through its static methods and fields. All callers share the single copy of the state
 * declared below.
 */
public class s {
    private static s mostCurrent = new s();
    /**
     * Item being built or shown: 35 slots in the order of _dckeys (0 title, 1 topics, 2 path, 3
     * file name, 4 thumbnail, 8 date, 13 language, 15 relation, 18 type, 26 images, 29 provider,
     * 30 attachments, 33 icon glyph). Several values in one slot are joined by ";".
     * _resetitemfields swaps in a new array, so a reference taken earlier keeps the old values.
     */
    public static String[] _itemfields = null;
    /**
     * Field names by slot index, filled by _initconstants. They build "dc:" tag names in
     * _parsexmlblockaszip and serve as display labels for main.addAline; the trailing extra ""
     * entry leaves indexes 0 to 34 aligned with _itemfields.
     */
    public static String[] _dckeys = null;
    /**
     * Ten slots, of which _initconstants sets 0, 2 and 4. Slot 0 prefixes the provider value of
     * new list items, and the folder of slot 4 becomes _basepath for list downloads; the rest stay
     * "".
     */
    public static String[] _demosources = null;
    public static String[] _providerkeys = null;
    public static String[] _extrafields = null;
    public static String[] _tockeys = null;
    public static String[] _topiclevels = null;
    /**
     * Preferences mirrored to prefs.log in starter._rscdir; _savepref rewrites the whole file on
     * every change.
     */
    public static Map _prefs = null;
    public static List _templist = null;
    public static List _filelist = null;
    /**
     * Lookup from metadata field name to slot code, filled once by _inittypecodes and read by
     * _parsemetadata.
     */
    public static Map _metatypecodes = null;
    public static Map _entrymap = null;
    /**
     * Metadata text being parsed. _xmplower must be its lower-cased copy, because the search
     * helpers find positions in _xmplower and cut them out of _xmptext. That only works while both
     * strings have the same length.
     */
    public static String _xmptext = "";
    public static boolean _playing = false;
    public static boolean _linked = false;
    /**
     * Separator for Regex.Split and _extractvalue; _parsemetadata sets it to a carriage return
     * before parsing raw XMP, so it is a regex pattern as well as a plain search string.
     */
    public static String _linebreak = "";
    /**
     * Today's date as yyyy-MM-dd from _initdatetoday, used when a block carries no date.
     */
    public static String _todaydate = "";
    /**
     * Folder part of the list source (_demosources[4] up to its last "/"); it prefixes every
     * queued download source.
     */
    public static String _basepath = "";
    /**
     * Remote location of the current item's file relative to _basepath, either "/path/file" or
     * "/file".
     */
    public static String _outputpath = "";
    public static String _sourcelang = "";
    /**
     * Local folder that the current item's files are queued into; every assignment in this module
     * ends it with "/".
     */
    public static String _targetdir = "";
    /**
     * From the downloadMode preference. With _itemstatus it decides in _parsemetadata whether a
     * known item is updated: mode 0 always, mode 1 only when status is 3. Mode 2 always adds a new
     * row.
     */
    public static int _downloadmode = 0;
    public static int _itemstatus = 0;
    /**
     * Keys already handled during the process: titles, thumbnail names and whole image or
     * attachment list strings. A repeated key skips storing or queueing; this module only adds to
     * it.
     */
    public static Map _seenkeys = null;
    public static List _attachmentlist = null;
    /**
     * "name=value" lines produced by _parsexmlblock/_parsexmllist or split from a MetaObject
     * block, then walked by _parsemetadata. _parsemetadata may replace the list with attachment
     * names near its end.
     */
    public static List _splititems = null;
    /**
     * RDF container tags removed from text before parsing so each value sits on its own line;
     * empty until _initconstants.
     */
    public static String[] _striptokens = null;
    public static List _pendingitems = null;
    /**
     * "en" reads strings from _englishstrings, anything else from _langstrings with English as
     * fallback.
     */
    public static String _uilanguage = "";
    public static Map _langmap = null;
    /**
     * Path of the interface language file as "folder/name"; the folder "AssetsDir" stands for the
     * app assets.
     */
    public static String _langfile = "";
    public static String _currentfile = "";
    public static List _langstrings = null;
    public static List _englishstrings = null;
    public static boolean _teleprompter = false;
    public static String _pendingtitle = "";
    public static String _readlanguage = "";
    public static String _pendingsubject = "";
    /**
     * Chooses the translation direction in _buildtranslatequery. 0 to 10 go from the item language
     * to the reading language; other values go from the reading language to English, URL-encoded
     * when negative. 2 and 5 also make _splitfieldvalue split "name: value".
     */
    public static int _translationmode = 0;
    public static String _lasttitle = "";
    public static boolean _ready = false;
    public static String _translateurl = "";
    public static boolean _dirty = false;
    public static boolean _verbose = false;
    public static String _translatedtext = "";
    public static int _openmode = 0;
    public static ABZipUnzip _zipunzip = null;
    public static String _fileextension = "";
    public static String _xmplower = "";
    public static String _fromlang = "";
    public static String _tolang = "";
    public static String _encodedquery = "";
    /**
     * Set by _checkwidechars; when true _parsetranslation returns its input unparsed and a
     * negative-mode query is encoded as UTF8.
     */
    public static boolean _haswidechars = false;
    /**
     * Outputs of _splitfieldvalue, reset to "" on every call.
     */
    public static String _fieldname = "";
    public static String _fieldvalue = "";
    public static String _pendingnote = "";
    public static String _lasterror = "";
    public static String _lastmessage = "";
    public static int _textsizestep = 0;
    public static String _pendingkey = "";
    public static TypefaceWrapper _fonttypeface = null;
    public static boolean _vieweropen = false;
    public static boolean _linkedfile = false;
    /**
     * Text after the last ";" of the item's Type value, set by _parsemetadata.
     */
    public static String _pendingsource = "";
    public static boolean _teleprompteron = false;
    /**
     * Subtitle base name that _openitem derives from the relation slot before a film is handed to
     * vi.
     */
    public static String _filebase = "";
    public static RuntimePermissions _permissions = null;
    public static boolean _autosave = false;
    public static String _pendingvalue = "";
    public static String _pendingpath = "";
    public static int _addmode = 0;
    public static String _lastprompt = "";
    public static String _fontstyle = "";
    public Common __c = null;
    public httputils2service _httputils2service = null;
    public main _main = null;
    public starter _starter = null;
    public dbutils _dbutils = null;
    public edit _edit = null;
    public tp _tp = null;
    public vi _vi = null;
    public page1 _page1 = null;
    public elxfview _elxfview = null;

    /**
     * Always throws, so nothing can schedule calls into this module by object; callers use its
     * static methods directly.
     */
    public static Object getObject() {
        throw new RuntimeException("Code module does not support this method.");
    }

    /**
     * Appends value to _itemfields[index], with ";" between values once the slot holds text;
     * duplicates are kept. Example: slot "" then "a" then "b" gives "a;b". The slot must not be
     * null, which the "" filling in _resetitemfields and _process_globals guarantees.
     */
    public static String _addtofield(BA ba, int index, String value) throws Exception {
        if (_itemfields[index].equals("")) {
            _itemfields[index] = value;
        } else {
            _itemfields[index] = _itemfields[index] + ";" + value;
        }
        return "";
    }

    /**
     * Turns one RDF description section into "tag=value" entries on _splititems. An opening tag
     * line like "<dc:creator>" sets tag to "dc:creator=", and the plain lines after it collect as
     * ";Ann;Bo". The closing "</dc:creator>" line then adds "dc:creator=Ann;Bo". A one-line
     * element "<dc:title>Foo</dc:title>" is added directly as "dc:title=Foo".
     */
    public static String _parsexmlblock(BA ba, String block) throws Exception {
        Common.Log("add2m RECEIVES " + block);
        // "&amp;" is decoded before anything else so values keep a single "&".
        String text = block.replace("&amp;", "&");
        List lines = new List();
        lines.Initialize();
        String values = "";
        String tag = "";
        // Container tags are stripped first so list items such as "<rdf:li>Ann</rdf:li>" leave
        // only "Ann" on their line.
        int lastToken = _striptokens.length - 1;
        for (int i = 0; i <= lastToken; i++) {
            text = text.replace(_striptokens[i], "");
        }
        lines.AddAll(Common.ArrayToList(Regex.Split(_linebreak, text)));
        int lastLine = lines.getSize() - 1;
        for (int i = 0; i <= lastLine; i++) {
            String line = BA.ObjectToString(lines.Get(i)).trim();
            // Bare ">" lines and blank lines carry no value and are skipped.
            if (!line.equals(">") && !line.equals("")) {
                if (line.startsWith("</") && !values.equals("")) {
                    _splititems.Add(tag + values.substring(1));
                    values = "";
                } else if (line.startsWith("<")) {
                    // Drops the first and last character of the line. With a closing tag on the
                    // same line, the index of "</" in tag is one less than in line, hence closePos
                    // - 1. Trace "<dc:title>Foo</dc:title>": closePos 13, tag
                    // "dc:title>Foo</dc:title", its first 12 characters "dc:title>Foo", then ">"
                    // becomes "=". Any ">" inside the value turns into "=" too.
                    tag = line.substring(1, line.length() - 1);
                    int closePos = line.indexOf("</");
                    if (closePos > 0) {
                        String entry = tag.substring(0, closePos - 1).replace(">", "=");
                        _splititems.Add(entry);
                        values = "";
                    } else {
                        tag = line.substring(1, line.length() - 1) + "=";
                    }
                } else {
                    values = values + ";" + line;
                }
            }
        }
        return "";
    }

    /**
     * Variant of _parsexmlblock for lists whose last value shares a line with the closing tag.
     * Trace lines "<dc:subject>", "a", "b</dc:subject>": the first sets tag "dc:subject=" and "a"
     * collects ";a". The third line has "</" past its start, so it adds "dc:subject=a;b". Values
     * after the last closing tag are never added.
     */
    public static String _parsexmllist(BA ba, String block) throws Exception {
        List lines = new List();
        lines.Initialize();
        String values = "";
        String tag = "";
        int lastToken = _striptokens.length - 1;
        for (int i = 0; i <= lastToken; i++) {
            block = block.replace(_striptokens[i], "");
        }
        lines.AddAll(Common.ArrayToList(Regex.Split(_linebreak, block)));
        int lastLine = lines.getSize() - 1;
        for (int i = 0; i <= lastLine; i++) {
            String line = BA.ObjectToString(lines.Get(i));
            if (!line.equals("")) {
                line = line.trim();
            }
            if (!line.equals(">") && !line.equals("")) {
                int closePos = line.indexOf("</");
                // A line with "</" after its first character ends the current list: the collected
                // values plus the text before "</" become one entry under the current tag, and
                // collection starts over.
                if (closePos > 0) {
                    String joined = values + ";" + line.substring(0, closePos);
                    _splititems.Add(tag + joined.substring(1));
                    values = "";
                } else if (line.startsWith("<")) {
                    tag = line.substring(1, line.length() - 2);
                    int innerClosePos = line.indexOf("</");
                    if (innerClosePos > 0) {
                        Common.Log("B in qlist = " + values);
                        String entry = tag.substring(0, innerClosePos - 1).replace(">", "=");
                        _splititems.Add(entry);
                        values = "";
                    } else {
                        tag = line.substring(1, line.length() - 1) + "=";
                    }
                } else {
                    values = values + ";" + line;
                }
            }
        }
        return "";
    }

    /**
     * Fills _fieldname and _fieldvalue from text. In modes 2 and 5 it splits at the first ":", so
     * "Title: War" gives "Title" and "War". Without a ":", both fields get the whole text, the
     * value trimmed. In other modes the whole text is the name and the value stays empty; empty
     * text leaves both empty.
     */
    public static String _splitfieldvalue(BA ba, String text) throws Exception {
        _fieldname = "";
        _fieldvalue = "";
        if (!text.equals("")) {
            if (_translationmode != 2 && _translationmode != 5) {
                _fieldname = text;
            } else {
                int delim = text.indexOf(":");
                _fieldname = _cutbefore(ba, text, ":");
                _fieldvalue = text.substring(delim + 1).trim();
            }
        }
        return "";
    }

    /**
     * Returns the text before the first token, but only when the token starts at index 2 or later;
     * otherwise the text comes back whole. Examples: ("en;de", ";") gives "en", ("a;b", ";") gives
     * "a;b", and a missing token leaves the text unchanged. A failure is recorded as the last
     * exception and the input is returned as it came.
     */
    public static String _cutbefore(BA ba, String text, String token) throws Exception {
        try {
            int pos = text.indexOf(token);
            if (pos > 1) {
                text = text.substring(0, pos);
            }
        } catch (Exception e) {
            (ba.processBA != null ? ba.processBA : ba).setLastException(e);
        }
        return text;
    }

    /**
     * Cuts at the first space, lower-cases, then cuts at ";", each cut under _cutbefore's index
     * rule. Trace "EN; German": the space cut gives "EN;", lower-casing gives "en;", and the ";"
     * at index 2 leaves "en".
     */
    public static String _firstwordlower(BA ba, String text) throws Exception {
        return _cutbefore(ba, _cutbefore(ba, text, " ").toLowerCase(), ";");
    }

    /**
     * Sets _haswidechars and returns it as a string: true when any of the first 21 characters has
     * a code above 255. Chr(8217) is first turned into an apostrophe so it never counts. Empty
     * text gives false without entering the loop. A character that cannot be read is logged and
     * the scan goes on.
     */
    public static String _checkwidechars(BA ba, String text) throws Exception {
        int maxIndex = 20;
        _haswidechars = false;
        int length = text.length();
        if (length <= 20) {
            maxIndex = length - 1;
        }
        String cleaned = text.replace(BA.ObjectToString(Common.Chr(8217)), "'");
        for (int i = 0; i <= maxIndex; i++) {
            try {
                if (Common.Asc(BA.ObjectToChar(cleaned.substring(i))) > 255) {
                    _haswidechars = true;
                    break;
                }
            } catch (Exception e) {
                (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                Common.Log("WRONG CHAR");
            }
        }
        return BA.ObjectToString(_haswidechars);
    }

    /**
     * Loads prefs.log into _prefs and copies five preferences into fields. When the file exists,
     * the topic maps of tp are reset and reloaded from transMap and untransMap; untransMap is read
     * whenever transMap exists. The file is read a second time inside the try, so a missing file
     * reaches the catch, which sets _downloadmode to 0 and writes a new prefs.log holding that
     * value. _loadlanguagefile always runs last and writes the three language preferences back.
     */
    public static String _loadprefs(BA ba) throws Exception {
        if (!_prefs.IsInitialized()) {
            _prefs.Initialize();
        }
        if (File.Exists(starter._rscdir, "prefs.log")) {
            _prefs = File.ReadMap(starter._rscdir, "prefs.log");
            tp.topicCodes.Initialize();
            tp.topicNames.Initialize();
            if (File.Exists(starter._rscdir, "transMap")) {
                tp.topicCodes = File.ReadMap(starter._rscdir, "transMap");
                tp.topicNames = File.ReadMap(starter._rscdir, "untransMap");
            }
        }
        try {
            _prefs = File.ReadMap(starter._rscdir, "prefs.log");
            _downloadmode = (int) BA.ObjectToNumber(_prefs.Get("downloadMode"));
            _uilanguage = BA.ObjectToString(_prefs.Get("language"));
            _readlanguage = BA.ObjectToString(_prefs.Get("readlanguage"));
            _langfile = BA.ObjectToString(_prefs.Get("langfile"));
            // Only the exact string "true" turns the teleprompter on; any other stored text turns
            // it off.
            if (BA.ObjectToString(_prefs.Get("teleprompter")).equals("true")) {
                _teleprompter = true;
            } else {
                _teleprompter = false;
            }
        } catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            _downloadmode = 0;
            _savepref(ba, "downloadMode", BA.NumberToString(0));
        }
        // An empty language or an empty file name resets all three language fields together, so a
        // language is never kept without a file to read it from.
        if (_uilanguage == null || _uilanguage.equals("") || _langfile.equals("")) {
            _uilanguage = "en";
            _langfile = starter._rscdir + "/english.lng";
            _readlanguage = "en";
        }
        _loadlanguagefile(ba);
        return "";
    }

    /**
     * Moves the current item's files from the staging folder starter._shareddir into place. The
     * file (slot 3) goes to downloads, the thumbnail (slot 4) to thumbnails, and every
     * ";"-separated name in images (26) and attachments (30) to downloads. For a relation holding
     * "vtxt:<base>", <base>_en.vtxt and <base>_<reading language>.vtxt are copied when present.
     * Afterwards the staging folder is emptied and main's set4 is scheduled.
     */
    public static String _copyattachments(BA ba) throws Exception {
        List files = new List();
        files.Initialize();
        try {
            // Copies only when the name is non-empty and resolves inside both the staging and the
            // target folder; otherwise the file is silently left behind.
            if (!_itemfields[3].equals("") && _staysinside(starter._shareddir, _itemfields[3])
                    && _staysinside(starter._downloadsdir, _itemfields[3])) {
                File.Copy(starter._shareddir, _itemfields[3], starter._downloadsdir, _itemfields[3]);
            }
        } catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            // A failed copy of the file or thumbnail shows string 53 with the name and carries on
            // with the next step.
            _showtoast(ba, _getstring(ba, 53) + ": " + _itemfields[3]);
        }
        try {
            if (!_itemfields[4].equals("") && _staysinside(starter._shareddir, _itemfields[4])
                    && _staysinside(starter._thumbnailsdir, _itemfields[4])) {
                File.Copy(starter._shareddir, _itemfields[4], starter._thumbnailsdir, _itemfields[4]);
            }
        } catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            _showtoast(ba, _getstring(ba, 53) + ": " + _itemfields[4]);
        }
        if (!_itemfields[26].equals("")) {
            files.AddAll(Common.ArrayToList(Regex.Split(";", _itemfields[26])));
        }
        if (!_itemfields[30].equals("")) {
            files.AddAll(Common.ArrayToList(Regex.Split(";", _itemfields[30])));
        }
        // subtitle files referenced as "vtxt:<base>" in the relation field
        int vtxtPos = _itemfields[15].indexOf("vtxt:");
        if (vtxtPos >= 0) {
            // Everything after "vtxt:" (five characters) is the base. For example, relation
            // "vtxt:talk" with reading language "de" copies talk_en.vtxt and talk_de.vtxt.
            String baseName = _itemfields[15].substring(vtxtPos + 5);
            String englishFile = baseName + "_en.vtxt";
            if (_staysinside(starter._shareddir, englishFile) && _staysinside(starter._downloadsdir, englishFile)
                    && File.Exists(starter._shareddir, englishFile)) {
                File.Copy(starter._shareddir, englishFile, starter._downloadsdir, englishFile);
            }
            String localizedFile = baseName + "_" + _readlanguage + ".vtxt";
            Common.Log("vtxt found 3 = " + localizedFile);
            if (_staysinside(starter._shareddir, localizedFile) && _staysinside(starter._downloadsdir, localizedFile)
                    && File.Exists(starter._shareddir, localizedFile)) {
                File.Copy(starter._shareddir, localizedFile, starter._downloadsdir, localizedFile);
            }
        }
        if (files.getSize() > 0) {
            int last = files.getSize() - 1;
            for (int i = 0; i <= last; i++) {
                Common.Log("MOVING " + BA.ObjectToString(files.Get(i)));
                // Image and attachment names are copied one at a time; a failing copy is only
                // recorded, so the remaining names are still tried.
                try {
                    String name = BA.ObjectToString(files.Get(i));
                    if (_staysinside(starter._shareddir, name) && _staysinside(starter._downloadsdir, name)) {
                        File.Copy(starter._shareddir, name, starter._downloadsdir, name);
                    }
                } catch (Exception e) {
                    (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                }
            }
        }
        // Runs after all copies because it deletes every file in starter._shareddir, including
        // names that were not copied.
        _cleartempfiles(ba);
        // Scheduled rather than called, so main's set4 runs after this method has returned.
        Common.CallSubDelayed(ba.processBA != null ? ba.processBA : ba, main.getObject(), "set4");
        return "";
    }

    /**
     * True when name, resolved against dir, lands strictly inside dir. Both paths are made
     * canonical, which resolves ".." and symbolic links, and the target must start with the base
     * plus a separator. With dir "/d": "x.pdf" gives "/d/x.pdf" (true), "../e/x" gives "/e/x"
     * (false), and "." gives "/d" itself (false). An IOException counts as false, so callers skip
     * the file.
     */
    private static boolean _staysinside(String dir, String name) {
        try {
            String base = new java.io.File(dir).getCanonicalPath();
            String target = new java.io.File(dir, name).getCanonicalPath();
            // The added separator stops a sibling such as "/data2" from passing as inside "/data".
            String prefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
            return target.startsWith(prefix);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Wraps a file in a content URI through FileProvider.getUriForFile, using the authority
     * "<package name>.provider". getUriForFile throws when that authority is not declared or the
     * file lies outside the paths the provider exposes. _openitem passes files from
     * starter._shareddir.
     */
    public static Object _getfileuri(BA ba, String dir, String fileName) throws Exception {
        JavaObject fileProvider = new JavaObject();
        JavaObject context = new JavaObject();
        // The provider needs a Context; the process BA is preferred when there is one.
        context.InitializeContext(ba.processBA != null ? ba.processBA : ba);
        fileProvider.InitializeStatic("android.support.v4.content.FileProvider");
        JavaObject file = new JavaObject();
        file.InitializeNewInstance("java.io.File", new Object[]{dir, fileName});
        Object[] args = new Object[3];
        args[0] = context.getObject();
        args[1] = B4AApplication.getPackageName() + ".provider";
        args[2] = file.getObject();
        return fileProvider.RunMethod("getUriForFile", args);
    }

    /**
     * Deletes every entry listed in starter._shareddir, the staging folder that _openitem,
     * _copyattachments and the archive readers fill; an empty folder leaves nothing to do.
     */
    public static String _cleartempfiles(BA ba) throws Exception {
        List files = File.ListFiles(starter._shareddir);
        int last = files.getSize() - 1;
        for (int i = 0; i <= last; i++) {
            File.Delete(starter._shareddir, BA.ObjectToString(files.Get(i)));
        }
        return "";
    }

    // Maps metadata field names to item field indexes; codes above 99 store "name=value" in field (code - 100).
    public static String _inittypecodes(BA ba) throws Exception {
        // Built once per process. Many names share a slot; all date variants map to 8, for
        // example, so _addtofield joins their values with ";". Codes above 99 keep the name: a key
        // "doi" with value "10/abc" is stored as "doi=10/abc" in slot 11. _parsemetadata sends
        // names missing here to slot 28 as "name=value".
        if (!_metatypecodes.IsInitialized()) {
            _metatypecodes.Initialize();
            _metatypecodes.Put("abstract", 19);
            _metatypecodes.Put("accessed", 8);
            _metatypecodes.Put("accessRights", 16);
            _metatypecodes.Put("affiliation", 20);
            _metatypecodes.Put("alternative", 115);
            _metatypecodes.Put("annote", 109);
            _metatypecodes.Put("attachments", 30);
            _metatypecodes.Put("audience", 21);
            _metatypecodes.Put("author", 5);
            _metatypecodes.Put("author_institution", 20);
            _metatypecodes.Put("authority", 106);
            _metatypecodes.Put("authors", 6);
            _metatypecodes.Put("available", 8);
            _metatypecodes.Put("bibliographics", 22);
            _metatypecodes.Put("citation", 22);
            _metatypecodes.Put("collection-editor", 14);
            _metatypecodes.Put("composer", 5);
            _metatypecodes.Put("conference", 23);
            _metatypecodes.Put("contributor", 6);
            _metatypecodes.Put("copyright", 16);
            _metatypecodes.Put("coverage", 7);
            _metatypecodes.Put("created", 8);
            _metatypecodes.Put("creator", 5);
            _metatypecodes.Put("custom", 28);
            _metatypecodes.Put("date", 8);
            _metatypecodes.Put("date.created", 8);
            _metatypecodes.Put("date.modified", 8);
            _metatypecodes.Put("dateAccepted", 8);
            _metatypecodes.Put("dateCopyrighted", 8);
            _metatypecodes.Put("datePublished", 8);
            _metatypecodes.Put("dateSubmitted", 8);
            _metatypecodes.Put("description", 9);
            _metatypecodes.Put("dimensions", 10);
            _metatypecodes.Put("director", 5);
            _metatypecodes.Put("dissertation_institution", 20);
            _metatypecodes.Put("dissertation_name", 115);
            _metatypecodes.Put("doi", 111);
            _metatypecodes.Put("edition", 23);
            _metatypecodes.Put("editor", 114);
            _metatypecodes.Put("editorial-director", 6);
            _metatypecodes.Put("event", 23);
            _metatypecodes.Put("event-date", 8);
            _metatypecodes.Put("event-place", 23);
            _metatypecodes.Put("extent", 10);
            _metatypecodes.Put("filename", 3);
            _metatypecodes.Put("format", 10);
            _metatypecodes.Put("format-extent", 10);
            _metatypecodes.Put("fulltext_html_url", 17);
            _metatypecodes.Put("genre", 118);
            _metatypecodes.Put("identifier", 11);
            _metatypecodes.Put("illustrator", 6);
            _metatypecodes.Put("images", 26);
            _metatypecodes.Put("inbook_title", 0);
            _metatypecodes.Put("interviewer", 6);
            _metatypecodes.Put("isbn", 111);
            _metatypecodes.Put("issn", 111);
            _metatypecodes.Put("issue", 25);
            _metatypecodes.Put("issued", 8);
            _metatypecodes.Put("journal_title", 25);
            _metatypecodes.Put("jurisdiction", 107);
            _metatypecodes.Put("keyword", 12);
            _metatypecodes.Put("keywords", 12);
            _metatypecodes.Put("language", 13);
            _metatypecodes.Put("licence", 16);
            _metatypecodes.Put("links", 27);
            _metatypecodes.Put("medium", 110);
            _metatypecodes.Put("modified", 8);
            _metatypecodes.Put("news_keywords", 12);
            _metatypecodes.Put("note", 109);
            _metatypecodes.Put("number", 111);
            _metatypecodes.Put("number-of-pages", 24);
            _metatypecodes.Put("original-author", 5);
            _metatypecodes.Put("original-date", 8);
            _metatypecodes.Put("original-publisher", 14);
            _metatypecodes.Put("original-source", 17);
            _metatypecodes.Put("original-title", 115);
            _metatypecodes.Put("other_author", 6);
            _metatypecodes.Put("pagerange", 24);
            _metatypecodes.Put("pages", 24);
            _metatypecodes.Put("path", 2);
            _metatypecodes.Put("pdf_url", 17);
            _metatypecodes.Put("private", 30);
            _metatypecodes.Put("provenance", 17);
            _metatypecodes.Put("publication", 25);
            _metatypecodes.Put("publication_date", 8);
            _metatypecodes.Put("publisher", 14);
            _metatypecodes.Put("publisher-place", 123);
            _metatypecodes.Put("references", 115);
            _metatypecodes.Put("relation", 15);
            _metatypecodes.Put("reviewed-author", 106);
            _metatypecodes.Put("reviewed-title", 115);
            _metatypecodes.Put("rights", 16);
            _metatypecodes.Put("Rights Management", 16);
            _metatypecodes.Put("rightsHolder", 16);
            _metatypecodes.Put("scale", 10);
            _metatypecodes.Put("Series", 115);
            _metatypecodes.Put("site_name", 17);
            _metatypecodes.Put("source", 17);
            _metatypecodes.Put("spatial", 107);
            _metatypecodes.Put("status", 108);
            _metatypecodes.Put("subject", 12);
            _metatypecodes.Put("submitted", 8);
            _metatypecodes.Put("tag", 12);
            _metatypecodes.Put("tags", 12);
            _metatypecodes.Put("technical_report_institution", 114);
            _metatypecodes.Put("technical_report_number", 111);
            _metatypecodes.Put("temporal", 107);
            _metatypecodes.Put("thumbnail", 4);
            _metatypecodes.Put("title", 0);
            _metatypecodes.Put("title-short", 0);
            _metatypecodes.Put("topics", 1);
            _metatypecodes.Put("translator", 106);
            _metatypecodes.Put("type", 18);
            _metatypecodes.Put("URL", 117);
            _metatypecodes.Put("valid", 108);
            _metatypecodes.Put("version", 111);
            _metatypecodes.Put("volume", 111);
        }
        return "";
    }

    public static String _openitem(BA ba, String ext, String path) throws Exception {
        IntentWrapper intent = new IntentWrapper();
        _openmode = 1;
        int slash = path.lastIndexOf("/");
        String dir = path.substring(0, slash).replace("file://", "");
        // A folder starting with "http" marks a remote item. The download is scheduled as
        // starter's tempload with path and ext, and the folder is switched to the staging folder.
        if (dir.startsWith("http")) {
            Common.Log("CallSubDelayed3(" + path + ")");
            Common.CallSubDelayed3(ba.processBA == null ? ba : ba.processBA, starter.getObject(), "tempload", path, ext);
            dir = starter._shareddir;
        }
        String fileName = path.substring(slash + 1);
        Common.Log("OPENING (" + ext + ") " + path);
        Common.Log("DIRECTORY = " + dir);
        Common.Log("FILENAME  = " + fileName);
        if (ext.equals(".pdf") || ext.equals(".epub") || ext.equals(".mp3")) {
            if (path.startsWith("http")) {
                return ""; // starter's tempload opens the file once it is downloaded
            }
            intent = new IntentWrapper();
            // A file already in the staging folder under the same name is reused as it is. If the
            // copy fails a message box appears, but the intent is still built and started.
            if (!File.Exists(starter._shareddir, fileName)) {
                try {
                    File.Copy(dir, fileName, starter._shareddir, fileName);
                } catch (Exception e) {
                    (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                    Common.Msgbox(BA.ObjectToCharSequence("this file could not be located.\nperhaps it is in another folder\nor it was not successfully downloaded"),
                            BA.ObjectToCharSequence("File " + fileName), ba);
                }
            }
            // The URI points into starter._shareddir so the receiving app reads the file through
            // the content provider rather than a raw file path.
            intent.Initialize("android.intent.action.VIEW",
                    BA.ObjectToString(_getfileuri(ba, starter._shareddir, fileName)));
            // FLAG_GRANT_READ_URI_PERMISSION gives the receiving app temporary read access to that
            // URI; without it the viewer could not open the file.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            // switchObjectToInt gives the position of ext in this list, or -1 for the default
            // branch. Matching is exact, so ".PDF" lands in the default branch.
            switch (BA.switchObjectToInt(ext, ".pdf", ".epub", ".mp3", ".mp4", ".mov", ".m4a", ".fmp4", ".wav", ".jpg",
                    ".png", ".gif", ".tif", ".tiff", ".dmeta", ".zip", "app")) {
                case 0:
                    intent.SetType("application/pdf");
                    Common.StartActivity(ba.processBA == null ? ba : ba.processBA, intent.getObject());
                    break;
                case 1:
                    intent.SetType("application/epub+zip");
                    try {
                        // The break inside the try leaves the switch once a viewer accepted the
                        // book; only a failure reaches the reader app below.
                        Common.StartActivity(ba.processBA == null ? ba : ba.processBA, intent.getObject());
                        break;
                    } catch (Exception e) {
                        // no app views the book: the reader app is started instead
                        (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                    }
                    try {
                        // Starts the installed app whose package is "epubreader"; when none is
                        // found, string 34 is shown as a toast.
                        IntentWrapper readerIntent = new PackageManagerWrapper().GetApplicationIntent("epubreader");
                        Common.StartActivity(ba.processBA == null ? ba : ba.processBA, readerIntent.getObject());
                    } catch (Exception e) {
                        (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                        _showtoast(ba, _getstring(ba, 34));
                    }
                    break;
                case 2:
                    intent.SetType("audio/*");
                    Common.StartActivity(ba.processBA == null ? ba : ba.processBA, intent.getObject());
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    {
                        Common.Log("showFilm 5 (" + _itemfields[15] + ") = " + path);
                        // The subtitle base is the relation text after its last ":", and a name
                        // containing ".vtxt" loses its last eight characters. So
                        // "vtxt:talk_en.vtxt" gives "talk_en.vtxt" and then "talk".
                        _filebase = _substringafterlast(ba, _itemfields[15], ":");
                        if (_filebase.indexOf(".vtxt") > 0) {
                            _filebase = _filebase.substring(0, _filebase.length() - 8);
                        }
                        // vi gets the whole relation value, then showFilm is scheduled on vi with
                        // the original path.
                        vi._vtxtfilename = _itemfields[15];
                        Common.CallSubDelayed2(ba.processBA == null ? ba : ba.processBA, vi.getObject(), "showFilm", path);
                        break;
                    }
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    {
                        String folder = dir + "/";
                        // The sample size is 90% of tp.screenWidth by 80% of tp.screenHeight.
                        int width = (int) (tp.screenWidth * 0.9);
                        Common.LoadBitmapSample(folder, fileName, width, (int) (tp.screenHeight * 0.8));
                        // Pictures go to elxfview when main._tabselected is 6 and to main
                        // otherwise; both receive the folder and the file name separately.
                        if (main._tabselected == 6) {
                            Common.CallSubDelayed3(ba.processBA == null ? ba : ba.processBA, elxfview.getObject(),
                                    "showPix", dir, fileName);
                            break;
                        }
                        Common.CallSubDelayed3(ba.processBA == null ? ba : ba.processBA, main.getObject(), "showPix",
                                dir, fileName);
                        break;
                    }
                case 13:
                    {
                        // Stores the extension without its dot, e.g. "dmeta", before the archive
                        // is read.
                        _fileextension = ext.substring(1);
                        _parsexmlblockaszip(ba, path);
                        break;
                    }
                case 14:
                    _extractzipasync(ba, path.replace("file://", ""));
                    break;
                case 15:
                    break;
                default:
                    try {
                        intent.Initialize("android.intent.action.VIEW", path);
                        intent.SetType("*/*");
                        Common.StartActivity(ba.processBA == null ? ba : ba.processBA, intent.getObject());
                    } catch (Exception e) {
                        (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                        Common.Log(BA.ObjectToString(Common.LastException(ba)));
                        _showtoast(ba, _getstring(ba, 35));
                    }
                    break;
            }
        } catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            // Any other failure while starting a viewer shows string 35 as a long toast.
            Common.ToastMessageShow(BA.ObjectToCharSequence(_getstring(ba, 35)), true);
        }
        return "";
    }

    /**
     * Returns the text after the last splitter, but only when the splitter lies after index 0 and
     * before the last character; otherwise the text comes back whole. With ".", "a.b.pdf" gives
     * "pdf", while ".pdf" and "name." stay as they are. The cut starts one character past the
     * match, so with a longer splitter its remaining characters stay in the result. A failure,
     * such as null text, logs and returns "".
     */
    public static String _substringafterlast(BA ba, String text, String splitter) throws Exception {
        try {
            int pos = text.lastIndexOf(splitter);
            if (pos > 0 && pos < text.length() - 1) {
                text = text.substring(pos + 1);
            }
        } catch (Exception e) {
            (ba.processBA != null ? ba.processBA : ba).setLastException(e);
            Common.Log("S.ENDE ERROR IN " + text + "( " + splitter + ")");
            text = "";
        }
        return text;
    }

    /**
     * Schedules btnStop_click on vi only while _vieweropen is set; otherwise nothing happens.
     */
    public static String _stopviewer(BA ba) throws Exception {
        if (_vieweropen) {
            Common.CallSubDelayed(ba.processBA != null ? ba.processBA : ba, vi.getObject(), "btnStop_click");
        }
        return "";
    }

    /**
     * Fills _itemfields from metadata, with partSet choosing both source and follow-up. Below 3 it
     * looks for the block "MetaObject=" + pickCode in _xmptext; otherwise, or when that block is
     * missing, pickCode is raw text holding an XMP packet. 0 fills display fields only. 1 and -1
     * store or update a list entry and queue its downloads. 2 parses fields only when
     * elxfview._bodytext is set. 3 and above send the fields found to main for display.
     */
    public static String _parsemetadata(BA ba, String pickCode, int partSet) throws Exception {
        _resetitemfields(ba);
        String icon = "";
        Map showMap = new Map();
        showMap.Initialize();
        // "MetaObject=" is eleven characters, hence pos + 11 below. The block ends at the nearer
        // of the next "MetaObject" or "Block", and runs to the end of _xmptext when no later
        // "MetaObject" follows.
        String block = "MetaObject=" + pickCode;
        int pos = _xmptext.indexOf(block);
        if (partSet < 3 && pos >= 0) {
            int nextObject = _xmptext.indexOf("MetaObject", pos + 1);
            int blockEnd = _xmptext.indexOf("Block", pos + 1);
            if (blockEnd < 0) {
                blockEnd = _xmptext.length();
            }
            if (nextObject > 0 && nextObject < blockEnd) {
                block = _xmptext.substring(pos + 11, nextObject);
            } else if (nextObject > 0 && blockEnd > 0) {
                block = _xmptext.substring(pos + 11, blockEnd);
            } else {
                block = _xmptext.substring(pos + 11);
            }
        } else {
            if (!_splititems.IsInitialized()) {
                _splititems.Initialize();
            }
            _splititems.Clear();
            // Line feeds become carriage returns and doubled carriage returns collapse once, so
            // "\r\n" ends up as a single "\r" and later splits on _linebreak see one separator.
            String text = pickCode.replace(BA.ObjectToString(Common.Chr(10)),
                    BA.ObjectToString(Common.Chr(13)))
                    .replace(BA.ObjectToString(Common.Chr(13))
                    + BA.ObjectToString(Common.Chr(13)),
                    BA.ObjectToString(Common.Chr(13)));
            _linebreak = BA.ObjectToString(Common.Chr(13));
            try {
                // Uses the last "<x:xmpmeta" packet in the text. A missing closing tag makes
                // substring throw, which leads to the "no metadata" line and an early return.
                int start = text.lastIndexOf("<x:xmpmeta");
                if (start >= 0) {
                    int end = text.indexOf("</x:xmpmeta>", start + 1);
                    block = text.substring("<x:xmpmeta".length() + start + 1, end);
                    // The Dublin Core elements, Dublin Core terms and pdfx sections are each cut
                    // from just after their namespace URI to the next "</rdf:Description>". Each
                    // is parsed into "tag=value" entries on _splititems, in that order.
                    int dcPos = block.indexOf("http://purl.org/dc/elements/1.1/");
                    if (dcPos > 0) {
                        int descEnd = block.indexOf("</rdf:Description>", dcPos + 1);
                        _parsexmlblock(ba,
                                block.substring("http://purl.org/dc/elements/1.1/".length() + dcPos + 1, descEnd));
                    }
                    int termsPos = block.indexOf("http://purl.org/dc/terms/");
                    if (termsPos > 0) {
                        int descEnd = block.indexOf("</rdf:Description>", termsPos + 1);
                        _parsexmlblock(ba,
                                block.substring("http://purl.org/dc/terms/".length() + termsPos + 1, descEnd));
                    }
                    int pdfxPos = block.indexOf("http://ns.adobe.com/pdfx/1.3/");
                    if (pdfxPos > 0) {
                        int descEnd = block.indexOf("</rdf:Description>", pdfxPos + 1);
                        _parsexmlblock(ba,
                                block.substring("http://ns.adobe.com/pdfx/1.3/".length() + pdfxPos + 1, descEnd));
                    }
                    // A packet gets the same glyph that _typetoicon gives "pdf", unless the type
                    // lookup below replaces it.
                    icon = BA.ObjectToString(Common.Chr(61889));
                }
            } catch (Exception e) {
                (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                Common.CallSubDelayed3(ba.processBA != null ? ba.processBA : ba, main.getObject(), "addAline",
                        "no metadata", "This file is either encrypted, password protected or corrupt or too old.");
                return "";
            }
        }
        // Runs for blocks from _xmptext, or for raw text while elxfview._bodytext is set. The part
        // of the Type value after its first ";" picks the icon: "item;file" uses the extension of
        // FileName, "item;download" marks slot 18 as "download", and any other kind is used as it
        // is. A Type without ";" counts whole.
        if (partSet < 3 || !elxfview._bodytext.equals("")) {
            _itemfields[13] = _extractvalue(ba, "language", block);
            if (_itemfields[13].equals("")) {
                _itemfields[13] = _extractvalue(ba, "dc:language", block);
            }
            String type = _extractvalue(ba, "Type", block).toLowerCase();
            String kind = type.substring(type.indexOf(";") + 1);
            _pendingsource = _substringafterlast(ba, type, ";");
            if (kind.equals("file")) {
                String name = _extractvalue(ba, "FileName", block);
                kind = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
            } else if (kind.equals("download")) {
                _itemfields[18] = "download";
            }
            icon = _typetoicon(ba, kind);
        }
        if (partSet == 0) {
            _itemfields[0] = icon + " " + _extractvalue(ba, "dc:title", block);
            _itemfields[13] = _extractvalue(ba, "language", block);
            if (_itemfields[13].equals("") || _itemfields[13].equals("xx")) {
                _itemfields[13] = _extractvalue(ba, "dc:language", block);
            }
            _itemfields[2] = _extractvalue(ba, "Path", block);
            _itemfields[3] = _extractvalue(ba, "FileName", block);
            _itemfields[4] = _extractvalue(ba, "Thumbnail", block);
            _itemfields[8] = _extractvalue(ba, "Date", block);
            _itemfields[33] = icon;
            _itemfields[9] = _extractvalue(ba, "dc:description", block).replace("\u00a6", "\n");
            _itemfields[10] = _extractvalue(ba, "Size", block);
            _itemfields[15] = _extractvalue(ba, "dc:relation", block);
            _itemfields[19] = _extractvalue(ba, "dcterms:abstract", block).replace("\u00a6", "\n");
            _itemfields[24] = _extractvalue(ba, "dcterms:extent", block);
            if (_itemfields[8].equals("")) {
                _itemfields[8] = _todaydate;
            }
        } else {
            // Among partSet values up to 2, only 1 and -1 go on without elxfview._bodytext; the
            // others return with only what the lines above have set.
            if (partSet != 1 && partSet != -1 && partSet <= 2 && elxfview._bodytext.equals("")) {
                return "";
            }
            _inittypecodes(ba);
            _resetitemfields(ba);
            int index;
            // A list entry (partSet 1 or -1) is the block itself, one "key=value" per line. Its
            // first line holds pickCode and is skipped by starting at 1. Other partSet values walk
            // the entries that the XMP parse put on _splititems, starting at 0.
            if (Common.Abs(partSet) == 1) {
                if (!_splititems.IsInitialized()) {
                    _splititems.Initialize();
                }
                _splititems.Clear();
                _splititems.AddAll(Common.ArrayToList(Regex.Split(_linebreak, block)));
                index = 1;
            } else {
                index = 0;
            }
            int lastItem = _splititems.getSize() - 1;
            String topics = "";
            for (; index <= lastItem; index++) {
                try {
                    block = BA.ObjectToString(_splititems.Get(index));
                    int eq = block.indexOf("=");
                    if (!block.equals("") && eq > 0) {
                        if (!tp.topicsUsed.IsInitialized()) {
                            tp.topicsUsed.Initialize();
                        }
                        // Topic entries bypass the code table. "pdfx:topic=Science#Physics"
                        // records "Science#Physics" in tp.topicsUsed and appends "Science\Physics"
                        // to slot 1; for partSet above 2 it is also collected for display.
                        if (block.toLowerCase().indexOf("pdfx:topic") > -1) {
                            String topic = block.substring(block.indexOf("=") + 1);
                            tp.topicsUsed.Put(topic, "y");
                            String topicPath = topic.replace("#", "\\");
                            _addtofield(ba, 1, topicPath);
                            if (partSet > 2) {
                                topics = topics + topicPath + ";";
                            }
                        } else {
                            // Other keys drop any namespace prefix and are lower-cased before the
                            // lookup, so "dc:Creator=Ann" stores "Ann" in slot 5. Unknown keys go
                            // to slot 28 as "key=value".
                            String value = block.substring(eq + 1);
                            block = block.substring(0, eq);
                            int colon = block.indexOf(":");
                            if (colon > 0) {
                                block = block.substring(colon + 1);
                            }
                            block = block.toLowerCase();
                            if (_metatypecodes.ContainsKey(block)) {
                                int code = (int) BA.ObjectToNumber(_metatypecodes.Get(block));
                                if (code > 99) {
                                    _addtofield(ba, code - 100, block + "=" + value.replace("\u00a6", "\n"));
                                } else {
                                    _addtofield(ba, code, value.replace("\u00a6", "\n"));
                                }
                                if (partSet > 2) {
                                    Common.Log("ADD A LINE(" + BA.NumberToString(code) + "): " + _dckeys[code] + " >> "
                                            + value);
                                    showMap.Put(code, value);
                                }
                            } else {
                                _addtofield(ba, 28, block + "=" + value.replace("\u00a6", "\n"));
                            }
                        }
                    }
                } catch (Exception e) {
                    (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                    // A malformed entry is logged and skipped; the loop continues with the next
                    // line.
                    Common.Log("failed on " + block);
                }
            }
            if (!topics.equals("")) {
                showMap.Put(1, topics);
            }
            // Display order for main.addAline: title, description, coverage, author, publisher,
            // provider, language, date, keywords, topics. showMap only holds values when partSet
            // is 3 or more.
            int[] shownFields = {0, 9, 7, 5, 14, 29, 13, 8, 12, 1};
            int lastShown = shownFields.length - 1;
            for (int i = 0; i <= lastShown; i++) {
                int field = shownFields[i];
                if (showMap.ContainsKey(field)) {
                    Common.CallSubDelayed3(ba.processBA == null ? ba : ba.processBA, main.getObject(), "addAline",
                            _dckeys[field], showMap.Get(field));
                }
            }
            // Slot 29 takes starter._buffertext here; new list entries overwrite it further down
            // with the source prefix.
            _itemfields[29] = starter._buffertext;
            if (_itemfields[8].equals("")) {
                // A missing date becomes today, formatted with the current DateTime format
                // (yyyy-MM-dd once _initdatetoday has run).
                long now = DateTime.getNow();
                _itemfields[8] = DateTime.Date(now);
            }
            if (partSet > 2) {
                if (_itemfields[0].length() > 2) {
                    Common.CallSubDelayed3(ba.processBA != null ? ba.processBA : ba, main.getObject(), "showIma",
                            main._ibutton, 0);
                    _itemfields[33] = icon;
                }
            } else if (Common.Abs(partSet) == 1) {
                // List import: sources are built from the folder of _demosources[4], and targets
                // default to starter._downloadsdir until the item names a sub-path.
                _basepath = _demosources[4].substring(0, _demosources[4].lastIndexOf("/"));
                _targetdir = starter._downloadsdir + "/";
                _itemfields[33] = icon;
                if (_itemfields[18].equals("download")) {
                    String fileName = _itemfields[3];
                    elxfview._entries.Add(_basepath + "/" + fileName + "#" + starter._downloadsdir + "/#" + fileName);
                    Common.Log("dol$ 7: " + _basepath + "/" + fileName + "#" + starter._downloadsdir + "/#" + fileName);
                } else {
                    _itemfields[0] = _itemfields[0].replace(";", "\n");
                    // A linked file keeps its full location in slot 2 (buffer text, path and file
                    // name joined) and leaves the file name empty.
                    if (_linkedfile) {
                        _itemfields[0] = _itemfields[0] + " [linked]";
                        _itemfields[2] = starter._buffertext + _itemfields[2] + _itemfields[3];
                        _itemfields[3] = "";
                    }
                    if (_basepath.indexOf("TestBlock") > 0) {
                        _itemfields[0] = _itemfields[0] + " [demo]";
                    }
                    if (!_itemfields[2].equals("")) {
                        if (!_itemfields[18].startsWith("link") && !_itemfields[18].startsWith("virtual")) {
                            Common.Log("SPECIAL PATH = " + _itemfields[2] + ", type = " + _itemfields[18]);
                            _itemfields[2] = _itemfields[2]
                                    .replace(BA.ObjectToString(Common.Chr(92)),
                                    BA.ObjectToString(Common.Chr(47)));
                            _itemfields[2] = _itemfields[2].replace("://", "\u00a7\u00a7");
                            _itemfields[2] = _itemfields[2]
                                    .replace(":", BA.ObjectToString(Common.Chr(47)));
                            _itemfields[2] = _itemfields[2].replace("\u00a7\u00a7", "://");
                            Common.Log("   >>>  X2 6 " + _itemfields[2]);
                            _outputpath = "/" + _itemfields[2] + "/" + _itemfields[3];
                            _targetdir = starter._downloadsdir + "/" + _itemfields[2] + "/";
                            Common.Log("OUTPUT stream = " + _itemfields[2] + "/" + _itemfields[3]);
                            Common.Log("MAKE TARGET DIR = " + starter._downloadsdir + _itemfields[2]);
                            try {
                                // The sub-folder is created under downloads only when it resolves
                                // inside that folder; a failure is logged and processing goes on.
                                if (_staysinside(starter._downloadsdir, _itemfields[2])) {
                                    File.MakeDir(starter._downloadsdir, _itemfields[2]);
                                }
                            } catch (Exception e) {
                                (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                                Common.Log(BA.ObjectToString(Common.LastException(ba)));
                            }
                        }
                        Common.Log("FILE 1 = " + _itemfields[3]);
                        Common.Log("PATH = " + _itemfields[2]);
                    } else {
                        _outputpath = "/" + _itemfields[3];
                        _targetdir = starter._downloadsdir + "/";
                    }
                    // partSet -1 clears a non-URL path unless elxfview._dialogresult is 2.
                    if (partSet == -1 && !_itemfields[2].startsWith("http") && elxfview._dialogresult != 2) {
                        _itemfields[2] = "";
                    }
                    // Each title is handled once per process, and new titles get the provider
                    // "<_demosources[0]>#<base path>/". With _itemstatus set and _downloadmode not
                    // 2, an existing row is updated. Otherwise a new row is added, its path
                    // prefixed with elxfview._bodytext, and its file is queued when the type
                    // mentions "file" or _dialogresult is 2.
                    if (!_seenkeys.ContainsKey(_itemfields[0])) {
                        _itemfields[29] = _demosources[0] + "#" + _basepath;
                        if (!_itemfields[29].endsWith("/")) {
                            _itemfields[29] = _itemfields[29] + "/";
                        }
                        _seenkeys.Put(_itemfields[0], "y");
                        if (_itemstatus != 0 && _downloadmode != 2) {
                            if (_downloadmode == 0 || (_itemstatus == 3 && _downloadmode == 1)) {
                                dbutils._updatefromarrays(ba, starter.database, "Stock", "title", _itemfields[0], 34);
                            }
                        } else {
                            if (partSet != -1 && !_itemfields[2].startsWith("http")) {
                                _itemfields[2] = elxfview._bodytext + _itemfields[2];
                            }
                            dbutils._addstockitem(ba, starter.database, _itemfields);
                            if (_itemfields[18].indexOf("file") > -1 || elxfview._dialogresult == 2) {
                                elxfview._entries.Add(_basepath + _outputpath + "#" + _targetdir + "#" + _itemfields[3]);
                                Common.Log("dol$ 1: " + _basepath + _outputpath + "#" + _targetdir + "#"
                                        + _itemfields[3]);
                            }
                        }
                    }
                    // images listed among the attachments move to the images field
                    if (!_itemfields[30].equals("")) {
                        // _splititems is replaced at this point, so the metadata lines are gone
                        // afterwards. Trace "a.pdf;b.png;c.txt": images get "b.png", and
                        // attachments become "a.pdf;;c.txt" and then "a.pdf;c.txt".
                        _splititems = new List();
                        _splititems.Initialize();
                        _splititems.AddAll(Common.ArrayToList(Regex.Split(";", _itemfields[30])));
                        int lastAttachment = _splititems.getSize() - 1;
                        for (int i = 0; i <= lastAttachment; i++) {
                            String item = BA.ObjectToString(_splititems.Get(i));
                            // Only names ending exactly in lower-case ".png", ".jpg" or ".gif"
                            // move to the images slot.
                            if (item.endsWith(".png") || item.endsWith(".jpg") || item.endsWith(".gif")) {
                                _itemfields[26] = _itemfields[26] + ";" + item;
                                _itemfields[30] = _itemfields[30].replace(item, "");
                            }
                        }
                        if (_itemfields[26].startsWith(";")) {
                            _itemfields[26] = _itemfields[26].substring(1);
                        }
                        if (_itemfields[30].startsWith(";")) {
                            _itemfields[30] = _itemfields[30].substring(1);
                        }
                        _itemfields[30] = _itemfields[30].replace(";;", ";");
                    }
                    // The thumbnail, the image list and the attachment list are each queued once
                    // per process. The thumbnail goes to starter._thumbnailsdir, images to
                    // _targetdir and attachments to starter._downloadsdir.
                    if (!_itemfields[4].equals("") && !_seenkeys.ContainsKey(_itemfields[4])) {
                        _seenkeys.Put(_itemfields[4], "y");
                        elxfview._entries.Add(_basepath + "/" + _itemfields[4] + "#" + starter._thumbnailsdir + "#"
                                + _itemfields[4]);
                        Common.Log("dol$ 2: " + _basepath + "/" + _itemfields[4] + "#" + starter._thumbnailsdir + "#"
                                + _itemfields[4]);
                    }
                    if (!_itemfields[26].equals("") && !_seenkeys.ContainsKey(_itemfields[26])) {
                        _seenkeys.Put(_itemfields[26], "y");
                        _attachmentlist = Common.ArrayToList(Regex.Split(";", _itemfields[26]));
                        int lastImage = _attachmentlist.getSize() - 1;
                        for (int i = 0; i <= lastImage; i++) {
                            elxfview._entries.Add(_basepath + "/" + BA.ObjectToString(_attachmentlist.Get(i)) + "#"
                                    + _targetdir + "#" + BA.ObjectToString(_attachmentlist.Get(i)));
                            Common.Log("dol$ 3: " + _basepath + "/" + BA.ObjectToString(_attachmentlist.Get(i)) + "#"
                                    + _targetdir + "#" + BA.ObjectToString(_attachmentlist.Get(i)));
                        }
                    }
                    if (!_itemfields[30].equals("") && !_seenkeys.ContainsKey(_itemfields[30])) {
                        _seenkeys.Put(_itemfields[30], "y");
                        _attachmentlist = Common.ArrayToList(Regex.Split(";", _itemfields[30]));
                        int lastAttachment = _attachmentlist.getSize() - 1;
                        for (int i = 0; i <= lastAttachment; i++) {
                            elxfview._entries.Add(_basepath + "/" + BA.ObjectToString(_attachmentlist.Get(i)) + "#"
                                    + starter._downloadsdir + "#" + BA.ObjectToString(_attachmentlist.Get(i)));
                            Common.Log("dol$ 4: " + _basepath + "/" + BA.ObjectToString(_attachmentlist.Get(i)) + "#"
                                    + starter._downloadsdir + "#" + BA.ObjectToString(_attachmentlist.Get(i)));
                        }
                    }
                    // A "vtxt:" relation queues the English subtitle and, for another reading
                    // language, the localized one as well, both into the downloads root. Relation
                    // "vtxt:talk" with reading language "de" queues talk_en.vtxt and talk_de.vtxt.
                    if (_itemfields[15].indexOf("vtxt:") >= 0) {
                        Common.Log("VTXT FOUND 2: " + starter._downloadsdir + "#" + _itemfields[15] + ", lang = "
                                + _itemfields[13] + ",  path=" + _itemfields[2]);
                        String subtitle = _substringafterlast(ba, _itemfields[15], "vtxt:").replace("vtxt:", "")
                                + "_en.vtxt";
                        String folder = _itemfields[2];
                        // A URL path keeps only its last segment as the local folder name.
                        if (folder.startsWith("http")) {
                            folder = _substringafterlast(ba, folder, "/");
                        }
                        _targetdir = starter._downloadsdir + "/" + folder + "/";
                        elxfview._entries.Add(_basepath + "/" + subtitle + "#" + starter._downloadsdir + "/#" + subtitle);
                        Common.Log("dol$ 5: " + _basepath + "/" + subtitle + "#" + starter._downloadsdir + "/#" + subtitle);
                        if (!_readlanguage.equals("en")) {
                            String localized = _substringafterlast(ba, _itemfields[15], "vtxt:").replace("vtxt:", "")
                                    + "_" + _readlanguage + ".vtxt";
                            _targetdir = starter._downloadsdir + "/" + folder + "/";
                            elxfview._entries.Add(_basepath + "/" + localized + "#" + starter._downloadsdir + "/#"
                                    + localized);
                            Common.Log("dol$ 6: " + _basepath + "/" + localized + "#" + starter._downloadsdir + "/#"
                                    + localized);
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Reads the .xmp entry of a .dmeta archive into _itemfields and shows every filled slot
     * through main.addaline, labelled with string (slot + 101). Element values such as
     * "<dc:title>...</dc:title>" are tried first, and "name=value" lines fill the gaps. Any
     * exception ends the parse silently and keeps whatever was filled.
     */
    public static String _parsexmlblockaszip(BA ba, String path) throws Exception {
        Common.Log("TRY Extracting fom XMP " + path);
        String zipName = "";
        int slash = path.lastIndexOf("/");
        String folder = path.substring(0, slash + 1);
        // fileName keeps its leading "/", which the concatenation with starter._shareddir below
        // relies on.
        String fileName = path.substring(slash);
        String ext = _substringafterlast(ba, fileName, ".").toLowerCase();
        String dir = folder.replace("file:///", "");
        // A missing file only shows a message; the copy below then fails and the catch ends the
        // parse.
        if (!File.Exists(dir, fileName)) {
            Common.Msgbox(BA.ObjectToCharSequence("file: " + fileName + "\nPath: " + dir),
                    BA.ObjectToCharSequence(_getstring(ba, 35)), ba);
        }
        try {
            int count;
            if (!ext.toLowerCase().equals("zip")) {
                // replace swaps every occurrence of the extension text in the name, so "/a.dmeta"
                // becomes "/a.zip" before the archive is listed.
                zipName = fileName.replace(ext, "zip");
                File.Copy(dir, fileName, starter._shareddir, zipName);
                count = _zipunzip.ABListZip(starter._shareddir + zipName);
            } else {
                count = _zipunzip.ABListZip(dir + fileName);
            }
            int lastEntry = count - 1;
            int xmpIndex = -1;
            // When the archive holds several ".xmp" entries, the last one wins.
            for (int i = 0; i <= lastEntry; i++) {
                ABZipUnzip.ABZipContent entry = _zipunzip.ABGetListItem(i);
                if (entry.getName().endsWith(".xmp")) {
                    xmpIndex = i;
                }
                Common.Log(entry.getName());
            }
            if (xmpIndex >= 0) {
                ABZipUnzip.ABZipContent entry = _zipunzip.ABGetListItem(xmpIndex);
                // The whole archive is unpacked into the staging folder so the .xmp can be opened
                // by its entry name.
                _zipunzip.ABUnzip(starter._shareddir + zipName, starter._shareddir);
                File.InputStreamWrapper input = File.OpenInput(starter._shareddir, entry.getName());
                File.TextReaderWrapper reader = new File.TextReaderWrapper();
                reader.Initialize(input.getObject());
                _xmptext = reader.ReadAll();
                input.Close();
                // Container tags are stripped and _xmplower rebuilt from the result, which keeps
                // both strings aligned for _getxmpfield.
                int lastToken = _striptokens.length - 1;
                for (int i = 0; i <= lastToken; i++) {
                    _xmptext = _xmptext.replace(_striptokens[i], "");
                }
                _xmplower = _xmptext.toLowerCase();
                // Slots 0 to 18 try the element "dc:" plus their _dckeys name, e.g. slot 5 reads
                // "dc:author". Slots 12 and 15 are then overwritten from dc:subject and
                // dc:relation, and 19 to 25 come from other namespaces.
                for (int i = 0; i <= 18; i++) {
                    _itemfields[i] = _getxmpfield(ba, "dc:" + _dckeys[i], ">");
                }
                _itemfields[12] = _getxmpfield(ba, "dc:subject", ">");
                _itemfields[15] = _getxmpfield(ba, "dc:relation", ">");
                _itemfields[19] = _getxmpfield(ba, "dcterms:abstract", ">");
                _itemfields[20] = _getxmpfield(ba, "pdfx:affiliation", ">");
                _itemfields[21] = _getxmpfield(ba, "dcterms:audience", ">");
                _itemfields[22] = _getxmpfield(ba, "dcterms:bibliographics", ">");
                _itemfields[23] = _getxmpfield(ba, "citation:event", ">");
                _itemfields[24] = _getxmpfield(ba, "dcterms:extent", ">");
                _itemfields[25] = _getxmpfield(ba, "pdfx:publication", ">");
                _itemfields[29] = starter._buffertext;
                // The fallbacks read "name=value" lines, where the value ends at a carriage
                // return, for slots the elements left empty. The page count also tries the
                // citation and size elements, and the publication tries the prism name.
                if (_itemfields[0].equals("")) {
                    _itemfields[0] = _getxmpfield(ba, "title", "=");
                }
                if (_itemfields[18].equals("")) {
                    _itemfields[18] = _getxmpfield(ba, "type", "=");
                }
                if (_itemfields[3].equals("")) {
                    _itemfields[3] = _getxmpfield(ba, "FileName", "=");
                }
                if (_itemfields[30].equals("")) {
                    _itemfields[30] = _getxmpfield(ba, "Attachment", "=");
                }
                if (_itemfields[4].equals("")) {
                    _itemfields[4] = _getxmpfield(ba, "thumbnail", "=");
                }
                if (_itemfields[26].equals("")) {
                    _itemfields[26] = _getxmpfield(ba, "image", "=");
                }
                if (_itemfields[27].equals("")) {
                    _itemfields[27] = _getxmpfield(ba, "weblink", "=");
                }
                if (_itemfields[24].equals("")) {
                    _itemfields[24] = _getxmpfield(ba, "citation:number-of-pages", ">");
                }
                if (_itemfields[24].equals("")) {
                    _itemfields[24] = _getxmpfield(ba, "size", ">");
                }
                if (_itemfields[25].equals("")) {
                    _itemfields[25] = _getxmpfield(ba, "prism:publicationName", ">");
                }
                // Last resort for the file name: the text after the export-file comment marker up
                // to the next ",".
                if (_itemfields[3].equals("") && _xmptext.indexOf("<!-- metadata belonging to export file") >= 0) {
                    int marker = _xmptext.indexOf("<!-- metadata belonging to export file");
                    int comma = _xmptext.indexOf(",", marker);
                    String exportFile = _xmptext.substring("<!-- metadata belonging to export file".length() + marker + 1, comma);
                    _itemfields[3] = exportFile;
                }
                // The pdfx section is rewritten into "name=value" lines.
                // "<pdfx:topic>Arts#Music</pdfx:topic>" becomes "topic=Arts#Music</pdfx:topic=",
                // which is cut before "<" to "topic=Arts#Music". The text after its last "=" then
                // becomes "Arts\Music" in slot 1.
                int pdfxPos = _xmptext.indexOf("http://ns.adobe.com/pdfx/1.3/");
                if (pdfxPos > 0) {
                    String topics = "";
                    String custom = "";
                    int descEnd = _xmptext.indexOf("</rdf:Description>", pdfxPos + 1);
                    String section = _xmptext.substring("http://ns.adobe.com/pdfx/1.3/".length() + pdfxPos + 1,
                            descEnd).replace("<pdfx:", "").replace(">", "=");
                    List lines = Common.ArrayToList(Regex.Split(BA.ObjectToString(Common.Chr(13)),
                            section));
                    Common.Log("FOUND PDFX 1 " + BA.ObjectToString(lines));
                    int lastLine = lines.getSize() - 1;
                    for (int i = 0; i <= lastLine; i++) {
                        String line = _cutbefore(ba, BA.ObjectToString(lines.Get(i)), "<");
                        if (line.indexOf("topic") >= 0) {
                            Common.Log("TOPIC FOUND " + line);
                            topics = topics + ";" + _substringafterlast(ba, line, "=");
                        } else if ("affiliation,publication,provider".indexOf(_cutbefore(ba, line, "=")) < 0
                                && line.length() > 3) {
                            custom = custom + ";" + _cutbefore(ba, line, "<");
                        }
                    }
                    if (topics.length() > 1) {
                        Common.Log("iTOPIC = " + topics);
                        String topicPaths = topics.replace("#", "\\");
                        _itemfields[1] = topicPaths.substring(1);
                    }
                    if (custom.length() > 1) {
                        _itemfields[28] = custom.substring(1);
                    }
                }
                // Type and icon follow from slots 2 and 3. An http path without a file name is a
                // link, a file name gives "file" with its lower-cased extension ("report.PDF"
                // gives "pdf"), and anything else counts as virtual.
                String kind;
                if (_itemfields[2].startsWith("http") && _itemfields[3].equals("")) {
                    _itemfields[18] = "link";
                    kind = "link";
                } else if (!_itemfields[3].equals("")) {
                    _itemfields[18] = "file";
                    kind = _substringafterlast(ba, _itemfields[3], ".").toLowerCase();
                } else {
                    kind = "virtual";
                }
                _itemfields[33] = _typetoicon(ba, kind);
                for (int i = 0; i <= 33; i++) {
                    if (!_itemfields[i].equals("")) {
                        Common.CallSubDelayed3(ba.processBA == null ? ba : ba.processBA, main.getObject(), "addaline",
                                _getstring(ba, i + 101), _itemfields[i]);
                    }
                }
            }
        } catch (Exception e) {
            (ba.processBA != null ? ba.processBA : ba).setLastException(e);
        }
        return "";
    }

    /**
     * Starts the resumable extraction with no parent. This call returns once the sub first waits,
     * and the rest runs when the wait ends.
     */
    public static void _extractzipasync(BA ba, String fileName) throws Exception {
        new ResumableSub_ExtractZip(null, ba, fileName).resume(ba.processBA != null ? ba.processBA : ba, null);
    }

    /**
     * Looks up interface string number |index| in the English list or, for other languages, the
     * loaded list with English as fallback; when both fail it logs and yields "". A negative index
     * capitalizes the first letter, so -5 on "open file" gives "Open file", which needs a
     * non-empty entry. Double quotes are always removed.
     */
    public static String _getstring(BA ba, int index) throws Exception {
        String text;
        if (_uilanguage.equals("en")) {
            text = BA.ObjectToString(_englishstrings.Get(Common.Abs(index)));
        } else {
            try {
                text = BA.ObjectToString(_langstrings.Get(Common.Abs(index)));
            } catch (Exception e) {
                (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                try {
                    text = BA.ObjectToString(_englishstrings.Get(Common.Abs(index)));
                } catch (Exception e1) {
                    (ba.processBA != null ? ba.processBA : ba).setLastException(e1);
                    Common.Log("problem with S.G(iNum = " + BA.NumberToString(index));
                    text = "";
                }
            }
        }
        // a negative index asks for a capitalized string
        return (index < 0 ? text.substring(0, 1).toUpperCase() + text.substring(1) : text)
                .replace(BA.ObjectToString(Common.Chr(34)), "");
    }

    /**
     * Joins two strings of the active list with a space and removes double quotes. Unlike
     * _getstring there is no English fallback and no capitalizing, so both indexes must exist in
     * that list.
     */
    public static String _getstringpair(BA ba, int first, int second) throws Exception {
        return (_uilanguage.equals("en")
                ? BA.ObjectToString(_englishstrings.Get(first)) + " " + BA.ObjectToString(_englishstrings.Get(second))
                : BA.ObjectToString(_langstrings.Get(first)) + " " + BA.ObjectToString(_langstrings.Get(second)))
                .replace(BA.ObjectToString(Common.Chr(34)), "");
    }

    /**
     * Returns a device id. Below API level 9 it is a random number from Rnd(268435456,
     * Integer.MAX_VALUE), kept in "__id" in the internal folder and created on first call. On
     * newer levels Build.SERIAL is read through reflection.
     */
    public static String _getdeviceid(BA ba) throws Exception {
        Reflection reflection = new Reflection();
        String id;
        if ((int) BA.ObjectToNumber(reflection.GetStaticField("android.os.Build$VERSION", "SDK_INT")) < Build.VERSION_CODES.GINGERBREAD) {
            if (File.Exists(File.getDirInternal(), "__id")) {
                id = File.ReadString(File.getDirInternal(), "__id");
            } else {
                int random = Common.Rnd(268435456, Integer.MAX_VALUE);
                File.WriteString(File.getDirInternal(), "__id", BA.NumberToString(random));
                id = BA.NumberToString(random);
            }
        } else {
            id = BA.ObjectToString(reflection.GetStaticField("android.os.Build", "SERIAL"));
        }
        return id;
    }

    /**
     * Finds the first case-insensitive occurrence of key and returns what follows key plus one
     * character (the "="), up to the next _linebreak or the end. Example: "\rDate=2021-03-04\r"
     * with key "Date" gives "2021-03-04". It returns "" when the key is missing or sits at index
     * 0, and also when fewer than two characters follow the separator.
     */
    public static String _extractvalue(BA ba, String key, String text) throws Exception {
        int pos = text.toLowerCase().indexOf(key.toLowerCase());
        int offset = key.length() + 1;
        String value;
        if (pos > 0) {
            try {
                int end = text.indexOf(_linebreak, pos + 1);
                value = end > pos ? end - pos > offset + 1 ? text.substring(pos + offset, end) : ""
                        : text.substring(pos + offset);
            } catch (Exception e) {
                (ba.processBA != null ? ba.processBA : ba).setLastException(e);
                value = "";
            }
        } else {
            value = "";
        }
        return value;
    }

    /**
     * Collects every value of tag in text, joined by ";". Positions are found in _xmplower and cut
     * from text, so text must be _xmptext or at least match it in length. With separator "=" a
     * value ends at terminator, otherwise at tag + terminator. A joined result of two characters
     * or fewer counts as empty.
     */
    public static String _findxmlvalues(BA ba, String tag, String text, String separator, String terminator) throws Exception {
        String result = "";
        int end = 0;
        int from = 0;
        while (from >= 0) {
            int pos = _xmplower.indexOf(tag.toLowerCase() + separator, from);
            int offset = tag.length() + 1;
            if (pos > 0) {
                // The next search starts past this match, so every occurrence is visited once. A
                // slice that throws is logged, and the loop moves on to the next match.
                from = pos + offset + 5;
                try {
                    if (separator.equals("=")) {
                        end = text.indexOf(terminator, pos + offset);
                    } else {
                        end = text.indexOf(tag + terminator, pos + offset);
                    }
                    String value;
                    if (end > pos) {
                        value = text.substring(pos + offset, end);
                    } else {
                        value = text.substring(pos + offset);
                    }
                    if (!value.equals("")) {
                        int lastToken = _striptokens.length - 1;
                        for (end = 0; end <= lastToken; end++) {
                            value = value.replace(_striptokens[end], "");
                        }
                    }
                    // Unless the value still holds "<rdf", it is cut before its first "<",
                    // carriage returns become ";", and stray separators are cleaned.
                    if (value.indexOf("<rdf") < 0) {
                        value = _cleanseparators(ba,
                                _cutbefore(ba, value, "<")
                                .replace(BA.ObjectToString(Common.Chr(13)), ";"));
                    }
                    result = result + ";" + value;
                    continue;
                } catch (Exception e) {
                    (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                    Common.Log("ERROR I, J & L =" + BA.NumberToString(pos) + ",  " + BA.NumberToString(end) + ",  "
                            + BA.NumberToString(offset) + " >> " + tag);
                    continue;
                }
            }
            from = -1;
        }
        return result.length() > 2 ? result.substring(1) : "";
    }

    /**
     * Collects every value of tag, matched case-insensitively, and joins them with ";". With
     * separator ">" a value is element content up to "</tag>"; with "=" it is line content up to a
     * carriage return. Trace "<dc:creator>Ann\rBo</dc:creator>" with ">": the match yields
     * "Ann\rBo", which becomes "Ann;Bo". A match at index 0 is ignored, and _xmplower must mirror
     * _xmptext.
     */
    public static String _getxmpfield(BA ba, String tag, String separator) throws Exception {
        String terminator = separator.equals("=") ? BA.ObjectToString(Common.Chr(13)) : "</" + tag + ">";
        String key = tag + separator;
        String result = "";
        int end = 0;
        int from = 0;
        while (from >= 0) {
            int pos = _xmplower.indexOf(key.toLowerCase(), from);
            int length = key.length();
            if (pos > 0) {
                from = pos + length;
                try {
                    end = _xmptext.indexOf(terminator, pos + length);
                    String value;
                    if (end > pos) {
                        value = _xmptext.substring(pos + length, end).trim();
                    } else {
                        value = _xmptext.substring(pos + length).trim();
                    }
                    if (!value.equals("")) {
                        int lastToken = _striptokens.length - 1;
                        for (end = 0; end <= lastToken; end++) {
                            value = value.replace(_striptokens[end], "");
                        }
                    }
                    // "=" values are always cut before "<" and cleaned; ">" values are cleaned
                    // only when no "<rdf" remains in them.
                    if (value.indexOf("<rdf") < 0 || separator.equals("=")) {
                        value = _cleanseparators(ba,
                                _cutbefore(ba, value, "<")
                                .replace(BA.ObjectToString(Common.Chr(13)), ";"));
                    }
                    result = result + ";" + value;
                    continue;
                } catch (Exception e) {
                    (ba.processBA == null ? ba : ba.processBA).setLastException(e);
                    Common.Log("ERROR I, J & L =" + BA.NumberToString(pos) + ",  " + BA.NumberToString(end) + ",  "
                            + BA.NumberToString(length) + " >> " + key);
                    continue;
                }
            }
            from = -1;
        }
        // The joined result is cut before any leftover "<", trimmed and cleaned of stray ";". A
        // joined result of two characters or fewer, such as one single-letter value, becomes "".
        return result.length() > 2 ? _cleanseparators(ba, _cutbefore(ba, result, "<").trim()) : "";
    }

    /**
     * Builds the query string for the translate endpoint. Modes 0 to 10 translate from the item
     * language into _readlanguage; other modes translate _readlanguage into English. Trace: mode
     * 0, slot 13 "de; German", reading language "fr" and text "Why?" give
     * "client=gtx&sl=de&tl=fr&dt=t&q=WhyEL4XF".
     */
    public static String _buildtranslatequery(BA ba, String text) throws Exception {
        StringUtils utils = new StringUtils();
        if (_translationmode >= 0 && _translationmode <= 10) {
            _sourcelang = "en";
            if (!_itemfields[13].equals("")) {
                // The item language is the first entry of slot 13, cut at ";" and at a space and
                // lower-cased. Empty, "xx" or one-letter results fall back to "en".
                _sourcelang = _cutbefore(ba, _itemfields[13], ";").toLowerCase();
                _sourcelang = _cutbefore(ba, _sourcelang, " ").toLowerCase();
                if (_sourcelang.equals("") || _sourcelang.equals("xx") || _sourcelang.length() < 2) {
                    _sourcelang = "en";
                }
            }
            _fromlang = _sourcelang;
            _tolang = _readlanguage;
        } else {
            _sourcelang = _readlanguage;
            _fromlang = _readlanguage;
            _tolang = "en";
        }
        String query = text.replace("&", "+").replace("\u00b4", "").replace("|", "EL3XF")
        .replace("?", "EL4XF").replace("\n", "EL5XF").replace("\u00a6", "EL5XF")
                .replace(BA.ObjectToString(Common.Chr(13)), "EL5XF").replace("\\", "EL6XF");
        // Only negative modes URL-encode: UTF8 when the first characters include a code above 255,
        // ISO-8859-1 otherwise. "???" is removed from the encoded text afterwards.
        if (_translationmode < 0) {
            if (_checkwidechars(ba, query).equals(BA.ObjectToString(true))) {
                _encodedquery = utils.EncodeUrl(query, "UTF8");
            } else {
                _encodedquery = utils.EncodeUrl(query, "ISO-8859-1");
            }
            _encodedquery = _encodedquery.replace("???", "");
        } else {
            _encodedquery = query;
        }
        Common.Log("keystring = client=gtx&sl=" + _fromlang + "&tl=" + _tolang + "&dt=t&q=" + _encodedquery);
        return "client=gtx&sl=" + _fromlang + "&tl=" + _tolang + "&dt=t&q=" + _encodedquery;
    }

    /**
     * Saves the three language preferences, and each _savepref rewrites prefs.log. english.lng is
     * loaded once per process, then the list named by _langfile, which must contain "/". The
     * folder "AssetsDir" reads from the assets, whose failure is not caught here. When any other
     * folder cannot be read, _uilanguage falls back to "en" so _getstring uses English.
     */
    public static String _loadlanguagefile(BA ba) throws Exception {
        _savepref(ba, "language", _uilanguage);
        _savepref(ba, "readlanguage", _readlanguage);
        _savepref(ba, "langfile", _langfile);
        if (!_englishstrings.IsInitialized()) {
            _langstrings.Initialize();
            _englishstrings.Initialize();
            _englishstrings = File.ReadList(starter._rscdir, "english.lng");
        }
        int slash = _langfile.lastIndexOf("/");
        String dir = _langfile.substring(0, slash);
        String fileName = _langfile.substring(slash + 1);
        if (dir.equals("AssetsDir")) {
            _langstrings = File.ReadList(File.getDirAssets(), fileName);
        } else {
            try {
                _langstrings = File.ReadList(dir, fileName);
            } catch (Exception e) {
                (ba.processBA != null ? ba.processBA : ba).setLastException(e);
                _uilanguage = "en";
            }
        }
        return "";
    }

    /**
     * Resets every static field to its starting value. _dckeys, _providerkeys, _tockeys,
     * _topiclevels and _striptokens start as empty arrays, so strip loops do nothing and _dckeys
     * lookups throw until _initconstants replaces them. _itemfields holds 35 and _demosources 10
     * empty strings, and _textsizestep starts at 5.
     */
    public static String _process_globals() throws Exception {
        _itemfields = new String[35];
        Arrays.fill(_itemfields, "");
        _dckeys = new String[0];
        Arrays.fill(_dckeys, "");
        _demosources = new String[10];
        Arrays.fill(_demosources, "");
        _providerkeys = new String[0];
        Arrays.fill(_providerkeys, "");
        _extrafields = new String[5];
        Arrays.fill(_extrafields, "");
        _tockeys = new String[0];
        Arrays.fill(_tockeys, "");
        _topiclevels = new String[0];
        Arrays.fill(_topiclevels, "");
        _prefs = new Map();
        _templist = new List();
        _filelist = new List();
        _metatypecodes = new Map();
        _entrymap = new Map();
        _xmptext = "";
        _playing = false;
        _linked = false;
        _linebreak = "";
        _todaydate = "";
        _basepath = "";
        _outputpath = "";
        _sourcelang = "";
        _targetdir = "";
        _downloadmode = 0;
        _itemstatus = 0;
        _seenkeys = new Map();
        _attachmentlist = new List();
        _splititems = new List();
        _striptokens = new String[0];
        Arrays.fill(_striptokens, "");
        _pendingitems = new List();
        _uilanguage = "";
        _langmap = new Map();
        _langfile = "";
        _currentfile = "";
        _langstrings = new List();
        _englishstrings = new List();
        _teleprompter = false;
        _pendingtitle = "";
        _readlanguage = "";
        _pendingsubject = "";
        _translationmode = 0;
        _lasttitle = "";
        _ready = false;
        _translateurl = "";
        _dirty = false;
        _verbose = false;
        _translatedtext = "";
        _openmode = 0;
        _zipunzip = new ABZipUnzip();
        _fileextension = "";
        _xmplower = "";
        _fromlang = "";
        _tolang = "";
        _encodedquery = "";
        _haswidechars = false;
        _fieldname = "";
        _fieldvalue = "";
        _pendingnote = "";
        _lasterror = "";
        _lastmessage = "";
        _textsizestep = 5;
        _pendingkey = "";
        _fonttypeface = new TypefaceWrapper();
        _vieweropen = false;
        _linkedfile = false;
        _pendingsource = "";
        _teleprompteron = false;
        _filebase = "";
        _permissions = new RuntimePermissions();
        _autosave = false;
        _pendingvalue = "";
        _pendingpath = "";
        _addmode = 0;
        _lastprompt = "";
        _fontstyle = "";
        return "";
    }

    /**
     * Swaps in a fresh array of 35 empty strings instead of clearing the old one, so an array
     * handed out earlier keeps its values.
     */
    public static String _resetitemfields(BA ba) throws Exception {
        _itemfields = new String[35];
        Arrays.fill(_itemfields, "");
        return "";
    }

    /**
     * Maps an icon glyph back to a type name. For link, virtual, image, audio and video it uses
     * the same glyph codes that _typetoicon produces. Any other glyph, such as the pdf or book
     * one, yields "file".
     */
    public static String _iconcodetotype(BA ba, String code) throws Exception {
        String type;
        switch (BA.switchObjectToInt(code, BA.ObjectToString(Common.Chr(61633)), BA.ObjectToString(Common.Chr(61899)),
                BA.ObjectToString(Common.Chr(61502)), BA.ObjectToString(Common.Chr(61441)),
                BA.ObjectToString(Common.Chr(61448)), BA.ObjectToString(Common.Chr(61613)))) {
            case 0:
                type = "link";
                break;
            case 1:
                type = "virtual";
                break;
            case 2:
                type = "image";
                break;
            case 3:
                type = "audio";
                break;
            case 4:
                type = "video";
                break;
            case 5:
                type = "app";
                break;
            default:
                type = "file";
                break;
        }
        return type;
    }

    /**
     * Puts one preference into _prefs and rewrites prefs.log with the whole map. When the write
     * fails after the put, the failure is only logged and the value lives in memory alone.
     */
    public static String _savepref(BA ba, String key, String value) throws Exception {
        try {
            _prefs.Put(key, value);
            File.WriteMap(starter._rscdir, "prefs.log", _prefs);
        } catch (Exception e) {
            (ba.processBA != null ? ba.processBA : ba).setLastException(e);
            Common.Log("SavePrevs failed: " + key + " >> " + value);
        }
        return "";
    }

    /**
     * Fills the constant tables. It must run after _process_globals, which would empty them again,
     * and before any parsing. _demosources gets slots 0, 2 and 4. _striptokens lists the RDF
     * container tags, with the x-default language item in both double- and single-quote form.
     */
    public static String _initconstants(BA ba) throws Exception {
        _fonttypeface.setObject(TypefaceWrapper.DEFAULT);
        _translateurl = "https://Translate.googleapis.com/translate_a/single";
        _dckeys = new String[]{"title", "topics", "path", "filename", "thumbnail", "author", "contributor",
                "coverage", "date", "description", "format", "identifier", "keywords", "language", "publisher",
                "relation", "rights", "source", "type", "abstract", "affiliation", "audience", "citation", "event",
                "numpages", "publication", "images", "links", "custom", "provider", "attachments", "private",
                "ichanged", "itype", "ifavori", ""};
        _demosources[0] = "DEMOTEST";
        _demosources[2] = "Demo Provider/Demo City";
        _demosources[4] = "http://www.library-demo.example/TestBlock/library_base.elxf";
        _providerkeys = new String[]{"ProviderShort", "ProviderTopic", "ProviderName", "ProviderLabel",
                "ProviderDownload", "ProviderAddress", "ProviderContact", "ProviderPublications",
                "ProviderReprintRequest", "ProviderOther"};
        _tockeys = new String[]{"title", "type", "content", "parent", "childcount"};
        _topiclevels = new String[]{"topic", "sub", "subsub"};
        _striptokens = new String[]{"<rdf:Seq>", "</rdf:Seq>", "<rdf:Alt>", "</rdf:Alt>", "<rdf:Bag>", "</rdf:Bag>",
                "<rdf:li>", "</rdf:li>",
                "<rdf:li xml:lang=" + BA.ObjectToString(Common.Chr(34)) + "x-default"
                + BA.ObjectToString(Common.Chr(34)) + ">", "<rdf:li xml:lang='x-default'>"};
        return "";
    }

    public static String _initdatetoday(BA ba) throws Exception {
        // Sets the process-wide DateTime date format, which shapes every later DateTime.Date call,
        // including the date defaults in _parsemetadata and the extraction dates in
        // ResumableSub_ExtractZip.
        DateTime.setDateFormat("yyyy-MM-dd");
        _todaydate = DateTime.Date(DateTime.getNow());
        return "";
    }

    // Returns the icon font glyph for a file type.
    public static String _typetoicon(BA ba, String type) throws Exception {
        String icon;
        // Matching is exact and case-sensitive, so "PDF" gets the default glyph. Several names
        // share a glyph: "image", "png", "jpg", "gif" and "tif"; "audio" and "mp3"; "video" and
        // "mp4"; "book" and "epub"; "Software" and "app".
        switch (BA.switchObjectToInt(type, "pdf", "book", "epub", "text", "image", "png", "jpg", "gif", "tif", "audio",
                "mp3", "video", "mp4", "metadata", "Software", "app", "link", "virtual")) {
            case 0:
                icon = BA.ObjectToString(Common.Chr(61889));
                break;
            case 1:
            case 2:
                icon = BA.ObjectToString(Common.Chr(61485));
                break;
            case 3:
                icon = BA.ObjectToString(Common.Chr(61788));
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                icon = BA.ObjectToString(Common.Chr(61502));
                break;
            case 9:
            case 10:
                icon = BA.ObjectToString(Common.Chr(61441));
                break;
            case 11:
            case 12:
                icon = BA.ObjectToString(Common.Chr(61448));
                break;
            case 13:
                icon = BA.ObjectToString(Common.Chr(61888));
                break;
            case 14:
            case 15:
                icon = BA.ObjectToString(Common.Chr(61459));
                break;
            case 16:
                icon = BA.ObjectToString(Common.Chr(61633));
                break;
            case 17:
                icon = BA.ObjectToString(Common.Chr(61899));
                break;
            default:
                icon = BA.ObjectToString(Common.Chr(62026));
                break;
        }
        return icon;
    }

    public static String _parsetranslation(BA ba, String text) throws Exception {
        if (!_haswidechars) {
            Common.Log("parsing: " + text);
            String result = "";
            List parts = new List();
            String cleaned = text.replace("\n", "").replace("???", "").trim().replace("EL3XF", "|").replace("EL4XF", "?")
                    .replace("EL5XF", "\n").replace("\\n", "\n").replace("EL6XF", "\\");
            parts.Initialize();
            parts.AddAll(Common.ArrayToList(Regex.Split("\\[", cleaned)));
            int last = parts.getSize() - 1;
            for (int i = 0; i <= last; i++) {
                String part = BA.ObjectToString(parts.Get(i));
                if (!part.equals("") && !part.startsWith(BA.ObjectToString(Common.Chr(34)) + "\u20ac")) {
                    String segment = _cutbefore(ba, part.substring(1), BA.ObjectToString(Common.Chr(34)));
                    if (segment.endsWith("\\n")) {
                        segment = segment.substring(0, segment.length() - 2);
                    }
                    result = result + "\n" + segment;
                }
            }
            text = result.substring(1);
        }
        return text;
    }

    /**
     * Shows message as a long toast near the top centre, 50 pixels down; any failure is recorded
     * and nothing is shown.
     */
    public static String _showtoast(BA ba, String message) throws Exception {
        try {
            Reflection reflection = new Reflection();
            reflection.Target = reflection.GetActivity(ba.processBA == null ? ba : ba.processBA);
            JavaObject toastClass = new JavaObject();
            toastClass.InitializeStatic("android.widget.Toast");
            JavaObject toast = new JavaObject();
            toast.setObject(toastClass.RunMethod("makeText",
                    new Object[]{reflection.GetContext(ba.processBA == null ? ba : ba.processBA), message, 1}));
            Object[] args = new Object[3];
            args[0] = Bit.Or(Gravity.TOP, Gravity.CENTER_HORIZONTAL);
            args[1] = 0;
            args[2] = 50;
            toast.RunMethod("setGravity", args);
            toast.RunMethod("show", (Object[]) Common.Null);
        } catch (Exception e) {
            (ba.processBA != null ? ba.processBA : ba).setLastException(e);
        }
        return "";
    }

    /**
     * Collapses runs of ";" and removes one from each end; two passes merge up to four in a row.
     * Trace ";;a;;;;b;": the first pass gives ";a;;b;", the second ";a;b;", and trimming leaves
     * "a;b".
     */
    public static String _cleanseparators(BA ba, String text) throws Exception {
        String cleaned = text.replace(";;", ";").replace(";;", ";");
        if (cleaned.startsWith(";")) {
            cleaned = cleaned.substring(1);
        }
        return cleaned.endsWith(";") ? cleaned.substring(0, cleaned.length() - 1) : cleaned;
    }

    // Epub files are read from their .opf metadata; other archives let the user pick entries to extract and store.
    public static class ResumableSub_ExtractZip extends BA.ResumableSub {
        /**
         * Loop bookkeeping for the resumable flow: the 7 set counts archive entries, 13 scans
         * names for the .opf, 32 walks the ten Dublin Core names, and group77 iterates the chosen
         * indexes.
         */
        BA.IterableList group77;
        int groupLen77;
        int index77;
        int limit13;
        int limit32;
        int limit7;
        int step13;
        int step32;
        int step7;
        String _a = "";
        /**
         * _b collects subjects in the epub branch. In the archive branch it holds the extraction
         * time in milliseconds as text, which is used for titles and dates.
         */
        String _b = "";
        String _ext = "";
        /**
         * Entry count from ABListZip kept as a string and parsed back for the loop limit.
         */
        String _counter = "";
        ABZipUnzip.ABZipContent _myzipfile = null;
        boolean _didzip = false;
        /**
         * Names of all archive entries in list order; the indexes returned by the selection dialog
         * point into it.
         */
        List _l = null;
        int _i = 0;
        String _opfd = "";
        File.InputStreamWrapper _streaminput = null;
        File.TextReaderWrapper _tr = null;
        int _j = 0;
        int _z = 0;
        Map _details = null;
        /**
         * _v and _q pair each Dublin Core name with the item slot its value goes to.
         */
        String[] _v = null;
        int[] _q = null;
        int _choice = 0;
        List _lstinput = null;
        List _lstoutput = null;
        int _index = 0;
        /**
         * Null when started from _extractzipasync; the flow uses the static fields of s
         * throughout.
         */
        s parent;
        BA _ba;
        String _filename;

        public ResumableSub_ExtractZip(s parent, BA ba, String fileName) {
            this.parent = parent;
            _ba = ba;
            _filename = fileName;
        }

        /**
         * Runs the extraction as a sequence of numbered steps. state names the next step, and
         * catchState names the step that takes an exception during the guarded .opf read.
         * Returning from the inner loop suspends the sub until Common.Sleep resumes it at state
         * 82, and state -1 ends it.
         */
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
                                _a = "";
                                _b = "";
                                _ext = "";
                                _myzipfile = new ABZipUnzip.ABZipContent();
                                _didzip = false;
                                _l = new List();
                                _l.Initialize();
                                // ABListZip returns the entry count and makes the entries
                                // available to ABGetListItem.
                                _counter = BA.NumberToString(s._zipunzip.ABListZip(_filename));
                                continue;
                            case 1:
                                state = 4;
                                step7 = 1;
                                // Counter minus one is the last index, so 12 entries are read as
                                // indexes 0 to 11.
                                limit7 = (int) (Double.parseDouble(_counter) - 1.0);
                                _i = 0;
                                state = 74;
                                continue;
                            case 3:
                                state = 75;
                                _myzipfile = s._zipunzip.ABGetListItem(_i);
                                _l.Add(_myzipfile.getName());
                                continue;
                            case 4:
                                state = 73;
                                // An .epub is read from its .opf file; any other archive goes to
                                // the selection dialog.
                                if (_filename.endsWith(".epub")) {
                                    state = 6;
                                    continue;
                                }
                                state = 55;
                                continue;
                            case 6:
                                state = 7;
                                _opfd = "";
                                continue;
                            case 7:
                                state = 16;
                                step13 = 1;
                                limit13 = _l.getSize() - 1;
                                _i = 0;
                                state = 76;
                                continue;
                            case 9:
                                state = 10;
                                _a = BA.ObjectToString(_l.Get(_i));
                                continue;
                            case 10:
                                state = 15;
                                // When several entries end in ".opf", the last one is kept.
                                if (_a.endsWith(".opf")) {
                                    state = 12;
                                }
                                continue;
                            case 12:
                                state = 15;
                                _opfd = _a;
                                continue;
                            case 15:
                                state = 77;
                                continue;
                            case 16:
                                state = 17;
                                // The whole book is unpacked into starter._shareddir so the .opf
                                // can be opened by its entry name.
                                s._zipunzip.ABUnzip(_filename, starter._shareddir);
                                continue;
                            case 17:
                                state = 53;
                                // Without an .opf nothing is filled and the flow ends.
                                if (!_opfd.equals("")) {
                                    state = 19;
                                }
                                continue;
                            case 19:
                                state = 20;
                                _streaminput = File.OpenInput(starter._shareddir, _opfd);
                                _tr = new File.TextReaderWrapper();
                                _tr.Initialize(_streaminput.getObject());
                                s._xmptext = _tr.ReadAll();
                                _streaminput.Close();
                                // "&quot;" is decoded so values keep their quotes, and the fields
                                // are reset before filling.
                                s._xmptext = s._xmptext.replace("&quot;",
                                        BA.ObjectToString(Common.Chr(34)));
                                s._resetitemfields(_ba);
                                _j = 0;
                                _z = 0;
                                _details = new Map();
                                _details.Initialize();
                                _v = new String[]{"title", "description", "creator", "publisher", "language",
                                        "date", "source", "rights", "identifier", "coverage"};
                                // Slots for the names above: title 0, description 9, creator 5,
                                // publisher 14, language 13, date 8, source 17, rights 16,
                                // identifier 11, coverage 7.
                                _q = new int[]{0, 9, 5, 14, 13, 8, 17, 16, 11, 7};
                                continue;
                            case 20:
                                state = 41;
                                step32 = 1;
                                limit32 = 9;
                                _i = 0;
                                state = 78;
                                continue;
                            case 22:
                                state = 23;
                                _j = s._xmptext.indexOf("<dc:" + _v[_i]);
                                continue;
                            case 23:
                                state = 40;
                                // Only an element found after index 0 is read.
                                if (_j > 0) {
                                    state = 25;
                                }
                                continue;
                            case 25:
                                state = 26;
                                continue;
                            case 26:
                                state = 39;
                                catchState = 38;
                                state = 28;
                                continue;
                            case 28:
                                state = 29;
                                catchState = 38;
                                // The value is the text between the end of the opening tag and
                                // "</dc:name". An exception here, such as a missing closing tag,
                                // jumps to state 38, and that name is skipped.
                                _a = s._xmptext.substring(_j, s._xmptext.indexOf("</dc:" + _v[_i]));
                                _a = _a.substring(_a.indexOf(">") + 1);
                                continue;
                            case 29:
                                state = 36;
                                // The literal text "null" is not stored.
                                if (!_a.equals("null")) {
                                    state = 31;
                                }
                                continue;
                            case 31:
                                state = 32;
                                s._itemfields[_q[_i]] = _a;
                                continue;
                            case 32:
                                state = 35;
                                // Only the first five names (title, description, creator,
                                // publisher, language) go into the details map shown by main.
                                if (_i < 5) {
                                    state = 34;
                                }
                                continue;
                            case 34:
                                state = 35;
                                _details.Put(_v[_i], _a);
                                continue;
                            case 35:
                                state = 36;
                                continue;
                            case 36:
                                state = 39;
                                continue;
                            case 38:
                                state = 39;
                                catchState = 0;
                                continue;
                            case 39:
                                state = 40;
                                catchState = 0;
                                continue;
                            case 40:
                                state = 79;
                                continue;
                            case 41:
                                state = 42;
                                s._itemfields[33] = BA.ObjectToString(Common.Chr(61485));
                                // Every epub gets this fixed topic and the book glyph. Path and
                                // file name come from _filename split at its last "/", and the
                                // path keeps that "/".
                                s._itemfields[1] = "Literature, belletristic";
                                _j = _filename.lastIndexOf("/");
                                s._itemfields[2] = _filename.substring(0, _j + 1);
                                Common.Log("   >>>  X2 3 " + s._itemfields[2]);
                                s._itemfields[3] = _filename.substring(_j + 1);
                                // _j = 1 seeds the subject search, which ends once indexOf returns
                                // -1.
                                _j = 1;
                                continue;
                            case 42:
                                state = 49;
                                if (_j > 0) {
                                    state = 44;
                                }
                                continue;
                            case 44:
                                state = 45;
                                _j = s._xmptext.indexOf("<dc:subject", _j + 1);
                                continue;
                            case 45:
                                state = 48;
                                if (_j > 0) {
                                    state = 47;
                                }
                                continue;
                            case 47:
                                state = 48;
                                // Each subject value is cut at the next "</dc:" and collected with
                                // a leading ";", which state 51 drops.
                                _a = s._xmptext.substring(_j, s._xmptext.indexOf("</dc:", _j));
                                _a = _a.substring(_a.indexOf(">") + 1);
                                _b = _b + ";" + _a;
                                continue;
                            case 48:
                                state = 42;
                                continue;
                            case 49:
                                state = 52;
                                if (!_b.equals("")) {
                                    state = 51;
                                }
                                continue;
                            case 51:
                                state = 52;
                                s._itemfields[12] = _b.substring(1);
                                _details.Put("keywords", s._itemfields[12]);
                                continue;
                            case 52:
                                state = 53;
                                // main gets the details map and then showtops; the epub branch
                                // stores no item through dbutils.
                                Common.CallSubDelayed2(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(),
                                        "addAlist", _details);
                                Common.CallSubDelayed(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(),
                                        "showtops");
                                s._itemfields[18] = "file;Book";
                                s._itemfields[33] = BA.ObjectToString(Common.Chr(61485));
                                continue;
                            case 53:
                                state = 73;
                                continue;
                            case 55:
                                state = 56;
                                _choice = 0;
                                _lstinput = new List();
                                _lstinput.Initialize2(_l);
                                // InputMultiList shows the entry names and returns the indexes
                                // that were ticked.
                                _lstoutput = Common.InputMultiList(_lstinput,
                                        BA.ObjectToCharSequence("Select all files to extract and add to collection"),
                                        _ba);
                                continue;
                            case 56:
                                state = 72;
                                group77 = _lstoutput;
                                index77 = 0;
                                groupLen77 = group77.getSize();
                                state = 80;
                                continue;
                            case 58:
                                state = 59;
                                _a = BA.ObjectToString(_l.Get(_index));
                                Common.Log("selected: " + _a);
                                // An entry whose name resolves outside the staging or downloads
                                // folder is skipped.
                                if (!s._staysinside(starter._shareddir, _a)
                                        || !s._staysinside(starter._downloadsdir, _a)) {
                                    state = 81;
                                }
                                continue;
                            case 59:
                                state = 62;
                                if (!_didzip) {
                                    state = 61;
                                }
                                continue;
                            case 61:
                                state = 62;
                                // Unpacks the whole archive into starter._shareddir and notes the
                                // time used for the item's title and date.
                                s._zipunzip.ABUnzip(_filename, starter._shareddir);
                                _b = BA.NumberToString(DateTime.getNow());
                                continue;
                            case 62:
                                state = 63;
                                // The chosen entry is copied into downloads, then the sub waits
                                // 500 ms before state 82 takes its extension.
                                File.Copy(starter._shareddir, _a, starter._downloadsdir, _a);
                                Common.Sleep(_ba, this, 500);
                                state = 82;
                                break;
                            case 63:
                                state = 68;
                                // A pdf is read as text and handed to _parsemetadata with partSet
                                // 3, which looks for an embedded XMP packet and shows what it
                                // finds. File name and type are set on the parsed fields
                                // afterwards.
                                if (_ext.equals("pdf")) {
                                    state = 65;
                                    continue;
                                }
                                state = 67;
                                continue;
                            case 65:
                                state = 68;
                                _streaminput = File.OpenInput(starter._downloadsdir, _a);
                                _tr = new File.TextReaderWrapper();
                                _tr.Initialize(_streaminput.getObject());
                                s._xmptext = _tr.ReadAll();
                                _streaminput.Close();
                                s._parsemetadata(_ba, s._xmptext, 3);
                                Common.Log("EXTRACTED 1 " + starter._downloadsdir + "/" + _a);
                                s._itemfields[3] = _a;
                                s._itemfields[18] = "file";
                                continue;
                            case 67:
                                state = 68;
                                // Other entries get a title such as "notes.txt (2021-03-04)", with
                                // the extraction date in the current DateTime format.
                                s._itemfields[0] = _a + " (" + DateTime.Date((long) Double.parseDouble(_b)) + ")";
                                s._itemfields[3] = _a;
                                s._itemfields[8] = DateTime.Date((long) Double.parseDouble(_b));
                                s._itemfields[18] = "file";
                                s._itemfields[33] = s._typetoicon(_ba, _ext);
                                Common.Log("EXTRACTED 2 " + starter._downloadsdir + "/" + _a);
                                continue;
                            case 68:
                                state = 71;
                                // Same path rule as in _parsemetadata: elxfview._bodytext goes in
                                // front unless the path is a URL.
                                if (!elxfview._bodytext.equals("") && !s._itemfields[2].startsWith("http")) {
                                    state = 70;
                                }
                                continue;
                            case 70:
                                state = 71;
                                s._itemfields[2] = elxfview._bodytext + s._itemfields[2];
                                continue;
                            case 71:
                                state = 81;
                                // Each chosen entry is stored as its own item, and main gets set4,
                                // tab 1 and Bax after every entry.
                                dbutils._addstockitem(_ba, starter.database, s._itemfields);
                                s._showtoast(_ba, "transaction completed");
                                Common.CallSubDelayed(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(),
                                        "set4");
                                main._tabselected = 1;
                                Common.CallSubDelayed(_ba.processBA == null ? _ba : _ba.processBA, main.getObject(),
                                        "Bax");
                                continue;
                            case 72:
                                state = 73;
                                continue;
                            case 73:
                                state = -1;
                                continue;
                            case 74:
                                state = 4;
                                // Loop test for the entry-counting loop; with a step of 1 it
                                // reduces to _i <= limit7.
                                if (step7 > 0 && _i <= limit7 || step7 < 0 && _i >= limit7) {
                                    state = 3;
                                }
                                continue;
                            case 75:
                                state = 74;
                                _i = _i + 0 + step7;
                                continue;
                            case 76:
                                state = 16;
                                if (step13 > 0 && _i <= limit13 || step13 < 0 && _i >= limit13) {
                                    state = 9;
                                }
                                continue;
                            case 77:
                                state = 76;
                                _i = _i + 0 + step13;
                                continue;
                            case 78:
                                state = 41;
                                if (step32 > 0 && _i <= limit32 || step32 < 0 && _i >= limit32) {
                                    state = 22;
                                }
                                continue;
                            case 79:
                                state = 78;
                                _i = _i + 0 + step32;
                                continue;
                            case 80:
                                state = 72;
                                // Walks the chosen indexes, with _index mapping each one back to a
                                // name in _l.
                                if (index77 < groupLen77) {
                                    state = 58;
                                    _index = (int) BA.ObjectToNumber(group77.Get(index77));
                                }
                                continue;
                            case 81:
                                state = 80;
                                index77++;
                                continue;
                            case 82:
                                state = 63;
                                _ext = s._substringafterlast(_ba, _a, ".").toLowerCase();
                                continue;
                            default:
                                continue;
                        }
                        return;
                    }
                } catch (Exception e) {
                    // With no guarded step active, the exception leaves resume; otherwise the flow
                    // continues at catchState and the exception is recorded.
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
