/*
 * Robolectric tests for the theme inventory screen, theme lookups in ThemeManager and the theme
 * shop button. The helpers set up themes in two ways: installTheme registers an APK theme with the
 * shadow package manager and hands it a Resources object, and folderTheme writes a folder theme
 * under external storage, with a title string and a widget_bg image that is either plain or
 * nine-patch. inventory() starts MainActivity, taps the inventory button and builds
 * ThemeInventoryActivity from the intent that tap started. It then lays out the list rows so that
 * title, preview and row can read them by position. WidgetJobsTest reuses BLUE, installBlueTheme
 * and folderTheme.
 */
package com.telredex.app.themedday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telredex.app.theme.BitmapHelper;
import com.telredex.app.theme.NinePatchTool;
import com.telredex.app.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Jobs 12 and 13: theme inventory with APK and folder themes, theme shop. */
@RunWith(RobolectricTestRunner.class)
public class ThemeJobsTest {

	/**
	 * Package name of the APK theme; WidgetJobsTest compares a stored widget theme against it.
	 */
	static final String BLUE = "com.example.theme.blue";

	/** Installs the APK theme that the build packages from src/test/theme. */
	static void installBlueTheme(Context context) {
		AssetManager assets = new AssetManager();
		// The path is relative to the working directory, so the tests must run from the module
		// root for the APK to load.
		assets.addAssetPath(new File("target/test-theme.apk").getAbsolutePath());
		// The theme's Resources share the app's display metrics and configuration, so its
		// drawables and dimensions resolve at the test's density.
		installTheme(context, BLUE, new Resources(assets,
				context.getResources().getDisplayMetrics(), context.getResources().getConfiguration()));
	}

