/*
 * Lets the user create or edit one D-day entry, with a title, a date and its solar or lunar type,
 * a plus-one-day toggle and a top-bar notification toggle with an icon, and saves it to DDayDB.
 * onCreate seeds the fields from today's date, or from intent extras when mode is "edit", and
 * wires two sliding drawers whose open or closed state sets mPlusOneDay and notification to 1 or
 * 0. The date dialog writes mYear, mMonth, mDay and mLunar back, and the icon picker returns a new
 * iconName through onActivityResult. The confirm button copies these shared fields into a DDayRow
 * and either updates the row at idx or inserts a new one.
 */
package com.telredex.app.themedday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.telredex.app.theme.ThemeManager;
import com.telredex.app.themedday.db.DDayDB;

import java.util.Calendar;

public class AddDDayActivity extends Activity {
	
	/**
	 * Request code sent to the icon picker, so onActivityResult acts only on that picker's reply.
	 */
	private final int ICON_REQUEST = 1;
	
	/**
	 * Small and large icon names share a suffix, so SetPrevIconImage turns "noty_icon1" into
	 * "noty_l_icon1" by swapping the prefix.
	 */
	public static final String NOTY_ICON = "noty_icon";
	public static final String NOTY_LARGE_ICON = "noty_l_icon";
	
	/**
	 * "edit" makes confirm update the row at idx; any other value makes it insert.
	 */
	String mode = "new";
	
	/**
	 * Row id used only by an update; stays -1 unless edit extras supply one.
	 */
	long idx = -1;
	/**
	 * 1 while the top-bar drawer is open, 0 while it is closed; saved as the row's notification
	 * flag.
	 */
	int notification = 1;
	String iconName = NOTY_ICON+"1";
	String packageName = "com.telredex.app.themedday";
	ImageView prevIconImage;
	
	private EditText mEditTitle;
	/**
	 * mMonth is 1-based, unlike Calendar and DatePicker, so January is 1 here and 0 there.
	 */
	int mYear = 0, mMonth = 0, mDay = 0;
	
	View mLayoutPlusView;
	View mLayoutTopbarView;
	
