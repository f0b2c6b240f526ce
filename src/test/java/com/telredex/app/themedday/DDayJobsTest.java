/*
 * Exercises the D-day screens of MainActivity under Robolectric. Rows go straight into DDayDB
 * through save, and the My D-day list is then populated. Clicks on its row buttons open
 * AddDDayActivity, MoreInfoActivity and dialogs. Each result is checked three ways: in DDayDB, in
 * the list adapter and in the NotificationManager shadow, where each notification's id is the row
 * index that insert returned. Rows are dated relative to today, so the expected D-day strings stay
 * the same on any run date.
 */
package com.telredex.app.themedday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.telredex.app.agreement.AgreementBrowserActivity;
import com.telredex.app.agreement.AgreementPref;
import com.telredex.app.themedday.db.DDayDB;
import com.telredex.app.themedday.db.WidgetToDDayDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** Jobs 5-9 and 11: add, icon, list, edit, delete, more info, notifications, settings. */
@RunWith(RobolectricTestRunner.class)
public class DDayJobsTest {

	private Context context;

	/**
	 * Storage permissions and the privacy agreement are set up before each test, so MainActivity
	 * goes straight to its screens.
	 */
	@Before
	public void agreed() {
		context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AgreementPref.setAgreementPrivacy(context, true);
	}

	/** Saves a row through DDayDB, its date daysFromToday away. */
	static long save(Context context, String title, int daysFromToday, int plusOneDay, int notification) {
		// Starting from today's Calendar keeps the stored date a fixed number of days away on
		// whatever day the test runs.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, daysFromToday);
		DDayDB db = new DDayDB(context);
		db.open();
		DDayDB.DDayRow row = db.new DDayRow();
		row.title = title;
		row.year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based while DDayRow keeps a 1-based month, so January is stored
		// as 1.
		row.month = cal.get(Calendar.MONTH) + 1;
		row.day = cal.get(Calendar.DAY_OF_MONTH);
		row.plusoneday = plusOneDay;
		row.notification = notification;
		row.packagename = "com.telredex.app.themedday";
		row.iconname = "noty_icon3";
		// The returned index is used later as the notification id and as the dday_id of a widget
		// link.
		long idx = db.insert(row);
		db.close();
		return idx;
	}

	/**
	 * The tests rely on getAll giving rows in the order they were saved, the same order as the
	 * list positions.
	 */
	static ArrayList<DDayDB.DDayRow> rows(Context context) {
		DDayDB db = new DDayDB(context);
		db.open();
		ArrayList<DDayDB.DDayRow> all = db.getAll();
		db.close();
		return all;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Takes the splash intent first, and populateItems makes the ListView lay out its rows so
	 * getChildAt returns real row views.
	 */
	private MainActivity myDDayTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		next(main);
		main.findViewById(R.id.tab_mydday).performClick();
		ListView list = main.findViewById(R.id.lstDDays);
		shadowOf(list).populateItems();
		return main;
	}

	private static android.view.View row(MainActivity main, int position) {
		return ((ListView) main.findViewById(R.id.lstDDays)).getChildAt(position);
	}

	@Test
	public void addWithDateIconAndSlidersSavesARowAndMainRefreshes() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		next(main);
		main.findViewById(R.id.btnAddDDay).performClick();
		Intent addIntent = next(main);
		assertEquals(AddDDayActivity.class.getName(), addIntent.getComponent().getClassName());
		AddDDayActivity add = Robolectric.buildActivity(AddDDayActivity.class, addIntent).setup().get();

		// Confirming with an empty title only shows the input_title toast and writes no row.
		add.findViewById(R.id.add_dday_confirm).performClick();
		assertEquals(add.getString(R.string.input_title), ShadowToast.getTextOfLatestToast());
		assertTrue(rows(context).isEmpty());

