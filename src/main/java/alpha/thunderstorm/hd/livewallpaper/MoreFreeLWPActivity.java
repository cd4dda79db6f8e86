/*
 * Shows a list of other apps as InstallButtons, a banner ad sized to the screen height and a
 * native app-install ad. onCreate builds both ads: the native ad's container stays hidden until
 * its loader reports success, and it is hidden again on failure. Each onResume rechecks every
 * InstallButton under appsLayout, so a package installed or removed while the user was away is
 * reflected on return. The click handlers onOpenAll and openAppIntent start a view or launch
 * intent and then log a Firebase event. The AdView created in onCreate is released in onDestroy.
 */
package alpha.thunderstorm.hd.livewallpaper;

import alpha.thunderstorm.hd.livewallpaper.service.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.styleable.AppSettings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MoreFreeLWPActivity extends AppCompatActivity {

    /**
     * Read by onOpenAll to choose its URL, so it must be set in onCreate before any click arrives.
     */
    private AppSettings remoteConfig;
    /**
     * Container that onResume searches for InstallButton children.
     */
    private LinearLayout appsLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept as a field so onDestroy can destroy the same AdView that onCreate added to the banner
     * layout.
     */
    private AdView mAdView;

    /**
     * Registers the asset views by id, copies the icon, headline, call to action and star rating
     * into them, and only then hands the ad to the view with setNativeAd.
     */
    private void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
        // Set the ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));

        // The icon is optional; when it is absent the ImageView keeps whatever image the layout
        // gave it.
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
            // Only a non-zero rating reaches this branch, because a rating of 0 counts as absent
            // above; for example, 4.5 shows four and a half stars.
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finish populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those calls return
        // null.
        setContentView(R.layout.more_free_live_wallpapers);

        remoteConfig = AppSettings.getInstance(getApplicationContext());

        appsLayout = findViewById(R.id.appsList);

        final Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The cast requires the app's Application class to be MyApplication, which supplies the ad
        // request and the loader builder.
        final MyApplication myApp = (MyApplication) getApplication();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Add Ad
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Real metrics give the full physical height, including system bars.
        display.getRealMetrics(outMetrics);

        AdSize adSize;
        // If convertPixelsToDp returns 800, half is 400, which is at least 300, so a
        // MEDIUM_RECTANGLE is used; a result of 400 halves to 200 and gets a BANNER.
        if (AppUtils.convertPixelsToDp(outMetrics.heightPixels, this) / 2 >= 300)
            adSize = AdSize.MEDIUM_RECTANGLE;
        else
            adSize = AdSize.BANNER;

        // The banner is built in code so that its size can follow the screen check above.
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
        mAdView.setAdSize(adSize);
        final LinearLayout bannerLayout = findViewById(R.id.moreFreeLWPActivityBanner);
        bannerLayout.addView(mAdView);
        mAdView.loadAd(myApp.buildAdRequest());
        // The minimum height reserves the ad's height in pixels, so the slot keeps its size while
        // the ad loads.
        mAdView.setMinimumHeight(adSize.getHeightInPixels(this));

        // Add Native Ad
        (findViewById(R.id.linearLayoutNativeAppInstallAd)).setVisibility(View.INVISIBLE);
        // INVISIBLE rather than GONE keeps the native ad's space in the layout while it is hidden.
        final NativeAdView adView = findViewById(R.id.adNativeAdView);
        AdLoader.Builder builder = myApp.newAdLoaderBuilder("ca-app-pub-0000000000000000/0000000002");

        // Runs when an ad arrives: fills the views first, then reveals the container.
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                populateNativeAd(ad, adView);
                (findViewById(R.id.linearLayoutNativeAppInstallAd)).setVisibility(View.VISIBLE);
            }
        });

        // On failure the error is logged and the container stays hidden.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                super.onAdFailedToLoad(errorCode);
                String error =
                        String.format("fallo la carga, error code: %s", errorCode.toString());
                Log.e("MoreFreeLWPActivity", error);
                (findViewById(R.id.linearLayoutNativeAppInstallAd)).setVisibility(View.INVISIBLE);
            }
        }).build();

        // The request starts only after both listeners are attached by build().
        adLoader.loadAd(myApp.buildAdRequest());

    }

    /**
     * A remote setting equal to "1" (in any case) selects alternativeUrlOpenAllApps, which falls
     * back to the resource URL. Any other value, including the default "0", uses open_all_apps_url
     * directly.
     */
    public void onOpenAll(View v) {

        // get url to open all apps
        String openAllUrl = !remoteConfig.getSetting("enableAlternativeUrlOpenAllApps", "0").equalsIgnoreCase("1") ? getString(R.string.open_all_apps_url) :
                remoteConfig.getSetting("alternativeUrlOpenAllApps", getString(R.string.open_all_apps_url));

        Intent intent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(openAllUrl));
        // If no app can handle the URL, startActivity throws ActivityNotFoundException and the
        // event below is not logged.
        startActivity(intent);

        // log the event
        Bundle bundle = new Bundle();
        bundle.putString("tag", "MoreFreeLWPActivity");
        mFirebaseAnalytics.logEvent("onOpenAll", bundle);
    }

    @Override
    protected void onDestroy() {
        // Destroying the banner before super releases its resources while the activity is still
        // valid.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishes rather than navigating to a parent, so the user returns to whatever screen
            // opened this one.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Sets the current screen name, which specifies the current visual context in your app.
        mFirebaseAnalytics.setCurrentScreen(this, "MoreFreeLWPActivity", null);

        // For each InstallButton that findChildrenOfType returns, the installed state is refreshed
        // before visibility is updated.
        for (InstallButton appButton : AppUtils.findChildrenOfType(appsLayout, InstallButton.class)) {
            appButton.refreshInstalledState();
            appButton.updateVisibility();
        }
    }

    /**
     * The clicked view's tag must hold the target package name. An installed package with a
     * launcher activity is launched directly. Otherwise the name fills the single format argument
     * of other_app_url_by_packageName, and that URL is viewed.
     */
    public void openAppIntent(View v) {
        // The tag must be a String, or the cast throws ClassCastException.
        String packageName = (String) v.getTag();
        PackageManager manager = getPackageManager();
        boolean isPackageInstalled = AppUtils.isPackageInstalled(packageName, manager);
        Intent intent = null;
        if (isPackageInstalled) {
            // This returns null for a package that has no launcher activity.
            intent = manager.getLaunchIntentForPackage(packageName);
        }
        // Covers both a package that is not installed and an installed one that has no launch
        // intent.
        if (intent == null) {
            Uri uri = Uri.parse(getString(R.string.other_app_url_by_packageName, packageName));
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        startActivity(intent);

        // log the event
        Bundle bundle = new Bundle();
        bundle.putString("tag", "MoreFreeLWPActivity");
        bundle.putString("package", packageName);
        // wasInstalled records the state checked before launching.
        bundle.putBoolean("wasInstalled", isPackageInstalled);
        mFirebaseAnalytics.logEvent("onClickApp", bundle);
    }
}
