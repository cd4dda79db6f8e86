/*
 * Preference row that shows a native app-install ad inside its own view. Each bind hides the ad
 * container and starts a new AdLoader request. On success the previous NativeAd held in the field
 * is destroyed, the new one is stored, its assets are copied into the row's NativeAdView and the
 * container is shown. On failure the error is logged and the container stays hidden.
 */
package alpha.thunderstorm.hd.livewallpaper;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class OtherLiveWallpapersPreference extends Preference {
    /**
     * The most recently loaded ad, kept so the next successful load can destroy it; only one
     * loaded ad is held at a time.
     */
    private NativeAd nativeAd;

    public OtherLiveWallpapersPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OtherLiveWallpapersPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtherLiveWallpapersPreference(Context context) {
        super(context);
    }

    /**
     * Same asset binding as the activity's version: register the views, fill the icon, headline,
     * call to action and rating, then call setNativeAd last.
     */
    private void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
        // Set the ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));

        if (nativeAd.getIcon() != null)
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getStarRating() == null || nativeAd.getStarRating().floatValue() == 0)
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            // Reached only for a non-zero rating; for example, 3.0 shows three stars.
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finish populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        // super binds the standard preference fields before the ad views are looked up in
        // itemView.
        super.onBindViewHolder(holder);

        final View itemView = holder.itemView;
        // The application context must be a MyApplication for this cast to succeed.
        final MyApplication myApp = (MyApplication) getContext().getApplicationContext();

        // Add Native Ad
        (itemView.findViewById(R.id.linearLayoutNativeAppInstallAd)).setVisibility(View.INVISIBLE);
        // itemView and adView are captured by the listeners, so a result fills the views from the
        // bind that requested it.
        final NativeAdView adView = itemView.findViewById(R.id.adNativeAdView);
        AdLoader.Builder builder = myApp.newAdLoaderBuilder("ca-app-pub-0000000000000000/0000000002");

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                // the ad of an earlier bind is no longer shown
                if (nativeAd != null)
                    nativeAd.destroy();
                // Stored only after the old ad is destroyed, so the field never refers to a
                // destroyed ad.
                nativeAd = ad;
                populateNativeAd(ad, adView);
                (itemView.findViewById(R.id.linearLayoutNativeAppInstallAd)).setVisibility(View.VISIBLE);
            }
        });

        // A failed request keeps the container invisible and logs the error under its own tag.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                super.onAdFailedToLoad(errorCode);
                String error =
                        String.format("fallo la carga, error code: %s", errorCode.toString());
                Log.e("OtherLiveWallpapersPref", error);
                (itemView.findViewById(R.id.linearLayoutNativeAppInstallAd)).setVisibility(View.INVISIBLE);
            }
        }).build();

        // Every call to onBindViewHolder issues a fresh request.
        adLoader.loadAd(myApp.buildAdRequest());

    }
}
