/*
 * Shows a banner ad and a release-notes list built at run time. onCreate takes the current and
 * latest version numbers from the intent extras and combines them with UpdateChecker's latest
 * version to choose a range. It walks that range from newest to oldest, cloning the style of the
 * layout's template title and summary for each version. The update button and the current-version
 * label are moved to their proper places in that list. Titles newer than the version the caller
 * knew of are shown in red, and the templates are removed once copies exist. The click handlers
 * open URLs and log Firebase events.
 */
package alpha.thunderstorm.hd.livewallpaper;

import alpha.thunderstorm.hd.livewallpaper.service.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.styleable.AppSettings;
import app.styleable.UpdateChecker;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.regex.PatternSyntaxException;

public class WhatsNewActivity extends AppCompatActivity {

    /**
     * Read by onClickWhatIsNew to choose between the resource URL and the remote alternative.
     */
    private AppSettings remoteConfig;
    /**
     * Supplies the latest version number and the per-version texts under the keys "2.N_tit" and
     * "2.N_sum".
     */
    private UpdateChecker releaseNotes;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * setTextAppearance(int) exists from API 23; older devices need the overload that takes a
     * Context.
     */
    private void setTextAppearanceCompat(TextView textView, int style) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(style);
        } else {
            textView.setTextAppearance(this, style);
        }
    }

    /**
     * A remote "enableAlternativeUrlWhatsNew" equal to "1" (in any case) selects
     * alternativeUrlWhatsNew, which falls back to whats_is_new_url; any other value uses the
     * resource URL.
     */
    public void onClickWhatIsNew(View v) {
        // get url to open what's new
        final String whatsNewUrl = !remoteConfig.getSetting("enableAlternativeUrlWhatsNew", "0").equalsIgnoreCase("1") ? getString(R.string.whats_is_new_url) :
                remoteConfig.getSetting("alternativeUrlWhatsNew", getString(R.string.whats_is_new_url));

        Intent intent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(whatsNewUrl));
        // Throws ActivityNotFoundException if nothing handles the URL, and the event below is then
        // not logged.
        startActivity(intent);

        // log the event
        Bundle bundle = new Bundle();
        bundle.putString("tag", "WhatsNewActivity");
        mFirebaseAnalytics.logEvent("onClickWhatIsNew", bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whats_new);

        remoteConfig = AppSettings.getInstance(getApplicationContext());
        releaseNotes = UpdateChecker.getInstance(getApplicationContext());

        final Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final MyApplication myApp = (MyApplication) getApplication();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Add banner Ad
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);

        AdSize adSize;
        // Same size rule as the other banner: if half the converted height is at least 300, a
        // MEDIUM_RECTANGLE is used, otherwise a BANNER.
        if (AppUtils.convertPixelsToDp(outMetrics.heightPixels, this) / 2 >= 300)
            adSize = AdSize.MEDIUM_RECTANGLE;
        else
            adSize = AdSize.BANNER;

        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000003");
        adView.setAdSize(adSize);
        final LinearLayout bannerLayout = findViewById(R.id.whatsNewActivityBanner);
        bannerLayout.addView(adView);
        adView.loadAd(myApp.buildAdRequest());
        // Reserves the ad's height in pixels while it loads.
        adView.setMinimumHeight(adSize.getHeightInPixels(this));

        // set the condensed version notes
        int actualVersion = 0;
        int newVersion = 0;
        // Without extras both numbers stay 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 for a missing key.
            actualVersion = bundle.getInt("extraCurrentVersionInt");
            newVersion = bundle.getInt("extraLastVersionInt");
        }
        // The newest version to list, never below the installed one.
        int lastVersion = Math.max(actualVersion, releaseNotes.getLatestVersion());
        // Shows at most four versions below the current one: 7 gives 3, 2 gives 0, and 0 gives 0.
        int firstVersion = actualVersion > 0 ? actualVersion - Math.min(4, actualVersion) : 0;
        // Counts the versions newer than anything the caller knew of. With current 7, extra 8 and
        // latest 10: lastVersion is 10 and the count is 2. If the extra exceeds lastVersion, the
        // count is negative and no title turns red.
        int amountNewVersion = lastVersion - Math.max(newVersion, actualVersion);

        // gather UI components
        final String DEFAULT_VERSION_TITLE = "Bug fixed.";
        TextView idVersionTitle = findViewById(R.id.versionTitle);
        String versionTitle = DEFAULT_VERSION_TITLE;
        try {
            // Takes the text between the first and second ": " of the layout title, so "V2.0: Bug
            // fixes" gives "Bug fixes"; it is used when a version has no title string.
            versionTitle = idVersionTitle.getText().toString().split(": ")[1];
        } catch (NullPointerException | PatternSyntaxException ex) {
        }
        TextView idVersionSummary = findViewById(R.id.versionSummary);
        final TextView idCurrentVersion = findViewById(R.id.WhatsNewCurrentVersion);
        final Button idUpdateButton = findViewById(R.id.whatsNewUpdateButton);

        // update notes
        ViewGroup linearLayout = findViewById(R.id.whatsNewContent);
        // Both views are taken out so the loop can put them back beside the right version.
        linearLayout.removeView(idCurrentVersion);
        linearLayout.removeView(idUpdateButton);

        boolean firstVersionCopied = false;
        // New entries go in front of the last remaining child.
        int insertPosition = linearLayout.getChildCount() - 1;
        // Goes newest first. For non-negative versions the range always includes actualVersion, so
        // the current-version label is always put back.
        for (int i = lastVersion; i >= firstVersion; --i) {
            TextView titleNewComponent = new TextView(getApplicationContext());
            setTextAppearanceCompat(titleNewComponent, android.R.style.TextAppearance_Medium);
            titleNewComponent.setTypeface(idVersionTitle.getTypeface());
            titleNewComponent.setLayoutParams(idVersionTitle.getLayoutParams());
            // For i = 9 this looks up "2.9_tit" and shows "V2.9: " followed by that title, or by
            // versionTitle if it is missing.
            titleNewComponent.setText(String.format(Locale.ENGLISH, "V2.%d: %s", i, releaseNotes.getString(String.format(Locale.ENGLISH, "2.%d_tit", i), versionTitle)));
            // Continuing the example, the threshold is 10 - 2 = 8, so versions 10 and 9 are red.
            if (i > lastVersion - amountNewVersion)
                titleNewComponent.setTextColor(Color.RED);
            else
                titleNewComponent.setTextColor(idVersionTitle.getTextColors());
            titleNewComponent.setPadding(idVersionTitle.getPaddingLeft(), idVersionTitle.getPaddingTop(), idVersionTitle.getPaddingRight(), idVersionTitle.getPaddingBottom());
            linearLayout.addView(titleNewComponent, insertPosition++);

            // The update button follows the newest title only when that version is not the
            // installed one; otherwise the current-version label is placed under the installed
            // version's title.
            if (i == lastVersion && i != actualVersion) {
                linearLayout.addView(idUpdateButton, insertPosition++);
            } else if (i == actualVersion) {
                linearLayout.addView(idCurrentVersion, insertPosition++);
            }

            TextView summaryNewComponent = new TextView(getApplicationContext());
            setTextAppearanceCompat(summaryNewComponent, android.R.style.TextAppearance_Small);
            summaryNewComponent.setTypeface(idVersionSummary.getTypeface());
            summaryNewComponent.setLayoutParams(idVersionSummary.getLayoutParams());
            // A missing "2.N_sum" falls back to the template summary's own text.
            summaryNewComponent.setText(releaseNotes.getString(String.format(Locale.ENGLISH, "2.%d_sum", i),  idVersionSummary.getText().toString()));
            summaryNewComponent.setTextColor(idVersionSummary.getTextColors());
            summaryNewComponent.setPadding(idVersionSummary.getPaddingLeft(), idVersionSummary.getPaddingTop(), idVersionSummary.getPaddingRight(), idVersionSummary.getPaddingBottom());
            linearLayout.addView(summaryNewComponent, insertPosition++);

            firstVersionCopied = true;
        }

        // remove default title and summary once release notes have been added
        if (firstVersionCopied) {
            // The templates are removed only after their typeface, layout params and padding have
            // been copied.
            linearLayout.removeView(idVersionTitle);
            linearLayout.removeView(idVersionSummary);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes the screen and returns to whichever screen opened it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // Sets the current screen name, which specifies the current visual context in your app.
        mFirebaseAnalytics.setCurrentScreen(this, "WhatsNewActivity", null);
        super.onResume();
    }

    public void onUpdateClick(View v) {
        // The update button opens rate_url_free.
        Uri uri = Uri.parse(getString(R.string.rate_url_free));

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

        // log the event
        Bundle bundle = new Bundle();
        bundle.putString("tag", "WhatsNewActivity");
        mFirebaseAnalytics.logEvent("onClickUpdate", bundle);
    }

}