	/**
	 * 1 while the plus drawer is open, 0 while closed; mLunar is 0 for solar and 1 for lunar.
	 */
	int mPlusOneDay = 1;
	int mLunar = 0;
	int mPickedLunar = 0;
	private boolean mHasFocus = false;
	private boolean mApkTypeTheme = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_dday);
		
		Calendar cal = Calendar.getInstance();
		mYear = cal.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so January gives 0 + 1 = 1.
		mMonth = cal.get(Calendar.MONTH)+1;
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		
		Intent i = getIntent();
		if ( i != null) {
			String m = i.getStringExtra("mode");
			if ( m != null ) {
				mode = m;
			}
			// Missing extras fall back to defaults, such as 2012-1-1 for the date and 1 for both
			// toggles.
			if ( mode.equals("edit")) {
				_setText(R.id.txtTitle, i.getStringExtra("title"));
				mYear = i.getIntExtra("year", 2012);
				mMonth = i.getIntExtra("month", 1);
				mDay = i.getIntExtra("day", 1);
				idx = i.getLongExtra("idx", -1);
				notification = i.getIntExtra("notification", 1);
				iconName = i.getStringExtra("iconname");
				packageName = i.getStringExtra("package");
				mPlusOneDay = i.getIntExtra("plusoneday", 1);
				Log.d("tag", "plus "+ mPlusOneDay);
				mLunar = i.getIntExtra("lunar", 0);
				mApkTypeTheme = i.getBooleanExtra("isApkTheme", true);
			}
		}
		
		// Runs after the extras are read, so the label shows the edited date and its solar or
		// lunar type.
		setDdayDate(mYear, mMonth, mDay);
		
		setEditDdayText();
		
		
		mLayoutPlusView = findViewById(R.id.layoutPlusSlider);
		SlidingDrawer plusSlide = mLayoutPlusView.findViewById(R.id.slidingDrawer);
		// The button image is set here as well, because the drawer listeners are attached only
		// after this initial open or close.
		if ( mPlusOneDay == 0 ) {
			plusSlide.close();
			setSlideButtonImage(false, mLayoutPlusView);
		}
		else {
			plusSlide.open();
			setSlideButtonImage(true, mLayoutPlusView);
		}
		
		plusSlide.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				mPlusOneDay = 1;
				setSlideButtonImage(true, mLayoutPlusView);
			}
		});
		
		plusSlide.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				mPlusOneDay = 0;
				setSlideButtonImage(false, mLayoutPlusView);
			}
		});
		
		mLayoutTopbarView = findViewById(R.id.layoutTopbarSlider);
		SlidingDrawer topbarSlide = mLayoutTopbarView.findViewById(R.id.slidingDrawer);
		if ( notification == 0) {
			topbarSlide.close();
			setSlideButtonImage(false, mLayoutTopbarView);
		}
		else {
			topbarSlide.open();
			setSlideButtonImage(true, mLayoutTopbarView);
		}
		
		topbarSlide.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				notification = 1;
				setSlideButtonImage(true, mLayoutTopbarView);
			}
		});

		topbarSlide.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				notification = 0;
				setSlideButtonImage(false, mLayoutTopbarView);
			}
		});
		
		findViewById(R.id.add_dday_confirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String strTitle = _getText(R.id.txtTitle);
				
				// Only an empty string is rejected; the toast shows and the screen stays open with
				// nothing saved.
				if ( strTitle.equals("") ) {
					Toast.makeText(AddDDayActivity.this, getResources().getString(R.string.input_title), Toast.LENGTH_LONG).show();
				}
				else {
					DDayDB db = new DDayDB(AddDDayActivity.this);
					DDayDB.DDayRow row = db.new DDayRow();
					row.title = strTitle;
					row.year = mYear;
					row.month = mMonth;
					row.day = mDay;
					row.notification = notification;
					row.packagename = packageName;
					row.iconname = iconName;
					row.plusoneday = mPlusOneDay;
					row.calendarType = mLunar;
					
					// The row is filled before the database is opened, and the database is closed
					// before the screen finishes.
					db.open();
					
					if (mode.equals("edit")) {
						row.idx = idx;
						db.update(row);
					}
					else {
						db.insert(row);	
					}
					
					db.close();
					
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		
		findViewById(R.id.topbarSetting).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AddDDayActivity.this, TopBarInventoryActivity.class);
				startActivityForResult(i, ICON_REQUEST);
			}
		});
		
		mEditTitle = findViewById(R.id.txtTitle);
		mEditTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus) {
					mHasFocus = true;
				}
				else{
					mHasFocus = false;
				}
			}
		});
		
		prevIconImage = findViewById(R.id.previcon);
		SetPrevIconImage();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditTitle.getWindowToken(), 0);
		mEditTitle.clearFocus();
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Highlights the on label and dims the off label, or the reverse, inside the given slider
	 * layout.
	 */
	private void setSlideButtonImage(boolean bOn, View v) {
		TextView onTextView = v.findViewById(R.id.on_bg);
		TextView offTextView = v.findViewById(R.id.off_bg);
		
		if ( bOn ) {
			onTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.on_sel));
			offTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.off_nor));
		} else {
			onTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.on_nor));
			offTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.off_sel));
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or another request code leaves iconName and the preview unchanged.
        if ( requestCode == ICON_REQUEST && resultCode == RESULT_OK ) {
        	iconName = data.getStringExtra("icon");
        	
            SetPrevIconImage();
        }
    }

	/**
	 * Shows the large version of the chosen icon from the theme named by packageName and
	 * mApkTypeTheme.
	 */
	private void SetPrevIconImage() {
		
		
		String rStr = iconName.replace(NOTY_ICON, NOTY_LARGE_ICON);
		ThemeManager themeManager = new ThemeManager(getPackageManager());

		// The theme is set first, so the following getDrawable lookup reads from that theme.
		themeManager.setCurrentTheme(packageName, mApkTypeTheme);
		prevIconImage.setImageDrawable(themeManager.getDrawable(this, rStr, false, mApkTypeTheme));
	}
	
	/**
	 * Each click builds a fresh dialog, seeded from the current date and type fields.
	 */
	void setEditDdayText(){
		TextView btnDday = findViewById(R.id.btn_Dday);
		
		btnDday.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
						
				AlertDialog.Builder builder;
				AlertDialog alertDialog;
				final DatePicker datePicker;
				
				builder = new AlertDialog.Builder(AddDDayActivity.this);
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dialogView = vi.inflate(R.layout.datepicker_layout, null);
				
				RadioButton solarBtn = dialogView.findViewById(R.id.btn_solar);
				RadioButton lunarBtn = dialogView.findViewById(R.id.btn_lunar);
				
				// The radio buttons start on the saved type, not on the last unconfirmed pick.
				if ( mLunar == 0){
					solarBtn.setChecked(true);
					lunarBtn.setChecked(false);
				}
				else {
					solarBtn.setChecked(false);
					lunarBtn.setChecked(true);
				}
				
				RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
				// The picked type is kept in mPickedLunar and becomes mLunar only when the dialog
				// is confirmed, so cancel keeps the old type. The button label is redrawn only by
				// the positive button.
				mPickedLunar = mLunar;
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.btn_solar:
							mPickedLunar = 0;
							break;
							
						case R.id.btn_lunar:
							mPickedLunar = 1;
							break;
						}
						
					}
				});
				
				datePicker = dialogView.findViewById(R.id.datePick);
				// DatePicker months are 0-based, so mMonth 1 opens the picker on January; the
				// listener is empty because values are read only on confirm.
				datePicker.init(mYear, (mMonth-1), mDay,new DatePicker.OnDateChangedListener(){
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					}
				});
				builder.setView(dialogView);
				
				builder.setTitle(getResources().getString(R.string.select_date));
				builder.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing focus commits a value still being typed in the picker before it
						// is read.
						datePicker.clearFocus();
						mYear = datePicker.getYear();
						mMonth = datePicker.getMonth()+1;
						mDay = datePicker.getDayOfMonth();
						mLunar = mPickedLunar;
						
						setDdayDate(mYear, mMonth, mDay);
					}
				});
				// Cancel only dismisses the dialog, leaving the date and type fields as they were.
				builder.setNegativeButton(getString(R.string.cancel), null);
					
							
				alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Numbers are not zero-padded, so 2013, 1, 5 with mLunar 0 gives "2013-1-5 [" plus the solar
	 * label plus "]".
	 */
	void setDdayDate(int year, int month, int day){
		TextView btnDday = findViewById(R.id.btn_Dday);
		String currentDay = year +"-" + month + "-" + day + " " + getDateTypeName(); 
		btnDday.setText(currentDay);
	}
	
	/**
	 * Reads mLunar, so the label follows the type confirmed in the date dialog.
	 */
	public String getDateTypeName() {
		return mLunar == 0 ? "[" + getString(R.string.solar) + "]" : "[" + getString(R.string.lunar) + "]";		
	}
	
	/**
	 * Both helpers expect the id to name an EditText in this layout.
	 */
	String _getText(int id) {
		EditText et = findViewById(id);
		return et.getText().toString();
	}
	void _setText(int id, String str) {
		EditText et = findViewById(id);
		et.setText(str);
	}
}
