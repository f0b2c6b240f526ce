/*
 * Runs the app's main screen: a three-tab bar whose body area is swapped by setSelectedMenu
 * between a home menu, the list of saved D-days and a settings page. On creation it also opens a
 * splash screen, then handles a storage-permission request and a privacy/service agreement dialog,
 * in that order. Adding, editing and deleting D-days goes through DDayDB and AddDDayActivity.
 * After a change, the list, the home-screen widgets (looked up in WidgetToDDayDB and redrawn by
 * WidgetSetting) and the ongoing notifications are all rebuilt. The notification and widget
 * refresh methods are public static and take a Context, so they can be called without an instance
 * of this activity.
 */
package com.telredex.app.themedday;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telredex.app.agreement.AgreementBrowserActivity;
import com.telredex.app.agreement.AgreementPref;
import com.telredex.app.theme.ThemeManager;
import com.telredex.app.themedday.db.DDayDB;
import com.telredex.app.themedday.db.WidgetToDDayDB;
import com.telredex.app.themedday.db.WidgetToDDayDB.WidgetToDDayRow;

import java.util.ArrayList;

public class MainActivity extends Activity {
	/**
	 * Request code for AddDDayActivity, used for both adding and editing; onActivityResult
	 * refreshes widgets, list and notifications only for this code.
	 */
	public static final int ACTIVITY_EDIT_DDAY = 1;
	/**
	 * Inflated root layout that holds the three tab views and the body container; every tab switch
	 * looks its views up from here.
	 */
	RelativeLayout mMainLayout = null;
	/**
	 * Tab currently shown, written only by setSelectedMenu.
	 */
	MENU_TYPE mSelectedTab;

	/**
	 * Theme package that both notification methods select before looping over the D-days, so icon
	 * lookups start from the default theme.
	 */
	private static final String DEFAULT_THEME_PACKAGE = "com.telredex.app.themedday";

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 108;

