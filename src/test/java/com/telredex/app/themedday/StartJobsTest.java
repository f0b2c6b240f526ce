/*
 * Covers the start steps under Robolectric, with storage already granted so MainActivity goes
 * straight to the agreement dialog. The tests check tab switching, including the "tab" extra on
 * create and on newIntent. They check the agreement checkboxes and their links to
 * AgreementBrowserActivity, and that the dialog is not shown again once accepted. They check that
 * SplashActivity starts IntroBanner only when a local notice server is running, and the banner's
 * close and hide-for-today buttons.
 */
package com.telredex.app.themedday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.telredex.app.agreement.AgreementBrowserActivity;
import com.telredex.app.agreement.AgreementPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Jobs 1-4: tabs, permission and agreement steps, the notice banner. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Before
	public void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * The selected tab is the one whose text has the colour 0xFF333333.
	 */
	private static boolean selected(MainActivity a, int tab) {
		return ((TextView) a.findViewById(tab)).getCurrentTextColor() == 0xFF333333;
	}

	@Test
	public void tabsSwitchBodiesAndMyDDayExtraOpensThatTab() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.tab_setting).performClick();
		assertNotNull(activity.findViewById(R.id.btnDeleteAll));
		// After switching to settings, the home buttons are gone from the view tree, not just
		// hidden.
		assertNull(activity.findViewById(R.id.btnAddDDay));
		assertTrue(selected(activity, R.id.tab_setting));
		activity.findViewById(R.id.tab_mydday).performClick();
		assertNotNull(activity.findViewById(R.id.lstDDays));
		activity.findViewById(R.id.tab_home).performClick();
		assertNotNull(activity.findViewById(R.id.btnAddDDay));
		assertFalse(selected(activity, R.id.tab_mydday));

		Intent toMyDDay = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", "mydday");
		ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class, toMyDDay).setup();
		assertTrue(selected(created.get(), R.id.tab_mydday));
		assertNotNull(created.get().findViewById(R.id.lstDDays));

		ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
		// newIntent on an already running activity switches to the tab as well.
		running.newIntent(toMyDDay);
		assertTrue(selected(running.get(), R.id.tab_mydday));
	}

	@Test
	public void grantedPermissionLeadsToAgreementWhoseAllBoxDrivesBoth() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(R.id.checkbox_agreement_all));

		dialog.findViewById(R.id.view_touch_privacy_left).performClick();
		dialog.findViewById(R.id.btn_ok).performClick();
		// With only privacy checked, OK shows a toast and keeps the dialog open.
		assertEquals(activity.getString(R.string.toast_need_to_agreement), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.view_touch_agreement_left).performClick();
		// Checking the second box as well selects the all box; clicking the all box then clears
		// both boxes and clicking it again sets them.
		assertTrue(dialog.findViewById(R.id.checkbox_agreement_all).isSelected());
		dialog.findViewById(R.id.view_touch_agreement_all_left).performClick();
		assertFalse(dialog.findViewById(R.id.checkBox_privacy).isSelected());
		assertFalse(dialog.findViewById(R.id.checkBox_agreement_service).isSelected());
		dialog.findViewById(R.id.view_touch_agreement_all_left).performClick();
		assertTrue(dialog.findViewById(R.id.checkBox_privacy).isSelected());

		dialog.findViewById(R.id.view_touch_privacy_right).performClick();
		Intent privacy = shadowOf(activity).getNextStartedActivity();
		// Skips intents started earlier, such as the splash, until the agreement browser intent
		// appears.
		while (!AgreementBrowserActivity.class.getName().equals(privacy.getComponent().getClassName()))
			privacy = shadowOf(activity).getNextStartedActivity();
		assertEquals(1, privacy.getIntExtra("type", 0));
		dialog.findViewById(R.id.view_touch_agreement_right).performClick();
		Intent service = shadowOf(activity).getNextStartedActivity();
		assertEquals(2, service.getIntExtra("type", 0));
		AgreementBrowserActivity browser = Robolectric.buildActivity(AgreementBrowserActivity.class, service).setup().get();
		assertEquals("http://app.provider.example/etc/provision?p_type=2&p_pack=com.telredex.app.themedday",
				shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());

		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertTrue(AgreementPref.isNeedToAgreementPrivacy(activity));
		Robolectric.buildActivity(MainActivity.class).setup();
		// A later MainActivity shows no new dialog, so the latest dialog is still this one.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void dismissingTheAgreementClosesTheApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing without OK finishes the activity once the posted work has run.
		assertTrue(activity.isFinishing());
	}

	private static SplashActivity runSplash() throws InterruptedException {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Polls for up to 200 rounds of 50 ms, idling the main looper each time so that the splash
		// thread's runOnUiThread work runs.
		for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(splash.isFinishing());
		return splash;
	}

	@Test
	public void splashStartsTheBannerOnlyWhenTheServerHasANotice() throws Exception {
		// With nothing listening, the splash finishes without starting any activity.
		assertNull(shadowOf(runSplash()).getNextStartedActivity());

		// Runs the notice server stub as a separate java process on port 80, given a notice the
		// splash should treat as present.
		Process server = new ProcessBuilder("java", "stubs/NoticeServer.java", "80",
				"a_dday=3,http://127.0.0.1/banner.html").inheritIO().start();
		try {
			// Waits up to about ten seconds for the port to accept connections before the splash
			// asks.
			for (int i = 0; i < 200; i++) {
				try (Socket s = new Socket("127.0.0.1", 80)) {
					break;
				} catch (java.io.IOException notYet) {
					Thread.sleep(50);
				}
			}
			Intent banner = shadowOf(runSplash()).getNextStartedActivity();
			assertEquals(IntroBanner.class.getName(), banner.getComponent().getClassName());
			assertEquals("http://127.0.0.1/banner.html", banner.getStringExtra("url"));
		} finally {
			// The server is destroyed even when an assertion fails, so it does not outlive the
			// test.
			server.destroy();
		}
	}

	@Test
	public void bannerLoadsItsUrlAndHidesForTheRestOfTheDay() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroBanner.class).putExtra("url", "http://127.0.0.1/banner.html");
		IntroBanner banner = Robolectric.buildActivity(IntroBanner.class, intent).setup().get();
		WebView web = banner.findViewById(R.id.intro_banner_webview);
		assertEquals("http://127.0.0.1/banner.html", shadowOf(web).getLastLoadedUrl());
		// The page gets a JavaScript interface named "android".
		assertTrue(shadowOf(web).getJavascriptInterface("android") instanceof IntroBanner.MyJavaScriptInterface);
		banner.findViewById(R.id.intro_banner_close).performClick();
		assertTrue(banner.isFinishing());

		banner = Robolectric.buildActivity(IntroBanner.class, intent).setup().get();
		banner.findViewById(R.id.intro_banner_dont_show_while_a_day).performClick();
		// The hide button stores today as a yyyyMMdd string under "today_noty".
		assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date()),
				com.telredex.app.data.Pref.load(banner, "today_noty"));
		// With today stored, the next banner finishes already during create.
		assertTrue(Robolectric.buildActivity(IntroBanner.class, intent).create().get().isFinishing());
	}
}
