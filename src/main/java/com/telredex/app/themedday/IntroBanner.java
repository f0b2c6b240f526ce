package com.telredex.app.themedday;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telredex.app.data.Pref;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class IntroBanner extends Activity {
	
	private ProgressBar mProgBar;
	private WebView mWebView;
	
	private MyJavaScriptInterface mJSI = new MyJavaScriptInterface();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.intro_banner );
		
		// skip the banner if the user chose not to see it today
		
		try {
			// Eight-digit year-month-day string in the same format the save button writes. A
			// missing saved value or any exception leaves the banner shown.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
			Date d = Calendar.getInstance().getTime();
			String today = sdf.format(d);
			String checkStr = Pref.load(this, Pref.KEY_TODAY_NOTY);
			if (today.equals(checkStr)) {
				finish();
				return;
			}
		} catch (Exception ex) {}
		
		Button btnClose = findViewById( R.id.intro_banner_close );
		btnClose.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		} );
		
		Button btnDontShowWhileADay = findViewById( R.id.intro_banner_dont_show_while_a_day );
		btnDontShowWhileADay.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
					Date d = Calendar.getInstance().getTime();
					String today = sdf.format(d);
					Pref.save(IntroBanner.this, Pref.KEY_TODAY_NOTY, today);
				} catch (Exception ex) {}
				
				finish();
			}
		});
		
		mProgBar = findViewById( R.id.prog_bar );
		
		mWebView = findViewById( R.id.intro_banner_webview );
		initWebView( mWebView );
		
		String url = getIntent().getStringExtra( "url" );
		mWebView.loadUrl( url );
		mWebView.bringToFront();
		mWebView.requestFocus();
	}
	
	private void initWebView(WebView w) {
		// true also deletes cached files on disk, not only the memory cache.
		w.clearCache( true );
		
		WebSettings ws = w.getSettings();
		w.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		ws.setJavaScriptEnabled(true);
		// On API 17 and later, only methods annotated @JavascriptInterface are reachable from page
		// script under the name "android".
		w.addJavascriptInterface(mJSI, "android");
		
		w.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if ( url.matches(".*market://.*") && !url.matches(".*http://.*") )
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, IntroBanner.this.getPackageName());
					
					try {
						IntroBanner.this.startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						// unable to find market app
					}
				}
				else
				{
					view.loadUrl(url);
				}
				
				// true stops the WebView's own loading; the else branch loaded the URL explicitly.
				return true;
			}
			
		});
		
		w.setWebChromeClient( new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
	            super.onProgressChanged(view, newProgress);
	            if (newProgress < 100) {
	            	mProgBar.setVisibility(View.VISIBLE);
	            	// The page stays hidden until progress reaches 100, then swaps places with the
	            	// progress bar.
	            	view.setVisibility(View.GONE);
	            } else {
	            	mProgBar.setVisibility(View.GONE);
	            	view.setVisibility(View.VISIBLE);
	            	view.bringToFront();
	            	view.requestFocus();
	            }
	        }
		});
	}

	/**
	 * Script calls arrive on a WebView background thread, so every method hands its UI work to
	 * runOnUiThread.
	 */
	public class MyJavaScriptInterface {
		@JavascriptInterface
		public void toastMsg(final String msg)
		{
			IntroBanner.this.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					Toast t = Toast.makeText(IntroBanner.this, msg, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			});
		}
		
		@JavascriptInterface
		public void finishIntroBanner()
		{
			IntroBanner.this.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
		
		@JavascriptInterface
		public void startActivity( final String clsName )
		{
			IntroBanner.this.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent();
					// clsName is resolved as a class in this app's package; the banner finishes
					// after starting it.
					i.setClassName( IntroBanner.this, clsName );
					IntroBanner.this.startActivity(i);
					IntroBanner.this.finish();
				}
			});
		}
	}
}
