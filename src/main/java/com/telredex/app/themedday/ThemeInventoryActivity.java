/*
 * Lists installed themes and lets the user delete them. onCreate builds a ThemeManager from the
 * package manager and fills the list through RefreshListItems, which fetches the theme list and
 * installs a fresh adapter. Each row shows a widget_bg preview and the theme's name. Its delete
 * button either starts the system uninstall for an APK theme, with onActivityResult refreshing the
 * list afterwards, or removes a folder theme through the manager and refreshes at once. The
 * activity and its adapter share one manager, and binding a row changes that manager's current
 * theme.
 */
package com.telredex.app.themedday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telredex.app.theme.ThemeManager;

import java.util.ArrayList;

public class ThemeInventoryActivity extends Activity {

	/**
	 * Request code for the uninstall screen; onActivityResult matches it to know when to reload
	 * the list.
	 */
	private static final int REQUEST_UNINSTALL_APP = 100;
	ListView mListView;
	ThemeManager mThemeManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_inventory);
		mThemeManager = new ThemeManager(getPackageManager());

		mListView = findViewById(R.id.lstThemes);
		
		RefreshListItems();
	}
	
	/**
	 * Rebuilds the list from scratch: a new adapter over a newly fetched list replaces the old
	 * one, so themes removed since the last load disappear. The divider is cleared because rows
	 * carry their own patterned bottom line.
	 */
	void RefreshListItems()
	{
		ArrayList<ThemeManager.ThemeItem> themeItems = mThemeManager.getThemeList();
		ThemeItemAdapter adapter = new ThemeItemAdapter(this, R.layout.theme_inventory_row, themeItems);
		mListView.setAdapter(adapter);
		mListView.setDivider(null);
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Refreshes whatever the result code is, so the list is reloaded whether the user
		// confirmed or cancelled the uninstall.
		if(requestCode == REQUEST_UNINSTALL_APP)
		{
			RefreshListItems();
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder{
		ImageView preview;
	    TextView 	btnDelete;
	    TextView 	themeName;
	    RelativeLayout lineLayout;
	}
	private class ThemeItemAdapter extends ArrayAdapter<ThemeManager.ThemeItem>
	{
        private ArrayList<ThemeManager.ThemeItem> items;

        public ThemeItemAdapter(Context context, int textViewResourceId, ArrayList<ThemeManager.ThemeItem> objects) {
                super(context, textViewResourceId, objects);
                this.items = objects;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                final View v;
                ViewHolder holder;
                // A null convertView means there is no row to recycle, so one is inflated and its
                // holder attached; otherwise the holder saved in the tag is reused.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.theme_inventory_row, null);
                    holder = new ViewHolder();
                    holder.preview = v.findViewById(R.id.imgPreview);
                    holder.btnDelete = v.findViewById(R.id.btnDelete);
                    holder.themeName = v.findViewById(R.id.txtTitle);
                    holder.lineLayout = v.findViewById(R.id.bottomLine);
                    v.setTag(holder);
                } else {
                        v = convertView;
                        holder = (ViewHolder) v.getTag();
                }
                // alternate the bottom line pattern per row
                if (position % 2 ==0)
                	holder.lineLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_line_pattern));
                else
                	holder.lineLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_line_pattern));
                
                final ThemeManager.ThemeItem p = items.get(position);
                if (p != null) {
                        
                        // Makes this row's package the manager's current theme before the
                        // widget_bg preview is requested, so the manager is left on whichever row
                        // was bound last.
                        mThemeManager.setCurrentTheme(p.pkgName, p.isApkType);
                        if (p.isApkType) {
                        	Log.d("tag", "apk type");
						}else {
							Log.d("tag", "apk type 아님");
						}
                        holder.preview.setImageDrawable(mThemeManager.getDrawable(ThemeInventoryActivity.this, "widget_bg", false, p.isApkType));
                        holder.themeName.setText(p.themeName);
                        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								// APK themes go through the system uninstall screen, and only when
								// the package is not this app itself, compared ignoring case; a
								// click on this app's own entry does nothing. Folder themes are
								// deleted directly and the list is reloaded right away.
								if(p.isApkType)
								{
									if(!getPackageName().equalsIgnoreCase(p.pkgName))
									{
										Uri theApp = Uri.parse("package:"+p.pkgName);
										Intent i = new Intent(Intent.ACTION_DELETE, theApp);
										// The list is reloaded later in onActivityResult under
										// REQUEST_UNINSTALL_APP.
										startActivityForResult(i, REQUEST_UNINSTALL_APP);
									}
								}
								else
								{
									mThemeManager.removeThemeFolder(p.pkgName);
									RefreshListItems();
								}
							}
						});
                        
                }
                return v;
        }
	}
}
