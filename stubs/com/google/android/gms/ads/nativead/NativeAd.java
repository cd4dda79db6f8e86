package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Google Mobile Ads native ad. No ad is ever served here.
 */
public abstract class NativeAd {
    public abstract Image getIcon();

    public abstract CharSequence getHeadline();

    public abstract CharSequence getCallToAction();

    public abstract Double getStarRating();

    public void destroy() {
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
