package net.zenvevan.ifamily;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a pay or service page of the server. Extras: "title" (a string resource id) and
 * "homePage" (the page URL).
 */
public class PayWebBaseActivity extends PayBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_web_base);
        setTitle(getIntent().getIntExtra("title", R.string.app_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // links stay in this view, where the session cookie is
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("homePage"));
    }
}
