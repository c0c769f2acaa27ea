/*
 * Shows a WebView filling a LinearLayout and loads the URL from the launching intent's "url"
 * extra. On television devices the layout also gets padding of 5% of the screen on each side and a
 * black background, so the page sits inside a black frame.
 */
package com.torvofen;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

public class ActivityWebView extends FragmentActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout linearLayout = new LinearLayout(this);
        WebView webView = new WebView(this);
        // Together these two settings lay out the page for a wide viewport and zoom out to fit the
        // view's width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        if (AppSettings.isTelevision()) {
            // Any exception while reading metrics is swallowed; the layout keeps whatever was
            // already applied and the WebView still loads.
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                // Example: a 1920×1080 display gives 96 px of padding on the left and right and 54
                // px on the top and bottom.
                int horizontalPadding = (int) (width * 0.05d);
                int verticalPadding = (int) (0.05d * height);
                linearLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                // -16777216 is 0xFF000000, opaque black.
                linearLayout.setBackgroundColor(-16777216);
            } catch (Exception e) {
            }
        }
        linearLayout.addView(webView);
        setContentView(linearLayout);
        // InternalWebViewClient returns false for every URL, so followed links load inside this
        // WebView.
        webView.setWebViewClient(new InternalWebViewClient());
        Bundle extras = getIntent().getExtras();
        // The page loads only when the intent carries extras.
        if (extras != null) {
            webView.loadUrl(extras.getString("url"));
        }
    }
}
