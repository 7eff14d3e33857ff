/*
 * Wraps SQLite access for the app. Helpers build CREATE, DROP, INSERT and UPDATE statements from
 * maps of column names and values, and query helpers copy cursor rows into HTML text, nested maps,
 * list views, spinners, a one-row map or an in-memory list of string arrays. The column type names
 * and CSS text are static globals filled by _process_globals, so it must run before any method
 * that reads them. Several methods read and write state held by the starter, main and s modules
 * through mostCurrent, such as item fields, add mode, item status and the last title.
 */
package digi.libris;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.ListViewWrapper;
import anywheresoftware.b4a.objects.SpinnerWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.samples.httputils2.httputils2service;
import anywheresoftware.b4a.sql.SQL;

import java.util.Arrays;

/**
 * Code module with only static entry points; mostCurrent is the one shared instance through which
 * the methods reach _starter, _main and _s.
 */
public class dbutils {
	private static dbutils mostCurrent = new dbutils();
	/**
	 * Column type names set by _process_globals; _executejson matches each entry of its type list
	 * against _db_text, _db_integer and _db_real.
	 */
	public static String _db_real = "";
	public static String _db_integer = "";
	public static String _db_blob = "";
	public static String _db_text = "";
	/**
	 * Inserted into the style block of every page built by _executehtml.
	 */
	public static String cssStyle = "";
	public static List _allrows = null;
	/**
	 * Filled only in two-line mode of _executelistview; it must be created by _process_globals
	 * before that call clears it.
	 */
	public static List selectedTitles = null;
	public Common __c = null;
	public httputils2service _httputils2service = null;
	public main _main = null;
	public starter _starter = null;
	public edit _edit = null;
	public tp _tp = null;
	public s _s = null;
	public vi _vi = null;
	public page1 _page1 = null;
	public elxfview _elxfview = null;

	/**
	 * A code module has no instance object to hand out, so this always throws.
	 */
	public static Object getObject() {
		throw new RuntimeException("Code module does not support this method.");}

	// Returns the folder that holds the database file, copying it from the assets first if it is missing.
	public static String _getdblocation(BA _ba, String _file) throws Exception {
		String _path;
		// Prefers the default external folder when it is writable and falls back to the starter's
		// rootDir otherwise.
		if (File.getExternalWritable()) {
			_path = File.getDirDefaultExternal();
		} else {
			_path = mostCurrent._starter.rootDir;
		}
		// Copies only when the file is missing, so an existing database with user data is never
		// replaced by the asset copy.
		if (!File.Exists(_path, _file)) {
			File.Copy(File.getDirAssets(), _file, _path, _file);
		}
		return _path;
	}

	/**
	 * Builds the column list in map order. Fields {id: INTEGER, name: TEXT} with key id give
	 * "CREATE TABLE IF NOT EXISTS [t] ([id] INTEGER PRIMARY KEY, [name] TEXT)"; an existing table
	 * is left unchanged even if its columns differ.
	 */
	public static String _createtable(BA _ba, SQL _db, String _table, Map _fields, String _keyfield) throws Exception {
		StringBuilderWrapper _sb = new StringBuilderWrapper();
		_sb.Initialize();
		_sb.Append("(");
		final int limit = _fields.getSize() - 1;
		for (int _i = 0; _i <= limit; _i++) {
			String _fieldname = BA.ObjectToString(_fields.GetKeyAt(_i));
			String _fieldtype = BA.ObjectToString(_fields.GetValueAt(_i));
			if (_i > 0) {
				_sb.Append(", ");
			}
			_sb.Append("[").Append(_fieldname).Append("] ").Append(_fieldtype);
			// Exact, case-sensitive match; a key field not in the map yields a table with no
			// primary key.
			if (_fieldname.equals(_keyfield)) {
				_sb.Append(" PRIMARY KEY");
			}
		}
		_sb.Append(")");
		_db.ExecNonQuery("CREATE TABLE IF NOT EXISTS [" + _table + "] " + _sb.ToString());
		return "";
	}

