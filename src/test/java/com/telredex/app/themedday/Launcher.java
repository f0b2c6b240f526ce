/*
 * A JUnit class run through its own main method to show what the app displays at launch. It
 * resolves the activity that the manifest marks MAIN/LAUNCHER and builds it through setup. It then
 * prints every visible non-empty TextView in its window, indented by depth. Finally it names any
 * activity started over it and prints a dialog that is still showing.
 */
package com.telredex.app.themedday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command, not a test: Robolectric starts the activity that the manifest names
 * MAIN/LAUNCHER, and this prints what its screen and any dialog on top of it show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		// JUnitCore runs the start method under RobolectricTestRunner; the process exits 0 only if
		// that run succeeded.
		System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match and throws if the manifest declares no launcher activity
		// for this package.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		System.out.println("== " + launcher.activityInfo.name + " ==");
		print(activity.getWindow().getDecorView(), "");
		// peek leaves the intent queued, unlike the get calls in the tests.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null) System.out.println("== started over it: " + next.getComponent().getClassName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog on top ==");
			print(dialog.getWindow().getDecorView(), "");
		}
	}

	private static void print(View view, String indent) {
		// An invisible view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// A view without a positive id prints empty brackets, since only real ids have
			// resource entry names.
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(indent + "[" + id + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