		add.findViewById(R.id.btn_Dday).performClick();
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		cancelled.findViewById(R.id.btn_lunar).performClick();
		// Lunar is chosen and then cancelled; the reopened dialog shows solar checked again, so
		// cancelling discards the choice.
		cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		add.findViewById(R.id.btn_Dday).performClick();
		AlertDialog dateDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((RadioButton) dateDialog.findViewById(R.id.btn_solar)).isChecked());
		dateDialog.findViewById(R.id.btn_lunar).performClick();
		((DatePicker) dateDialog.findViewById(R.id.datePick)).updateDate(2020, 0, 1);
		dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The label shows the year, month and day without zero padding, followed by the lunar tag.
		assertEquals("2020-1-1 [lunar]", ((TextView) add.findViewById(R.id.btn_Dday)).getText().toString());

		((SlidingDrawer) add.findViewById(R.id.layoutPlusSlider).findViewById(R.id.slidingDrawer)).close();

		add.findViewById(R.id.topbarSetting).performClick();
		Intent pick = next(add);
		TopBarInventoryActivity picker = Robolectric.buildActivity(TopBarInventoryActivity.class, pick).setup().get();
		GridView grid = picker.findViewById(R.id.gridview);
		// The picker offers 44 icons; position 4 gives noty_icon5, so icon names count from 1.
		assertEquals(44, grid.getAdapter().getCount());
		shadowOf(grid).populateItems();
		grid.performItemClick(grid.getChildAt(4), 4, 0);
		assertTrue(picker.isFinishing());
		Intent picked = shadowOf(picker).getResultIntent();
		assertEquals("noty_icon5", picked.getStringExtra("icon"));
		// Hands the picker's result to the add screen as if its startActivityForResult call had
		// returned.
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, picked);
		ImageView preview = add.findViewById(R.id.previcon);
		assertEquals(R.drawable.noty_l_icon5, shadowOf(preview.getDrawable()).getCreatedFromResId());

		((EditText) add.findViewById(R.id.txtTitle)).setText("New year");
		add.findViewById(R.id.add_dday_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		DDayDB.DDayRow saved = rows(context).get(0);
		assertEquals("New year", saved.title);
		assertEquals(2020, saved.year);
		// 1 marks a lunar date, as chosen in the dialog.
		assertEquals(1, saved.calendarType);
		// Closing the plus-one slider drawer stores plusoneday as 0.
		assertEquals(0, saved.plusoneday);
		// The notification flag is saved as 1 even though the test never set it.
		assertEquals(1, saved.notification);
		assertEquals("noty_icon5", saved.iconname);

		main.findViewById(R.id.tab_mydday).performClick();
		// The OK result makes MainActivity reload its list and post a notification for the new
		// row.
		shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, null);
		ListView list = main.findViewById(R.id.lstDDays);
		assertEquals(1, list.getAdapter().getCount());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void listRowsShowTitleAndDDayString() {
		// Trip is 5 days ahead, giving D-5, and Met is 3 days ago, giving D+3. Born is also 3 days
		// ago but with plusoneday 1, so its start day counts and it shows D+4. A row dated today
		// shows D-Day.
		save(context, "Trip", 5, 0, 0);
		save(context, "Met", -3, 0, 0);
		save(context, "Born", -3, 1, 0);
		save(context, "Today", 0, 1, 0);
		MainActivity main = myDDayTab();
		String[] expected = { "D-5", "D+3", "D+4", "D-Day" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((TextView) row(main, i).findViewById(R.id.txtDDay)).getText().toString());
		}
		assertTrue(((TextView) row(main, 0).findViewById(R.id.txtTitle)).getText().toString().contains("Trip"));

		DDayDB.DDayRow lunar = new DDayDB(context).new DDayRow();
		lunar.year = 2020;
		lunar.month = 1;
		lunar.day = 1;
		lunar.calendarType = 1;
		// The expected count assumes lunar 1 January 2020 falls on solar 25 January 2020.
		long days = ChronoUnit.DAYS.between(LocalDate.of(2020, 1, 25), LocalDate.now());
		assertEquals("D+" + days, lunar.getDDayString(false));
		// With true, the string is prefixed with the lunar tag.
		assertEquals("[음력] D+" + days, lunar.getDDayString(true));

		// Across the hour that a spring daylight-saving change skips, the days still count whole.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			ZoneRules rules = ZoneId.of("America/New_York").getRules();
			// If the latest change was the spring gap, the day before it lies in the past.
			// Otherwise the next change is the gap, and the day after it lies in the future.
			// Either way the count from that day to today crosses a skipped hour.
			ZoneOffsetTransition last = rules.previousTransition(Instant.now());
			LocalDate across = last.isGap() ? last.getDateTimeBefore().toLocalDate().minusDays(1)
					: rules.nextTransition(Instant.now()).getDateTimeAfter().toLocalDate().plusDays(1);
			DDayDB.DDayRow row = new DDayDB(context).new DDayRow();
			row.year = across.getYear();
			row.month = across.getMonthValue();
			row.day = across.getDayOfMonth();
			days = ChronoUnit.DAYS.between(across, LocalDate.now(ZoneId.of("America/New_York")));
			// For a future date the days are negative, so "D" plus the number already gives "D-"
			// and its count.
			assertEquals(days > 0 ? "D+" + days : "D" + days, row.getDDayString(false));
		} finally {
			// Restores the zone even if an assertion fails, so later tests keep the default.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void editUpdatesTheRowItWasOpenedFor() {
		save(context, "First", 1, 0, 0);
		save(context, "Second", 2, 0, 1);
		MainActivity main = myDDayTab();
		row(main, 1).findViewById(R.id.btnEdit).performClick();
		Intent edit = next(main);
		// The edit button passes mode "edit", and AddDDayActivity comes up with that row's title
		// already filled in.
		assertEquals("edit", edit.getStringExtra("mode"));
		AddDDayActivity add = Robolectric.buildActivity(AddDDayActivity.class, edit).setup().get();
		EditText title = add.findViewById(R.id.txtTitle);
		assertEquals("Second", title.getText().toString());
		title.setText("Second, renamed");
		add.findViewById(R.id.add_dday_confirm).performClick();

		ArrayList<DDayDB.DDayRow> all = rows(context);
		assertEquals(2, all.size());
		assertEquals("First", all.get(0).title);
		assertEquals("Second, renamed", all.get(1).title);
		// Only the second row changes, and its notification flag of 1 is kept through the edit.
		assertEquals(1, all.get(1).notification);
	}

	@Test
	public void deleteAsksThenRemovesRowListEntryAndNotificationButRefusesAWidgetsDDay() {
		save(context, "Keep", 1, 0, 1);
		long shown = save(context, "Shown", 2, 0, 1);
		// Posts one notification for each row whose notification flag is 1; both rows here have
		// it.
		MainActivity.UpdateNotification(context);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, shadowOf(nm).size());

		WidgetToDDayDB wdb = new WidgetToDDayDB(context);
		wdb.open();
		WidgetToDDayDB.WidgetToDDayRow link = wdb.new WidgetToDDayRow();
		// Linking widget 7 to the Shown row makes that D-day one that a widget shows.
		link.widget_id = 7;
		link.dday_id = shown;
		link.theme = "com.telredex.app.themedday";
		wdb.insert(link);
		wdb.close();

		MainActivity main = myDDayTab();
		row(main, 1).findViewById(R.id.btnDelete).performClick();
		// Deleting a D-day that a widget shows only brings up an error message and leaves both
		// rows in place.
		assertEquals(main.getString(R.string.widget_theme_delete_errormsg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(2, rows(context).size());

		row(main, 0).findViewById(R.id.btnDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.delete_widget), shadowOf(confirm).getMessage().toString());
		// Confirming the deletion of Keep removes its row, its list entry and its notification,
		// while Shown's notification stays.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, rows(context).size());
		assertEquals(1, ((ListView) main.findViewById(R.id.lstDDays)).getAdapter().getCount());
		assertEquals(1, shadowOf(nm).size());
		assertNotNull(shadowOf(nm).getNotification((int) shown));
	}

	@Test
	public void moreInfoShowsNameDateAnniversariesAndShares() {
		save(context, "Wedding", -10, 1, 0);
		MainActivity main = myDDayTab();
		row(main, 0).findViewById(R.id.btnMore).performClick();
		Intent more = next(main);
		ActivityController<MoreInfoActivity> shown = Robolectric.buildActivity(MoreInfoActivity.class, more).setup();
		MoreInfoActivity info = shown.get();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -10);
		assertEquals("Wedding", ((TextView) info.findViewById(R.id.dday_name)).getText().toString());
		// Ten days ago with plusoneday 1 counts the start day, giving D+11.
		assertEquals("D+11", ((TextView) info.findViewById(R.id.dday_Count)).getText().toString());
		assertEquals("Date " + start.get(Calendar.YEAR) + "-" + (start.get(Calendar.MONTH) + 1) + "-"
				+ start.get(Calendar.DAY_OF_MONTH), ((TextView) info.findViewById(R.id.dday_date)).getText().toString());
		// 36 hundred-day rows and the 10 yearly rows that fall among them.
		assertEquals(46, ((ListView) info.findViewById(R.id.listAnni)).getAdapter().getCount());

		info.findViewById(R.id.btnShare).performClick();
		Intent chooser = next(info);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent, and the text it shares names the D-day.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("Wedding"));

		// A tapped notification hands the open screen another D-day: its share text takes that date.
		shown.newIntent(new Intent(more).putExtra("ddayname", "Exam").putExtra("year", 2030).putExtra("month", 2).putExtra("day", 3));
		// After newIntent with another name and date, the share text follows the new extras
		// instead of the row the screen opened with.
		info.findViewById(R.id.btnShare).performClick();
		text = ((Intent) next(info).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("Exam\nDate 2030-2-3\n"));

		// The same intent with lunar set to 1 opens a fresh screen whose date ends with the lunar
		// label and whose list has only 10 rows.
		more.putExtra("lunar", 1);
		info = Robolectric.buildActivity(MoreInfoActivity.class, more).setup().get();
		assertTrue(((TextView) info.findViewById(R.id.dday_date)).getText().toString().endsWith(info.getString(R.string.lunar2)));
		assertEquals(10, ((ListView) info.findViewById(R.id.listAnni)).getAdapter().getCount());
	}

	@Test
	public void notificationsOnlyForRowsWithNotificationOnOpeningMoreInfo() {
		long on = save(context, "Exam", 5, 0, 1);
		long off = save(context, "Quiet", 6, 0, 0);
		MainActivity.UpdateNotification(context);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// The row with notification 0 gets no notification under its index.
		assertNull(shadowOf(nm).getNotification((int) off));
		Notification n = shadowOf(nm).getNotification((int) on);
		assertEquals("Exam", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("D-5", n.extras.getString(Notification.EXTRA_TEXT));
		// The small icon comes from the iconname noty_icon3 that save stores.
		assertEquals(R.drawable.noty_icon3, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Tapping the ongoing notification opens MoreInfoActivity with the D-day's name and its
		// D-day string as extras.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MoreInfoActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Exam", tap.getStringExtra("ddayname"));
		assertEquals("D-5", tap.getStringExtra("title"));
	}

	@Test
	public void settingsShareDeleteAllMailAndTerms() {
		save(context, "One", 1, 0, 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		next(main);
		main.findViewById(R.id.tab_setting).performClick();

		// A click on the view with this id starts a share chooser.
		main.findViewById(R.id.chkPlusDDayPlusOne).performClick();
		assertEquals(Intent.ACTION_CHOOSER, next(main).getAction());
		main.findViewById(R.id.btnMail).performClick();
		Intent mail = next(main);
		assertEquals("mailto:support@mail.example", mail.getDataString());
		assertEquals(main.getString(R.string.mailtoiconnect), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		main.findViewById(R.id.service_term).performClick();
		Intent terms = next(main);
		assertEquals(AgreementBrowserActivity.class.getName(), terms.getComponent().getClassName());
		// Type 2 is the same value that the service-terms link uses in StartJobsTest.
		assertEquals(2, terms.getIntExtra("type", 0));

		MainActivity.UpdateNotification(context);
		main.findViewById(R.id.btnDeleteAll).performClick();
		// Confirming delete-all empties DDayDB and cancels the notification posted just before,
		// then a dialog reports completion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(rows(context).isEmpty());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		assertEquals(main.getString(R.string.deleteComplete),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
