/*
 * Links app widget ids to D-Day entry ids and keeps each widget's opacity, theme, widget type and
 * apk-theme flag in a database file of its own. open() must run first, since it assigns mDB. It
 * adds the apktheme column when the table has only 6 columns. Rows are looked up by idx, by
 * widget_id or by dday_id. makeRowFromCursor reads columns by position, following the order of
 * getColumns. Whenever DATABASE_VERSION rises, onUpgrade drops the table, so every stored link is
 * lost.
 */
package com.telredex.app.themedday.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class WidgetToDDayDB {

	private static final String DATABASE_NAME = "dday_widget_widget_to_dday";
	/**
	 * A higher value makes onUpgrade drop and recreate the table, which discards all existing
	 * rows.
	 */
	private static final int DATABASE_VERSION = 4;

	private final Context mContext;
	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDB;

	public static class WidgetToDDayTable {

		public static final String TABLE_NAME = "widget_to_dday";

		public static final String KEY_IDX = "idx";
		public static final String KEY_WIDGET_ID = "widget_id";
		public static final String KEY_DDAY_ID = "dday_id";
		public static final String KEY_OPACITY = "opacity";
		public static final String KEY_THEME = "theme";
		public static final String KEY_WIDGET_TYPE = "widget_type"; // widget type
		public static final String KEY_APK_THEME = "apktheme";

		public static String getCreateString() {
			return "create table " + TABLE_NAME + " (" + KEY_IDX + " integer primary key autoincrement, "
					+ KEY_WIDGET_ID + " integer not null," + KEY_DDAY_ID + " integer not null," + KEY_OPACITY
					+ " integer not null," + KEY_THEME + " text not null," + KEY_WIDGET_TYPE + " integer not null,"
					+ KEY_APK_THEME + " integer not null);";
		}

		public static String getDropString() {
			return "DROP TABLE IF EXISTS " + TABLE_NAME;
		}

		public static String[] getColumns() {
			return new String[] { KEY_IDX, KEY_WIDGET_ID, KEY_DDAY_ID, KEY_OPACITY, KEY_THEME, KEY_WIDGET_TYPE,
					KEY_APK_THEME };
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(WidgetToDDayTable.getCreateString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// No data is migrated: the table is rebuilt empty with the current seven columns.
			db.execSQL(WidgetToDDayTable.getDropString());
			onCreate(db);
		}
	}

	public WidgetToDDayDB(Context context) {
		mContext = context;
	}

	public WidgetToDDayDB open() throws SQLException {
		mDBHelper = new DatabaseHelper(mContext);
		mDB = mDBHelper.getWritableDatabase();

		Cursor c = getColumnInfo();
		int nCount = c.getCount();
		c.close();
		// A 6-column table lacks apktheme. The default 0 makes existing rows read back with
		// isApkTheme true.
		if (nCount == 6) {
			mDB.execSQL("ALTER TABLE " + WidgetToDDayTable.TABLE_NAME + " add " + WidgetToDDayTable.KEY_APK_THEME
					+ " integer default 0");
		}
		return this;
	}

	public void close() {
		mDBHelper.close();
	}

	/**
	 * Lists the columns of the widget_to_dday table inside this database file. open() compares the
	 * row count of this result.
	 */
	public Cursor getColumnInfo() {
		String tableInfo = "pragma table_info(" + WidgetToDDayTable.TABLE_NAME + ")";
		return mDB.rawQuery(tableInfo, null);
	}

	public long insert(WidgetToDDayRow row) {
		ContentValues values = row.getContentValues();

		return mDB.insert(WidgetToDDayTable.TABLE_NAME, null, values);
	}

	public boolean delete(WidgetToDDayRow row) {
		// Matches on row.idx and returns true only when at least one row was removed.
		return mDB.delete(WidgetToDDayTable.TABLE_NAME, WidgetToDDayTable.KEY_IDX + "=" + row.idx, null) > 0;
	}

	public void deleteAll() {
		mDB.delete(WidgetToDDayTable.TABLE_NAME, null, null);
	}

	public boolean update(WidgetToDDayRow row) {
		ContentValues values = row.getContentValues();
		return mDB.update(WidgetToDDayTable.TABLE_NAME, values,
				WidgetToDDayTable.KEY_IDX + "=" + row.idx, null) > 0;
	}

	/**
	 * Removes every row bound to this widget id and returns true if any were removed.
	 */
	public boolean deleteWidget(int widgetId) {
		return mDB.delete(
				WidgetToDDayTable.TABLE_NAME,
				WidgetToDDayTable.KEY_WIDGET_ID + "=" + Integer.toString(widgetId), null) > 0;
	}

	public WidgetToDDayRow get(int idx) {
		WidgetToDDayRow row = null;
		Cursor c = mDB.query(WidgetToDDayTable.TABLE_NAME, WidgetToDDayTable.getColumns(),
				WidgetToDDayTable.KEY_IDX + "=" + Integer.toString(idx), null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				row = makeRowFromCursor(c);
			}
			c.close();
		}
		return row;
	}

	/**
	 * Only checks whether at least one row references ddayId, without reading that row.
	 */
	public boolean isWidgetExist(int ddayId) {
		final Cursor c = mDB.query(WidgetToDDayTable.TABLE_NAME, WidgetToDDayTable
				.getColumns(), WidgetToDDayTable.KEY_DDAY_ID + "="
				+ Integer.toString(ddayId), null, null, null, null, null);
		boolean bExist = false;

		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				bExist = true;
			}
			c.close();
		}
		return bExist;
	}
	
	/**
	 * If several rows share widgetId, the first row the cursor yields is returned. When none
	 * match, the result is null.
	 */
	public WidgetToDDayRow getFromWidgetId(int widgetId) {
		WidgetToDDayRow row = null;
		final Cursor c = mDB.query(WidgetToDDayTable.TABLE_NAME, WidgetToDDayTable
				.getColumns(), WidgetToDDayTable.KEY_WIDGET_ID + "="
				+ Integer.toString(widgetId), null, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				row = makeRowFromCursor(c);
			}
			c.close();
		}
		return row;
	}
	
	/**
	 * Returns -1 when no row has this widget id. Otherwise it returns the first matching row's
	 * dday_id narrowed to int.
	 */
	public int getDDayId(int widgetId) {
		final Cursor c = mDB.query(WidgetToDDayTable.TABLE_NAME, WidgetToDDayTable
				.getColumns(), WidgetToDDayTable.KEY_WIDGET_ID + "="
				+ Integer.toString(widgetId), null, null, null, null, null);

		if(c == null)
			return -1;
		
		c.moveToFirst();
		if (c.isAfterLast()) {
			c.close();
			return -1;
		}
		else
		{
			WidgetToDDayRow row = makeRowFromCursor(c);
			c.close();
			return (int)row.dday_id;
		}
	}
		
	private WidgetToDDayRow makeRowFromCursor(Cursor c) {
		WidgetToDDayRow row = new WidgetToDDayRow();

		row.idx = c.getLong(0);
		row.widget_id = c.getLong(1);
		row.dday_id = c.getLong(2);
		row.opacity = c.getInt(3);
		row.theme = c.getString(4);
		row.widget_type = c.getInt(5);
		// A stored 0 gives true, and any other value gives false.
		if(c.getInt(6) == 0)
			row.isApkTheme = true;
		else
			row.isApkTheme = false;

		return row;
	}

	public ArrayList<WidgetToDDayRow> getAll() {
		ArrayList<WidgetToDDayRow> list = null;

		Cursor c = mDB.query(WidgetToDDayTable.TABLE_NAME, WidgetToDDayTable
				.getColumns(), null, null, null, null, null, null);
		if (c != null) {
			list = new ArrayList<WidgetToDDayRow>();
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				WidgetToDDayRow row = makeRowFromCursor(c);
				list.add(row);
				c.moveToNext();
			}
			c.close();
		}
		return list;
	}

	/**
	 * This is an inner class, so creating a row needs an enclosing WidgetToDDayDB instance. theme
	 * has no default and starts as null.
	 */
	public class WidgetToDDayRow {
		public long idx;
		public long widget_id;
		public long dday_id;
		public int opacity;
		public String theme;
		public int widget_type; // widget type
		public boolean isApkTheme = true;

		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put(WidgetToDDayTable.KEY_WIDGET_ID, widget_id);
			values.put(WidgetToDDayTable.KEY_DDAY_ID, dday_id);
			values.put(WidgetToDDayTable.KEY_OPACITY, opacity);
			values.put(WidgetToDDayTable.KEY_THEME, theme);
			values.put(WidgetToDDayTable.KEY_WIDGET_TYPE, widget_type);

			// Writes 0 for true and -1 for false, the reverse of the mapping in makeRowFromCursor.
			if (isApkTheme)
				values.put(WidgetToDDayTable.KEY_APK_THEME, 0);
			else
				values.put(WidgetToDDayTable.KEY_APK_THEME, -1);

			return values;
		}
	}
}
