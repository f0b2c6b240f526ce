/*
 * Shows one D-day: its title, name, a date line and a list of derived dates from
 * DDayCalculatorData.getDateItemList. onCreate and onNewIntent read the same intent extras, set
 * the three text views and rebuild the list. So a new intent to a running instance replaces
 * everything shown. Done returns RESULT_OK and closes; share sends the name and the displayed date
 * line as plain text through a chooser.
 */
package com.telredex.app.themedday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telredex.app.data.DDayCalculatorData;

import java.util.ArrayList;

public class MoreInfoActivity extends Activity {
	ListView mListView;
	
	DDayCalculatorData mCalDate;
	String mTitle;
	int mYear;
	int mMonth;
	int mDay;
	int mPlusOne;
	String mDayName;
	
	int mLunar = 0;
	/**
	 * A lunar extra of 1 appends the R.string.lunar2 text to the date line; any other value shows
	 * no marker.
	 */
	private final int LUNARTYPE = 1; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);

		mCalDate = new DDayCalculatorData(this);

		Intent i = getIntent();
		if (i != null) {
			mTitle = i.getStringExtra( "title" );
			mDayName = i.getStringExtra( "ddayname" );
			// Missing extras become 0, giving the line "Date 0-0-0".
			mYear = i.getIntExtra( "year", 0 );
			mMonth = i.getIntExtra( "month", 0 );
			mDay = i.getIntExtra( "day", 0 );
			mPlusOne = i.getIntExtra( "plusoneday", 0 );
			mLunar = i.getIntExtra( "lunar", 0);
		}

		RefreshListItems();
		
		TextView titleTextView = findViewById( R.id.dday_Count );
		titleTextView.setText( mTitle );
		
		TextView ddayNameTextView = findViewById( R.id.dday_name );
		ddayNameTextView.setText( mDayName );
		
		TextView ddateDateTextView = findViewById( R.id.dday_date );
		String lunarStr = "";
		if( mLunar == LUNARTYPE )
		{
			lunarStr =" "+ getString(R.string.lunar2);
		}
		// Parts are joined unpadded, so month 3 and day 7 show as -3-7.
		final String dateStr = "Date " + mYear + "-" + mMonth + "-" + mDay+lunarStr;
		ddateDateTextView.setText(dateStr);
		
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MoreInfoActivity.this.setResult(RESULT_OK);
				MoreInfoActivity.this.finish();
			}
		});
		
		findViewById( R.id.btnShare ).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The share text has the app name in quotes, the D-day name and the date line shown
				// now (onNewIntent may have replaced it), then a link after a blank line.
				String postStr = "\""+getString(R.string.app_name)+"\"\n" + mDayName + "\n" + ddateDateTextView.getText()
						+ "\n\n" + "http://app.example/download";
				
				// ACTION_SEND with text/plain carries only the text; the chooser title comes from
				// R.string.btn_ddayshare.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, postStr);
				sharingIntent.setType("text/plain");
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sharingIntent, getString( R.string.btn_ddayshare)));
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent is not called, so getIntent keeps returning the launching intent; the fields
		// hold the current state.
		if (intent != null) {
			mTitle = intent.getStringExtra( "title" );
			mDayName = intent.getStringExtra( "ddayname" );
			mYear = intent.getIntExtra( "year", 0 );
			mMonth = intent.getIntExtra( "month", 0 );
			mDay = intent.getIntExtra( "day", 0 );
			mPlusOne = intent.getIntExtra( "plusoneday", 0 );
			mLunar = intent.getIntExtra("lunar", 0 );
			
			
			TextView titleTextView = findViewById( R.id.dday_Count );
			titleTextView.setText( mTitle );
			
			TextView ddayNameTextView = findViewById( R.id.dday_name );
			ddayNameTextView.setText( mDayName );
			
			TextView ddateDateTextView = findViewById( R.id.dday_date );
			
			String lunarStr = "";
			if( mLunar == LUNARTYPE )
			{
				lunarStr =" "+ getString(R.string.lunar2);
			}
			String dateStr = "Date " + mYear + "-" + mMonth + "-" + mDay+lunarStr;
			ddateDateTextView.setText(dateStr);
			
			// Rebuilt after the fields change, since the list is computed from them.
			RefreshListItems();
		}
	}

	/**
	 * Each call builds a fresh adapter from the calculator's result and replaces the old one on
	 * the list view.
	 */
	private void RefreshListItems() {
		ArrayList<DDayCalculatorData.DateItem> dateItems 
			= mCalDate.getDateItemList( mYear, mMonth, mDay, mPlusOne, mLunar );
		
		DateItemAdapter adapter = new DateItemAdapter(this, R.layout.anniversary_row, dateItems);
		mListView = findViewById(R.id.listAnni);
		mListView.setAdapter(adapter);
		mListView.setDivider(null);

	}
	
	/**
	 * Child views of one row, cached in the row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView titleText;
		TextView dateText;
		ImageView iconAniv;
	}
	
	private class DateItemAdapter extends ArrayAdapter<DDayCalculatorData.DateItem> {
		/**
		 * The same list object given to the ArrayAdapter superclass; getView reads items from it
		 * by position.
		 */
		private ArrayList<DDayCalculatorData.DateItem> items;
		
		public DateItemAdapter(Context context, int textViewResourceId, ArrayList<DDayCalculatorData.DateItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, 
							View convertView, 
							ViewGroup parent) {
			View v = convertView;
			
			ViewHolder holder;
			
			// A recycled convertView brings its holder; only new rows are inflated, with no
			// parent.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				v = vi.inflate(R.layout.anniversary_row, null);
				
				holder = new ViewHolder();
				
				holder.titleText = v.findViewById(R.id.txtTitle);
				holder.dateText = v.findViewById(R.id.txtDate);
				holder.iconAniv = v.findViewById(R.id.iconAniv);
				
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			DDayCalculatorData.DateItem p = items.get(position);
			
			// A null item leaves the row's views untouched, so a recycled row keeps the texts it
			// had.
			if (p != null) {
				holder.titleText.setText( p.titleName );
				
				holder.dateText.setText( p.dateName );
				
				// INVISIBLE rather than GONE keeps the icon's space in the row layout.
				if( p.isYearAnni ){
					holder.iconAniv.setVisibility( View.VISIBLE );
				}else{
					holder.iconAniv.setVisibility( View.INVISIBLE );
				}
			}
			return v;
		}
	}
}