	public static String _droptable(BA _ba, SQL _db, String _table) throws Exception {
		// Square brackets let table names contain spaces or reserved words.
		_db.ExecNonQuery("DROP TABLE IF EXISTS [" + _table + "]");
		return "";
	}

	public static String _executehtml(BA _ba, SQL _db, String _query, String[] _stringargs, int _limit, boolean _clickable) throws Exception {
		SQL.CursorWrapper _cur = new SQL.CursorWrapper();
		// A null argument array runs the query as plain text; otherwise the values are bound to
		// its "?" placeholders.
		if (_stringargs != null) {
			_cur.setObject(_db.ExecQuery2(_query, _stringargs));
		} else {
			_cur.setObject(_db.ExecQuery(_query));
		}
		// A limit of zero or less means all rows; limit 5 with 3 result rows gives 3.
		int _rows = _limit > 0 ? (int) Common.Min(_limit, _cur.getRowCount()) : _cur.getRowCount();
		StringBuilderWrapper _sb = new StringBuilderWrapper();
		_sb.Initialize();
		_sb.Append("<html><body>").Append("\n");
		_sb.Append("<style type='text/css'>").Append(cssStyle).Append("</style>").Append("\n");
		_sb.Append("<table><tr>").Append("\n");
		final int columnLimit = _cur.getColumnCount() - 1;
		for (int _i = 0; _i <= columnLimit; _i++) {
			_sb.Append("").Append(_cur.GetColumnName(_i)).Append("");
		}
		_sb.Append("").Append("\n");
		final int rowLimit = _rows - 1;
		for (int _row = 0; _row <= rowLimit; _row++) {
			_cur.setPosition(_row);
			if (_row % 2 == 0) {
				_sb.Append("");
			} else {
				_sb.Append("");
			}
			final int cellLimit = _cur.getColumnCount() - 1;
			for (int _i = 0; _i <= cellLimit; _i++) {
				_sb.Append("");
				if (_clickable) {
					_sb.Append("<a href='http://").Append(BA.NumberToString(_i)).Append(".");
					_sb.Append(BA.NumberToString(_row));
					_sb.Append("").Append(_cur.GetString2(_i)).Append("");
				} else {
					_sb.Append(_cur.GetString2(_i));
				}
				_sb.Append("");
			}
			_sb.Append("").Append("\n");
		}
		// The cursor is closed once all rows are read and before the page is returned.
		_cur.Close();
		_sb.Append("</table></body></html>");
		return _sb.ToString();
	}

	/**
	 * Each row becomes a map from column name to a value typed by the _dbtypes entry at the same
	 * column index, so the type list needs one entry per column. The row list is returned under
	 * the key "root".
	 */
	public static Map _executejson(BA _ba, SQL _db, String _query, String[] _stringargs, int _limit, List _dbtypes) throws Exception {
		SQL.CursorWrapper _cur = new SQL.CursorWrapper();
		if (_stringargs != null) {
			_cur.setObject(_db.ExecQuery2(_query, _stringargs));
		} else {
			_cur.setObject(_db.ExecQuery(_query));
		}
		List _l = new List();
		_l.Initialize();
		final int rowLimit = (_limit > 0 ? (int) Common.Min(_limit, _cur.getRowCount()) : _cur.getRowCount()) - 1;
		for (int _row = 0; _row <= rowLimit; _row++) {
			_cur.setPosition(_row);
			Map _m = new Map();
			_m.Initialize();
			final int columnLimit = _cur.getColumnCount() - 1;
			for (int _i = 0; _i <= columnLimit; _i++) {
				// Index 0 reads text as a string, 1 integer as a long, 2 real as a double; any
				// other type is logged and that column is left out of the row map.
				switch (BA.switchObjectToInt(_dbtypes.Get(_i), _db_text, _db_integer, _db_real)) {
					case 0: {
						_m.Put(_cur.GetColumnName(_i), _cur.GetString2(_i));
						break;
					}
					case 1: {
						_m.Put(_cur.GetColumnName(_i), _cur.GetLong2(_i));
						break;
					}
					case 2: {
						_m.Put(_cur.GetColumnName(_i), _cur.GetDouble2(_i));
						break;
					}
					default:
						Common.Log("Invalid type: " + BA.ObjectToString(_dbtypes.Get(_i)));
						break;
				}
			}
			_l.Add(_m.getObject());
		}
		_cur.Close();
		Map _root = new Map();
		_root.Initialize();
		_root.Put("root", _l.getObject());
		return _root;
	}

