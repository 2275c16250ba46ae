/*
 * Shows a page in a WebView from the URL extra, with JavaScript on, keeping the view hidden behind
 * a progress bar until a load finishes. Links load inside the view, except sms: links, which
 * become a plain-text share of their body and close the screen. Reaching the optional done URL
 * counts as a back press. Back then either closes normally or, when the route-to-login extra is
 * true, replaces the whole task with the login screen.
 */
package com.syvavia.eko.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syvavia.Login.RegisterLoginActivity;
import com.syvavia.eko.R;

public class WebViewActivity extends BaseActivity {
    public static final String INTENT_EXTRA_URL = "com.syvavia.eko.URL";
    public static final String INTENT_EXTRA_TITLE = "com.syvavia.eko.TITLE";
    public static final String INTENT_EXTRA_SHOULD_ROUTE_TO_LOGIN = "com.syvavia.eko.shouldRouteToLogin";
    public static final String INTENT_EXTRA_DONE_URL = "com.syvavia.eko.DONE_URL";
    private static final String TAG = "WEB_VIEW_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(INTENT_EXTRA_TITLE));
        // Whatever layout layoutRes returns must contain the webView and progressBar ids, or the
        // findViewById calls below return null.
        setContentView(layoutRes());

        final WebView webView = (WebView) findViewById(R.id.webView);
        webView.setVisibility(View.GONE);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        String url = getIntent().getStringExtra(INTENT_EXTRA_URL);
        // With no URL, the web view stays hidden and the progress bar keeps showing.
        if (url != null) {
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("sms:")) {
                        // For sms:?body=Hi%20there, the index lands just past body=, giving Hi
                        // there; only %20 is decoded. Without body=, indexOf returns -1, so idx is
                        // 4 and sms:123 yields 123.
                        int idx = url.indexOf("body=") + "body=".length();
                        String body = url.substring(idx).replaceAll("%20", " ");
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                        sendIntent.setType("text/plain");

                        startActivity(sendIntent);
                        finish();
                    } else {
                        view.loadUrl(url);
                    }
                    // Returning true stops the WebView's own load; other links are loaded again by
                    // hand in the same view.
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    String endUrl = getIntent().getStringExtra(INTENT_EXTRA_DONE_URL);
                    // The match is exact string equality, so a different query or a trailing slash
                    // does not count.
                    if (endUrl != null && url.equals(endUrl)) {
                        onBackPressed();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
        }
    }

    @LayoutRes
    protected int layoutRes() {
        return R.layout.activity_web_view;
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOULD_ROUTE_TO_LOGIN, false)) {
            // CLEAR_TASK together with NEW_TASK removes every activity in the task, this one
            // included, before the login screen starts.
            startActivity(new Intent(this, RegisterLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
        } else {
            super.onBackPressed();
        }
    }
}
