/*
 * Stores D-Day entries in one SQLite table and turns each entry into a countdown string. open()
 * must run before any other database call, because it creates the helper and assigns mDB. It also
 * counts the table's columns and adds any that older tables lack. Writes build ContentValues from
 * a DDayRow. Reads map cursor columns by position through makeRowFromCursor, so its indexes must
 * follow the order of getColumns. The apktheme column holds 0 for true and -1 for false in both
 * directions of the mapping.
 */
package com.telredex.app.themedday.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ChineseCalendar;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class DDayDB {
	
	/**
	 * getDDayString compares plusoneday against this value, and a match adds one day to past
	 * counts.
	 */
	private static final int PLUSONEDAY = 1;
	/**
	 * When calendarType equals this value, getDDayString reads year, month and day as a lunar
	 * date.
	 */
	private static final int LUNARTYPE = 1;
	
	private static final String DATABASE_NAME = "dday_widget";
	/**
	 * SQLiteOpenHelper runs onUpgrade once when the stored version of the file is lower than this
	 * number.
	 */
	private static final int DATABASE_VERSION = 4;

	private final Context mContext;
	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDB;

	public static class DDayTable {

		public static final String TABLE_NAME = "dday";

		public static final String KEY_IDX = "idx";
		public static final String KEY_TITLE = "title";
		public static final String KEY_YEAR = "year";
		public static final String KEY_MONTH = "month";
		public static final String KEY_DAY = "day";
		public static final String KEY_NOTIFICATION = "notification";
		public static final String KEY_PACKAGE = "package";
		public static final String KEY_ICON = "icon";
		public static final String KEY_CALENDAR = "calendar"; // 0: global 1:
																// lunar
		public static final String KEY_PLUSONEDAY = "plusoneday";
		public static final String KEY_APKTHEME = "apktheme"; // 0:apk theme -1:
																// non-apk

		public static String getCreateString() {
			// Every column except idx is not null, and getContentValues supplies all ten of them.
			return "create table " + TABLE_NAME + " (" + KEY_IDX + " integer primary key autoincrement, " + KEY_TITLE
					+ " text not null," + KEY_YEAR + " integer not null," + KEY_MONTH + " integer not null," + KEY_DAY
					+ " integer not null," + KEY_NOTIFICATION + " integer not null," + KEY_PACKAGE + " text not null,"
					+ KEY_ICON + " text not null," + KEY_CALENDAR + " integer not null," + KEY_PLUSONEDAY
					+ " integer not null," + KEY_APKTHEME + " integer not null);";
		}

		public static String getDropString() {
			return "DROP TABLE IF EXISTS " + TABLE_NAME;
		}

		public static String getAlterTableString(String column) {
			// Added columns default to 0, so existing rows read back as calendarType 0, plusoneday
			// 0 and isApkTheme true.
			return "ALTER TABLE " + TABLE_NAME + " add  " + column + " integer default 0; ";
		}

		/**
		 * makeRowFromCursor reads by position, so this order fixes the indexes: idx at 0 through
		 * apktheme at 10.
		 */
		public static String[] getColumns() {
			return new String[] { KEY_IDX, KEY_TITLE, KEY_YEAR, KEY_MONTH, KEY_DAY, KEY_NOTIFICATION, KEY_PACKAGE,
					KEY_ICON, KEY_CALENDAR, KEY_PLUSONEDAY, KEY_APKTHEME };
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("tag", "creat" + DDayTable.getCreateString());
			db.execSQL(DDayTable.getCreateString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			String tableInfo = "pragma table_info(" + DDayTable.TABLE_NAME + ")";
			Cursor c = db.rawQuery(tableInfo, null);

			int nCount = c.getCount();
			c.close();
			if (nCount == 8) {
				db.execSQL(DDayTable.getAlterTableString(DDayTable.KEY_CALENDAR));
				db.execSQL(DDayTable.getAlterTableString(DDayTable.KEY_PLUSONEDAY));
			}
		}
	}

	public DDayDB(Context context) {
		mContext = context;
	}

	/**
	 * getWritableDatabase runs onCreate or onUpgrade before it returns, so the count below sees
	 * any columns those methods added.
	 */
	public DDayDB open() throws SQLException {
		mDBHelper = new DatabaseHelper(mContext);
		mDB = mDBHelper.getWritableDatabase();

		Cursor c = getColumnInfo();
		int nCount = c.getCount();
		c.close();
		Log.d("tag", "count=" + nCount);

		// The check repeats on every open and does nothing once the table has all 11 columns. If
		// onUpgrade has already grown an 8-column table to 10, the second check adds apktheme.
		if (nCount == 8) {
			mDB.execSQL(DDayTable.getAlterTableString(DDayTable.KEY_CALENDAR));
			mDB.execSQL(DDayTable.getAlterTableString(DDayTable.KEY_PLUSONEDAY));
			mDB.execSQL(DDayTable.getAlterTableString(DDayTable.KEY_APKTHEME));
		}
		if (nCount == 10) {
			mDB.execSQL(DDayTable.getAlterTableString(DDayTable.KEY_APKTHEME));
		}

		return this;
	}

	public void close() {
		mDBHelper.close();
	}

	public Cursor getColumnInfo() {
		String tableInfo = "pragma table_info(" + DDayTable.TABLE_NAME + ")";
		return mDB.rawQuery(tableInfo, null);
	}

	public long insert(DDayRow row) {
		ContentValues values = row.getContentValues();

		return mDB.insert(DDayTable.TABLE_NAME, null, values);
	}

	public boolean delete(DDayRow row) {
		// Matches on row.idx and returns true only when at least one row was removed.
		return mDB.delete(DDayTable.TABLE_NAME, DDayTable.KEY_IDX + "=" + row.idx, null) > 0;
	}

	public void deleteAll() {
		mDB.delete(DDayTable.TABLE_NAME, null, null);
	}

	public boolean update(DDayRow row) {
		ContentValues values = row.getContentValues();
		// Rewrites every column except idx on the row whose idx matches.
		return mDB.update(DDayTable.TABLE_NAME, values, DDayTable.KEY_IDX + "=" + row.idx, null) > 0;
	}

	public DDayRow get(int idx) {
		DDayRow row = null;
		// Returns null when no row has this idx.
		Cursor c = mDB.query(DDayTable.TABLE_NAME, DDayTable.getColumns(), DDayTable.KEY_IDX + "="
				+ Integer.toString(idx), null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				row = makeRowFromCursor(c);
			}
			c.close();
		}
		return row;
	}

	private DDayRow makeRowFromCursor(Cursor c) {
		DDayRow row = new DDayRow();

		row.idx = c.getLong(0);
		row.title = c.getString(1);
		row.year = c.getInt(2);
		row.month = c.getInt(3);
		row.day = c.getInt(4);
		row.notification = c.getInt(5);
		row.packagename = c.getString(6);
		row.iconname = c.getString(7);
		row.calendarType = c.getInt(8);
		row.plusoneday = c.getInt(9);

		// A stored 0 gives true, and any other value gives false.
		if (c.getInt(10) == 0)
			row.isApkTheme = true;
		else
			row.isApkTheme = false;

		return row;
	}

	public ArrayList<DDayRow> getAll() {
		// The list is null only if the query returns no cursor, and an empty table yields an empty
		// list.
		ArrayList<DDayRow> list = null;

		Cursor c = mDB.query(DDayTable.TABLE_NAME, DDayTable.getColumns(), null, null, null, null, null, null);
		if (c != null) {
			list = new ArrayList<DDayRow>();
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				DDayRow row = makeRowFromCursor(c);
				list.add(row);
				c.moveToNext();
			}
			c.close();
		}
		return list;
	}

	/**
	 * This is an inner class rather than a static one, so creating a row needs an enclosing DDayDB
	 * instance.
	 */
	public class DDayRow {
		public long idx;
		public String title = "";
		public int year = 2012;
		public int month = 10;
		public int day = 27;
		public int notification = 0;
		public String packagename = "";
		public String iconname = "noty_icon1";
		public int calendarType = 0;
		public int plusoneday = 0;
		public boolean isApkTheme = true;

		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put(DDayTable.KEY_TITLE, title);
			values.put(DDayTable.KEY_YEAR, year);
			values.put(DDayTable.KEY_MONTH, month);
			values.put(DDayTable.KEY_DAY, day);
			values.put(DDayTable.KEY_NOTIFICATION, notification);

			values.put(DDayTable.KEY_PACKAGE, packagename);
			values.put(DDayTable.KEY_ICON, iconname);
			values.put(DDayTable.KEY_CALENDAR, calendarType);
			values.put(DDayTable.KEY_PLUSONEDAY, plusoneday);
			if (isApkTheme)
				values.put(DDayTable.KEY_APKTHEME, 0);
			else
				values.put(DDayTable.KEY_APKTHEME, -1);

			return values;
		}

		public String getDDayString(boolean bIncludeLunar) {
			GregorianCalendar cal = new GregorianCalendar();
			long currentCal = cal.getTimeInMillis();

			// Months are stored from 1 but Calendar counts them from 0. The current time of day is
			// kept, so the two instants differ by whole days.
			cal.set(year, month - 1, day);
			long theDay = cal.getTimeInMillis();

			String lunarStr = "";
			if (calendarType == LUNARTYPE)// lunar
			{
				if (bIncludeLunar == true)
					lunarStr = "[음력] ";

				// Cc starts at the current instant, so the lunar date keeps the same time of day
				// before its fields are set.
				ChineseCalendar Cc = new ChineseCalendar();
				// Same instant as currentCal, so the difference below stays a whole number of days.
				Cc.setTimeInMillis(currentCal);
				Cc.set(Calendar.EXTENDED_YEAR, year + 2637);
				Cc.set(Calendar.MONTH, month - 1);
				Cc.set(Calendar.DATE, day);

				Calendar moonCal = Calendar.getInstance();
				// Reading Cc's millis resolves the lunar fields into an instant, and that instant
				// replaces theDay.
				moonCal.setTimeInMillis(Cc.getTimeInMillis());

				theDay = moonCal.getTimeInMillis();
			}

			// Converts milliseconds to days at 86,400,000 per day, rounded to the nearest day, so
			// an hour gained or lost to daylight saving in between does not change the count. Past
			// dates give positive counts: 3 days ago gives D+3, or D+4 when plusoneday is 1. A
			// date 5 days ahead gives D-5, and today gives D-Day.
			theDay = Math.round((currentCal - theDay) / (24 * 60 * 60000.0));

			// Example: a difference of 0 gives "D-Day". A difference of 4 gives "D+4", or "D+5"
			// when plusoneday matches. A difference of -2 gives "D-2" because the minus sign comes
			// from Long.toString.
			String outputStr = "";
			if (theDay == 0)
				outputStr = "-Day";
			else if (theDay > 0) {
				if (plusoneday == PLUSONEDAY)
					theDay += 1;

				outputStr = "+";
				outputStr += Long.toString(theDay);
			} else
				outputStr += Long.toString(theDay);

			// The lunar prefix goes before the "D", so it appears only for lunar entries when
			// bIncludeLunar is true.
			outputStr = lunarStr + "D" + outputStr;

			return outputStr;
		}

		public String getDDayTitle() {
			// Numbers are not zero-padded, so month 3 and day 7 appear as "3" and "7", followed by
			// a space and the title.
			String rTitle = Integer.toString(year) + "-" + Integer.toString(month) + "-" + Integer.toString(day) + " "
					+ title;
			return rTitle;
		}

		public String getPackageName() {
			return packagename;
		}

		public String getIconName() {
			return iconname;
		}
	}
}
