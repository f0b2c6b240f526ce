/*
 * Starts MainActivity without storage permissions granted and checks the first launch. The home
 * buttons are present and the home tab text has the selected colour. SplashActivity is started
 * over MainActivity, and a dialog is showing. Its OK button closes it and asks for read and write
 * storage, in that order. A result that grants read but denies write shows the not-allowed toast
 * and finishes the activity.
 */
package com.telredex.app.themedday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsHomeSplashAndPermissionDialog() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertNotNull(activity.findViewById(R.id.btnAddDDay));
		assertNotNull(activity.findViewById(R.id.btnThemeInventory));
		assertNotNull(activity.findViewById(R.id.btnThemeShop));
		assertNotNull(activity.findViewById(R.id.btnCalculator));
		// 0xFF333333 is the text colour that marks the selected tab, the same value
		// StartJobsTest's selected helper checks.
		assertEquals(0xFF333333, ((TextView) activity.findViewById(R.id.tab_home)).getCurrentTextColor());
		Intent splash = shadowOf(activity).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, requested[0]);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested[1]);

		activity.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_EXTERNAL_STORAGE, requested,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertEquals(activity.getString(R.string.permission_not_allow), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
