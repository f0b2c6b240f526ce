/*
 * Checks the package-removal receiver by building ACTION_PACKAGE_REMOVED broadcasts, calling
 * AppRemoveCheckReceiver.onReceive directly and reading which activity the application starts
 * next. A full removal of a theme-shop package opens a VIEW intent whose page URL ends with that
 * package name. A replacing update or an unrelated package starts nothing. Once the lock-screen
 * package is installed, version 36 still lets the page open and version 37 suppresses it.
 */
package com.telredex.app.theme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16: a removed theme shop or lock screen opens the removal page. */
@RunWith(RobolectricTestRunner.class)
public class AppRemoveCheckReceiverTest {

	/** Delivers the removal broadcast to the receiver, after checking that its manifest entry takes it. */
	private Intent removed(Application app, String pkgName, boolean replacing) {
		// The package name travels in a "package:" URI, as the system sends it, and
		// EXTRA_REPLACING separates an update from a real removal.
		Intent intent = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkgName))
				.putExtra(Intent.EXTRA_REPLACING, replacing);
		// Asserting the first resolved receiver keeps the manifest filter honest; get(0) throws if
		// no receiver matches at all.
		assertEquals(AppRemoveCheckReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
		new AppRemoveCheckReceiver().onReceive(app, intent);
		// getNextStartedActivity removes the intent it returns, so each call reports only what
		// this one broadcast started, or null.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void removedThemeShopOpensTheRemovalPageUnlessTheLockScreenTakesIt() {
		Application app = RuntimeEnvironment.getApplication();
		Intent page = removed(app, "com.telredex.app.pts.a", false);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://vip.provider.example:8080/ADMIN/delete_event.view?p_pack=com.telredex.app.pts.a", page.getDataString());
		assertNull(removed(app, "com.telredex.app.pts.a", true));
		assertNull(removed(app, "com.example.other", false));

		PackageInfo locker = new PackageInfo();
		locker.packageName = "com.telredex.app.lockscreen";
		locker.versionCode = 36;
		shadowOf(app.getPackageManager()).installPackage(locker);
		assertNotNull(removed(app, "com.telredex.app.pts.a", false));
		// The same PackageInfo is changed and installed again, so the threshold lies between 36
		// and 37.
		locker.versionCode = 37;
		shadowOf(app.getPackageManager()).installPackage(locker);
		assertNull(removed(app, "com.telredex.app.pts.a", false));
	}
}
