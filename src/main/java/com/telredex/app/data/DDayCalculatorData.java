/*
 * Builds display strings for D-day counting from the device's default Calendar, formatting each
 * date with a day-of-week name taken from the context's string resources. The offset helpers and
 * getDateItemList copy or build their own Calendar, so callers' calendars are never changed.
 * getDateItemList produces the milestone list: every 100 days up to 3600, plus yearly
 * anniversaries placed between them, optionally resolved through the lunar calendar by
 * getSolarToLunar.
 */
package com.telredex.app.data;

import android.content.Context;
import android.text.format.DateFormat;

import com.ibm.icu.util.ChineseCalendar;
import com.telredex.app.themedday.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DDayCalculatorData {


	private final int LUNARTYPE  =1 ;
	private final int PLUSONEDAY = 1;

	private Context mContext;

	public DDayCalculatorData(Context context) {
		mContext = context;
	}


	public String getTodayDate() {
		Calendar c = Calendar.getInstance();
		String calStr =  DateFormat.format("yyyy. MM. dd. ", c.getTime()).toString() + "("
				+ getDayofWeekName(c.get(Calendar.DAY_OF_WEEK)) + ")";

		return calStr;
	}


	/**
	 * With bPlusOneday the start date counts as day 1, so it moves count-1 days: count 100 from
	 * January 1 of a non-leap year gives April 10 instead of April 11.
	 */
	public String getDDayAfterDate(int count, Calendar cal, boolean bPlusOneday) {

		Calendar calDate = Calendar.getInstance();
		calDate.setTimeInMillis(cal.getTimeInMillis());

		if (bPlusOneday) 	calDate.add(Calendar.DATE, count-1);
		else 				calDate.add(Calendar.DATE, count);


		String calStr =  DateFormat.format(mContext.getString(R.string.dateFormat), calDate.getTime()).toString() + "("
				+ getDayofWeekName(calDate.get(Calendar.DAY_OF_WEEK)) + ")";

		return calStr;
	}

	/**
	 * Subtracts count whole days from a copy of cal, with no start-day adjustment, and formats the
	 * result with the resource date pattern.
	 */
	public String getDDayBeforeDate(int count, Calendar cal) {

		Calendar calDate = Calendar.getInstance();
		calDate.setTimeInMillis(cal.getTimeInMillis());
		calDate.add(Calendar.DATE, -count);

		String calStr =  DateFormat.format(mContext.getString(R.string.dateFormat), calDate.getTime()).toString() + "("
				+ getDayofWeekName(calDate.get(Calendar.DAY_OF_WEEK)) + ")";

		return calStr;
	}

	public String getDdayDateFromDate(Calendar cal, Date date) {
		String outputStr= "";
		Calendar baseDate = Calendar.getInstance();

		baseDate.setTime(date);

		// Moves cal's time of day onto the given date, so the difference below is a whole number
		// of days, give or take an hour of daylight saving, which rounding takes out.
		Calendar calDate = Calendar.getInstance();
		calDate.setTimeInMillis(cal.getTimeInMillis());
		calDate.set(Calendar.YEAR,  baseDate.get(Calendar.YEAR));
		calDate.set(Calendar.MONTH, baseDate.get(Calendar.MONTH));
		calDate.set(Calendar.DATE,  baseDate.get(Calendar.DATE));

		// 일차 계산.
		long theDay = Math.round((cal.getTimeInMillis() - calDate.getTimeInMillis()) / 86400000.0);
		// theDay is positive when cal is later than date: 10 days later gives "D+11" counting the
		// first day and "D+10" without it, 3 days earlier gives "D-3", and the minus sign comes
		// from the negative number itself.
		if (theDay == 0) {
			outputStr = "D-Day";
		} else if (theDay > 0) {
			//plus
			outputStr = mContext.getString(R.string.includeOneday) + " : D+" +
					Long.toString((1 + theDay)) + "\n";
			outputStr += mContext.getString(R.string.notincludeOneday) + " : D+" +
					Long.toString((theDay));
		} else {
			//minus
			outputStr += "D" + Long.toString(theDay);
		}

		return outputStr;
	}


	/**
	 * Takes Calendar.DAY_OF_WEEK values 1 to 7; anything else gives an empty string.
	 */
	public String getDayofWeekName(int dayOfWeek) {

		String string;

		switch (dayOfWeek) {
			case Calendar.SUNDAY :
				string = mContext.getString(R.string.sunday);
				break;
			case Calendar.MONDAY :
				string = mContext.getString(R.string.monday);
				break;
			case Calendar.TUESDAY :
				string = mContext.getString(R.string.tuesday);
				break;
			case Calendar.WEDNESDAY :
				string = mContext.getString(R.string.wendnesday);
				break;
			case Calendar.THURSDAY :
				string = mContext.getString(R.string.thursday);
				break;
			case Calendar.FRIDAY :
				string = mContext.getString(R.string.friday);
				break;
			case Calendar.SATURDAY :
				string = mContext.getString(R.string.saturday);
				break;
			default :
				string = "";
				break;
		}

		return string;
	}


	/**
	 * month is 1-based, and plusOneday or lunar switch mode only when equal to 1. The lunar mode
	 * drops the 36 day rows and keeps only the anniversaries.
	 */
	public ArrayList<DateItem> getDateItemList(int year, int month, int day, int plusOneday,
			int lunar) {
		ArrayList<DateItem> items = new ArrayList<DateItem>();
		String 	calStr,titleName,yearName,dayTitle;

		int dayCount = 36;// up to 3600 days
		int yearSum = 1; // 1 year

		for (int i=1; i<=dayCount; i++) {

			// nextDay is not shifted by plusMinus, so the anniversary test below always looks at
			// the gap up to the next full hundred.
			int nDay = i*100;
			int nextDay = (i+1)*100;
			int nYear = yearSum*365;

			dayTitle = "" + i*100;

			int plusMinus = 0;

			if (plusOneday == PLUSONEDAY) {
				plusMinus=1;
			}

			nDay-=plusMinus;

			Calendar cal = Calendar.getInstance();
			// The Calendar keeps the current time of day; only the date fields come from the
			// arguments.
			cal.set(year, month-1, day);
			cal.add(Calendar.DATE, nDay);
			calStr = DateFormat.format("yyyy. MM. dd. ", cal.getTime()).toString() + "("
					+ getDayofWeekName(cal.get(Calendar.DAY_OF_WEEK)) + ")";

			if (lunar != LUNARTYPE)	{
				titleName = dayTitle + mContext.getString(R.string.day);
				items.add(new DateItem(titleName, calStr, false));
			}

			// An anniversary row goes after the first hundred-day row whose gap to the next
			// hundred holds yearSum*365. For example, 365 falls between 300 and 400, so it goes
			// after i=3, then 730 after i=7, up to 3650 after i=36, giving ten anniversaries.
			if(nDay<nYear && nextDay>nYear){
				// The anniversary uses the same month and day yearSum years later, not the day
				// count yearSum*365.
				cal.set(year+yearSum, month-1, day);

				if (lunar == LUNARTYPE ) {
					// In lunar mode the anniversary's year, month and day are read as a lunar date
					// and replaced by the matching solar instant.
					long lunarmil = getSolarToLunar(cal);
					cal.setTimeInMillis(lunarmil);
				}

				calStr = DateFormat.format("yyyy. MM. dd. ", cal.getTime()).toString() + "("
						+ getDayofWeekName(cal.get(Calendar.DAY_OF_WEEK)) + ")";

				yearName = yearSum +mContext.getString(R.string.anniversary);
				items.add(new DateItem(yearName , calStr, true));

				// 1년 더해주기
				yearSum+=1;
			}
		}
		return items;

	}
	/***
	 * 양력을 음력으로 변경
	 * @param cal
	 */
	public long getSolarToLunar(Calendar cal) {
		ChineseCalendar Cc = new ChineseCalendar();
		// ICU's extended Chinese year equals the Gregorian year plus 2637. Together with the same
		// 0-based month and day, the result is the solar time of that lunar date, outside any leap
		// month, at the current time of day.
		Cc.set(ChineseCalendar.EXTENDED_YEAR,cal.get(Calendar.YEAR)+ 2637);
		Cc.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		Cc.set(Calendar.DATE,  cal.get(Calendar.DATE));

		return Cc.getTimeInMillis();
	}

	/**
	 * One list row: a title such as "300" plus the day string, or a year count plus the
	 * anniversary string, along with the formatted date. isYearAnni is true only for anniversary
	 * rows.
	 */
	public class DateItem {
		public DateItem (String _titleName,String _dateName ,boolean _isYearAnni ) {
			titleName = _titleName;
			dateName = _dateName;
			isYearAnni = _isYearAnni;
		}
		public String titleName;
		public String dateName;
		public boolean isYearAnni;
	}
}
