/*
 * Robolectric tests for the widget setup screen WidgetSetting and the two widget providers.
 * WidgetSetting saves a WidgetToDDayDB row that links a widget id to a D-day, an opacity, a theme
 * and a widget type, and the matching provider then draws the widget from that row. Helpers build
 * a bound widget, open the setup screen for it, pick items from its chooser dialogs, read rendered
 * text and read the stored row. send() checks that the manifest routes a broadcast to a provider
 * and then calls onReceive directly. D-days come from DDayJobsTest.save, and themes from
 * ThemeJobsTest's helpers.
 */
package com.telredex.app.themedday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telredex.app.data.Pref;
import com.telredex.app.themedday.db.DDayDB;
import com.telredex.app.themedday.db.WidgetToDDayDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

/** Jobs 14 and 15: the widget setup screen and both providers. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	/**
	 * Reset in setUp before each test, since Robolectric gives every test a fresh application.
	 */
	private Context context;
	private AppWidgetManager manager;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(context);
		widgets = shadowOf(manager);
	}

	/** A widget of the provider, bound as a launcher binds it. */
	private int widget(Class<? extends AppWidgetProvider> provider, int layout) {
		// The shadow inflates the layout for the widget so getViewFor can read what the provider
		// draws.
		int id = widgets.createWidget(provider, layout);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(context, provider);
		// Without provider info, a lookup of this widget id would not map it to the provider's
		// component.
		widgets.putWidgetInfo(id, info);
		return id;
	}

	private WidgetSetting open(int widgetId) {
		Intent intent = new Intent(context, WidgetSetting.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(WidgetSetting.class, intent).setup().get();
	}

	private static void pick(WidgetSetting setting, int button, int item) {
		setting.findViewById(button).performClick();
		// Picks the list entry in the dialog the button opened; idling runs the work the click
		// posts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int widgetId, int view) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(view)).getText().toString();
	}

	private static WidgetToDDayDB.WidgetToDDayRow link(Context context, int widgetId) {
		WidgetToDDayDB db = new WidgetToDDayDB(context);
		db.open();
		// Null when no row links this widget.
		WidgetToDDayDB.WidgetToDDayRow row = db.getFromWidgetId(widgetId);
		db.close();
		return row;
	}

	@Test
	public void setupStoresTheLinkDrawsTheLargeWidgetAndReopensWithIt() {
		DDayJobsTest.save(context, "Trip", 5, 0, 0);
		long exam = DDayJobsTest.save(context, "Exam", 2, 0, 0);
		int id = widget(DDayAppWidgetProvider.class, R.layout.widget_layout);
		WidgetSetting setting = open(id);

		// Item 1 is the Exam D-day, as the stored dday_id below confirms.
		pick(setting, R.id.selDDay, 1);
		pick(setting, R.id.selTheme, 0);
		SeekBar opacity = setting.findViewById(R.id.seekOpacity);
		opacity.setProgress(10);
		// The screen raises an opacity below 30 to 30.
		assertEquals(30, opacity.getProgress());
		((SeekBar) setting.findViewById(R.id.seekWidgetTitleTextSize)).setProgress(4);
		assertEquals("10px", ((TextView) setting.findViewById(R.id.txtWidgetTitleTextSize)).getText().toString());
		// Sizes the user sets are saved; the one code sets is not.
		SeekBar date = setting.findViewById(R.id.seekWidgetDateTextSize);
		// Set by code to one key step above 40; the next line shows that this programmatic change
		// saves no resize flag.
		date.setProgress(40 + date.getKeyProgressIncrement());
		assertFalse(Pref.loadBoolean(context, "widget_large_resizeText"));
		// A key press counts as a user change and moves the bar back one step to 40.
		date.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(40, date.getProgress());
		setting.findViewById(R.id.btnApply).performClick();

		assertTrue(setting.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertEquals(id, shadowOf(setting).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		WidgetToDDayDB.WidgetToDDayRow row = link(context, id);
		assertEquals(exam, row.dday_id);
		assertEquals(30, row.opacity);
		// Type 1 is the large widget; the basic theme is stored as the app's own package name.
		assertEquals(1, row.widget_type);
		assertEquals("com.telredex.app.themedday", row.theme);

		assertEquals("Exam", text(id, R.id.widget_title));
		assertEquals("D-2", text(id, R.id.widget_remain_day));
		TextView day = widgets.getViewFor(id).findViewById(R.id.widget_remain_day);
		// The date size of 40 chosen above is applied to the remaining-day text.
		assertEquals(40f, day.getTextSize(), 0.5f);
		ImageView bg = widgets.getViewFor(id).findViewById(R.id.img_widget_bg);
		// Opacity 30% of 255 is 76.5, which is stored as 76.
		assertEquals(76, bg.getImageAlpha());
		assertNotNull(bg.getDrawable());
		// Tapping the widget reopens the setup screen for the same widget id.
		widgets.getViewFor(id).findViewById(R.id.widget_frame).performClick();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WidgetSetting.class.getName(), tap.getComponent().getClassName());
		assertEquals(id, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// Reopening fills the controls from the stored row.
		WidgetSetting again = open(id);
		assertTrue(((TextView) again.findViewById(R.id.selDDay)).getText().toString().endsWith(" Exam"));
		assertEquals("Basic theme", ((TextView) again.findViewById(R.id.selTheme)).getText().toString());
		assertEquals(30, ((SeekBar) again.findViewById(R.id.seekOpacity)).getProgress());

		// The test theme has no widget layout: the default one, with a background that resolves.
		ThemeJobsTest.installBlueTheme(context);
		again = open(id);
		// With the APK installed, item 1 is the Blue theme.
		pick(again, R.id.selTheme, 1);
		again.findViewById(R.id.btnApply).performClick();
		assertEquals(ThemeJobsTest.BLUE, link(context, id).theme);
		bg = widgets.getViewFor(id).findViewById(R.id.img_widget_bg);
		assertNotNull(bg.getDrawable());
	}

	@Test
	public void smallWidgetWithAFolderThemeAndItsGoneDDay() throws Exception {
		long idx = DDayJobsTest.save(context, "Summer break at the sea. Summer break at the sea. Summer break at the sea. "
				+ "Summer break at the sea. Summer break at the sea.", -3, 1, 0);
		File drawables = new File(ThemeJobsTest.folderTheme("plain", "Plain theme", false), "res/drawable-hdpi");
		// The small widget reads widget_s_bg.png, so the folder gets a copy of its yellow
		// background under that name.
		Files.copy(new File(drawables, "widget_bg.png").toPath(), new File(drawables, "widget_s_bg.png").toPath());
		int id = widget(DDayAppWidgetSmaillSizeProvider.class, R.layout.widget_s_layout);
		WidgetSetting setting = open(id);
		// Item 0 is the only D-day; item 1 in the theme chooser is the plain folder theme.
		pick(setting, R.id.selDDay, 0);
		pick(setting, R.id.selTheme, 1);
		setting.findViewById(R.id.btnApply).performClick();

		WidgetToDDayDB.WidgetToDDayRow row = link(context, id);
		assertEquals(2, row.widget_type);
		assertFalse(row.isApkTheme);
		// A folder theme is stored by its folder name and marked as not coming from an APK.
		assertEquals("plain", row.theme);
		assertEquals("D+4", text(id, R.id.widget_s_remain_day));
		assertTrue(text(id, R.id.widget_s_title).endsWith("..."));
		// The long title is cut to 100 characters, the last three of them "...".
		assertEquals(100, text(id, R.id.widget_s_title).length());
		// The folder's own widget_s_bg.png, not the app's.
		ImageView bg = widgets.getViewFor(id).findViewById(R.id.img_widget_s_bg);
		assertEquals(Color.YELLOW, ((BitmapDrawable) bg.getDrawable()).getBitmap().getPixel(0, 0));

		DDayDB db = new DDayDB(context);
		db.open();
		db.delete(db.get((int) idx));
		db.close();
		// After the D-day is deleted, refreshing every widget draws the missing-D-day text in
		// place of the title.
		MainActivity.refreshAllWidget(context);
		assertEquals("D-Day is NOT Exist", text(id, R.id.widget_s_title));
	}

	@Test
	public void setupWithoutADDayPickedWithoutAnIdOrWithoutDDays() {
		int id = widget(DDayAppWidgetProvider.class, R.layout.widget_layout);
		WidgetSetting setting = open(id);
		// With no D-days saved, the setup screen sends the user to add one first.
		Intent add = shadowOf(setting).getNextStartedActivity();
		assertEquals(AddDDayActivity.class.getName(), add.getComponent().getClassName());

		DDayJobsTest.save(context, "Trip", 5, 0, 0);
		setting = open(id);
		// Apply without choosing a D-day shows a toast, stores nothing and keeps the screen open.
		setting.findViewById(R.id.btnApply).performClick();
		assertEquals("D-Day is not selected", ShadowToast.getTextOfLatestToast());
		assertNull(link(context, id));
		assertFalse(setting.isFinishing());

		// Widget id 0 is refused as invalid.
		open(0);
		assertEquals("Widget is invalid", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setupReadsALinkSavedBeforeTheApkThemeColumn() {
		long trip = DDayJobsTest.save(context, "Trip", 5, 0, 0);
		int id = widget(DDayAppWidgetProvider.class, R.layout.widget_layout);
		// Drops the database made by earlier setup and rebuilds it by hand with a table that has
		// no isApkTheme column.
		context.deleteDatabase("dday_widget_widget_to_dday");
		SQLiteDatabase old = context.openOrCreateDatabase("dday_widget_widget_to_dday", 0, null);
		old.execSQL("create table widget_to_dday (idx integer primary key autoincrement, widget_id integer not null,"
				+ " dday_id integer not null, opacity integer not null, theme text not null, widget_type integer not null)");
		ContentValues values = new ContentValues();
		values.put("widget_id", id);
		values.put("dday_id", trip);
		values.put("opacity", 80);
		values.put("theme", "com.telredex.app.themedday");
		values.put("widget_type", 1);
		old.insert("widget_to_dday", null, values);
		// Version 4 marks the file as the older schema that WidgetToDDayDB must still open and
		// read.
		old.setVersion(4);
		old.close();

		WidgetSetting setting = open(id);
		assertTrue(((TextView) setting.findViewById(R.id.selDDay)).getText().toString().endsWith(" Trip"));
		assertEquals("Basic theme", ((TextView) setting.findViewById(R.id.selTheme)).getText().toString());
		// The values come straight from the hand-inserted row: Trip, the basic theme and opacity
		// 80.
		assertEquals(80, ((SeekBar) setting.findViewById(R.id.seekOpacity)).getProgress());
	}

	/** Delivers the broadcast to that provider alone, after checking that its manifest entry takes it. */
	private void send(Class<? extends AppWidgetProvider> provider, String action, int... ids) throws Exception {
		// setPackage limits the receiver query to this app's manifest.
		Intent intent = new Intent(action).setPackage(context.getPackageName());
		boolean registered = false;
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			registered |= provider.getName().equals(receiver.activityInfo.name);
		}
		// Fails with the action name when the provider's manifest filter does not accept it.
		assertTrue(action, registered);
		if (ids.length > 0) {
			// Both extras are set, with the first id as the single id, since actions read one or
			// the other.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]);
		}
		// A new provider instance receives each broadcast; the explicit class matches delivery to
		// that receiver alone.
		provider.getDeclaredConstructor().newInstance().onReceive(context, intent.setClass(context, provider));
		// Runs whatever the provider posted to the main looper before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Inserts a link row directly, skipping WidgetSetting: full opacity and the basic theme.
	 */
	private void linkWidget(int widgetId, long ddayId, int type) {
		WidgetToDDayDB db = new WidgetToDDayDB(context);
		db.open();
		WidgetToDDayDB.WidgetToDDayRow row = db.new WidgetToDDayRow();
		row.widget_id = widgetId;
		row.dday_id = ddayId;
		row.opacity = 100;
		row.theme = "com.telredex.app.themedday";
		row.widget_type = type;
		db.insert(row);
		db.close();
	}

	@Test
	public void providersRefreshOnTheirBroadcastsAndKeepADailyAlarmAfterMidnight() throws Exception {
		TimeZone original = TimeZone.getDefault();
		// A zone where it is mid-afternoon now, where the 12-hour clock's hour is not 0.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset puts local time at 15:00; for example, with the UTC hour at 20,
		// (15-20+36)%24-12 = -5 gives GMT-05:00. The result always lies between -12 and +11, and
		// %+03d writes it with a sign and two digits.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (15 - utcHour + 36) % 24 - 12)));
		// The finally block restores the default zone even if an assertion fails, so later tests
		// are not affected.
		try {
			long exam = DDayJobsTest.save(context, "Exam", 2, 0, 1);
			int large = widget(DDayAppWidgetProvider.class, R.layout.widget_layout);
			int small = widget(DDayAppWidgetSmaillSizeProvider.class, R.layout.widget_s_layout);
			linkWidget(large, exam, 1);
			linkWidget(small, exam, 2);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

			// An update sent for the large widget also redraws the small one, and it posts one
			// notification.
			send(DDayAppWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE, large);
			assertEquals("Exam", text(large, R.id.widget_title));
			assertEquals("D-2", text(small, R.id.widget_s_remain_day));
			assertEquals(1, shadowOf(nm).size());
			ShadowAlarmManager.ScheduledAlarm alarm = null;
			// Finds the provider's daily alarm by the action in its PendingIntent.
			for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
				if ("com.telredex.app.themeday.action_DATE_CHANGED".equals(shadowOf(a.operation).getSavedIntent().getAction())) alarm = a;
			}
			Calendar midnight = Calendar.getInstance();
			midnight.add(Calendar.DATE, 1);
			midnight.set(Calendar.HOUR_OF_DAY, 0);
			midnight.set(Calendar.MINUTE, 0);
			midnight.set(Calendar.SECOND, 3);
			// The expected trigger is the next local midnight plus 3 seconds, compared at
			// whole-second precision.
			assertEquals(midnight.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			assertEquals(AlarmManager.RTC, alarm.getType());

			// The same day is stored: the daily action and a date change only re-arm the alarm.
			nm.cancelAll();
			send(DDayAppWidgetProvider.class, "com.telredex.app.themeday.action_DATE_CHANGED");
			send(DDayAppWidgetProvider.class, Intent.ACTION_DATE_CHANGED);
			assertEquals(0, shadowOf(nm).size());
			// Boot completion posts the notification again.
			send(DDayAppWidgetProvider.class, Intent.ACTION_BOOT_COMPLETED);
			assertEquals(1, shadowOf(nm).size());

			nm.cancelAll();
			send(DDayAppWidgetSmaillSizeProvider.class, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, small);
			assertEquals(1, shadowOf(nm).size());
			// The small provider adds its own daily alarm next to the large one's.
			assertEquals(2, alarms.getScheduledAlarms().size());
			nm.cancelAll();
			send(DDayAppWidgetSmaillSizeProvider.class, "com.telredex.app.themeday.action_SMALLSIZE_DATE_CHANGED");
			assertEquals(0, shadowOf(nm).size());
			// A time change posts the notification again, unlike the small provider's daily
			// action.
			send(DDayAppWidgetSmaillSizeProvider.class, Intent.ACTION_TIME_CHANGED);
			assertEquals(1, shadowOf(nm).size());

			send(DDayAppWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
			// Enabling sets the provider component's state to enabled.
			assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
					.getComponentEnabledSetting(new ComponentName(context, DDayAppWidgetProvider.class)));
			send(DDayAppWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_DELETED, large);
			// Deleting the large widget removes only its own link row.
			assertNull(link(context, large));
			assertNotNull(link(context, small));
			send(DDayAppWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
			// Disabling the large provider cancels its alarm, leaving the small provider's.
			assertEquals(1, alarms.getScheduledAlarms().size());
		} finally {
			TimeZone.setDefault(original);
		}
	}
}
