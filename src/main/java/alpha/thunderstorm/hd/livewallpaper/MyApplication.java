package alpha.thunderstorm.hd.livewallpaper;

import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class MyApplication extends Application {
    /**
     * Shared with RemotePreferences in SnowfallIntensitySeekBarPreference; the authority must
     * match the provider serving these preferences.
     */
    public static String settingsPreferencesName = "alpha.thunderstorm.hd.livewallpaper.settings";
    public static String preferencesAuthority = "alpha.thunderstorm.hd.preferences";

    private static final Object lock = new Object();
    /**
     * Starting at 1 means the first canShowAd() after a cold start returns false (unless 24 hours
     * have passed) and the second returns true.
     */
    private int adCredits = 1;      // on cold start do not show ad
    private int adCallCount = 0;    // number of times credits have been granted so far
    private long lastAdTime = 0;    // last time ad was shown

    public AdLoader.Builder newAdLoaderBuilder(String adUnitId) {
        return new AdLoader.Builder(getApplicationContext(), adUnitId);
    }

    /**
     * Builds a new request on each call. The PG max_ad_content_rating extra goes to the AdMob
     * adapter and caps ad content for every request built here.
     */
    public AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "PG");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        return builder.build();
    }

    public void initializeAds() {
        MobileAds.initialize(this);
    }

    // consumes one credit; an ad may be shown when no credits are left
    // or when more than 24 hours have passed since the last ad
    public boolean canShowAd() {
        // uptimeMillis stops in deep sleep and counts from boot, so the 24 hours (86,400,000 ms)
        // measure awake time only. Returning true with no credits leaves adCallCount alone; only
        // the 24-hour path resets the escalation.
        synchronized (lock) {
            if (adCredits <= 0) {
                adCredits = 0;
                return true;
            } else {
                adCredits--;
                if (SystemClock.uptimeMillis() - lastAdTime > 24 * 60 * 60 * 1000) {
                    adCredits = 0;
                    adCallCount = 0;
                    return true;
                } else
                    return false;
            }
        }
    }

    // the more ads have been shown, the more calls are skipped before the next one
    public void grantAdCredits() {
        // Grants after the 1st, 2nd and later calls add 1, 3 and 5 credits, so 1, 3 and then 5
        // canShowAd() calls return false before one returns true.
        synchronized (lock) {
            adCallCount++;
            lastAdTime = SystemClock.uptimeMillis();
            switch (adCallCount) {
                case 1:
                    adCredits = adCredits + 1;
                    break;
                case 2:
                    adCredits = adCredits + 3;
                    break;
                default:
                    adCredits = adCredits + 5;
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the 24-hour window at process start, so the elapsed-time check does not bypass
        // the cold-start credit.
        lastAdTime = SystemClock.uptimeMillis();
    }


}
