package com.telredex.app.themedday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telredex.app.data.Pref;

/**
 * Started over MainActivity on every create. Asks the notice server for a notice off the main
 * thread, starts IntroBanner with its link when the version is above 0, and then finishes.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Pref's requests block, so they run on their own thread.
		new Thread() {
			public void run() {
				final String url = Pref.getNoticeVersion() > 0 ? Pref.getNoticeUrl() : null;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (url != null) {
							Intent i = new Intent(SplashActivity.this, IntroBanner.class);
							i.putExtra("url", url);
							startActivity(i);
						}
						finish();
					}
				});
			}
		}.start();
	}
}
