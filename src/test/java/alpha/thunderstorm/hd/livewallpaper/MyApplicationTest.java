/*
 * Robolectric tests of MyApplication's ad pacing, driven through canShowAd and grantAdCredits, and
 * of the content rating on its ad requests.
 */
package alpha.thunderstorm.hd.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /**
     * Expects skipped refusals followed by one approval; for example, skipped 3 asserts false,
     * false, false, then true.
     */
    private static void assertSkipsThenShows(MyApplication app, int skipped) {
        for (int i = 0; i < skipped; i++)
            assertFalse(app.canShowAd());
        assertTrue(app.canShowAd());
    }

    /**
     * The gaps between shown ads grow 1, 1, 3, 5 as grants add up. After the fourth grant every
     * call is refused until the clock passes 24 hours, and then the pacing starts over with a gap
     * of 1.
     */
    @Test
    public void eachShownAdSkipsMoreCallsUntil24HoursHavePassed() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertSkipsThenShows(app, 1);
        app.grantAdCredits();
        assertSkipsThenShows(app, 1);
        app.grantAdCredits();
        assertSkipsThenShows(app, 3);
        app.grantAdCredits();
        assertSkipsThenShows(app, 5);
        app.grantAdCredits();
        assertFalse(app.canShowAd());
        // 25 hours clears the 24-hour window with an hour to spare.
        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        assertTrue(app.canShowAd());
        app.grantAdCredits();
        assertSkipsThenShows(app, 1);
    }

    @Test
    public void adRequestsArePgRated() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The rating travels in the AdMob adapter's network extras under max_ad_content_rating.
        assertEquals("PG", app.buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("max_ad_content_rating"));
    }
}
