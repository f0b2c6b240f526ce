/*
 * Keeps small D-day widgets and a notification current across day boundaries, with its own stored
 * key "smallWidgetTime" and its own alarm action. Widget, boot, date and time-change broadcasts
 * run registerDailyAlarm. It replaces the previously held alarm with a daily one just after the
 * coming midnight. It refreshes through MainActivity only when tomorrow's day of month differs
 * from the stored one, and resetting the key to -1 beforehand forces that refresh. The alarm
 * manager, pending intent and preferences handle are static and shared by all instances in the
 * process.
 */
package com.telredex.app.themedday;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telredex.app.themedday.db.WidgetToDDayDB;

import java.util.Calendar;

public class DDayAppWidgetSmaillSizeProvider extends AppWidgetProvider
{

	private static AlarmManager s_manager;
	/**
	 * Alarm intent action, matched in onReceive to re-arm the daily alarm.
	 */
	private static final String ACTION_UPDATE_NOTY = "com.telredex.app.themeday.action_SMALLSIZE_DATE_CHANGED";
	private static PendingIntent s_sender;
	private static final int	WIDGET_UPDATE_INTERVAL	= 60 * 1000;
	static int m_number = 0;
	private static SharedPreferences mSharedPreference = null;
	
	@Override
	public void onEnabled(Context _context)
	{
		PackageManager pm = _context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(_context.getPackageName(), DDayAppWidgetSmaillSizeProvider.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		
		
		// Deletion leaves "smallWidgetTime" unchanged here; each removed id is passed to
		// deleteWidget between open and close.
		WidgetToDDayDB database = new WidgetToDDayDB(context);
		database.open();
		for (int id : appWidgetIds)
		{
			database.deleteWidget(id);
		}
		database.close();
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		int size = appWidgetIds.length;
		
		for (int i = 0; i < size; i++)
		{
			final int appWidgetId = appWidgetIds[i];
			// An empty id array does nothing; each id is updated with the flag false.
			WidgetSetting.updateWidget(context, appWidgetManager, appWidgetId, false);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		String action = intent.getAction();
		
		// Update and options-changed re-arm and then refresh, whatever the stored day.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
		{
			Log.d("tag", "update");
			registerDailyAlarm(context, intent);
			MainActivity.UpdateNotification(context);
			MainActivity.refreshAllWidget(context);
		}
		else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED))
		{
			Log.d("tag", "update option");
			registerDailyAlarm(context, intent);
			MainActivity.UpdateNotification(context);
			MainActivity.refreshAllWidget(context);
		}
		else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
		{
			// nothing to do; cleanup happens in onDisabled
		}
		else if (action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			Log.d("tag", "bootboot");
			// Alarms are cleared by a reboot, so the alarm is armed again. Resetting the
			// stored day first makes registerDailyAlarm also refresh the widgets.
			resetPreferencesData(context);
			registerDailyAlarm(context, intent);
			MainActivity.UpdateNotification(context);
			MainActivity.refreshAllWidget(context);
		}
		else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
		{
			Log.d("tag", "Enable");
			resetPreferencesData(context);
			registerDailyAlarm(context, intent);
			MainActivity.UpdateNotification(context);
			MainActivity.refreshAllWidget(context);
		}
		else if (action.equals(Intent.ACTION_DATE_CHANGED))
		{
			registerDailyAlarm(context, intent);
			Log.d("tag", "datechange " + action);
		}
		else if (action.equals(ACTION_UPDATE_NOTY))
		{
			// When the daily alarm fires, re-arming also refreshes, because tomorrow's day no
			// longer matches the stored one.
			registerDailyAlarm(context, intent);
			Log.d("tag", "action " + action);
		}else if (action.equals(Intent.ACTION_TIME_CHANGED))
		{
			// After a clock change the stored day may not fit the new time, so it is reset and the
			// alarm re-armed from the new clock. The -1 makes registerDailyAlarm refresh the
			// notification and widgets.
			resetPreferencesData(context);
			registerDailyAlarm(context, intent);
		}
		else
		{
			Log.d("tag", "action " + action);
		}
	}
	
	public void resetPreferencesData(Context context)
	{
		// The preferences handle is static, so it is shared by every instance in the process.
		// registerDailyAlarm reassigns it to the same default preferences.
		if(mSharedPreference==null)
		{
			mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor ed = mSharedPreference.edit();
		// -1 never equals a day of month, so the next registerDailyAlarm refreshes.
		ed.putInt("smallWidgetTime",-1);
		ed.commit();
		
	}

	
	// Schedules a daily alarm shortly after midnight and refreshes the widgets when the stored day differs.
	public void registerDailyAlarm(Context context, Intent intent)
	{
		long systemCur = System.currentTimeMillis();
		Calendar current = Calendar.getInstance();
		// Logs the raw clock and the calendar's millis before the fields are overwritten.
		Log.d("tag", "system time " +systemCur +" cal "+ current.getTimeInMillis());
		
		
		// AM_PM goes first: set after HOUR_OF_DAY, it would pair with the current HOUR instead.
		current.set(Calendar.AM_PM, Calendar.AM);
		current.set(Calendar.HOUR_OF_DAY, 0);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 2);
		// Setting every field down to the millisecond gives the same trigger for all calls on one
		// day: today 00:00:02.001, moved to tomorrow below.
		current.set(Calendar.MILLISECOND, 1);
		
		int saveDay;
		
		mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		saveDay =  mSharedPreference.getInt("smallWidgetTime",-1);
		
		Intent i = new Intent(context, DDayAppWidgetSmaillSizeProvider.class);
		
		i.setAction(ACTION_UPDATE_NOTY);
		
		// Cancel before getBroadcast: an equal intent would otherwise return the same token, and
		// cancelling it then would drop the new alarm.
		removePreviousAlarm();
		s_sender = PendingIntent.getBroadcast(context, 0, i, 0);
		
		s_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		current.add(Calendar.DATE, 1);
		// Repeats every INTERVAL_DAY from tomorrow at 00:00:02.001; RTC does not wake a sleeping
		// device.
		s_manager.setRepeating(AlarmManager.RTC, current.getTimeInMillis(), AlarmManager.INTERVAL_DAY, s_sender);
		
		// Called on the 14th, the target is the 15th. A stored 15 only logs; anything else,
		// including -1, stores 15 and refreshes.
		if (saveDay ==  current.get(Calendar.DATE)) 
		{
			Log.d("tag", "데이터 세임세임");
		}
		else
		{
			SharedPreferences.Editor ed = mSharedPreference.edit();
			ed.putInt("smallWidgetTime", current.get(Calendar.DATE));
			ed.commit();
			
			MainActivity.UpdateNotification(context);
			MainActivity.refreshAllWidget(context);
			Log.d("tag", "register");
		}
		
		
	}
	@Override
	public void onDisabled(Context context)
	{
		removePreviousAlarm();
		resetPreferencesData(context);
		super.onDisabled(context);
	}
	
	public void removePreviousAlarm()
	{
		// Both fields are set only by registerDailyAlarm; otherwise nothing is cancelled.
		if (s_manager != null && s_sender != null)
		{
			Log.d("tag", "작은놈 해지" );
			s_manager.cancel(s_sender);
			s_sender.cancel();
		}
	}
}
