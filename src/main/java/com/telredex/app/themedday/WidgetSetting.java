/*
 * Lets the user configure one home-screen D-Day widget and renders that widget through
 * RemoteViews. The activity reads the widget id from its launch intent and tells a large widget
 * from a small one by the provider class. It loads any saved mapping and lets the user pick a
 * D-Day, a theme, an opacity and two text sizes. Applying replaces the widget's row in
 * WidgetToDDayDB, redraws it with the static updateWidget and returns RESULT_OK. Text sizes live
 * in Pref under large or small keys rather than per widget, so every widget of one size shares
 * them.
 */
package com.telredex.app.themedday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telredex.app.data.Pref;
import com.telredex.app.theme.ThemeManager;
import com.telredex.app.theme.ThemeManager.ThemeItem;
import com.telredex.app.themedday.db.DDayDB;
import com.telredex.app.themedday.db.DDayDB.DDayRow;
import com.telredex.app.themedday.db.WidgetToDDayDB;
import com.telredex.app.themedday.db.WidgetToDDayDB.WidgetToDDayRow;

import java.util.ArrayList;

public class WidgetSetting extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_setting);

		Intent intent = getIntent();
		// A missing extra reads as INVALID_APPWIDGET_ID and lands in the error branch.
		mAppWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// No result is set on this path, so the host gets the activity's default RESULT_CANCELED.
		if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			Toast.makeText(this, "Widget is invalid", Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			mThemeManager = new ThemeManager(getPackageManager());
			
			AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(mAppWidgetId);
			
			String provider = appWidgetInfo.provider.getClassName();
			
			// Only an exact match on this provider class counts as large; any other provider is
			// treated as small.
			if(provider.equals(LARGET_PROVIDER_WIDGETCLASS))
			{
				mThemeManager.setCurrentThemeType(ThemeManager.LARGET_WIDGET);
				mLargeWidget = true;
			}
			else
			{
				mThemeManager.setCurrentThemeType(ThemeManager.SMALL_WIDGET);
				mLargeWidget = false;
			}
			
			// Read once here; the theme dialog indexes into this same list by click position, so
			// the two must stay in step.
			mThemes = mThemeManager.getThemeList();

			DDayDB db = new DDayDB(this);
			db.open();
			ArrayList<DDayDB.DDayRow> dDays = db.getAll();
			db.close();
			// The add screen opens on top of this one. The D-Day picker reloads rows on every
			// click, so a D-Day added there shows up on return.
			if(dDays.size() == 0)
			{
				// start add d-day activity
				Intent i = new Intent(this, AddDDayActivity.class);
				startActivity(i);
			}

			

			TextView btnApply = findViewById(R.id.btnApply);
			btnApply .setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View v) {
					applySettingsAndFinish();
				}
			});
			
			
			SeekBar seekOpacity = findViewById(R.id.seekOpacity);
			seekOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// A drag to 12 calls setProgress(30), which runs this listener again with
						// 30 and sets the label to "30%", so opacity stays between 30 and 100.
						if(progress < 30){
							seekBar.setProgress(30);
						}else{
							TextView txtSeekBar = findViewById(R.id.txtSeekBar);
							txtSeekBar.setText(Integer.toString(progress)+"%");
						}
					}
		
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			TextView selDDay = findViewById(R.id.selDDay);
			selDDay.setOnClickListener(mSelectDDayHandler);
			
			TextView selTheme = findViewById(R.id.selTheme);
			selTheme.setOnClickListener(mSelectThemeHandler);
			
			// For a widget with no saved row, both fields are null, which leaves the D-Day label
			// empty.
			WidgetInfo widgetInfo = getWidgetInfo(this, mAppWidgetId);
			
			setSelectedDDay(widgetInfo.ddayInfo);

			// A new widget gets no preselected theme, so the user must pick one before applying
			// succeeds.
			if(widgetInfo.widgetInfo != null)
			{
				// A null result is handled inside setSelectedTheme, which falls back to the
				// default theme.
				ThemeItem curTheme = mThemeManager.getThemeItem(this, widgetInfo.widgetInfo.theme);
				setSelectedTheme(curTheme); // theme set
				
				Log.d("tag","현재 테마는 "+(curTheme != null ? curTheme.pkgName : null));

			}
			else
			Log.d("tag","현재 테마는 냠냠");
			if(widgetInfo.widgetInfo != null)
			{
				seekOpacity.setProgress(widgetInfo.widgetInfo.opacity);
				// The stored type overrides the provider-based flag, and the Pref keys read below
				// follow it.
				if(widgetInfo.widgetInfo.widget_type == LARGE_WIDGET)  mLargeWidget = true; else mLargeWidget = false;
			}
			else
				seekOpacity.setProgress(100);
			
			SeekBar seekWidgetTitle = findViewById(R.id.seekWidgetTitleTextSize);
			seekWidgetTitle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The field holds the value saveWidgetTextSize writes. Both sizes are saved
					// together, so moving one bar also stores the other bar's current value.
					mWidgetTitleTextSize = progress;
					// Sizes below 10 are clamped the same way. Only changes the user makes are
					// written to prefs, so opening and leaving the screen keeps the theme's sizes.
					if(mWidgetTitleTextSize < 10)
					{
						mWidgetTitleTextSize = 10;
						seekBar.setProgress(mWidgetTitleTextSize);
					}
					TextView txtSeekBarWidgetTitle = findViewById(R.id.txtWidgetTitleTextSize);
					txtSeekBarWidgetTitle.setText(Integer.toString(mWidgetTitleTextSize) + "px");
					
					if(fromUser) saveWidgetTextSize();
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			SeekBar seekWidgetDate = findViewById(R.id.seekWidgetDateTextSize);
			seekWidgetDate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					mWidgetDateTextSize = progress;
					if(mWidgetDateTextSize < 10)
					{
						mWidgetDateTextSize = 10;
						seekBar.setProgress(mWidgetDateTextSize);
					}
					TextView txtSeekBarWidgetDate= findViewById(R.id.txtWidgetDateTextSize);
					txtSeekBarWidgetDate.setText(Integer.toString(mWidgetDateTextSize) + "px");
					
					if(fromUser) saveWidgetTextSize();
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			// The flag switches this size class from theme dimensions to saved sizes. It is set
			// the first time the user moves either size bar.
			boolean isResizeText = false;
			if(mLargeWidget)
			{
				isResizeText = Pref.loadBoolean(WidgetSetting.this, Pref.KEY_WIDGET_LARGE_RESIZETEXT);
			}
			else
			{
				isResizeText = Pref.loadBoolean(WidgetSetting.this, Pref.KEY_WIDGET_SMALL_RESIZETEXT);
			}
			
			
			if(isResizeText)
			{
				if(mLargeWidget)
				{
					mWidgetTitleTextSize = Pref.loadInt(this, Pref.KEY_WIDGET_LARGE_TITLESIZE);
					mWidgetDateTextSize = Pref.loadInt(this,Pref.KEY_WIDGET_LARGE_DATESIZE);
				}
				else
				{
					mWidgetTitleTextSize = Pref.loadInt(this, Pref.KEY_WIDGET_SMALL_TITLESIZE);
					mWidgetDateTextSize = Pref.loadInt(this, Pref.KEY_WIDGET_SMALL_DATESIZE);
				}
			}
			else
			{
				if(mLargeWidget)
				{
					// Sizes are looked up by resource name in the theme manager set up above.
					mWidgetTitleTextSize = mThemeManager.getDimenSize("widget_title_text_size");
					mWidgetDateTextSize = mThemeManager.getDimenSize("widget_dday_text_size");
				}
				else
				{
					mWidgetTitleTextSize = mThemeManager.getDimenSize("widget_s_title_text_size");
					mWidgetDateTextSize = mThemeManager.getDimenSize("widget_s_dday_text_size");
				}
			}
			
			
			
			
			// These calls run the listeners above whenever the value differs from the bar's
			// current progress. Those listeners raise values under 10; as these changes are not
			// the user's, nothing is saved and the resize flag stays as it was.
			seekWidgetTitle.setProgress(mWidgetTitleTextSize);
			seekWidgetDate.setProgress(mWidgetDateTextSize);
			
			// Set directly because SeekBar only calls onProgressChanged when the progress actually
			// changes, so a value equal to the current progress would leave the labels blank.
			TextView txtSeekBarWidgetTitle = findViewById(R.id.txtWidgetTitleTextSize);
			TextView txtSeekBarWidgetDate = findViewById(R.id.txtWidgetDateTextSize);
			txtSeekBarWidgetTitle.setText(Integer.toString(mWidgetTitleTextSize) + "px");
			txtSeekBarWidgetDate.setText(Integer.toString(mWidgetDateTextSize) + "px");
		}
		
	}
	
	/**
	 * Writes the resize flag and both sizes under the keys for the current size class. Nothing
	 * here clears the flag, so after one user change this class keeps using saved sizes.
	 */
	void saveWidgetTextSize() {
		if(mLargeWidget)
		{
			Pref.saveBoolean(this, Pref.KEY_WIDGET_LARGE_RESIZETEXT, true);
			Pref.saveInt(this, Pref.KEY_WIDGET_LARGE_TITLESIZE, mWidgetTitleTextSize);
			Pref.saveInt(this, Pref.KEY_WIDGET_LARGE_DATESIZE, mWidgetDateTextSize);
		}
		else
		{
			Pref.saveBoolean(this, Pref.KEY_WIDGET_SMALL_RESIZETEXT, true);
			Pref.saveInt(this, Pref.KEY_WIDGET_SMALL_TITLESIZE, mWidgetTitleTextSize);
			Pref.saveInt(this, Pref.KEY_WIDGET_SMALL_DATESIZE, mWidgetDateTextSize);
		}
		
	}
	/**
	 * Checks the D-Day first and then the theme, and shows one toast for the first one missing.
	 * The activity stays open until both are set.
	 */
	void applySettingsAndFinish()
	{
		if(mSelectedDDay == null)
		{
			Toast.makeText(this, "D-Day is not selected", Toast.LENGTH_LONG).show();
		}
		else if(mSelectedTheme == null)
		{
			Toast.makeText(this, "테마를 선택해주세요.", Toast.LENGTH_LONG).show();
		}
		else
		{
			WidgetToDDayDB db = new WidgetToDDayDB(this);
			WidgetToDDayRow row = db.new WidgetToDDayRow();
			row.dday_id = mSelectedDDay.idx;
			row.widget_id = mAppWidgetId;
			
			SeekBar seekOpacity = findViewById(R.id.seekOpacity);
			// The progress is a percent from 30 to 100, kept that way by the listener in onCreate.
			row.opacity = seekOpacity.getProgress();
			row.theme = mSelectedTheme.pkgName;
			if(mLargeWidget)
				row.widget_type = LARGE_WIDGET;
			else
				row.widget_type = SMALL_WIDGET;
			
			if(mSelectedTheme != null) {
				if(mSelectedTheme.isApkType)
					row.isApkTheme = true;
				else
					row.isApkTheme = false;
			}
			
			
			db.open();
			// Deleting before inserting keeps a single row per widget id.
			db.deleteWidget(mAppWidgetId);
			db.insert(row);
			db.close();
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		
			// The widget is drawn from the row just inserted, since updateWidget reads it back
			// through getWidgetInfo.
			updateWidget(this, appWidgetManager, mAppWidgetId, true);
			MainActivity.refreshAllWidget(this);


			// A widget host expects RESULT_OK with the same widget id before it keeps a newly
			// added widget.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}
	
	/**
	 * Looks up the widget's row, and only when that exists the D-Day row by its id, cast to int.
	 * It always returns a holder whose fields are both null when no row is stored.
	 */
	public static WidgetInfo getWidgetInfo(final Context context, int widgetId)
	{
		WidgetToDDayDB wdDB = new WidgetToDDayDB(context);
		wdDB.open();

		WidgetToDDayRow wtdr = wdDB.getFromWidgetId(widgetId);
		wdDB.close();
		
		WidgetInfo info;
		
		if(wtdr == null)
			info = new WidgetInfo(null, null);
		else
		{
			DDayDB db = new DDayDB(context);
			db.open();
			DDayDB.DDayRow row = db.get((int) wtdr.dday_id);
			db.close();
			info = new WidgetInfo(wtdr, row);
		}
		
		return info;
	}
	
	
	/**
	 * Rounds to the nearest pixel: 11 dip at density 1.5 gives 16.5 + 0.5 = 17.0, so 17 px.
	 */
	public static int convertDipToPixels(Context context, float dips)
	{
	    return (int) (dips * context.getResources().getDisplayMetrics()
	        .density + 0.5f);
	}
		
	/**
	 * Draws the default theme's layout for the given type. updateWidget calls it first, so the
	 * widget shows that layout before the themed one is applied.
	 */
	public static void updateWidgetDefault(Context context, AppWidgetManager appWidgetManager, int widgetId, final int widgetType)
	{
		
			ThemeManager themeManager = new ThemeManager(context.getPackageManager());
			getWidgetInfo(context, widgetId);
			final String widgetLayoutStr;

			if(widgetType == LARGE_WIDGET)
				widgetLayoutStr= "widget_layout";
			else
				widgetLayoutStr = "widget_s_layout";
			
			// The true argument is passed where updateWidget passes isApkTheme, so the default
			// theme is loaded as an APK theme.
			themeManager.setCurrentTheme(themeManager.getDefaultTheme().pkgName, true);
			RemoteViews views = themeManager.getView(widgetLayoutStr);
			
			
			appWidgetManager.updateAppWidget(widgetId, views);

		
	}
	static private final String LARGET_PROVIDER_WIDGETCLASS = "com.telredex.app.themedday.DDayAppWidgetProvider";
	private static final int LARGE_WIDGET = 1;
	private static final int SMALL_WIDGET = 2;

	/**
	 * Does nothing for a widget with no stored row. Otherwise the resource names and text sizes
	 * are chosen by widget_type, and any type other than large uses the small set.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, boolean bDefaultUpdate)
	{
		WidgetInfo info = getWidgetInfo(context, widgetId);
		if(info.widgetInfo != null) {

			final String widgetBgStr;
			final String widgetLayoutStr;
			final String widgetFrameStr;
			final String widgetTitleStr;
			final String widgetRemainDayStr;
			final String widgetImageBG;
			int widgetTitleTextSize;
			int widgetDateTextSize;
			
			updateWidgetDefault(context, appWidgetManager, widgetId, info.widgetInfo.widget_type);
			ThemeManager themeManager = new ThemeManager(context.getPackageManager());
			themeManager.setCurrentTheme(info.widgetInfo.theme, info.widgetInfo.isApkTheme);
			if(info.widgetInfo.widget_type == LARGE_WIDGET)
			{
				widgetBgStr= "widget_bg";
				widgetLayoutStr= "widget_layout";
				widgetFrameStr = "widget_frame";
				widgetTitleStr = "widget_title";
				widgetRemainDayStr = "widget_remain_day";
				widgetImageBG = "img_widget_bg";
				if(Pref.loadBoolean(context, Pref.KEY_WIDGET_LARGE_RESIZETEXT))
				{
					widgetTitleTextSize = Pref.loadInt(context, Pref.KEY_WIDGET_LARGE_TITLESIZE);
					widgetDateTextSize = Pref.loadInt(context, Pref.KEY_WIDGET_LARGE_DATESIZE);
				}
				else
				{
					widgetTitleTextSize = themeManager.getDimenSize("widget_title_text_size");
					widgetDateTextSize = themeManager.getDimenSize("widget_dday_text_size");
				}
			}
			else
			{
				widgetBgStr= "widget_s_bg";
				widgetLayoutStr = "widget_s_layout";
				widgetFrameStr = "widget_s_frame";
				widgetTitleStr = "widget_s_title";
				widgetRemainDayStr = "widget_s_remain_day";
				widgetImageBG = "img_widget_s_bg";	
				if(Pref.loadBoolean(context, Pref.KEY_WIDGET_SMALL_RESIZETEXT))
				{
					widgetTitleTextSize = Pref.loadInt(context, Pref.KEY_WIDGET_SMALL_TITLESIZE);
					widgetDateTextSize = Pref.loadInt(context, Pref.KEY_WIDGET_SMALL_DATESIZE);
				}
				else
				{
					widgetTitleTextSize = themeManager.getDimenSize("widget_s_title_text_size");
					widgetDateTextSize = themeManager.getDimenSize("widget_s_dday_text_size");
				}
			}
			// Tapping the widget frame reopens this screen for the same widget id.
			final Intent intent = new Intent(context, WidgetSetting.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

			// Passing the widget id as the request code keeps a separate PendingIntent per widget.
			// FLAG_UPDATE_CURRENT replaces the extras of an existing one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					widgetId,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Log.d("tag", "widget "+info.widgetInfo.theme+" w "+widgetLayoutStr);

			RemoteViews views;
			views = themeManager.getView(widgetLayoutStr);
			
			// If the chosen theme has no such layout, the default theme is loaded and every lookup
			// below resolves against it instead.
			if(views == null)
			{
				themeManager.setCurrentTheme(themeManager.getDefaultTheme().pkgName, true);
				views = themeManager.getView(widgetLayoutStr);
			}
			// Each id is compared with 0 before use, so a layout lacking a view simply skips that
			// step.
			int id_widget_bg = themeManager.getId(widgetBgStr);
			int id_widget_frame = themeManager.getId(widgetFrameStr);
			int id_widget_title = themeManager.getId(widgetTitleStr);
			int id_widget_remain_day = themeManager.getId(widgetRemainDayStr);
			int id_widget_img_bg = themeManager.getId(widgetImageBG);
			
			if(id_widget_img_bg != 0)
			{
				// Converts the percent to an alpha from 0 to 255 with integer division: 30 gives
				// 7650 / 100 = 76, and 100 gives 255.
				views.setInt(id_widget_img_bg, "setAlpha", info.widgetInfo.opacity*255/100);
				
				Uri path;
				
				// APK themes serve the background as a resource of the package the
				// manager holds (the default theme's after the fallback above);
				// other themes give an image path.
				if(info.widgetInfo.isApkTheme)
				{
					path = Uri.parse("android.resource://" + themeManager.getCurrentTheme() + "/" + themeManager.getDrawable(widgetBgStr));
				}
				else
				{
					path = themeManager.getImagePathUri(context, widgetBgStr);
				}
				views.setImageViewUri(id_widget_img_bg, path);
			}
			

			if(id_widget_frame != 0)
				views.setOnClickPendingIntent(id_widget_frame, pendingIntent);

			// The title and remaining-day text are set only when the layout has both views.
			if(id_widget_title != 0 && id_widget_remain_day != 0)
			{
				if(info.ddayInfo != null)
				{
					final int titleMax=100;
					Log.d("tag","count"+titleMax);
					String titleStr = ellipsis(info.ddayInfo.title, titleMax);
					views.setTextViewText(id_widget_title,  titleStr);
					
					String ddayStr = info.ddayInfo.getDDayString(false);
					views.setTextViewText(id_widget_remain_day,  ddayStr);
					
					// setTextSize with a single float argument reads the value as sp, so the
					// stored pixel sizes are converted first.
					views.setFloat(id_widget_title, "setTextSize",
							pixelsToSp(context, widgetTitleTextSize));
					
					views.setFloat(id_widget_remain_day, "setTextSize",
							pixelsToSp(context, widgetDateTextSize));
					
					
				}
				else
				{
					views.setTextViewText(id_widget_title, "D-Day is NOT Exist");
				}
			}

			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

	

	 /**
	  * Divides by the font-scaled density: 30 px with a scaledDensity of 2.0 gives 15 sp.
	  */
	 public static float pixelsToSp(Context context, int px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}
	 
	public static String ellipsis(final String text, int count) {
		 
		// narrow letters (i, I, l) allow a few extra characters
		double narrowLetterExtra = Math.ceil(text.replaceAll("[^iIl]", "").length() / 2.0);
		count+=narrowLetterExtra;
		return text.length() > count ? text.substring(0, (count-3)) + "..." : text;
	}
	
	/**
	 * Pairs a widget's mapping row with its D-Day row. Either field can be null.
	 */
	static public class WidgetInfo
	{
		public WidgetToDDayRow widgetInfo;
		public DDayRow ddayInfo;
		public WidgetInfo(WidgetToDDayRow widgetInfo, DDayRow ddayInfo) {
			this.widgetInfo = widgetInfo;
			this.ddayInfo = ddayInfo;
		}
	}
	
	
	int mAppWidgetId;
	
	/**
	 * Created in onCreate only for a valid widget id.
	 */
	ThemeManager mThemeManager=null;

	/**
	 * Decides which Pref keys the text sizes use, and whether a large or small type is written on
	 * apply.
	 */
	boolean mLargeWidget = true;
	
	DDayRow mSelectedDDay = null;
	ThemeItem mSelectedTheme = null;
	/**
	 * These starting values apply only until onCreate loads sizes from Pref or the theme.
	 */
	int mWidgetTitleTextSize = 11;
	int mWidgetDateTextSize = 11;

	
	/**
	 * Besides updating the label, this sets the D-Day that applySettingsAndFinish saves. Null
	 * clears both.
	 */
	void setSelectedDDay(DDayRow dday)
	{
		mSelectedDDay = dday;
		TextView v = findViewById(R.id.selDDay);
		if(dday != null)
			v.setText(dday.getDDayTitle());
		else
			v.setText("");
	}
	
	/**
	 * A null theme is swapped for the default theme, so after this call mSelectedTheme holds the
	 * default rather than null.
	 */
	void setSelectedTheme(final ThemeItem theme)
	{
		if(theme == null)
		{
			Log.d("tag","테마 네임이 널임요");
			setSelectedTheme(mThemeManager.getDefaultTheme());
		}
		else
		{
			mSelectedTheme = theme;
			
			if(theme.isApkType)
			{
				Log.d("tag","apk 형식 테마임");
			}
			else
			Log.d("tag","zip 형식 테마임");
			
			TextView v = findViewById(R.id.selTheme);
			v.setText(theme.themeName);
		}
	}
	
	ArrayList<ThemeItem> mThemes;
	
	/**
	 * The names are added in the same order as mThemes, so the clicked position maps straight to a
	 * list entry.
	 */
	View.OnClickListener mSelectThemeHandler = new TextView.OnClickListener() {
		public void onClick(View v)
		{
			ArrayList<CharSequence> selItems = new ArrayList<CharSequence>();
			for(ThemeItem i : mThemes)
				selItems.add(i.themeName);

			AlertDialog.Builder builder = new AlertDialog.Builder(WidgetSetting.this);
			builder.setCancelable(true);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setItems(selItems.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int position) {
					di.dismiss();
					setSelectedTheme(mThemes.get(position));
				}
			});
			builder.setTitle(getResources().getString(R.string.select_theme) );
			
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};

	/**
	 * Reloads every D-Day on each click and keeps the list in a field, so the position passed to
	 * the item callback indexes the same list the dialog shows.
	 */
	View.OnClickListener mSelectDDayHandler = new TextView.OnClickListener() {
		ArrayList<DDayRow> mDDays;
		public void onClick(View v)
		{
			DDayDB db = new DDayDB(WidgetSetting.this);
			db.open();
			mDDays = db.getAll();
			db.close();

			ArrayList<CharSequence> selItems = new ArrayList<CharSequence>();
			for(DDayRow item : mDDays)
				selItems.add(item.getDDayTitle());

			AlertDialog.Builder builder = new AlertDialog.Builder(WidgetSetting.this);
			builder.setCancelable(true);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setItems(selItems.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int position) {
					di.dismiss();
					setSelectedDDay(mDDays.get(position));
				}
			});
			builder.setTitle(getResources().getString(R.string.select_d_day) );

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};
}
