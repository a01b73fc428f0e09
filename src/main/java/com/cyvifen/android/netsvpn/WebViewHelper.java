package com.cyvifen.android.netsvpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Prepares the WebView of WebSite: settings, the page listener and the progress bar.
 */
public class WebViewHelper {

    /**
     * Page events of one WebView. onPageLoaded runs when a page finishes loading; load errors of
     * the main frame reach onReceivedError(WebView, int, String, String).
     */
    public static class PageListener extends WebViewClient {
        protected final Activity activity;

        public PageListener(Activity activity) {
            this.activity = activity;
        }

        public void onPageLoaded(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onPageLoaded(view, url);
        }
    }

    /**
     * Script and storage are on, pages open inside the view, and the progress bar follows the
     * load progress until it hides at 100. The error and splash views are left to the listener.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void setup(WebView webView, PageListener listener, View progressBar, Activity activity,
                             LinearLayout errorLayout, View splashLayout) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setWebViewClient(listener);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar instanceof ProgressBar)
                    ((ProgressBar) progressBar).setProgress(newProgress);
                if (progressBar != null)
                    progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    public static boolean isConnected(WebView webView) {
        try {
            ConnectivityManager cm = (ConnectivityManager) webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
