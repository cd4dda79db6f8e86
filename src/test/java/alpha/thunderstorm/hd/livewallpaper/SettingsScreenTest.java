/*
 * Robolectric tests that click SettingsActivity's preferences through SettingsFragment's static
 * fields and check enablement, stored values and follow-up dialogs. They also cover the scenery
 * download from a LocalServer, the snowfall seek bar, and the intents for other apps and rating.
 * setUp builds a new activity before each test, so the static fields refer to that test's
 * preferences; click and answer idle the main looper after each action so posted work runs before
 * the asserts.
 */
package alpha.thunderstorm.hd.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.preferences.SettingsFragment;
import app.styleable.BackgroundDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private SettingsActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The same preferences file that the asserted keys, such as checkbox_clouds and
        // list_scenery, are stored in.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.settingsPreferencesName, Context.MODE_PRIVATE);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * The click runs first, and the idle then delivers anything it posted, such as a confirmation
     * dialog.
     */
    private static void click(Preference preference) {
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that the latest dialog asks this, then answers it with that button. */
    private static void answer(int message, int button) {
        // The cast fails the test if the latest dialog is not an androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceFragmentCompat fragment() {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.prefFragment);
    }

    /**
     * Has no loop bound: getPreference past the last row throws, so a missing type fails the test
     * rather than looping forever.
     */
    private Preference row(Class<?> type) {
        for (int i = 0; ; i++)
            if (type.isInstance(fragment().getPreferenceScreen().getPreference(i)))
                return fragment().getPreferenceScreen().getPreference(i);
    }

    @Test
    public void subOptionsFollowTheirMainBox() {
        // Clouds starts on, so the first click turns it off, stores false and disables its sound
        // box.
        assertTrue(SettingsFragment.cloudsSoundCheckBox.isEnabled());
        click(SettingsFragment.cloudsCheckBox);
        assertFalse(prefs.getBoolean("checkbox_clouds", true));
        assertFalse(SettingsFragment.cloudsSoundCheckBox.isEnabled());
        // Thunderbolt also starts on; turning it off and on again disables and then re-enables
        // both of its sub-options.
        click(SettingsFragment.thunderboltCheckBox);
        assertFalse(SettingsFragment.thunderboltSoundCheckBox.isEnabled());
        assertFalse(SettingsFragment.thunderboltTouchCheckBox.isEnabled());
        click(SettingsFragment.thunderboltCheckBox);
        assertTrue(SettingsFragment.thunderboltSoundCheckBox.isEnabled());
        assertTrue(SettingsFragment.thunderboltTouchCheckBox.isEnabled());
        // Snowfall starts off, so its intensity stays disabled.
        assertFalse(SettingsFragment.snowfallIntensityPreference.isEnabled());
    }

    @Test
    public void muteOptionIsEnabledWhileASoundOptionIsOn() {
        // No sound option is on at start. Rain sound enables mute; with clouds sound on, turning
        // rain sound off keeps it enabled; turning clouds sound off then disables it.
        assertFalse(SettingsFragment.muteCheckBox.isEnabled());
        click(SettingsFragment.rainSoundCheckBox);
        assertTrue(SettingsFragment.muteCheckBox.isEnabled());
        click(SettingsFragment.cloudsSoundCheckBox);
        click(SettingsFragment.rainSoundCheckBox);
        assertTrue(SettingsFragment.muteCheckBox.isEnabled());
        click(SettingsFragment.cloudsSoundCheckBox);
        assertFalse(SettingsFragment.muteCheckBox.isEnabled());
        // a sound option counts only while its main box is on
        click(SettingsFragment.thunderboltSoundCheckBox);
        assertTrue(SettingsFragment.muteCheckBox.isEnabled());
        // Thunderbolt's sound box stays checked, yet mute becomes disabled once thunderbolt is
        // off.
        click(SettingsFragment.thunderboltCheckBox);
        assertFalse(SettingsFragment.muteCheckBox.isEnabled());
    }

    @Test
    public void snowfallAndRainOfferToUncheckEachOther() {
        // With rain and thunderbolts on, checking snowfall asks to uncheck both, and Yes also
        // disables their sub-options while enabling the intensity.
        click(SettingsFragment.snowfallCheckBox);
        answer(R.string.unckeck_rain_and_thunderbolts, DialogInterface.BUTTON_POSITIVE);
        assertFalse(SettingsFragment.rainCheckBox.isChecked());
        assertFalse(SettingsFragment.thunderboltCheckBox.isChecked());
        assertFalse(SettingsFragment.rainSoundCheckBox.isEnabled());
        assertFalse(SettingsFragment.thunderboltTouchCheckBox.isEnabled());
        assertTrue(SettingsFragment.snowfallIntensityPreference.isEnabled());

        click(SettingsFragment.thunderboltCheckBox);
        click(SettingsFragment.rainCheckBox);
        // No keeps both snowfall and rain checked.
        answer(R.string.unckeck_snowfall, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(SettingsFragment.snowfallCheckBox.isChecked());
        assertTrue(SettingsFragment.rainCheckBox.isChecked());

        // This leaves only thunderbolts on, so checking snowfall asks about thunderbolts alone.
        click(SettingsFragment.snowfallCheckBox);
        click(SettingsFragment.rainCheckBox);
        click(SettingsFragment.snowfallCheckBox);
        answer(R.string.unckeck_thunderbolts, DialogInterface.BUTTON_POSITIVE);
        assertFalse(SettingsFragment.thunderboltCheckBox.isChecked());

        click(SettingsFragment.rainCheckBox);
        answer(R.string.unckeck_snowfall, DialogInterface.BUTTON_POSITIVE);
        assertFalse(SettingsFragment.snowfallCheckBox.isChecked());
        assertFalse(SettingsFragment.snowfallIntensityPreference.isEnabled());
        // Rain is now the only option that conflicts with snowfall, so the question names rain
        // alone.
        click(SettingsFragment.snowfallCheckBox);
        answer(R.string.unckeck_rain, DialogInterface.BUTTON_POSITIVE);
        assertFalse(SettingsFragment.rainCheckBox.isChecked());
    }

    @Test
    public void sceneryShowsItsNameAndOnlySceneries0And5AllowTheMoon() {
        // "Night storm" is the summary at start.
        assertEquals("Night storm", SettingsFragment.sceneryList.getSummary().toString());
        // The listener returns true, and the summary changes to the new entry's name even though
        // the test never calls setValue.
        assertTrue(SettingsFragment.sceneryList.callChangeListener("3"));
        assertEquals("Dark storm", SettingsFragment.sceneryList.getSummary().toString());
        assertFalse(SettingsFragment.moonCheckBox.isEnabled());
        SettingsFragment.sceneryList.callChangeListener("5");
        assertTrue(SettingsFragment.moonCheckBox.isEnabled());
    }

    /**
     * Builds the row's view from the adapter and clicks it, which fires the dialog's single-choice
     * listener with that index; the idle runs whatever the listener posted.
     */
    private static void choose(int index) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sceneryChooserDownloadsAMissingSceneryThenSelectsIt() throws Exception {
        // BackgroundDownloader keeps these in static fields, so they outlive a single test; the
        // download here starts with both set to null.
        BackgroundDownloader.notificationManager = null;
        BackgroundDownloader.completeBuilder = null;
        // A 30 by 40 PNG serves as the scenery file.
        Bitmap scenery = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        scenery.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (LocalServer server = new LocalServer()) {
            // This is the only path that answers 200, so the download must request exactly this
            // path for scenery 4.
            server.files.put("/backgrounds/4.png", png.toByteArray());
            click(SettingsFragment.sceneryList);
            choose(4);
            // The dialog is already closed while the download is still running.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // The download runs on its own thread. The loop waits up to 500 rounds of 10 ms, about
            // 5 seconds, and idles the main looper each round so the handler's message 0 can set
            // the value.
            for (int tries = 0; !"4".equals(SettingsFragment.sceneryList.getValue()) && tries < 500; tries++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals("4", prefs.getString("list_scenery", null));
        assertEquals("Black storm", SettingsFragment.sceneryList.getSummary().toString());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification under id 1000 reports the finished download with a count of 1.
        Notification done = shadowOf(manager).getNotification(1000);
        assertEquals("Scenery downloaded (1)", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent reopens SettingsActivity, and the reopened screen
        // shows the scenery dialog again.
        Intent reopen = shadowOf(done.contentIntent).getSavedIntent();
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class, reopen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // a stored scenery is selected at once
        choose(0);
        // No waiting is needed, because the value is set within the click itself.
        assertEquals("0", SettingsFragment.sceneryList.getValue());
        assertFalse(reopened.isFinishing());
    }

    @Test
    public void snowfallIntensitySeekBarStoresAValueFrom0To1() {
        // 0.355 shows as progress 36, so the bar runs from 0 to 100 and 35.5 rounds up.
        prefs.edit().putFloat("seekbar_snowfall_intensity", 0.355f).commit();
        // Scrolling makes the list bind the row, so its SeekBar view exists to be found.
        fragment().scrollToPreference("seekbar_snowfall_intensity");
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar seekBar = activity.findViewById(R.id.snowfallIntensitySeekBar);
        assertEquals(36, seekBar.getProgress());
        // setProgress alone does not store anything; the stop-tracking callback saves 72 / 100 =
        // 0.72.
        seekBar.setProgress(72);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(0.72f, prefs.getFloat("seekbar_snowfall_intensity", 0), 0.0001f);
    }

    @Test
    public void otherAppsOpenWhenInstalledOrElseTheirStorePage() {
        View button = new View(activity);
        button.setTag("com.example.livewallpaper.ocean");
        activity.openAppIntent(button);
        // Ocean is not installed yet, so a view intent for its store page is started.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.livewallpaper.ocean"), opened.getData());

        PackageInfo ocean = new PackageInfo();
        ocean.packageName = "com.example.livewallpaper.ocean";
        shadowOf(activity.getPackageManager()).installPackage(ocean);
        // installed with no launcher activity, as many live wallpapers are
        activity.openAppIntent(button);
        assertEquals(opened.getData(), shadowOf(activity).getNextStartedActivity().getData());
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = ocean.packageName;
        launcher.activityInfo.name = "Main";
        // Robolectric answers this launcher query only for an intent with action MAIN, category
        // LAUNCHER and this package, and after that the app itself is started.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ocean.packageName), launcher);
        activity.openAppIntent(button);
        assertEquals(ocean.packageName, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // The other-wallpapers row opens MoreFreeLWPActivity.
        click(row(OtherLiveWallpapersPreference.class));
        assertEquals(MoreFreeLWPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The rate row opens the free version's rating link.
        click(SettingsFragment.rateScreen);
        assertEquals(Uri.parse(activity.getString(R.string.rate_url_free)), shadowOf(activity).getNextStartedActivity().getData());
    }
}
