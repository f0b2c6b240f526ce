/*
 * Keeps D-day widgets and a notification current across day boundaries. System widget broadcasts,
 * boot, date changes and this provider's own alarm action all reach registerDailyAlarm. That
 * method cancels the previously held alarm and arms a repeating alarm for just after the coming
 * midnight. It refreshes through MainActivity when the day of month saved under "largeWidgetTime"
 * differs from tomorrow's. resetPreferencesData stores -1 there, so the following
 * registerDailyAlarm refreshes; the alarm manager, pending intent and preferences handle are
 * static and shared by every instance in the process.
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

public class DDayAppWidgetProvider extends AppWidgetProvider
{

	/**
	 * Set by registerDailyAlarm and read by removePreviousAlarm to cancel the alarm it armed.
	 */
	private static AlarmManager s_manager;
	/**
	 * Action of the alarm intent; onReceive matches it to re-arm the daily alarm.
	 */
	private static final String ACTION_UPDATE_NOTY = "com.telredex.app.themeday.action_DATE_CHANGED";
	private static PendingIntent s_sender;
	private static final int	WIDGET_UPDATE_INTERVAL	= 60 * 1000;
	static int m_number = 0;
	/**
	 * Default preferences handle holding the stored day under "largeWidgetTime".
	 */
	private static SharedPreferences mSharedPreference = null;
	
	@Override
	public void onEnabled(Context _context)
	{
		PackageManager pm = _context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(_context.getPackageName(), DDayAppWidgetProvider.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		
		// Clearing the stored day makes the next registerDailyAlarm call refresh whatever the
		// date.
		resetPreferencesData(context);
		// Calls deleteWidget for each removed id between open and close; an empty array only opens
		// and closes.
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
		// Each id goes to WidgetSetting.updateWidget with the flag false; an empty array does
		// nothing.
		int size = appWidgetIds.length;
		
		for (int i = 0; i < size; i++)
		{
			final int appWidgetId = appWidgetIds[i];
			WidgetSetting.updateWidget(context, appWidgetManager, appWidgetId, false);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// super dispatches the standard widget actions to onUpdate, onDeleted, onEnabled and
		// onDisabled before the branches below run.
		super.onReceive(context, intent);
		String action = intent.getAction();
		
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
		{
			registerDailyAlarm(context, intent);
			
			MainActivity.UpdateNotification(context);
			MainActivity.refreshAllWidget(context);
			MainActivity.refreshAllWidget(context);
		}
		else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED))
		{
			registerDailyAlarm(context, intent);
			MainActivity.UpdateNotification(context);
			MainActivity.refreshAllWidget(context);
			
		}
		else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED))
		{
			// Resetting first makes registerDailyAlarm refresh as well, so the widgets are
			// refreshed on both paths.
			resetPreferencesData(context);
			registerDailyAlarm(context, intent);
			MainActivity.UpdateNotification(context);
			MainActivity.refreshAllWidget(context);
		}
		else if (action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			resetPreferencesData(context);
			registerDailyAlarm(context, intent);
			MainActivity.UpdateNotification(context);
			MainActivity.refreshAllWidget(context);
		}
		else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
		{
			resetPreferencesData(context);
			registerDailyAlarm(context, intent);
			MainActivity.UpdateNotification(context);
			MainActivity.refreshAllWidget(context);
		}
		else if (action.equals(Intent.ACTION_DATE_CHANGED))
		{
			registerDailyAlarm(context, intent);
			Log.d("tag", "action " + action);
		}
		else if (action.equals(ACTION_UPDATE_NOTY))
		{
			// The daily alarm only re-arms itself here. The widgets are refreshed inside
			// registerDailyAlarm, and only when the day check fails.
			registerDailyAlarm(context, intent);
		}
		else
		{
			Log.d("tag", "action " + action);
		}
	}
	
	public void resetPreferencesData(Context context)
	{
		if (mSharedPreference == null) {
			mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor ed = mSharedPreference.edit();
		// -1 never equals a day of month (1 to 31), so the next registerDailyAlarm refreshes.
		ed.putInt("largeWidgetTime",-1);
		ed.commit();
		
	}
	
	// Schedules a daily alarm shortly after midnight and refreshes the widgets when the stored day differs.
	public void registerDailyAlarm(Context context, Intent intent)
	{
		long systemCur = System.currentTimeMillis();
		Calendar current = Calendar.getInstance();
		
		// AM_PM goes first: set after HOUR_OF_DAY, it would pair with the current HOUR instead.
		current.set(Calendar.AM_PM, Calendar.AM);
		// The target is today at 00:00:03; milliseconds stay as read from the clock.
		current.set(Calendar.HOUR_OF_DAY, 0);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 3);
		
		int saveDay;
		
		mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		saveDay =  mSharedPreference.getInt("largeWidgetTime",-1);
		
		Intent i = new Intent(context, DDayAppWidgetProvider.class);
		
		i.setAction(ACTION_UPDATE_NOTY);
		
		// Cancel first: for an equal intent getBroadcast returns the existing token, so cancelling
		// afterwards would also cancel the new alarm.
		removePreviousAlarm();
		s_sender = PendingIntent.getBroadcast(context, 0, i, 0);
		
		s_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// Moves the trigger to tomorrow. RTC alarms do not wake the device, so a sleeping device
		// gets the broadcast when it next wakes.
		current.add(Calendar.DATE, 1);
		s_manager.setRepeating(AlarmManager.RTC, current.getTimeInMillis(), AlarmManager.INTERVAL_DAY, s_sender);
		
		// Called on the 14th, this compares against 15: it stores 15 and refreshes once, and later
		// calls that day skip. The alarm on the 15th computes 16, mismatches and refreshes.
		if (saveDay !=  current.get(Calendar.DATE)) 
		{
			SharedPreferences.Editor ed = mSharedPreference.edit();
			ed.putInt("largeWidgetTime", current.get(Calendar.DATE));
			ed.commit();
			
			MainActivity.UpdateNotification(context);
			MainActivity.refreshAllWidget(context);
		}
		
	}
	@Override
	public void onDisabled(Context context)
	{
		// Last widget removed: cancel the daily alarm and clear the stored day.
		removePreviousAlarm();
		resetPreferencesData(context);
		super.onDisabled(context);
	}
	
	public void removePreviousAlarm()
	{
		// Does nothing unless registerDailyAlarm has set both fields in this process.
		if (s_manager != null && s_sender != null)
		{
			s_manager.cancel(s_sender);
			s_sender.cancel();
		}
	}
}
