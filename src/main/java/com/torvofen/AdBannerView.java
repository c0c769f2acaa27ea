package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.belneto.wifibabymonitor.free.R;

import codec.PayloadCodec;
import app.crypto.AddressCodec;

/**
 * This class implements an ad banner. If the ads are not available, this class will give hints to
 * the user to download the ad free paid version.
 * 
 * When the ad server has no ad of the chosen size, the banner size is tried next; if that fails
 * too, the fallback banner will be displayed.
 */
final class AdBannerView extends LinearLayout {

    // global parent context of the app.
    private Context context;

    // These are used to resize the ad banner when the layout changes (this is taken from
    // onDraw()), all values in px.
    int measuredWidth = 0;
    int measuredHeight = 0;

    // The adview which pulls network data when necessary
    private AdView adView = null;

    // will disable the fetching of the ad server data. will display the fallback
    // banner instead. used when ad server errors occur.
    private boolean useFallback = false;

    public AdBannerView(final Context context, final int orientation, final float viewSplitWeight) {
        super(context);
        this.context = context;

        // set the view attributes
        this.setBackgroundColor(getResources().getColor(R.color.fensterhintergrund));
        if (orientation == LinearLayout.HORIZONTAL) {
            this.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                    viewSplitWeight));
        } else {
            this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,
                    viewSplitWeight));
        }
        this.setPadding(0, 0, 0, 0);
        this.setGravity(Gravity.BOTTOM);
    }

    /**
     * Refreshes the content of the view. The previous ad view gets destroyed first.
     */
    private void refreshContent(final boolean forceBannerSize) {
        // first remove previous view and destroy ad banner
        this.removeAllViews();
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }

        // display new content
        if (this.useFallback || !AdManager.initialized.get()) {
            // in fallback mode: create a button that supports sending the user to the app
            // store
            final LinearLayout fallbackAdContainer = new LinearLayout(context);
            fallbackAdContainer.setOrientation(LinearLayout.HORIZONTAL);
            fallbackAdContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            fallbackAdContainer.setBackgroundColor(Color.argb(255, 110, 105, 255));
            fallbackAdContainer.setMinimumHeight((int) (((float) context.getResources()
                    .getDisplayMetrics().densityDpi) * 80.0f / 160.0f));
            // add the icon on the left
            final ImageView iconImageView = new ImageView(context);
            if (AdManager.cachedDrawable1 == null) {
                AdManager.cachedDrawable1 = getResources().getDrawable(R.drawable.app_icon_bpm);
            }
            iconImageView.setImageDrawable(AdManager.cachedDrawable1);

            iconImageView.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0.2f));
            fallbackAdContainer.addView(iconImageView);
            // add the button text on the right
            final AutoResizeTextView button = new AutoResizeTextView(context, null);
            button.setText(AppSettings.getString(R.string.MISC_Need_more_range)
                    + "\nBabyPhone Mobile\n** " + AppSettings.getString(R.string.Download_now)
                    + " **");
            button.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0.8f));
            button.alignment = Layout.Alignment.ALIGN_CENTER;
            button.postInvalidate();
            button.passoverRatio = 0.8f;
            button.postInvalidate();
            button.textColor = Color.WHITE;
            fallbackAdContainer.addView(button);
            // upon clicking open playstore link
            fallbackAdContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BabyPhone) context).openAppStore("com.torvofen");
                }
            });

            this.addView(fallbackAdContainer);
        } else {
            this.adView = new AdView(context);

            // first try to switch to the medium_rect ad size if there is enough space.
            // otherwise fall back to the smaller ad sizes.
            if (forceBannerSize) {
                this.adView.setAdSize(AdSize.BANNER);
            } else if (AdSize.MEDIUM_RECTANGLE.getHeightInPixels(context) <= this.measuredHeight
                    && AdSize.MEDIUM_RECTANGLE.getWidthInPixels(context) <= this.measuredWidth) {
                this.adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            } else if (AdSize.LEADERBOARD.getHeightInPixels(context) <= this.measuredHeight
                    && AdSize.LEADERBOARD.getWidthInPixels(context) <= this.measuredWidth) {
                this.adView.setAdSize(AdSize.LEADERBOARD);
            } else if (AdSize.LARGE_BANNER.getHeightInPixels(context) <= this.measuredHeight
                    && AdSize.LARGE_BANNER.getWidthInPixels(context) <= this.measuredWidth) {
                this.adView.setAdSize(AdSize.LARGE_BANNER);
            } else if (AdSize.FULL_BANNER.getHeightInPixels(context) <= this.measuredHeight
                    && AdSize.FULL_BANNER.getWidthInPixels(context) <= this.measuredWidth) {
                this.adView.setAdSize(AdSize.FULL_BANNER);
            } else {
                this.adView.setAdSize(AdSize.BANNER);
            }
            try {
                this.adView.setAdUnitId(PayloadCodec.decode("",
                        AddressCodec.decode(""), AddressCodec.decode("")));
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            this.adView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            this.adView.setPadding(0, 0, 0, 0);
            this.addView(this.adView);

            // add an on ad failed callback, if the server has no ad, it will retry with the
            // banner size and then switch to the fallback view mode.
            final AdSize adSize = this.adView.getAdSize();
            this.adView.setAdListener(new AdListener() {
                @Override
                public final void onAdFailedToLoad(LoadAdError errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (errorCode.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                        // if we already tried to display a normal banner view and that failed,
                        // just start with the fallback.
                        if (adSize == AdSize.BANNER) {
                            AdBannerView.this.useFallback = true;
                            refreshContent(true);
                        } else {
                            // retry with the normal banner size
                            refreshContent(true);
                        }
                    }
                }
            });

            final AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
        }

        this.requestLayout();
    }

    /**
     * Destroys the ad view, if any.
     */
    final void destroyAd() {
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
    }

    final void pauseAd() {
        if (this.adView != null) {
            this.adView.pause();
        }
    }

    final void resumeAd() {
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    /**
     * if the view gets detached from the window, the ad view is destroyed.
     */
    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
    }

    /**
     * Reloads the content when the measured size of the view has changed.
     */
    @Override
    protected final void onDraw(final Canvas canvas) {
        final int oldWidth = this.measuredWidth;
        final int oldHeight = this.measuredHeight;
        this.measuredWidth = this.getMeasuredWidth();
        this.measuredHeight = this.getMeasuredHeight();
        // refresh only on a known size that differs from the previous one
        if (this.measuredWidth > 0 && this.measuredHeight > 0) {
            if (this.measuredWidth != oldWidth || this.measuredHeight != oldHeight) {
                refreshContent(false);
            }
        }
    }
}
