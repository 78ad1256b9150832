/*
 * Shows the alert-contacts web page in a WebView under a toolbar with a back arrow, and covers the
 * first load with an indeterminate progress dialog. onCreate sets up the WebView and starts
 * loading the home page. For each navigation, the inner client decides whether the toolbar stays
 * visible and whether the WebView loads the link itself, and it dismisses the dialog when a page
 * finishes. The client reads mHomePage and mToolbar, so onCreate must set both before any
 * navigation happens.
 */
package net.zenvevan.ifamily;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.zenvevan.ifamily.util.MyUtil;

public class AlertContactActivity extends AppCompatActivity {

		public final static String TAG = "AlertContact";

		String mHomePage;

		WebView mWebView;
		Toolbar mToolbar;

		ProgressDialog mPd;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_alert_contact);
				// A restored instance is never rebuilt: the whole app restarts and this copy
				// closes before any view is wired up.
				if (savedInstanceState != null) {
						MyUtil.restartApp(this);
						finish();
						return;
				}
				mToolbar = findViewById(R.id.toolbar);
				// add toolbar
				setSupportActionBar(mToolbar);
				// add back arrow to toolbar
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
				getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

				setTitle(R.string.alert_contacts);

				mWebView = findViewById(R.id.contactView);
				// Enable Javascript
				mWebView.getSettings().setJavaScriptEnabled(true);

				WebSettings webSettings = mWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				// DOM storage lets the page keep localStorage and sessionStorage data between page
				// loads.
				webSettings.setDomStorageEnabled(true);
				// Disable the over-scroll edge effect.
				mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

				// Keep links on the home host inside the WebView
				mWebView.setWebViewClient(new MyWebViewClient());

				// MyWebViewClient.onPageFinished dismisses this dialog on every page finish, but
				// it is only ever shown here, so later loads finish with it already gone.
				mPd = new ProgressDialog(this);
				mPd.setMessage(getResources().getString(R.string.data_transfering));
				mPd.setIndeterminate(true);
				mPd.show();

				mHomePage = "https://familyhealth.example/php/pages/family/alert_contacts.php";
				mWebView.loadUrl(mHomePage);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
				switch (item.getItemId()) {
						// The toolbar's up arrow goes through onBackPressed, so it behaves exactly
						// like the system back key.
						case android.R.id.home:
								onBackPressed();
								return true;
				}
				return super.onOptionsItemSelected(item);
		}

		protected class MyWebViewClient extends WebViewClient {

				@Override
				public void onPageFinished(WebView view, String url) {
						Log.d(TAG, "onPageFinished: finished loading");
						mPd.dismiss();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
						//		Hide toolbar when the url is not the homepage
						boolean canGoBack = !mHomePage.equals(url);
						Log.d(TAG, "shouldOverrideUrlLoading: url=" + url +
								", can go back:" + canGoBack);
						// Any URL that is not exactly the home page string hides the toolbar, for
						// example another .php page on the same host. Navigating back to the home
						// URL shows it again.
						mToolbar.setVisibility(canGoBack ? View.GONE : View.VISIBLE);
						// Only pages on the home host are loaded in the WebView
						Uri uri = Uri.parse(url);
						// Returning false makes the WebView load pages on the home host itself.
						// Any other host returns true, and nothing else handles that link, so the
						// WebView stays on the current page.
						return !"familyhealth.example".equals(uri.getHost());
				}

		}

}
