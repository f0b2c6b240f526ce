/*
 * Drives the date calculator opened from MainActivity's calculator button, typing into the rows of
 * body_input and reading each row's result text. The base date starts as today, and the test then
 * picks 25 January 2013 through the date picker. Row 0 counts days forward from the base, row 1
 * counts days back, and row 2 takes a yyyyMMdd date and gives a D-day. Every test runs in New York
 * time, so a count across the March daylight-saving change is also checked.
 */
package com.telredex.app.themedday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

/** Job 10: the date calculator. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorJobTest {

	/**
	 * Captured when the instance is built, before the Before method changes the default, so the
	 * After method can restore it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/** A zone with daylight saving, so that counts across its change are checked too. */
	@Before
	public void newYork() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static View row(CalculatorDateActivity activity, int i) {
		return ((LinearLayout) activity.findViewById(R.id.body_input)).getChildAt(i);
	}

	/**
	 * Clears the field and then appends one character at a time, so the row's text watcher sees
	 * each partial value as typing would. It returns that row's result text.
	 */
	private static String type(CalculatorDateActivity activity, int i, String text) {
		EditText edit = row(activity, i).findViewById(R.id.cal_edit);
		edit.setText("");
		for (char c : text.toCharArray()) edit.append(String.valueOf(c));
		return ((TextView) row(activity, i).findViewById(R.id.calculator_result)).getText().toString();
	}

	@Test
	public void calculatesFromTheBaseDateAsTheUserTypes() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Takes the splash intent that MainActivity starts on create, so the next read returns the
		// calculator intent.
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.btnCalculator).performClick();
		CalculatorDateActivity activity = Robolectric.buildActivity(CalculatorDateActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		TextView base = activity.findViewById(R.id.selDate);
		assertEquals(DateFormat.format("yyyy-MM-dd", Calendar.getInstance()).toString(), base.getText().toString());

		type(activity, 0, "5");
		base.performClick();
		// Opening the base-date picker clears the row's old result before any date is chosen.
		assertEquals("", ((TextView) row(activity, 0).findViewById(R.id.calculator_result)).getText().toString());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 0 is January.
		picker.updateDate(2013, 0, 25);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work posted by the positive button before the label is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2013-01-25", base.getText().toString());

		// 25 January plus 99 days, with the start day counted, is 4 May; plus 100 days is 5 May.
		assertEquals("Counting the start day : 2013. 05. 04. (Sat)\nNot counting the start day : 2013. 05. 05. (Sun)",
				type(activity, 0, "100"));
		assertEquals("2013. 01. 15. (Tue)", type(activity, 1, "10"));
		assertEquals("D-Day", type(activity, 2, "20130125"));
		assertEquals("D-5", type(activity, 2, "20130130"));
		// 6 days left in January, 28 in February, 31 in March and 1 in April make 66 whole days,
		// even across the hour skipped in March.
		assertEquals("D-66", type(activity, 2, "20130401"));
		// 20 January is 5 days before the base, or 6 when the start day counts.
		assertEquals("Counting the start day : D+6\nNot counting the start day : D+5", type(activity, 2, "20130120"));
		// Seven digits are not a full date, so the row shows nothing.
		assertEquals("", type(activity, 2, "2013012"));
		// Deleting the last digit of a full date clears the result.
		type(activity, 2, "20130130");
		((EditText) row(activity, 2).findViewById(R.id.cal_edit)).getText().delete(7, 8);
		assertEquals("", ((TextView) row(activity, 2).findViewById(R.id.calculator_result)).getText().toString());

		((EditText) row(activity, 1).findViewById(R.id.cal_edit)).append("x");
		// A non-digit appended to the row leaves its earlier result in place.
		assertEquals("2013. 01. 15. (Tue)", ((TextView) row(activity, 1).findViewById(R.id.calculator_result)).getText().toString());

		activity.findViewById(R.id.btn_done).performClick();
		assertTrue(activity.isFinishing());
	}
}
