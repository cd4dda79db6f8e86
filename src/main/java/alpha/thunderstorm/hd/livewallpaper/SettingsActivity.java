package alpha.thunderstorm.hd.livewallpaper;

import alpha.thunderstorm.hd.livewallpaper.service.AppUtils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.preferences.SettingsFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Hosts SettingsFragment. When launched with the action "ignoreInterstitial" (any case), it calls
 * SettingsFragment.sceneryList.performClick() on every resume.
 */
public class SettingsActivity extends AppCompatActivity {
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean ignoreInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Load the Settings only if this not been recreated
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the fragment itself; replacing it again
            // would create a second instance.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.prefFragment, new SettingsFragment())
                    .commit();
        }

        final Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // ignore show ad in this configuration
        String action = getIntent().getAction();
        // A null action, as in a plain launch, leaves ignoreInterstitial false.
        if (action != null && action.equalsIgnoreCase("ignoreInterstitial")) {
            ignoreInterstitial = true;
        }

    }

    /**
     * Does nothing while SettingsFragment.sceneryList is null.
     */
    private void refreshInterstitialPreference() {
        if (ignoreInterstitial && SettingsFragment.sceneryList != null)
            SettingsFragment.sceneryList.performClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // Runs before super.onResume(), on the first resume too, after onCreate has read the flag.
        refreshInterstitialPreference();
        super.onResume();
    }

    /**
     * The view's tag must be the package name. Installed packages with a launcher activity are
     * launched; others open the other_app_url_by_packageName URL. The event, tagged
     * SettingsActivity, is logged only after startActivity returns.
     */
    public void openAppIntent(View v) {
        String packageName = (String) v.getTag();
        PackageManager manager = SettingsActivity.this.getPackageManager();
        boolean isPackageInstalled = AppUtils.isPackageInstalled(packageName, manager);
        Intent intent = null;
        if (isPackageInstalled) {
            intent = manager.getLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            Uri uri = Uri.parse(SettingsActivity.this.getString(R.string.other_app_url_by_packageName, packageName));
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        SettingsActivity.this.startActivity(intent);

        // log the event
        Bundle bundle = new Bundle();
        bundle.putString("tag", "SettingsActivity");
        bundle.putString("package", packageName);
        bundle.putBoolean("wasInstalled", isPackageInstalled);
        mFirebaseAnalytics.logEvent("onClickApp", bundle);
    }

}