	public static String _executelistview(BA _ba, SQL _db, String _query, String[] _stringargs, int _limit, ListViewWrapper _listview, boolean _twolines) throws Exception {
		// The view is always cleared, so an empty result leaves it empty.
		_listview.Clear();
		if (_twolines) {
			selectedTitles.Clear();
		}
		// Rows come back as string arrays; any exception while filling is recorded as the last
		// exception and ends the loop, keeping the rows added so far.
		List _table = _executememorytable(_ba, _db, _query, _stringargs, _limit);
		try {
			final int limit = _table.getSize() - 1;
			for (int _i = 0; _i <= limit; _i++) {
				String[] _cols = (String[]) _table.Get(_i);
				// Two-line mode shows columns 0 and 1 and records column 0 in selectedTitles at
				// the same index as the view row. Single-line mode shows column 1 and returns the
				// whole row array as the item value. Both need at least two columns.
				if (_twolines) {
					_listview.AddTwoLines(BA.ObjectToCharSequence(_cols[0]), BA.ObjectToCharSequence(_cols[1]));
					selectedTitles.Add(_cols[0]);
				} else {
					_listview.AddSingleLine2(BA.ObjectToCharSequence(_cols[1]), _cols);
				}
			}
		} catch (Exception e) {
			(_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
		}
		return "";
	}

	public static Map _executemap(BA _ba, SQL _db, String _query, String[] _stringargs) throws Exception {
		int _i = 0;
		SQL.CursorWrapper _cur = new SQL.CursorWrapper();
		if (_stringargs != null) {
			_cur.setObject(_db.ExecQuery2(_query, _stringargs));
		} else {
			_cur.setObject(_db.ExecQuery(_query));
		}
		Map _res;
		// With no rows the result is an uninitialized Map, so callers must check IsInitialized
		// rather than null.
		if (_cur.getRowCount() == 0) {
			Common.Log("No records found.");
			_cur.Close();
			_res = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (Map.MyMap) Common.Null);
		} else {
			_res = new Map();
			_res.Initialize();
			_cur.setPosition(0);
			final int limit = _cur.getColumnCount() - 1;
			for (; _i <= limit; _i++) {
				// Only the first row is read; keys are lowercased column names and every value is
				// read as a string.
				_res.Put(_cur.GetColumnName(_i).toLowerCase(), _cur.GetString2(_i));
			}
			_cur.Close();
		}
		return _res;
	}

