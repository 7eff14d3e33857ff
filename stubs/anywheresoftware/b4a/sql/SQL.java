// Stand-in for the B4A runtime's SQL library (SQLite database and cursor), written from its callers in
// this project, over android.database.sqlite.
package anywheresoftware.b4a.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.objects.collections.List;

public class SQL {
	private SQLiteDatabase db;

	/** Opens dir/file; without createIfNecessary a missing file throws. */
	public void Initialize(String dir, String file, boolean createIfNecessary) {
		java.io.File f = new java.io.File(dir, file);
		if (!createIfNecessary && !f.exists()) throw new SQLiteCantOpenDatabaseException("no database file " + f);
		db = SQLiteDatabase.openDatabase(f.getPath(), null,
				SQLiteDatabase.OPEN_READWRITE | (createIfNecessary ? SQLiteDatabase.CREATE_IF_NECESSARY : 0));
	}

	public void ExecNonQuery(String sql) {
		db.execSQL(sql);
	}

	/** Binds the items of args (Strings, numbers, booleans, null) to the ? placeholders. */
	public void ExecNonQuery2(String sql, List args) {
		db.execSQL(sql, args.getObject().toArray());
	}

	public Cursor ExecQuery(String sql) {
		return db.rawQuery(sql, null);
	}

	public Cursor ExecQuery2(String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

	/** The first column of the first row, or null when there is no row. */
	public String ExecQuerySingleResult(String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	public void BeginTransaction() {
		db.beginTransaction();
	}

	public void TransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void EndTransaction() {
		db.endTransaction();
	}

	public static class CursorWrapper extends AbsObjectWrapper<Cursor> {
		public int getRowCount() {
			return getObject().getCount();
		}

		public int getColumnCount() {
			return getObject().getColumnCount();
		}

		public void setPosition(int row) {
			getObject().moveToPosition(row);
		}

		public String GetColumnName(int index) {
			return getObject().getColumnName(index);
		}

		public String GetString(String column) {
			return getObject().getString(getObject().getColumnIndexOrThrow(column));
		}

		public String GetString2(int index) {
			return getObject().getString(index);
		}

		public Long GetLong2(int index) {
			return getObject().isNull(index) ? null : getObject().getLong(index);
		}

		public Double GetDouble2(int index) {
			return getObject().isNull(index) ? null : getObject().getDouble(index);
		}

		public void Close() {
			getObject().close();
		}
	}
}
