/*
 * Hosts the notice page in a JavaScript-enabled WebView. A chrome client forwards title and close
 * events, and a view client keeps http and https links in the view while starting other schemes as
 * system activities. All three events go to the single WindowCallback set through
 * setWindowCallback.
 */
package com.fenterex.h5.utils.announcement;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView of the notice page. The page's title and its window.close() go to the WindowCallback; a
 * link that is not http(s), such as a pay app's, is handed to the system.
 */
public class LSWebView extends WebView {
    /**
     * Null until setWindowCallback; every client callback below calls it unchecked, so set it
     * before loading a page.
     */
    public WindowCallback callback;

    public LSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                callback.onTitle(title);
            }

            @Override
            public void onCloseWindow(WebView window) {
                callback.onClose();
            }
        });
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // False lets the WebView load web links itself.
                    return false;
                }
                try {
                    // With no app for the scheme, startActivity throws, onPayStart is skipped and
                    // the error is only printed.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    callback.onPayStart();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // True in both outcomes, so the WebView never tries to load a non-web scheme
                // itself.
                return true;
            }
        });
    }

    public void setWindowCallback(WindowCallback windowCallback) {
        callback = windowCallback;
    }

    public void setWebViewLoadUrl(String url) {
        loadUrl(url);
    }

    public interface WindowCallback {
        void onTitle(String title);

        void onPayStart();

        void onClose();
    }
}
