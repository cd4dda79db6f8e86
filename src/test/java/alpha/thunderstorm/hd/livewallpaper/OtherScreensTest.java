/*
 * Robolectric tests for the screens outside settings. They cover the more-free-apps list and its
 * banner, and the What's New list when opened with a version extra and when opened from settings.
 * Each test builds its activity through setup, so the activity is resumed before any view is read.
 */
package alpha.thunderstorm.hd.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.thunderstorm.hd.livewallpaper.service.AppUtils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Builds a fresh activity on each call, so the qualifiers set at that moment decide the
     * layout; the banner's first child is the AdView whose minimum height is read.
     */
    private static int bannerHeight() {
        MoreFreeLWPActivity screen = Robolectric.buildActivity(MoreFreeLWPActivity.class).setup().get();
        ViewGroup banner = screen.findViewById(R.id.moreFreeLWPActivityBanner);
        return ((AdView) banner.getChildAt(0)).getMinimumHeight();
    }

    @Test
    public void moreFreeScreenHidesInstalledAppsAndTheUnservedAd() {
        // Ocean is installed so that its button is the one expected to hide.
        PackageInfo ocean = new PackageInfo();
        ocean.packageName = "com.example.livewallpaper.ocean";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ocean);
        MoreFreeLWPActivity screen = Robolectric.buildActivity(MoreFreeLWPActivity.class).setup().get();
        // Idles the main looper so that work posted during setup, such as visibility updates, runs
        // before the buttons are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (InstallButton button : AppUtils.findChildrenOfType((ViewGroup) screen.findViewById(R.id.appsList), InstallButton.class))
            if (button.getVisibility() == View.VISIBLE)
                shown.add((String) button.getTag());
        // Only the two apps that are not installed stay visible, in layout order.
        assertEquals(List.of("com.example.livewallpaper.aurora", "com.example.livewallpaper.forest"), shown);
        // The ad container is INVISIBLE rather than GONE, so it still holds its space.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.linearLayoutNativeAppInstallAd).getVisibility());

        // an installed app with no launcher activity opens its store page
        View row = new View(screen);
        // The view only carries the package name in its tag for openAppIntent.
        row.setTag(ocean.packageName);
        screen.openAppIntent(row);
        assertEquals(Uri.parse("market://details?id=" + ocean.packageName), shadowOf(screen).getNextStartedActivity().getData());

        // Called with a null view.
        screen.onOpenAll(null);
        assertEquals(Uri.parse(screen.getString(R.string.open_all_apps_url)), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void bannerIsAMediumRectangleOnlyOnTallScreens() {
        // 50 is the standard banner height and 250 the medium rectangle's; adding 700dp of height
        // switches from one to the other.
        assertEquals(50, bannerHeight());
        RuntimeEnvironment.setQualifiers("+h700dp");
        assertEquals(250, bannerHeight());
    }

    /**
     * Direct children only, in layout order, so nested views are not counted.
     */
    private static List<View> notes(WhatsNewActivity screen) {
        ViewGroup content = screen.findViewById(R.id.whatsNewContent);
        List<View> children = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++)
            children.add(content.getChildAt(i));
        return children;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void whatsNewListsVersionsNewestFirstWithTheUpdateButtonAfterTheNewest() {
        // Marks 2 as the installed version, which makes newer notes count as updates.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhatsNewActivity.class).putExtra("extraCurrentVersionInt", 2);
        WhatsNewActivity screen = Robolectric.buildActivity(WhatsNewActivity.class, intent).setup().get();
        List<View> rows = notes(screen);
        // In layout order: 2.4's title, the update button and 2.4's summary come first. 2.3's
        // title follows in red, and 2.2's title is not red, with the current-version marker right
        // after it. 2.0 sits at rows 10 and 11.
        assertEquals(13, rows.size());
        assertEquals("V2.4: Sceneries.", text(rows.get(0)));
        assertEquals(R.id.whatsNewUpdateButton, rows.get(1).getId());
        assertEquals("Five more sceneries, downloaded when chosen.", text(rows.get(2)));
        assertEquals(Color.RED, ((TextView) rows.get(3)).getCurrentTextColor());
        assertEquals("V2.2: Sounds.", text(rows.get(5)));
        assertTrue(((TextView) rows.get(5)).getCurrentTextColor() != Color.RED);
        assertEquals(R.id.WhatsNewCurrentVersion, rows.get(6).getId());
        // version 2.0 has no notes: the layout's title and summary stand in
        assertEquals("V2.0: Bug fixes.", text(rows.get(10)));
        assertEquals(screen.getString(R.string.version_summary), text(rows.get(11)));
        // The template view with id versionTitle is no longer found anywhere in the screen after
        // the list is built.
        assertNull(screen.findViewById(R.id.versionTitle));

        // Both click handlers are called with a null view.
        screen.onUpdateClick(null);
        assertEquals(Uri.parse(screen.getString(R.string.rate_url_free)), shadowOf(screen).getNextStartedActivity().getData());
        screen.onClickWhatIsNew(null);
        assertEquals(Uri.parse(screen.getString(R.string.whats_is_new_url)), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void whatsNewFromTheSettingsShowsTheInstalledVersionWithNoUpdate() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.prefFragment)).getPreferenceScreen();
        // The last preference on the settings screen opens What's New, and the intent it starts is
        // replayed into a new activity.
        screen.getPreference(screen.getPreferenceCount() - 1).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, intent).setup().get();
        List<View> rows = notes(whatsNew);
        // Opened from settings, the newest version is the installed one: the current marker
        // follows its title directly, there is no update button and no title is red.
        assertEquals("V2.4: Sceneries.", text(rows.get(0)));
        assertEquals(R.id.WhatsNewCurrentVersion, rows.get(1).getId());
        assertNull(whatsNew.findViewById(R.id.whatsNewUpdateButton));
        assertTrue(((TextView) rows.get(0)).getCurrentTextColor() != Color.RED);
    }
}