	// Reads all result rows into a list of string arrays; the limit argument is not applied.
	public static List _executememorytable(BA _ba, SQL _db, String _query, String[] _stringargs, int _limit) throws Exception {
		SQL.CursorWrapper _cur = new SQL.CursorWrapper();
		int _rowcount;
		try {
			if (_stringargs != null) {
				_cur.setObject(_db.ExecQuery2(_query, _stringargs));
			} else {
				_cur.setObject(_db.ExecQuery(_query));
			}
			_rowcount = _cur.getRowCount();
		} catch (Exception e) {
			(_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
			// -1 marks a failed query, so the cursor that was never opened is not closed below,
			// while 0 marks an empty result whose cursor is closed.
			_rowcount = -1;
			Common.Log("no result");
		}
		List _table = new List();
		_table.Initialize();
		if (_rowcount > 0) {
			try {
				final int rowLimit = _cur.getRowCount() - 1;
				for (int _row = 0; _row <= rowLimit; _row++) {
					_cur.setPosition(_row);
					String[] _values = new String[_cur.getColumnCount()];
					Arrays.fill(_values, "");
					final int columnLimit = _cur.getColumnCount() - 1;
					for (int _i = 0; _i <= columnLimit; _i++) {
						_values[_i] = _cur.GetString2(_i);
					}
					_table.Add(_values);
				}
				_cur.Close();
			} catch (Exception e) {
				(_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
				Common.Log("LIMIT ERROR  = " + BA.NumberToString(_rowcount));
				// A read error returns null instead of a list.
				_table = null;
				_cur.Close();
			}
		} else {
			if (_rowcount == 0) {
				_cur.Close();
			}
			// Empty or failed queries give an uninitialized list, which callers such as
			// _executespinner test with IsInitialized.
			_table = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null);
		}
		return _table;
	}

	public static String _executespinner(BA _ba, SQL _db, String _query, String[] _stringargs, int _limit, SpinnerWrapper _spinner) throws Exception {
		_spinner.Clear();
		List _table = _executememorytable(_ba, _db, _query, _stringargs, _limit);
		// An uninitialized list gives -1, so the loop is skipped and the spinner stays empty.
		final int limit = _table.IsInitialized() ? _table.getSize() - 1 : -1;
		for (int _i = 0; _i <= limit; _i++) {
			_spinner.Add(((String[]) _table.Get(_i))[0]);
		}
		return "";
	}

	// Creates the DBVersion table with version 1 when it does not exist yet.
	public static int _getdbversion(BA _ba, SQL _db) throws Exception {
		String _version;
		// Counts DBVersion entries in sqlite_master; the single result comes back as a string,
		// hence the parse through double.
		if ((int) Double.parseDouble(_db.ExecQuerySingleResult("SELECT count(*) FROM sqlite_master WHERE Type='table' AND name='DBVersion'")) > 0) {
			_version = _db.ExecQuerySingleResult("SELECT version FROM DBVersion");
		} else {
			Map _m = new Map();
			_m.Initialize();
			_m.Put("version", _db_integer);
			_createtable(_ba, _db, "DBVersion", _m, "version");
			_db.ExecNonQuery("INSERT INTO DBVersion VALUES (1)");
			_version = BA.NumberToString(1);
		}
		// A new database therefore reports version 1 after the table is created and seeded.
		return (int) Double.parseDouble(_version);
	}

	/**
	 * Each map becomes its own parameterized INSERT, all in one transaction. {title: "A", path:
	 * "/x"} into Stock gives "INSERT INTO [Stock] ([title], [path]) VALUES (?, ?)" bound to ["A",
	 * "/x"].
	 */
	public static String _insertmaps(BA _ba, SQL _db, String _table, List _listofmaps) throws Exception {
		StringBuilderWrapper _sb = new StringBuilderWrapper();
		StringBuilderWrapper _columns = new StringBuilderWrapper();
		StringBuilderWrapper _values = new StringBuilderWrapper();
		// Skips the insert when the same map was added to the list twice.
		if (_listofmaps.getSize() <= 1 || !_listofmaps.Get(0).equals(_listofmaps.Get(1))) {
			_db.BeginTransaction();
			try {
				final int limit = _listofmaps.getSize() - 1;
				for (int _i1 = 0; _i1 <= limit; _i1++) {
					// The builders are reset for every map so each statement holds only that map's
					// columns.
					_sb.Initialize();
					_columns.Initialize();
					_values.Initialize();
					List _listofvalues = new List();
					_listofvalues.Initialize();
					_sb.Append("INSERT INTO [" + _table + "] (");
					Map _m = new Map();
					_m.setObject((Map.MyMap) _listofmaps.Get(_i1));
					final int fieldLimit = _m.getSize() - 1;
					for (int _i2 = 0; _i2 <= fieldLimit; _i2++) {
						String _col = BA.ObjectToString(_m.GetKeyAt(_i2));
						Object _value = _m.GetValueAt(_i2);
						if (_i2 > 0) {
							_columns.Append(", ");
							_values.Append(", ");
						}
						_columns.Append("[").Append(_col).Append("]");
						_values.Append("?");
						_listofvalues.Add(_value);
					}
					_sb.Append(_columns.ToString()).Append(") VALUES (").Append(_values.ToString()).Append(")");
					_db.ExecNonQuery2(_sb.ToString(), _listofvalues);
				}
				// Reached only when every insert succeeded; after an exception it is skipped, so
				// EndTransaction rolls back all maps of the list.
				_db.TransactionSuccessful();
			} catch (Exception e) {
				(_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
				// The failure message is shown to the user and the full exception is logged.
				Common.ToastMessageShow(BA.ObjectToCharSequence(Common.LastException(_ba).getMessage()), true);
				Common.Log(BA.ObjectToString(Common.LastException(_ba)));
			}
			_db.EndTransaction();
		}
		return "";
	}

	/**
	 * Sets the type names, CSS text and shared lists; other methods rely on these values.
	 */
	public static String _process_globals() throws Exception {
		_db_real = BA.__b(new byte[]{}, 526680);
		_db_integer = BA.__b(new byte[]{}, 733520);
		_db_blob = BA.__b(new byte[]{}, 194605);
		_db_text = BA.__b(new byte[]{}, 561126);
		cssStyle = BA.__b(new byte[]{}, 68813) + BA.__b(new byte[]{}, 103199) + BA.__b(new byte[]{}, 638213) + BA.__b(new byte[]{}, 709146) + BA.__b(new byte[]{}, 857555);
		_allrows = new List();
		selectedTitles = new List();
		return "";
	}

	public static String _setdbversion(BA _ba, SQL _db, int _version) throws Exception {
		// Updates every row of DBVersion, which _getdbversion creates with a single row.
		_db.ExecNonQuery2("UPDATE DBVersion set version = ?", Common.ArrayToList(new Object[]{Integer.valueOf(_version)}));
		return "";
	}

	// Inserts a Stock row; an existing title gets a numbered suffix unless the add mode is 1.
	public static String _addstockitem(BA _ba, SQL _db, String[] _values) throws Exception {
		// Starts positive only so the loop body runs at least once.
		int _found = 2;
		// An empty title inserts nothing, but the last title in main is still set to it.
		if (!_values[0].equals("")) {
			String _basetitle = _values[0];
			String _title = _values[0];
			SQL.CursorWrapper _cur = new SQL.CursorWrapper();
			int _suffix = 0;
			// Each pass checks the current title. With an add mode other than 1, "Book" and
			// "Book[1]" both taken gives "Book[2]", and the caller's array is updated to match.
			while (_found > 0) {
				try {
					_cur.setObject(_db.ExecQuery2("SELECT title FROM Stock WHERE title = ?", new String[]{_title}));
					_found = _cur.getRowCount();
					_cur.Close();
					if (_found != 0) {
						if (mostCurrent._s._addmode != 1) {
							_suffix++;
							// The suffix is applied to the base title, so the second retry gives
							// "Book[2]" rather than "Book[1][2]".
							_title = _values[0] = _basetitle + "[" + BA.NumberToString(_suffix) + "]";
							continue;
						}
					}
					// Binds 35 positional values, so the array needs at least 35 entries in the
					// column order of Stock.
					_db.ExecNonQuery2("INSERT INTO Stock VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							Common.ArrayToList(new Object[]{_values[0], _values[1], _values[2], _values[3], _values[4], _values[5], _values[6], _values[7],
							_values[8], _values[9], _values[10], _values[11], _values[12], _values[13], _values[14], _values[15], _values[16], _values[17], _values[18],
							_values[19], _values[20], _values[21], _values[22], _values[23], _values[24], _values[25], _values[26], _values[27], _values[28], _values[29],
							_values[30], _values[31], _values[32], _values[33], _values[34]}));
					// With add mode 1 a duplicate title is inserted and -1 ends the loop;
					// otherwise the insert is reached only when _found is 0, which also ends it.
					_found = mostCurrent._s._addmode == 1 ? -1 : _found;
					// Asks main to run showWeb2 after each successful insert.
					Common.CallSubNew2(_ba.processBA == null ? _ba : _ba.processBA, mostCurrent._main.getObject(), "showWeb2", "");
				} catch (Exception e) {
					(_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
					Common.Log("ERROR adding item to DB");
					// Leaves the loop so a failing query is not retried forever.
					break;
				}
			}
		}
		// Stores the final title, including any suffix, in main.
		mostCurrent._main._lasttitle = _values[0];
		return "";
	}

	// Compares the current item with the Stock table and returns a status text; the status code is stored in s.
	public static String _checkitemstatus(BA _ba, SQL _db, String _title, boolean _movetolast) throws Exception {
		SQL.CursorWrapper _titlecur = new SQL.CursorWrapper();
		SQL.CursorWrapper _pathcur = new SQL.CursorWrapper();
		String _filename = mostCurrent._s._itemfields[3];
		// Backslashes become forward slashes so Windows-style paths compare equal with
		// forward-slash paths in the query.
		String _path = mostCurrent._s._itemfields[2].replace("\\", "/");
		String _date = mostCurrent._s._itemfields[8];
		String _type;
		try {
			// A failure, such as an empty first field making substring throw, leaves the type
			// empty and the item is checked by path and filename.
			_type = mostCurrent._s._iconcodetotype(_ba, mostCurrent._s._itemfields[0].substring(0, 1));
		} catch (Exception e) {
			(_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
			_type = "";
		}
		_titlecur.setObject(_db.ExecQuery2("SELECT date FROM Stock WHERE title = ?", new String[]{_title}));
		int _titlerows = _titlecur.getRowCount();
		// -1 means no path query ran (virtual items), so the path cursor is not closed at the end.
		int _pathrows = -1;
		String _typetext;
		// Virtual items are checked by title only, links by path, and every other type by path and
		// filename.
		switch (BA.switchObjectToInt(_type, "virtual", "link")) {
			case 0: {
				_typetext = mostCurrent._s._getstring(_ba, 101);
				break;
			}
			case 1: {
				_typetext = mostCurrent._s._getstring(_ba, 128);
				_pathcur.setObject(_db.ExecQuery2("SELECT title, path FROM Stock WHERE path = ?", new String[]{_path}));
				_pathrows = _pathcur.getRowCount();
				break;
			}
			default: {
				_typetext = mostCurrent._s._getstring(_ba, 104);
				_pathcur.setObject(_db.ExecQuery2("SELECT title, path, filename FROM Stock WHERE path = ? AND filename = ?", new String[]{_path, _filename}));
				_pathrows = _pathcur.getRowCount();
				break;
			}
		}
		// Status codes set below: 0 nothing matches, 1 path only, 2 same date or unreadable stored
		// date, 3 item newer than stored, 4 stored newer than item.
		mostCurrent._s._itemstatus = 0;
		String _result;
		if (_titlerows == 0 && _pathrows <= 0) {
			_result = mostCurrent._s._getstring(_ba, 28);
		} else if (_pathrows > 0 && _titlerows == 0) {
			mostCurrent._s._itemstatus = 1;
			if (_movetolast) {
				// Only positions the cursor on the last path match; nothing here reads from it.
				_pathcur.setPosition(_pathcur.getRowCount() - 1);
			}
			_result = mostCurrent._s._getstring(_ba, 21);
		} else if (_titlerows > 0) {
			// A non-virtual item matching by both title and path gets a second label appended to
			// its type text.
			if (_pathrows > 0 && !_type.equals("virtual")) {
				_typetext = _typetext + "+" + mostCurrent._s._getstring(_ba, 101);
			}
			// When a title appears more than once, the date of its last row is used.
			_titlecur.setPosition(_titlerows - 1);
			long _storeddate;
			try {
				// An unparsable stored date ends the check early with status 2, after closing both
				// cursors.
				_storeddate = DateTime.DateParse(_titlecur.GetString("date"));
			} catch (Exception e) {
				(_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
				mostCurrent._s._itemstatus = 2;
				_titlecur.Close();
				if (_pathrows >= 0) {
					_pathcur.Close();
				}
				return _typetext + " " + mostCurrent._s._getstring(_ba, 23);
			}
			// The item's own date must parse; an exception here is not caught.
			long _itemdate = DateTime.DateParse(_date);
			// Stored 1000 and item 2000 take the item-newer branch and set status 3.
			if (_storeddate >= 0L) {
				if (_storeddate == _itemdate) {
					mostCurrent._s._itemstatus = 2;
					_result = _typetext + " " + mostCurrent._s._getstring(_ba, 25);
				} else if (_itemdate > _storeddate) {
					mostCurrent._s._itemstatus = 3;
					String _prefix = mostCurrent._s._getstring(_ba, 22);
					_result = _prefix + " " + _typetext + " " + mostCurrent._s._getstring(_ba, 26);
				} else if (_storeddate > _itemdate) {
					mostCurrent._s._itemstatus = 4;
					String _prefix = mostCurrent._s._getstring(_ba, 22);
					_result = _prefix + " " + _typetext + " " + mostCurrent._s._getstring(_ba, 27);
				} else {
					mostCurrent._s._itemstatus = 1;
					_result = _typetext + " " + mostCurrent._s._getstring(_ba, 25);
				}
			} else {
				mostCurrent._s._itemstatus = 2;
				_result = _typetext + " " + mostCurrent._s._getstring(_ba, 23);
			}
		} else {
			_result = "";
		}
		_titlecur.Close();
		if (_pathrows >= 0) {
			_pathcur.Close();
		}
		return _result;
	}

	/**
	 * Builds "UPDATE [t] SET [f] = ? WHERE [k1] = ? AND [k2] = ?" with arguments in order: new
	 * value, then the where values in map order. An empty where map executes nothing, so all rows
	 * are never updated.
	 */
	public static String _updaterecord(BA _ba, SQL _db, String _table, String _field, Object _newvalue, Map _wherefieldequals) throws Exception {
		StringBuilderWrapper _sb = new StringBuilderWrapper();
		_sb.Initialize();
		_sb.Append("UPDATE [").Append(_table).Append("] SET [").Append(_field).Append("] = ? WHERE ");
		if (_wherefieldequals.getSize() != 0) {
			List _args = new List();
			_args.Initialize();
			_args.Add(_newvalue);
			final int limit = _wherefieldequals.getSize() - 1;
			for (int _i = 0; _i <= limit; _i++) {
				if (_i > 0) {
					_sb.Append(" AND ");
				}
				_sb.Append("[").Append(BA.ObjectToString(_wherefieldequals.GetKeyAt(_i))).Append("] = ?");
				_args.Add(_wherefieldequals.GetValueAt(_i));
			}
			_db.ExecNonQuery2(_sb.ToString(), _args);
		}
		return "";
	}

	// Sets the first (lastindex + 1) fields of the map in the rows matching the where map.
	public static String _updaterecord2(BA _ba, SQL _db, String _table, Map _fields, Map _wherefieldequals, int _lastindex) throws Exception {
		StringBuilderWrapper _sb = null;
		try {
			_sb = new StringBuilderWrapper();
			_sb.Initialize();
			// Table and field names are not bracketed here, unlike the other methods, so they must
			// be plain identifiers.
			_sb.Append("UPDATE ").Append(_table).Append(" SET ");
			// An empty where map returns at once and updates nothing.
			if (_wherefieldequals.getSize() == 0) {
				return "";
			}
		} catch (Exception e) {
			(_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
			Common.Log("stumbled in 1");
		}
		int _i = 0;
		List _args = null;
		try {
			_args = new List();
			_args.Initialize();
			// With fields {a: 1, b: 2, c: 3} and lastindex 1 the clause is "a=?,b=?" with
			// arguments [1, 2], and c is ignored. An index past the map's end throws and is logged
			// with both indexes.
			for (_i = 0; _i <= _lastindex; _i++) {
				if (_i < _lastindex) {
					_sb.Append(BA.ObjectToString(_fields.GetKeyAt(_i))).Append("=?,");
				} else {
					_sb.Append(BA.ObjectToString(_fields.GetKeyAt(_i))).Append("=?");
				}
				_args.Add(_fields.GetValueAt(_i));
			}
		} catch (Exception e) {
			(_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
			Common.Log("stumbled in 2 " + BA.NumberToString(_i) + "" + BA.NumberToString(_lastindex));
		}
		_sb.Append(" WHERE ");
		try {
			final int limit = _wherefieldequals.getSize() - 1;
			for (_i = 0; _i <= limit; _i++) {
				if (_i > 0) {
					_sb.Append(" AND ");
				}
				_sb.Append("[").Append(BA.ObjectToString(_wherefieldequals.GetKeyAt(_i))).Append("] = ?");
				// Where values are added after the SET values, matching the order of the
				// placeholders.
				_args.Add(_wherefieldequals.GetValueAt(_i));
			}
			_db.ExecNonQuery2(_sb.ToString(), _args);
		} catch (Exception e) {
			(_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
			Common.Log("stumbled in 3 " + BA.NumberToString(_i) + "" + BA.NumberToString(_lastindex));
			// A failed update is logged and its message shown to the user.
			Common.ToastMessageShow(BA.ObjectToCharSequence(Common.LastException(_ba).getMessage()), true);
		}
		return "";
	}

	// Builds the field map from the arrays in s for the given table and updates it through the starter's database.
	public static String _updatefromarrays(BA _ba, SQL _db, String _table, String _keyfield, String _keyvalue, int _lastindex) throws Exception {
		int _i = 0;
		Map _fields = new Map();
		_fields.Initialize();
		// Stock maps each dckeys entry to the matching itemfields value for indexes 0 to
		// lastindex. Provider skips empty demosources entries, so its map can hold fewer than
		// lastindex + 1 fields. Duplicate key names collapse into one map entry.
		switch (BA.switchObjectToInt(_table, "Stock", "Provider")) {
			case 0:
				for (; _i <= _lastindex; _i++) {
					String _name = mostCurrent._s._dckeys[_i];
					_fields.Put(_name, mostCurrent._s._itemfields[_i]);
				}
				break;
			case 1:
				for (; _i <= _lastindex; _i++) {
					if (!mostCurrent._s._demosources[_i].equals("")) {
						String _name = mostCurrent._s._providerkeys[_i];
						_fields.Put(_name, mostCurrent._s._demosources[_i]);
					}
				}
				break;
			default:
				break;
		}
		Map _where = new Map();
		_where.Initialize();
		_where.Put(_keyfield, _keyvalue);
		// The last index is taken again from the map size, so skipped entries cannot push it past
		// the map. Lastindex 4 with two empty entries gives a map of 3 fields and passes 2.
		_updaterecord2(_ba, mostCurrent._starter.database, _table, _fields, _where, _fields.getSize() - 1);
		return "";
	}
}