	/** Installs a package declaring the large-widget theme permission, with these resources. */
	private static void installTheme(Context context, String pkg, Resources resources) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		PermissionInfo permission = new PermissionInfo();
		permission.name = "com.telredex.app.themedday.theme.V1";
		info.permissions = new PermissionInfo[] { permission };
		// Installing the package only makes it visible to queries; the put on the next line is
		// what makes the package manager return these Resources for that package name.
		shadowOf(context.getPackageManager()).installPackage(info);
		ShadowPackageManager.resources.put(pkg, resources);
	}

	/** Makes a folder theme; its widget_bg.9.png has a 30x15 inside and a black border. */
	static File folderTheme(String name, String title, boolean ninePatch) throws IOException {
		// Each theme is its own subfolder of the .theme root, which the inventory scans; a second
		// call with the same name writes into the same folder.
		File folder = new File(Environment.getExternalStorageDirectory(), "iconnect/themedday/.theme/" + name);
		File drawables = new File(folder, "res/drawable-hdpi");
		drawables.mkdirs();
		new File(folder, "res/values").mkdirs();
		try (FileWriter w = new FileWriter(new File(folder, "res/values/strings.xml"))) {
			// The title goes into the XML unescaped, so a title holding markup characters would
			// break strings.xml.
			w.write("<resources><string name=\"theme_title\">" + title + "</string></resources>");
		}
		// A nine-patch image is 32x17: the 30x15 content plus a one-pixel marker border on every
		// side.
		Bitmap bm = Bitmap.createBitmap(ninePatch ? 32 : 30, ninePatch ? 17 : 15, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.YELLOW);
		if (ninePatch) {
			// eraseColor filled the border yellow, so the four border lines are cleared to
			// transparent first; a nine-patch border may only hold black or transparent pixels.
			for (int x = 0; x < 32; x++) bm.setPixel(x, 0, Color.TRANSPARENT);
			for (int x = 0; x < 32; x++) bm.setPixel(x, 16, Color.TRANSPARENT);
			for (int y = 0; y < 17; y++) bm.setPixel(0, y, Color.TRANSPARENT);
			for (int y = 0; y < 17; y++) bm.setPixel(31, y, Color.TRANSPARENT);
			// Top-row x 10..21 marks horizontal stretch; with the border removed that is content x
			// 9..20, and 9..21 end-exclusive.
			for (int x = 10; x <= 21; x++) bm.setPixel(x, 0, Color.BLACK);
			// Left-column y 4..12 marks vertical stretch: content y 3..11, or 3..12 end-exclusive.
			for (int y = 4; y <= 12; y++) bm.setPixel(0, y, Color.BLACK);
			// Bottom row x 7..24 marks horizontal padding: content 6..23, leaving 6 on the left
			// and 30-24=6 on the right.
			for (int x = 7; x <= 24; x++) bm.setPixel(x, 16, Color.BLACK);
			// Right column y 4..9 marks vertical padding: content 3..8, leaving 3 on top and
			// 15-9=6 at the bottom.
			for (int y = 4; y <= 9; y++) bm.setPixel(31, y, Color.BLACK);
		}
		// The ".9.png" suffix is what selects nine-patch decoding for the file.
		try (FileOutputStream out = new FileOutputStream(new File(drawables, ninePatch ? "widget_bg.9.png" : "widget_bg.png"))) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return folder;
	}

	private static Drawable preview(ListView list, int position) {
		// Reads the row's view, so the rows must first be laid out by populateItems.
		return ((ImageView) list.getChildAt(position).findViewById(R.id.imgPreview)).getDrawable();
	}

	private static String title(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.txtTitle)).getText().toString();
	}

	private static int row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(title(list, i))) return i;
		}
		// Returns -1 when no row has that title; getChildAt(-1) then yields null.
		return -1;
	}

	/** Opens the theme inventory from the home tab, its rows laid out. */
	private static ThemeInventoryActivity inventory() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drains whatever MainActivity started at launch, so the next call returns the intent from
		// the inventory button.
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.btnThemeInventory).performClick();
		ThemeInventoryActivity inventory = Robolectric.buildActivity(ThemeInventoryActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// ListView creates no children in Robolectric without a layout pass; populateItems
		// supplies it so getChildAt works.
		shadowOf((ListView) inventory.findViewById(R.id.lstThemes)).populateItems();
		return inventory;
	}

	@Test
	public void inventoryListsApkAndFolderThemesWithPreviewsAndDeletesThem() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		installBlueTheme(context);
		File nine = folderTheme("nine", "Nine theme", true);
		File plain = folderTheme("plain", "Plain theme", false);
		// A folder with only res and no strings.xml: it still gets a row, with an empty title and
		// no preview.
		new File(nine.getParentFile(), "empty/res").mkdirs();

		ThemeInventoryActivity inventory = inventory();
		ListView list = inventory.findViewById(R.id.lstThemes);
		// Five rows: the basic theme, Blue, and the three folders nine, plain and empty.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Basic theme", title(list, 0));
		assertEquals("Blue theme", title(list, 1));
		assertEquals(Color.rgb(0x1E, 0x88, 0xE5), ((BitmapDrawable) preview(list, 1)).getBitmap().getPixel(0, 0));
		assertTrue(preview(list, row(list, "Plain theme")) instanceof BitmapDrawable);
		assertNull(preview(list, row(list, "")));
		Drawable ninePatch = preview(list, row(list, "Nine theme"));
		assertTrue(ninePatch instanceof NinePatchDrawable);
		Rect padding = new Rect();
		ninePatch.getPadding(padding);
		// The image sits in drawable-hdpi (240 dpi) but is shown at the default mdpi (160), so
		// sizes scale by 2/3: padding 6,3,6,6 becomes 4,2,4,4, and the 30-pixel width becomes 20.
		assertEquals(new Rect(4, 2, 4, 4), padding);
		assertEquals(20, ninePatch.getIntrinsicWidth());
		// 2/3 is the same hdpi-to-mdpi scale that the preview uses.
		byte[] chunk = NinePatchTool.decodeFromStream(
				new FileInputStream(new File(nine, "res/drawable-hdpi/widget_bg.9.png")), 2 / 3f).getNinePatchChunk();
		// The serialized chunk has a 32-byte header in native byte order; chunk[1] and chunk[2]
		// hold the x and y div counts, and the div ints start at byte 32.
		ByteBuffer divs = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
		// The stretch ranges x 9..21 and y 3..12, scaled by 2/3: 6..14 and 2..8.
		assertArrayEquals(new int[] { 2, 2, 6, 14, 2, 8 },
				new int[] { chunk[1], chunk[2], divs.getInt(32), divs.getInt(36), divs.getInt(40), divs.getInt(44) });

		// A ".ppts" image goes to FileCoder, which decodes nothing.
		File ppts = new File(plain, "res/drawable-hdpi/widget_bg.ppts");
		// After the rename the plain folder has no widget_bg.png left.
		new File(plain, "res/drawable-hdpi/widget_bg.png").renameTo(ppts);
		assertNull(BitmapHelper.bitmapFromFilePath(context, ppts.getPath(), false));

		// Deleting a folder theme removes its directory, so the list has to be laid out again
		// before the count drops to 4.
		list.getChildAt(row(list, "Nine theme")).findViewById(R.id.btnDelete).performClick();
		assertFalse(nine.exists());
		shadowOf(list).populateItems();
		assertEquals(4, list.getAdapter().getCount());

		while (shadowOf(inventory).getNextStartedActivityForResult() != null);
		// Started activities were drained just before, so the null on the next line shows that
		// deleting the basic theme in row 0 starts nothing.
		list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		assertNull(shadowOf(inventory).getNextStartedActivityForResult());
		// Row 1 is the Blue APK theme; deleting it asks the system to uninstall the package for a
		// result.
		list.getChildAt(1).findViewById(R.id.btnDelete).performClick();
		Intent uninstall = shadowOf(inventory).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + BLUE, uninstall.getDataString());
		// The shadow does not uninstall on that intent, so the package is removed by hand before
		// the RESULT_OK result makes the inventory reload to 3 rows.
		shadowOf(context.getPackageManager()).deletePackage(BLUE);
		shadowOf(inventory).receiveResult(uninstall, Activity.RESULT_OK, null);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void inventoryPreviewTakesAFoldersXhdpiImageAtItsOwnDensity() throws Exception {
		// Gives the same folder a second, red image in drawable-xhdpi next to the yellow hdpi one.
		File xhdpi = new File(folderTheme("dense", "Dense theme", false), "res/drawable-xhdpi");
		xhdpi.mkdirs();
		Bitmap red = Bitmap.createBitmap(30, 15, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(xhdpi, "widget_bg.png"))) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ListView list = inventory().findViewById(R.id.lstThemes);
		Bitmap shown = ((BitmapDrawable) preview(list, row(list, "Dense theme"))).getBitmap();
		assertEquals(Color.RED, shown.getPixel(0, 0));
		// Under xxhdpi (480 dpi) the xhdpi (320 dpi) image scales by 1.5, so 30 pixels becomes 45;
		// red shows the xhdpi file was picked over hdpi.
		assertEquals(45, shown.getWidth());
	}

	@Test
	public void inventoryShowsABareApkThemeAsNoNameWithTheDefaultBackgroundAndSkipsARootThatIsAFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resources.getSystem() has none of the theme's resources, so this package has no title
		// and no background of its own.
		installTheme(context, "com.example.theme.bare", Resources.getSystem());
		File root = new File(Environment.getExternalStorageDirectory(), "iconnect/themedday/.theme");
		root.getParentFile().mkdirs();
		// The .theme root is made a plain file, so no folder themes are listed and only the basic
		// and bare APK rows remain.
		assertTrue(root.createNewFile());
		ListView list = inventory().findViewById(R.id.lstThemes);
		assertEquals(2, list.getAdapter().getCount());
		assertNotNull(preview(list, row(list, "No Name")));
	}

	@Test
	public void themeLookupsFallBackToTheDefaultPackageOnceAndThrowForANameNoPackageHas() {
		Context context = RuntimeEnvironment.getApplication();
		installBlueTheme(context);
		ThemeManager manager = new ThemeManager(context.getPackageManager());
		// Selects the Blue APK theme so that lookups go to its Resources first.
		manager.setCurrentTheme(BLUE, true);
		// The theme APK defines no such dimension, so the value comes from the app's own
		// resources.
		assertEquals(context.getResources().getDimensionPixelSize(R.dimen.widget_title_text_size),
				manager.getDimenSize("widget_title_text_size"));
		// Each getter throws when neither the theme nor the app has the name.
		assertThrows(Resources.NotFoundException.class, () -> manager.getColor("no_such_name"));
		assertThrows(Resources.NotFoundException.class, () -> manager.getInteger("no_such_name"));
		assertThrows(Resources.NotFoundException.class, () -> manager.getDimen("no_such_name"));
		assertThrows(Resources.NotFoundException.class, () -> manager.getDimenSize("no_such_name"));
	}

	/** Installs an activity that views the scheme's links, as a browser, market or the shop app does. */
	private static void addViewer(Context context, ComponentName viewer, String scheme) {
		// The activity has to exist before an intent filter can be attached to it.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		// After this, VIEW intents with this scheme resolve to the viewer, which checkActivities
		// requires before startActivity succeeds.
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void themeShopStartsTheShopAppOrOffersItsStoreLinks() {
		Context context = RuntimeEnvironment.getApplication();
		// With activity checking on, starting an intent that nothing resolves throws; so which
		// link the dialog opens depends on the viewers installed so far.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity();

		// With no shop app installed, the button shows a dialog instead of starting anything.
		main.findViewById(R.id.btnThemeShop).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.info_need_pts_for_theme), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the dismissal and click handling posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Only a web viewer is installed, so the positive button opens the store page's http link.
		addViewer(context, new ComponentName("com.example.browser", "com.example.browser.Browser"), "http");
		main.findViewById(R.id.btnThemeShop).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://play.google.com/store/apps/details?id=com.telredex.app.pts.a",
				shadowOf(main).getNextStartedActivity().getDataString());

		// Once a market viewer exists, the market link is chosen over the http one.
		addViewer(context, new ComponentName("com.example.market", "com.example.market.Market"), "market");
		main.findViewById(R.id.btnThemeShop).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.telredex.app.pts.a", shadowOf(main).getNextStartedActivity().getDataString());

		// When the shop app handles pts links, the button starts it directly and shows no dialog.
		addViewer(context, new ComponentName("com.telredex.app.pts.a", "com.telredex.app.pts.a.IntroActivity"), "pts");
		main.findViewById(R.id.btnThemeShop).performClick();
		Intent shop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.telredex.app.pts.a.IntroActivity", shop.getComponent().getClassName());
		assertEquals("pts://theme?serverType=ptsdday", shop.getDataString());
	}
}
