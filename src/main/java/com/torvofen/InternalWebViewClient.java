/*
 * A WebViewClient that returns false for every URL, so the WebView loads each link itself.
 */
package com.torvofen;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class InternalWebViewClient extends WebViewClient {
    public InternalWebViewClient() {
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }
}
