/*
 * Offers three date calculations against one base date, which starts as today and can be changed
 * with a DatePickerDialog. Each input row gets an EditTextWatcher that passes its text and row
 * type to setCaculatorDate, which writes the answer to that row's result view. Type 0 sends a day
 * count to getDDayAfterDate twice, counting the first day and not counting it; type 1 sends a
 * count to getDDayBeforeDate; type 2 reads a yyyyMMdd date for getDdayDateFromDate. Choosing a new
 * base date first clears every row.
 */
package com.telredex.app.themedday;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telredex.app.data.DDayCalculatorData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalculatorDateActivity extends Activity implements TextView.OnEditorActionListener {
	
	/**
	 * These values serve both as row indices and as calculation types, in the same order as
	 * explainNum.
	 */
	private final static int ADDDATE_TYPE = 0;
	private final static int ROLEDATE_TYPE = 1;
	private final static int DATECAL_TYPE = 2;
	
	/**
	 * Sets the number of rows and the size of both row arrays.
	 */
	private static int BODYCOUNT = 3;
	
	DatePickerDialog mDatePickerDlg;
	TextView mselDateTextView;
	TextView[] mResultTextView;
	Calendar mCalendar;
	
	DDayCalculatorData mDdayCalculator; 
	EditText[] mEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calculator_date);
		
		mselDateTextView = findViewById(R.id.selDate);
		mCalendar = Calendar.getInstance();
		mDdayCalculator = new DDayCalculatorData(this);
		
		mselDateTextView.setText(DateFormat.format("yyyy-MM-dd", mCalendar.getTime()));
		mselDateTextView.setOnClickListener(mSelectDateHandler);
		
		mEditText = new EditText[BODYCOUNT];
		mResultTextView = new TextView[BODYCOUNT];
		
		int explainNum[] = {
				R.string.cal_type1, R.string.cal_type2, R.string.cal_type3
		};
		
		LinearLayout bodyLayout = findViewById(R.id.body_input);
		// Each row gets height 0 and the same weight, so the three rows share the body height
		// equally.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.MATCH_PARENT,0);
	    param.weight = 3;
		for ( int i = 0 ; i < BODYCOUNT ; i++ ){
			View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.body_cal_input, null);
			v.setLayoutParams(param);
			
			TextView explainText = v.findViewById(R.id.cal_from);
			explainText.setText(explainNum[i]);
			mResultTextView[i] = v.findViewById(R.id.calculator_result);
			mEditText[i] = v.findViewById(R.id.cal_edit);	
			mEditText[i].setOnEditorActionListener(this);
			EditTextWatcher editTextWatch = new EditTextWatcher(mResultTextView[i], i); 
			mEditText[i].addTextChangedListener(editTextWatch); 
			mEditText[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if ( !hasFocus )
						Log.d("tag","focus false");
					else
						Log.d("tag","focus true");
				}
			});
			// Only the date row gets a date-shaped hint; the other two take day counts.
			if ( i == DATECAL_TYPE ) {
				mEditText[i].setHint("ex)20130125");
			}
			else 
				mEditText[i].setHint("ex)100");
			
			bodyLayout.addView(v);
		}
		
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
			
	}
	
	View.OnClickListener mSelectDateHandler = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Emptying each field fires its watcher, which clears that row's result, so no answer
			// from the old base date is left.
			for ( int i = 0 ; i < BODYCOUNT ; i++ ) {
				mResultTextView[i].setText("");
				mEditText[i].setText("");
			}
			
			mDatePickerDlg = new DatePickerDialog(CalculatorDateActivity.this, 0,
					new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Only year, month and day change; the time of day in mCalendar is kept.
						mCalendar.set(year, monthOfYear, dayOfMonth);
						mselDateTextView.setText(DateFormat.format("yyyy-MM-dd", mCalendar.getTime()));
					
					}
			},	mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
			mDatePickerDlg.show();
		}
	};
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm= (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		for (int i=0; i<BODYCOUNT;i++)
			imm.hideSoftInputFromWindow(mEditText[i].getWindowToken(), 0);
		// Returning true consumes every touch that reaches the activity, after hiding the keyboard
		// for all three fields.
		return true;
	}
	
	/**
	 * One watcher per row, fixed to that row's result view and calculation type.
	 */
	class EditTextWatcher implements TextWatcher {
		TextView textView;
		int calType;
		public EditTextWatcher(TextView textView, int calType) {
			this.textView = textView;
			this.calType = calType;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			// The date row computes only when it holds eight characters, as "20130125" does,
			// whether typed or pasted. Any other length clears its result.
			if ( calType == DATECAL_TYPE && s.length() != 8 ) 
				this.textView.setText("");
			else
				setCaculatorDate(s, textView, calType);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	
	}	

	
	private void setCaculatorDate(CharSequence s, TextView textview, int type) {
		int count;
		try { 
			// Every row is parsed as an int first. "20130125" fits. Empty or non-numeric text
			// skips to the catch: empty text clears the result, other text leaves it showing.
			count = Integer.parseInt(s.toString());
			String resultString = "";
			// With 10 typed, the result shows two lines, one counting the first day and one not.
			if ( type == ADDDATE_TYPE ) {
				resultString = getString(R.string.includeOneday)+" : "+mDdayCalculator.getDDayAfterDate(count, mCalendar, true) + "\n"
						+getString(R.string.notincludeOneday)+" : "+mDdayCalculator.getDDayAfterDate(count, mCalendar, false);
			}
			else if ( type == ROLEDATE_TYPE ) {
				resultString = mDdayCalculator.getDDayBeforeDate(count, mCalendar);
			}
			else {
				// The default lenient SimpleDateFormat rolls an out-of-range month or day forward
				// instead of failing; a ParseException leaves resultString empty, so the result is
				// cleared.
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
					Date d = formatter.parse(s.toString());
					resultString = mDdayCalculator.getDdayDateFromDate(mCalendar, d);
				} catch (ParseException e) {
					Log.d("tag", "date invaild");
					e.printStackTrace();
				}
			}
			textview.setText(resultString);
		} 
		catch( NumberFormatException e ){
			Log.d("tag", "number error");
			if ( s.length() == 0 )
				textview.setText("");
		}	
	}

	/**
	 * Returning false leaves the editor action to the field's default handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.d("tag", "editor");
		return false;
	}

}
