package com.valnonix.slim.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;

/**
 * Shows one web page (about, privacy, feedback) under the given title. Links open in the same
 * view, and back walks the page history before leaving.
 */
public class BrowserActivity extends AbstractActivity {
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(ARG_TITLE));

        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgressbar();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgressbar();
            }
        });
        ViewGroup content = UiUtilities.getView(this, getContentId());
        content.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadUrl(getIntent().getStringExtra(ARG_URL));
    }

    @Override
    protected int getCapability() {
        return super.getCapability() | CAPABILITY_SWIPE;
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    public static void launchURL(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra(ARG_URL, url);
        intent.putExtra(ARG_TITLE, title);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.fade_no_fade);
    }
}
