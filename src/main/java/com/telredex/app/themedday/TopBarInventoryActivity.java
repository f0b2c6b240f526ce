/*
 * Shows a grid of 44 notification icon images and returns the one the user taps. onCreate creates
 * a ThemeManager and attaches an ImageAdapter, which draws each cell from the manager using the
 * large icon name for its position. A tap finishes the activity with RESULT_OK and an "icon" extra
 * holding the matching small icon name. A progress dialog, a worker thread and a main-thread
 * handler form a second path: the thread waits 50 ms and posts a message, and the handler then
 * runs addIconLayout and dismisses the dialog.
 */
package com.telredex.app.themedday;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telredex.app.theme.ThemeManager;

public class TopBarInventoryActivity extends Activity implements AdapterView.OnItemClickListener{
	
	private IconViewHolder mBaseIconViewHolder;
	GridView mGridView;
	private String[] mPkgString;
	ProgressDialog mProgressDialog;
	/**
	 * Fixed number of grid cells. Icon names run from 1 to this count, since positions 0 to 43
	 * each get 1 added.
	 */
	private final static int BASEICONCOUNT = 44;
	ThemeManager mThemeManager;
	public static final String NOTY_ICON = "noty_icon";
	public static final String NOTY_LARGE_ICON = "noty_l_icon";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topbar_inventory);
		mThemeManager = new ThemeManager(getPackageManager());
		GridView gridview = findViewById(R.id.gridview);
		gridview.setAdapter(new ImageAdapter(this));
		gridview.setOnItemClickListener(this);
	}

	private void initProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("please wait....");
		mProgressDialog.show();
	}
	private void addIconLayout()
	{
	}
	private void initIconView(IconViewHolder iconView, String title, View v)
	{
	}

	/**
	 * Position 0 yields "noty_icon1" and position 43 yields "noty_icon44". The intent only carries
	 * the extra back as this activity's result through setResult, and finish then closes the grid.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		Intent intent = new Intent (TopBarInventoryActivity.this, AddDDayActivity.class);
		intent.putExtra("icon", getIconNameString(position));
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Positions are zero-based and names one-based: num 4 gives noty_icon5.
	 */
	public String getIconNameString(int num)
	{
		return NOTY_ICON + (num + 1);
	}
	public String getLargeIconNameString(int num)
	{
		return NOTY_LARGE_ICON + (num + 1);
	}
	/**
	 * Created on the thread that builds the activity, so handleMessage runs on the UI thread where
	 * views and the dialog may be touched. mProgressDialog must already exist from
	 * initProgressDialog when a message arrives.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			addIconLayout();
			mProgressDialog.dismiss();
		}
	};
	private void addIconLayoutInBackground(){
		new Thread(){
			public void run() {
				try {
					// An interrupt during this pause skips the post, so the handler never
					// dismisses the dialog.
					Thread.sleep(50);
					requestAddIconLayout();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	private void requestAddIconLayout(){
		handler.sendEmptyMessage(0);
	}
	public class ImageAdapter extends BaseAdapter {
	    private Context context;

	    public ImageAdapter(Context c) {
	        context = c;
	    }

	    public int getCount() {
	        return BASEICONCOUNT;
	    }

	    /**
	     * No item objects are kept; onItemClick works from the position alone.
	     */
	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    /**
	     * Converts density-independent pixels to pixels using the screen density, truncating the
	     * result: 50 dp at density 1.5 gives 75 px.
	     */
	    public int PxFromDp(Context context, float dp){
			return (int)(dp * context.getResources().getDisplayMetrics().density);
		}
	    // create a new ImageView for each item referenced by the Adapter
	    public View getView(int position, View iconView, ViewGroup parent) {
	        ImageView imageView;
	        // New cells get a fixed 50 dp square and 10 px padding; recycled cells keep those
	        // settings and only receive a new image.
	        if (iconView == null) {
	            imageView = new ImageView(context);
	            imageView.setLayoutParams(new AbsListView.LayoutParams(PxFromDp(context, 50), PxFromDp(context, 50)));
	            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            imageView.setPadding(10, 10, 10, 10);
	        } else {
	            imageView = (ImageView) iconView;
	        }

	        // Uses the large icon name for the cell, e.g. position 0 shows noty_l_icon1, while a
	        // tap on it returns the small name noty_icon1.
	        imageView.setImageDrawable(mThemeManager.getDrawable(TopBarInventoryActivity.this, getLargeIconNameString(position), false, true));
	        imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.text_bg));

	        return imageView;
	    }
	}
	private static class IconViewHolder {
		GridView gridView;
		TextView titleText;
	}
}