	SharedPreferences mSharedPreference = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMainLayout = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.activity_main, null);
		setContentView(mMainLayout);

		mSharedPreference = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);

		// The home tab is built before any extra is read, so the body is never empty, even when
		// the launching intent asks for another tab.
		setSelectedMenu(MENU_TYPE.HOME);
		TextView tabHome = mMainLayout.findViewById(R.id.tab_home);
		TextView tabMyDDay = mMainLayout
				.findViewById(R.id.tab_mydday);
		TextView tabSettings = mMainLayout
				.findViewById(R.id.tab_setting);

		tabHome.setOnClickListener(mTabClickListener);
		tabMyDDay.setOnClickListener(mTabClickListener);
		tabSettings.setOnClickListener(mTabClickListener);

		//----------메뉴 이동에 대한 처리-----------------
		String tab = getIntent().getStringExtra("tab");
		// Only the value "mydday" switches tabs; any other value, or no extra, leaves the home tab
		// showing. The notifications built in UpdateNotificaionV16 send this extra.
		if (tab != null) {
			if (tab.equals("mydday"))
				setSelectedMenu(MENU_TYPE.MY_D_DAY);
		}

		// The splash activity is started on top of this one each time it is created, while the
		// permission and agreement steps below run here at the same time.
		startActivity(new Intent(this, SplashActivity.class));

		// 그외 권한작업.
		checkPermission();
	}

	/**
	 * On Android 6.0 (M) and later, the explanation dialog is shown first if either storage
	 * permission is missing. Otherwise, and on every older release where permissions are granted
	 * at install, the flow goes straight to the agreement check.
	 */
	private void checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				checkPermissionAgreeMentDialog();
			} else {
				checkAgreementDialog();
			}
		}else{
			checkAgreementDialog();
		}
	}

	/**
	 * Shows a custom explanation dialog whose OK button requests both storage permissions in one
	 * call under REQUEST_WRITE_EXTERNAL_STORAGE. The answer arrives in onRequestPermissionsResult,
	 * which carries the flow on to the agreement dialog or closes the activity.
	 */
	private void checkPermissionAgreeMentDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final Dialog dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(R.layout.dialog_permission);
			dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Continues the startup flow after the system permission prompt; other request codes are
	 * ignored here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE:
				boolean bAllowAll = true;
				// All results must be granted. If grantResults is empty, the loop never runs,
				// bAllowAll stays true and the agreement dialog is shown.
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						bAllowAll = false;
					}
				}
				if (bAllowAll) {
					checkAgreementDialog();
				} else {
					Toast.makeText(getApplicationContext(), R.string.permission_not_allow, Toast.LENGTH_SHORT).show();
					// Refusing either storage permission shows a toast and closes the main screen.
					finish();
				}
				break;
		}
	}

	/**
	 * Builds the agreement dialog with three image-based checkboxes whose checked state is kept in
	 * each ImageView's selected flag. The dialog is shown only when
	 * AgreementPref.isNeedToAgreementPrivacy returns false.
	 */
	private void checkAgreementDialog() {
		if (!AgreementPref.isNeedToAgreementPrivacy(MainActivity.this)) {
			final Dialog dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(R.layout.dialog_agreement_privacy);

			final ImageView ivCheckPrivacy = dialog.findViewById(R.id.checkBox_privacy);
			final ImageView ivCheckService = dialog.findViewById(R.id.checkBox_agreement_service);
			final ImageView ivCheckAll = dialog.findViewById(R.id.checkbox_agreement_all);

			// Each left-hand touch area toggles its own box. When both the privacy and service
			// boxes end up selected, the "all" box is selected as well.
			dialog.findViewById(R.id.view_touch_privacy_left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ivCheckPrivacy.setSelected(!ivCheckPrivacy.isSelected());
					if (ivCheckPrivacy.isSelected() && ivCheckService.isSelected()) {
						ivCheckAll.setSelected(true);
					}
				}
			});

			dialog.findViewById(R.id.view_touch_agreement_left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ivCheckService.setSelected(!ivCheckService.isSelected());
					if (ivCheckPrivacy.isSelected() && ivCheckService.isSelected()) {
						ivCheckAll.setSelected(true);
					}
				}
			});

			// Toggling the "all" box forces both individual boxes to its new state, for example
			// turning it on selects privacy and service together.
			dialog.findViewById(R.id.view_touch_agreement_all_left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ivCheckAll.setSelected(!ivCheckAll.isSelected());
					if (ivCheckAll.isSelected()) {
						ivCheckPrivacy.setSelected(true);
						ivCheckService.setSelected(true);
					} else {
						ivCheckPrivacy.setSelected(false);
						ivCheckService.setSelected(false);
					}
				}
			});

			// The right-hand touch areas open AgreementBrowserActivity with type 1 for the privacy
			// text and type 2 for the service text; the settings tab's service_term button also
			// uses type 2.
			dialog.findViewById(R.id.view_touch_privacy_right).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getApplicationContext(), AgreementBrowserActivity.class);
					intent.putExtra("type", 1);
					startActivity(intent);
				}
			});

			dialog.findViewById(R.id.view_touch_agreement_right).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getApplicationContext(), AgreementBrowserActivity.class);
					intent.putExtra("type", 2);
					startActivity(intent);
				}
			});

			// Agreement is stored only when the "all" box is selected. Otherwise a toast is shown
			// and the dialog stays open.
			dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ivCheckAll.isSelected()) {
						AgreementPref.setAgreementPrivacy(MainActivity.this.getBaseContext(), true);
						dialog.dismiss();
					} else {
						Toast.makeText(getApplicationContext(), R.string.toast_need_to_agreement, Toast.LENGTH_SHORT).show();
					}
				}
			});

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!AgreementPref.isNeedToAgreementPrivacy(getApplicationContext())) {
						finish();
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Receives intents when the activity already exists, for example from a notification built
	 * with FLAG_ACTIVITY_SINGLE_TOP, and applies the same "tab" extra rule as onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		//----------메뉴 이동에 대한 처리-----------------
		String tab = intent.getStringExtra("tab");
		if (tab != null) {
			if (tab.equals("mydday"))
				setSelectedMenu(MENU_TYPE.MY_D_DAY);
		}
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * The three bodies setSelectedMenu can place into the body container.
	 */
	enum MENU_TYPE {
		HOME, MY_D_DAY, SETTINGS
	}

	/**
	 * Shared by all three tab views; the clicked view's id picks the tab.
	 */
	public OnClickListener mTabClickListener = new OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab_home:
				setSelectedMenu(MENU_TYPE.HOME);
				break;
			case R.id.tab_mydday:
				setSelectedMenu(MENU_TYPE.MY_D_DAY);
				break;
			case R.id.tab_setting:
				setSelectedMenu(MENU_TYPE.SETTINGS);
				break;
			}
		}
	};

	/**
	 * Handles the buttons of the home body. Adding a D-day starts AddDDayActivity for a result, so
	 * the refresh in onActivityResult runs when it returns RESULT_OK.
	 */
	public OnClickListener mHomeMenuClickListener = new OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnAddDDay:
				Intent i = new Intent(MainActivity.this, AddDDayActivity.class);
				startActivityForResult(i, ACTIVITY_EDIT_DDAY);
				break;
			case R.id.btnThemeInventory:
				i = new Intent(MainActivity.this, ThemeInventoryActivity.class);
				startActivity(i);
				break;
			case R.id.btnCalculator:
				i = new Intent(MainActivity.this, CalculatorDateActivity.class);
				startActivity(i);
				break;
			// Opens a separate theme app by explicit package and class name with a data URI. If
			// that activity cannot be found, a dialog offers to open the app's store page instead.
			case R.id.btnThemeShop:
				try{
					i = new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setClassName("com.telredex.app.pts.a", "com.telredex.app.pts.a.IntroActivity");
					i.setData(Uri.parse("pts://theme?serverType=ptsdday"));
					startActivity(i);
				}catch(ActivityNotFoundException e){
					//팝업을 띄어주세요.
					AlertDialog.Builder  adb = new AlertDialog.Builder(MainActivity.this);
                    adb.setMessage(R.string.info_need_pts_for_theme);
                    // Tries the store app's market scheme first. If no activity handles it, the
                    // same package id is opened as a web page with ACTION_VIEW.
                    adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            String appName = "com.telredex.app.pts.a";
                            try {
                                Intent i =  new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + appName));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                Intent i =  new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id="
                                                + appName));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        }
                    });
                    adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    adb.create().show();
				}
				break;
			}
		}
	};

	/**
	 * Handles the buttons of the settings body, wired in setSelectedMenu's SETTINGS case.
	 */
	public OnClickListener mSettingMenuClickListener = new OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			// The view with this id starts a plain-text share chooser whose text is the share
			// string followed by a link.
			case R.id.chkPlusDDayPlusOne:
				// share.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share)+"http://bit.ly/ptsdayapp");
				sharingIntent.setType("text/plain");
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sharingIntent,getString(R.string.btn_ddayshare2)));
				break;
			case R.id.btnDeleteAll:
				// After confirmation, deletes every row in both DDayDB and WidgetToDDayDB, then
				// rebuilds notifications. With no rows left, that leaves none showing.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setTitle(getString(R.string.deleteok))
						.setMessage(R.string.deleteAlldataContinue)
						.setPositiveButton(getString(R.string.btn_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										// 모든 디데이 삭제.
										DDayDB db = new DDayDB(MainActivity.this);
										db.open();
										db.deleteAll();
										db.close();
										WidgetToDDayDB wdb = new WidgetToDDayDB(
												MainActivity.this);
										wdb.open();
										wdb.deleteAll();
										wdb.close();
										UpdateNotification(MainActivity.this);
										AlertDialog.Builder builder = new AlertDialog.Builder(
												MainActivity.this);
										builder.setTitle(getString(R.string.deleteok))
												.setMessage(
														getString(R.string.deleteComplete))
												.setPositiveButton(
														getString(R.string.btn_ok),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {

															}
														}).show();
									}
								})
						.setNegativeButton(getString(R.string.btn_no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										// 아무런 작업을 하지 않음
									}
								}).show();
				break;
			// Opens a mailto URI through ACTION_VIEW with a subject taken from resources.
			case R.id.btnMail:
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("mailto:support@mail.example"));
				intent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.mailtoiconnect));
				startActivity(intent);
				break;
			case R.id.service_term:
				Intent ii = new Intent(getApplicationContext(), AgreementBrowserActivity.class);
				ii.putExtra("type", 2);
				startActivity(ii);
				break;
			}
		}
	};

	/**
	 * Reads the row stored in the button's tag by the list adapter and sends each of its fields to
	 * AddDDayActivity in "edit" mode. The ACTIVITY_EDIT_DDAY request code makes onActivityResult
	 * refresh everything after a save.
	 */
	OnClickListener mMyDDayEdit = new OnClickListener() {

		public void onClick(View v) {
			DDayDB.DDayRow item = (DDayDB.DDayRow) v.getTag();
			if (item != null) {
				Intent i = new Intent(MainActivity.this, AddDDayActivity.class);
				i.putExtra("mode", "edit");
				i.putExtra("idx", item.idx);
				i.putExtra("title", item.title);
				i.putExtra("year", item.year);
				i.putExtra("month", item.month);
				i.putExtra("day", item.day);
				i.putExtra("notification", item.notification);
				i.putExtra("package", item.packagename);
				i.putExtra("iconname", item.iconname);
				i.putExtra("plusoneday", item.plusoneday);
				i.putExtra("lunar", item.calendarType);
				startActivityForResult(i, ACTIVITY_EDIT_DDAY);
			}
		}
	};

	/**
	 * Opens MoreInfoActivity for the tagged row; "title" carries the formatted D-day string from
	 * getDDayString(false), while "ddayname" carries the row's own title.
	 */
	OnClickListener mMyDDayMore = new OnClickListener() {

		public void onClick(View v) {
			DDayDB.DDayRow item = (DDayDB.DDayRow) v.getTag();
			if (item != null) {
				Intent i = new Intent(MainActivity.this, MoreInfoActivity.class);
				i.putExtra("ddayname", item.title);
				i.putExtra("year", item.year);
				i.putExtra("month", item.month);
				i.putExtra("day", item.day);
				i.putExtra("plusoneday", item.plusoneday);
				i.putExtra("title", item.getDDayString(false));
				i.putExtra("lunar", item.calendarType);
				startActivity(i);
			}
		}
	};

	/**
	 * Deletion is refused with an error dialog while a home-screen widget is bound to this D-day.
	 * Otherwise the user confirms, the row is deleted, and the list and notifications are rebuilt.
	 */
	OnClickListener mMyDDayDelete = new OnClickListener() {

		public void onClick(View v) {
			final DDayDB.DDayRow item = (DDayDB.DDayRow) v.getTag();
			if (item != null) {
				WidgetToDDayDB wdDB = new WidgetToDDayDB(MainActivity.this);
				wdDB.open();
				// The row index is a long and is narrowed to int for the widget lookup.
				boolean isWidgetExist = wdDB.isWidgetExist((int)item.idx);
				wdDB.close();

				if (isWidgetExist) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setTitle(getString(R.string.deletefail))
							.setMessage(
									getString(R.string.widget_theme_delete_errormsg))
							.setPositiveButton(getString(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {

										}
									}).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setTitle(getString(R.string.deleteok))
							.setMessage(getString(R.string.delete_widget))
							.setPositiveButton(getString(R.string.btn_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
											// 확인처리(삭제를 함)
											DDayDB db = new DDayDB(
													MainActivity.this);
											db.open();
											db.delete(item);
											db.close();
											RefreshMyDDayList();
											UpdateNotification(MainActivity.this);
										}
									})
							.setNegativeButton(getString(R.string.btn_no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
											// 아무런 작업을 하지 않음
										}
									}).show();
				}
			}
		}
	};

	/**
	 * Swaps the body container's content for the chosen tab and restyles the tab bar, so the same
	 * method serves first display, tab clicks and the "mydday" intent extra.
	 */
	void setSelectedMenu(MENU_TYPE menuType) {
		mSelectedTab = menuType;

		RelativeLayout parentView = mMainLayout
				.findViewById(R.id.body);
		// Old body views are removed first, so only one body is ever inside the container and its
		// listeners are wired again on each switch.
		parentView.removeAllViews();

		TextView tabHome = mMainLayout.findViewById(R.id.tab_home);
		TextView tabMyDDay = mMainLayout
				.findViewById(R.id.tab_mydday);
		TextView tabSettings = mMainLayout
				.findViewById(R.id.tab_setting);

		// Every tab is reset to the normal look, then only the selected one gets the selected
		// background, dark text and is brought to the front.
		tabHome.setBackgroundResource(R.drawable.tab_nor);
		tabMyDDay.setBackgroundResource(R.drawable.tab_nor);
		tabSettings.setBackgroundResource(R.drawable.tab_nor);
		tabHome.setTextColor(Color.GRAY);
		tabMyDDay.setTextColor(Color.GRAY);
		tabSettings.setTextColor(Color.GRAY);

		View v;

		switch (menuType) {
		case HOME:
			tabHome.setBackgroundResource(R.drawable.tab_sel);
			tabHome.setTextColor(0xFF333333);
			tabHome.bringToFront();

			v = getLayoutInflater().inflate(R.layout.body_home, null);
			parentView.addView(v);
			v.findViewById(R.id.btnAddDDay).setOnClickListener(
					mHomeMenuClickListener);
			v.findViewById(R.id.btnThemeInventory).setOnClickListener(
					mHomeMenuClickListener);
			v.findViewById(R.id.btnThemeShop).setOnClickListener(
					mHomeMenuClickListener);
			v.findViewById(R.id.btnCalculator).setOnClickListener(
					mHomeMenuClickListener);
			break;
		case MY_D_DAY:
			tabMyDDay.setBackgroundResource(R.drawable.tab_sel);
			tabMyDDay.setTextColor(0xFF333333);
			tabMyDDay.bringToFront();

			v = getLayoutInflater().inflate(R.layout.body_mydday, null);
			parentView.addView(v);
			RefreshMyDDayList();
			break;
		case SETTINGS:
			tabSettings.setBackgroundResource(R.drawable.tab_sel);
			tabSettings.setTextColor(0xFF333333);
			tabSettings.bringToFront();

			v = getLayoutInflater().inflate(R.layout.body_settings, null);
			parentView.addView(v);
			v.findViewById(R.id.chkPlusDDayPlusOne).setOnClickListener(
					mSettingMenuClickListener);
			v.findViewById(R.id.btnDeleteAll).setOnClickListener(
					mSettingMenuClickListener);
			v.findViewById(R.id.btnMail).setOnClickListener(
					mSettingMenuClickListener);
			// If the settings body has no service_term view, the resulting exception is caught and
			// ignored, and the other three settings buttons stay wired.
			try {
			v.findViewById(R.id.service_term).setOnClickListener(
					mSettingMenuClickListener);
			}
			catch (Exception e) {
				
			}
			break;
		}
	}

	/**
	 * Only a RESULT_OK return from AddDDayActivity refreshes widgets, the list and notifications.
	 * Other request codes are passed to the superclass.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {
		case ACTIVITY_EDIT_DDAY:
			if (resultCode == Activity.RESULT_OK) {
				refreshAllWidgets();
				RefreshMyDDayList();
				UpdateNotification(this);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Builds one ongoing notification per D-day whose notification flag is 1, with platform
	 * Notification.Builder. Tapping any of them opens this activity on the My D-Day tab.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void UpdateNotificaionV16(Context context) {
		// 테마에 디데이 아이콘 파일명을 받아옴
		ThemeManager themeManager = new ThemeManager(
				context.getPackageManager());
		themeManager.setCurrentTheme(DEFAULT_THEME_PACKAGE, true);//기본테마로 설정(noti아이콘 얻어오기위해)

		DDayDB db = new DDayDB(context);
		db.open();
		ArrayList<DDayDB.DDayRow> ddays = db.getAll();
		db.close();

		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(context);

		Intent i = new Intent(context, MainActivity.class);
		i.putExtra("tab", "mydday");
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Every notification of this app is cleared first, so rows that have since been turned off
		// or deleted leave nothing behind.
		nm.cancelAll();// 모든 alram정보 삭제

		for (DDayDB.DDayRow ddayInfo : ddays) {
			if (ddayInfo.notification == 1) {
                // The theme is switched to the row's own package before its icon is looked up, so
                // the icon name is resolved within that theme.
                themeManager.setCurrentTheme(ddayInfo.packagename, ddayInfo.isApkTheme);

				Notification notification;
				PendingIntent pintent;
				pintent = PendingIntent.getActivity(context, 0, i, 0);
				// All notifications share request code 0 and one intent, so they resolve to the
				// same PendingIntent. The large icon needs the resolved drawable to be a
				// BitmapDrawable to obtain its bitmap.
				notification = new Notification.Builder(context)
						.setContentTitle(ddayInfo.title)
						.setContentText(ddayInfo.getDDayString(true))
						.setSmallIcon(
								themeManager.getDrawable(ddayInfo.iconname), 0)
						.setLargeIcon(
								((BitmapDrawable) context.getResources()
										.getDrawable(
												themeManager
														.getDrawable(ddayInfo.iconname)))
										.getBitmap())
						.setContentIntent(pintent).setOngoing(true).build();

				// The row index, narrowed to int, is the notification id, so each D-day replaces
				// its own earlier notification.
				nm.notify((int) ddayInfo.idx, notification);
			}
		}
	}

	/**
	 * Rebuilds the ongoing notifications with NotificationCompat. Tapping one opens
	 * MoreInfoActivity for that D-day. It runs after every add, edit, delete and delete-all in
	 * this activity.
	 */
	public static void UpdateNotification(Context context) {
		// 테마에 디데이 아이콘 파일명을 받아옴
		ThemeManager themeManager = new ThemeManager(
				context.getPackageManager());
		themeManager.setCurrentTheme(DEFAULT_THEME_PACKAGE, true);//기본테마로 설정(noti아이콘 얻어오기위해)

		DDayDB db = new DDayDB(context);
		db.open();
		ArrayList<DDayDB.DDayRow> ddays = db.getAll();
		db.close();

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Clears all of this app's notifications, so only rows with the notification flag set to 1
		// reappear below.
		nm.cancelAll();// 모든 alram정보 삭제

		// cancel the pending intents left from the previous notifications
		int nCount = 0;
		// Intent equality ignores extras, so getActivity with the same request code and flags 0
		// would return an earlier PendingIntent still carrying old extras. Cancelling the codes
		// first lets the second loop create fresh ones. Both loops count only flagged rows, in the
		// same order: for flags 1, 0, 1 the codes are 0 and 1 each time.
		for (DDayDB.DDayRow ddayInfo : ddays) {
			if (ddayInfo.notification == 1) {
				Intent i = new Intent(context, MoreInfoActivity.class);
				PendingIntent pintent = PendingIntent.getActivity(context,
						nCount, i, 0);
				pintent.cancel();
				nCount++;
			}
		}
		// The counter is reset so the second loop uses the same request codes the first loop
		// cancelled.
		nCount = 0;
		for (DDayDB.DDayRow ddayInfo : ddays) {
			if (ddayInfo.notification == 1) {
				Intent i = new Intent(context, MoreInfoActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("ddayname", ddayInfo.title);
				i.putExtra("year", ddayInfo.year);
				i.putExtra("month", ddayInfo.month);
				i.putExtra("day", ddayInfo.day);
				i.putExtra("plusoneday", ddayInfo.plusoneday);
				i.putExtra("title", ddayInfo.getDDayString(false));
				i.putExtra("lunar", ddayInfo.calendarType);
                i.putExtra("isApkTheme", ddayInfo.isApkTheme);

                // The theme is switched per row so the small icon comes from the package stored
                // with that D-day.
                themeManager.setCurrentTheme(ddayInfo.packagename, ddayInfo.isApkTheme);

				// A distinct request code per flagged row keeps each notification's PendingIntent,
				// and so its extras, separate.
				PendingIntent pintent = PendingIntent.getActivity(context,
						nCount, i, 0);
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						context);

				builder.setSmallIcon(themeManager
						.getDrawable(ddayInfo.iconname));
				builder.setContentTitle(ddayInfo.title);
				builder.setContentText(ddayInfo.getDDayString(true));
				builder.setContentIntent(pintent);
				builder.setOngoing(true);

				Notification noti = builder.build();
				
				// The notification id is the row index, not nCount, so the ids stay stable when
				// other rows are turned on or off.
				nm.notify((int) ddayInfo.idx, noti);
				nCount++;
			}
		}
	}
	

	/**
	 * Redraws every widget listed in WidgetToDDayDB through WidgetSetting.updateWidget, for
	 * callers that have only a Context.
	 */
	public static void refreshAllWidget(Context context){
		WidgetToDDayDB db = new WidgetToDDayDB(context);
		db.open();
		ArrayList<WidgetToDDayRow> widgets = db.getAll();
		db.close();

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		for (WidgetToDDayRow widget : widgets) {
			WidgetSetting.updateWidget(context, appWidgetManager,
					(int) widget.widget_id, true);
		}
	}
	
	/**
	 * Same widget redraw as refreshAllWidget, using this activity as the Context.
	 */
	void refreshAllWidgets() {
		
		WidgetToDDayDB db = new WidgetToDDayDB(this);
		db.open();
		ArrayList<WidgetToDDayRow> widgets = db.getAll();
		db.close();

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(MainActivity.this);
		for (WidgetToDDayRow widget : widgets) {
			WidgetSetting.updateWidget(MainActivity.this, appWidgetManager,
					(int) widget.widget_id, true);
		}
	}

	/**
	 * Reloads all D-days from DDayDB and sets a new adapter on the list. It runs after edits,
	 * deletions and when the My D-Day tab is shown.
	 */
	void RefreshMyDDayList() {
		ListView lstItems = findViewById(R.id.lstDDays);
		// The list exists only while the My D-Day body is inflated, so on the other tabs this call
		// does nothing.
		if (lstItems != null) {
			DDayDB db = new DDayDB(this);
			db.open();
			ArrayList<DDayDB.DDayRow> items = db.getAll();
			db.close();

			DDayListItemAdapter adapter = new DDayListItemAdapter(
					MainActivity.this, R.layout.my_dday_row, items);
			lstItems.setDivider(null);
			lstItems.setAdapter(adapter);
			lstItems.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

				}
			});
		}
	}

	/**
	 * Builds one row per D-day and passes each row's data to its edit, delete and more buttons
	 * through view tags.
	 */
	class DDayListItemAdapter extends ArrayAdapter<DDayDB.DDayRow> {
		private ArrayList<DDayDB.DDayRow> mItems;

		public DDayListItemAdapter(Context context, int textViewResourceId,
				ArrayList<DDayDB.DDayRow> items) {
			super(context, textViewResourceId, items);
			mItems = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused, so every field below is set again on each call.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(MainActivity.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.my_dday_row, null);
			}
			DDayDB.DDayRow item = mItems.get(position);
			if (item != null) {
				TextView txtTitle = v.findViewById(R.id.txtTitle);
				TextView txtDDay = v.findViewById(R.id.txtDDay);
				txtTitle.setText("D-Day" + item.title);
				txtDDay.setText(item.getDDayString(false));

				RelativeLayout line = v
						.findViewById(R.id.bottomLine);
				// Even positions get the yellow line and odd positions the green one, for example
				// rows 0, 1 and 2 get yellow, green and yellow.
				if (position % 2 == 0) {
					line.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.yellow_line_pattern));
				} else {
					line.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.green_line_pattern));
				}

				ImageView btnEdit = v.findViewById(R.id.btnEdit);
				ImageView btnDelete = v.findViewById(R.id.btnDelete);
				ImageView btnMore = v.findViewById(R.id.btnMore);

				// The row is stored as each button's tag, so the shared listeners mMyDDayEdit,
				// mMyDDayDelete and mMyDDayMore read back which D-day was clicked.
				btnEdit.setTag(item);
				btnDelete.setTag(item);
				btnMore.setTag(item);
				btnEdit.setOnClickListener(mMyDDayEdit);
				btnDelete.setOnClickListener(mMyDDayDelete);
				btnMore.setOnClickListener(mMyDDayMore);
			}
			return v;
		}
	}
}
