/*
 * Builds a wallpaper settings screen from an XML resource and keeps dependent options enabled or
 * disabled to match their parent checkboxes. onCreatePreferences loads the preferences into static
 * fields, gives the sound and mute boxes scaled icons, and installs change listeners. onResume
 * then applies the same enable rules again from the current checked states. Checking rain or
 * snowfall while the other side is checked opens a confirmation dialog whose positive button
 * unchecks the conflicting boxes. The mute box's enabled state is recomputed by updateMuteState
 * after each change that can affect a sound option.
 */
package app.preferences;

import alpha.thunderstorm.hd.livewallpaper.BackgroundListPreference;
import alpha.thunderstorm.hd.livewallpaper.MyApplication;
import alpha.thunderstorm.hd.livewallpaper.R;
import alpha.thunderstorm.hd.livewallpaper.SnowfallIntensitySeekBarPreference;
import alpha.thunderstorm.hd.livewallpaper.service.AppUtils;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingsFragment extends BasePreferenceFragment {

  /**
   * These statics are assigned in onCreatePreferences and read by onResume and the listeners, so onResume depends on
   * onCreatePreferences having run first.
   */
  public static BackgroundListPreference sceneryList;
  public static CheckBoxPreference moonCheckBox;
  public static CheckBoxPreference buildingsCheckBox;
  public static CheckBoxPreference cloudsCheckBox;
  public static CheckBoxPreference cloudsSoundCheckBox;
  public static CheckBoxPreference rainCheckBox;
  public static CheckBoxPreference rainSoundCheckBox;
  public static CheckBoxPreference thunderboltCheckBox;
  public static CheckBoxPreference thunderboltSoundCheckBox;
  public static CheckBoxPreference thunderboltTouchCheckBox;
  public static CheckBoxPreference muteCheckBox;
  public static CheckBoxPreference snowfallCheckBox;
  public static SnowfallIntensitySeekBarPreference snowfallIntensityPreference;
  /**
   * Its click listener opens the intent attached to this preference and logs an analytics event.
   */
  public static PreferenceScreen rateScreen;
  /**
   * Set in onCreatePreferences and read only by the rate click listener, so it is null until that
   * method has run.
   */
  private FirebaseAnalytics analytics;

  @Override
  public void onResume() {
    super.onResume();
    if (cloudsCheckBox.isChecked()) {
      cloudsSoundCheckBox.setEnabled(true);
    } else {
      cloudsSoundCheckBox.setEnabled(false);
    }
    if (rainCheckBox.isChecked()) {
      rainSoundCheckBox.setEnabled(true);
    } else {
      rainSoundCheckBox.setEnabled(false);
    }
    if (thunderboltCheckBox.isChecked()) {
      thunderboltSoundCheckBox.setEnabled(true);
      thunderboltTouchCheckBox.setEnabled(true);
    } else {
      thunderboltSoundCheckBox.setEnabled(false);
      thunderboltTouchCheckBox.setEnabled(false);
    }
    // Must run after the sound boxes' enabled states are set above, because updateMuteState reads
    // isEnabled() on each of them; with null and false it always takes the recompute branch.
    updateMuteState(null, false);
    if (snowfallCheckBox.isChecked()) {
      snowfallIntensityPreference.setEnabled(true);
    } else {
      snowfallIntensityPreference.setEnabled(false);
    }
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    // The file name must be set before the XML is inflated so the inflated preferences read and
    // write that named file rather than the default one.
    getPreferenceManager().setSharedPreferencesName(MyApplication.settingsPreferencesName);
    addPreferencesFromResource(R.xml.wallpaper_settings_f);

    // Each key must exist in the XML with a type that matches its field, or findPreference yields
    // null and the calls below fail.
    sceneryList = findPreference("list_scenery");
    moonCheckBox = findPreference("checkbox_moon");
    buildingsCheckBox = findPreference("checkbox_buildings");
    cloudsCheckBox = findPreference("checkbox_clouds");
    cloudsSoundCheckBox = findPreference("checkbox_clouds_sound");
    rainCheckBox = findPreference("checkbox_rain");
    rainSoundCheckBox = findPreference("checkbox_rain_sound");
    thunderboltCheckBox = findPreference("checkbox_thunderbolt");
    thunderboltSoundCheckBox = findPreference("checkbox_thunderbolt_sound");
    thunderboltTouchCheckBox = findPreference("checkbox_thunderbolt_on_touch");
    muteCheckBox = findPreference("checkbox_display_mute");
    snowfallCheckBox = findPreference("checkbox_snowfall");
    snowfallIntensityPreference = findPreference("seekbar_snowfall_intensity");
    rateScreen = findPreference("intent_rate");


    // These defaults are narrowed afterwards: the scenery call below can disable the moon box, and
    // onResume disables sub-options whose parent is unchecked.
    moonCheckBox.setEnabled(true);
    buildingsCheckBox.setEnabled(true);
    cloudsCheckBox.setEnabled(true);
    cloudsSoundCheckBox.setEnabled(true);
    rainCheckBox.setEnabled(true);
    rainSoundCheckBox.setEnabled(true);
    thunderboltCheckBox.setEnabled(true);
    thunderboltSoundCheckBox.setEnabled(true);
    thunderboltTouchCheckBox.setEnabled(true);
    snowfallCheckBox.setEnabled(true);
    snowfallIntensityPreference.setEnabled(true);

    // The cast needs the resource to decode to a bitmap; it is scaled to a 24dp square and the one
    // resulting drawable is shared by all three sound checkboxes.
    BitmapDrawable headphoneIcon = (BitmapDrawable) getDrawableCompat(R.drawable.headphone);
    Bitmap headphoneBitmap = headphoneIcon.getBitmap();
    Bitmap bitmap = Bitmap.createScaledBitmap(headphoneBitmap, AppUtils.dpToPx(24, getActivity()),
            AppUtils.dpToPx(24, getActivity()), true);
    Drawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
    cloudsSoundCheckBox.setIcon(bitmapDrawable);
    rainSoundCheckBox.setIcon(bitmapDrawable);
    thunderboltSoundCheckBox.setIcon(bitmapDrawable);

    // Same 24dp scaling as the headphone icon, applied to the mute box's icon.
    BitmapDrawable muteIcon = (BitmapDrawable) getDrawableCompat(R.drawable.not_mute);
    Bitmap muteBitmap = muteIcon.getBitmap();
    Bitmap scaledMuteBitmap = Bitmap.createScaledBitmap(muteBitmap, AppUtils.dpToPx(24, getActivity()),
            AppUtils.dpToPx(24, getActivity()), true);
    BitmapDrawable muteDrawable = new BitmapDrawable(getResources(), scaledMuteBitmap);
    muteCheckBox.setIcon(muteDrawable);

    analytics = FirebaseAnalytics.getInstance(getActivity());

    // Applies the scenery rules: ids 0 and 5 get moonCheckBox.setEnabled(true), every other id gets false.
    // buildingsCheckBox gets setEnabled(true) for every id.
    Preference.OnPreferenceChangeListener sceneryChanges = new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The summary is the entry at the same index as the value, so a value at index 2 shows
        // entries[2] and leaves the moon box disabled.
        String stringValue = newValue.toString();
        int id = sceneryList.findIndexOfValue(stringValue);
        sceneryList.setSummary(sceneryList.getEntries()[id]);
        if (id == 0 || id == 5) moonCheckBox.setEnabled(true);
        else {
          moonCheckBox.setEnabled(false);
        }
        buildingsCheckBox.setEnabled(true);
        return true;
      }
    };
    // Run once directly with the stored value so the summary and moon state are right before any
    // user change; the listener is attached only afterwards.
    sceneryChanges.onPreferenceChange(sceneryList, sceneryList.getValue());
    sceneryList.setOnPreferenceChangeListener(sceneryChanges);

    Preference.OnPreferenceChangeListener cloudsChanges = new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Checkbox preferences pass a Boolean here, and returning true lets the new value be
        // saved.
        boolean cloudsChecked = (Boolean) newValue;
        if (cloudsChecked) cloudsSoundCheckBox.setEnabled(true);
        else cloudsSoundCheckBox.setEnabled(false);
        // Recomputed after the clouds sound box changes enabled state, since a disabled sound box
        // no longer counts as a sound source.
        updateMuteState(null, false);
        return true;
      }
    };
    cloudsCheckBox.setOnPreferenceChangeListener(cloudsChanges);

    Preference.OnPreferenceChangeListener rainChanges = new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean value = (Boolean) newValue;
        if (value) {
          rainSoundCheckBox.setEnabled(true);
          // Asks to uncheck snowfall, but the rain change is accepted either way because the
          // listener returns true before the user answers.
          if (snowfallCheckBox.isChecked()) showUncheckDialog(UncheckOption.UNCHECK_SNOWFALL);
        } else rainSoundCheckBox.setEnabled(false);
        updateMuteState(null, false);
        return true;
      }
    };
    rainCheckBox.setOnPreferenceChangeListener(rainChanges);

    // Unlike rain, turning thunderbolts on does not check the snowfall box or open a dialog.
    Preference.OnPreferenceChangeListener thunderboltChanges = new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean value = (Boolean) newValue;
        if (value) {
          thunderboltSoundCheckBox.setEnabled(true);
          thunderboltTouchCheckBox.setEnabled(true);
        } else {
          thunderboltSoundCheckBox.setEnabled(false);
          thunderboltTouchCheckBox.setEnabled(false);
        }
        updateMuteState(null, false);

        return true;
      }
    };
    thunderboltCheckBox.setOnPreferenceChangeListener(thunderboltChanges);

    rateScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // The intent comes from the preference's own definition; the event carries a fixed tag
        // naming this fragment.
        startActivity(preference.getIntent());
        Bundle bundle = new Bundle();
        bundle.putString("tag", "PrefsFragment");
        analytics.logEvent("onClickRate", bundle);
        return true;
      }
    });

    Preference.OnPreferenceChangeListener snowfallChanges = new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean value = (Boolean) newValue;
        if (value) {
          snowfallIntensityPreference.setEnabled(true);
          // When both are checked a single dialog covers both, and the early return gives the same
          // result as falling through.
          if (rainCheckBox.isChecked() && thunderboltCheckBox.isChecked()) {
            showUncheckDialog(UncheckOption.UNCHECK_RAIN_AND_THUNDERBOLTS);
            return true;
          } else if (rainCheckBox.isChecked()) {
            showUncheckDialog(UncheckOption.UNCHECK_RAIN);
          } else if (thunderboltCheckBox.isChecked()) {
            showUncheckDialog(UncheckOption.UNCHECK_THUMDERBOLTS);
          }
        } else {
          // Turning snowfall off opens no dialog and leaves rain and thunderbolts as they are.
          snowfallIntensityPreference.setEnabled(false);
        }
        return true;
      }
    };
    snowfallCheckBox.setOnPreferenceChangeListener(snowfallChanges);

    // Shared by the three sound checkboxes. It passes the incoming value because the changing
    // checkbox's own isChecked() may not reflect that value yet.
    Preference.OnPreferenceChangeListener updateMuteState = new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Passes the changing box itself so updateMuteState can treat it as already switched when
        // the new value is false.
        updateMuteState(preference, newValue);
        return true;
      }
    };
    cloudsSoundCheckBox.setOnPreferenceChangeListener(updateMuteState);
    rainSoundCheckBox.setOnPreferenceChangeListener(updateMuteState);
    thunderboltSoundCheckBox.setOnPreferenceChangeListener(updateMuteState);
  }

  // The mute option is disabled when no sound option is enabled and checked;
  // the preference being changed (if any) counts as about to be unchecked.
  private void updateMuteState(Preference preference, Object newValue) {
    // A true value means a sound option is being turned on, so mute gets setEnabled(true) without checking
    // the others.
    boolean soundOn = (Boolean) newValue;
    if (!soundOn) {
      // Each sound option counts as off if it is the preference being changed, or if isEnabled() or isChecked()
      // is false for it. Example: unchecking rain sound while clouds sound is on still leaves mute
      // at setEnabled(true).
      if ((preference != null && preference.equals(cloudsSoundCheckBox) || !cloudsSoundCheckBox.isEnabled() || !cloudsSoundCheckBox.isChecked()) &&
              (preference != null && preference.equals(rainSoundCheckBox) || !rainSoundCheckBox.isEnabled() || !rainSoundCheckBox.isChecked()) &&
              (preference != null && preference.equals(thunderboltSoundCheckBox) || !thunderboltSoundCheckBox.isEnabled() || !thunderboltSoundCheckBox.isChecked())) {
        // Example: clouds sound unchecked, rain sound disabled because rain is off, and
        // thunderbolt sound being unchecked, so all three groups are true and mute is disabled.
        muteCheckBox.setEnabled(false);
      } else {
        muteCheckBox.setEnabled(true);
      }

    } else {
      // Calls with null and false, from onResume, the parent listeners and the dialogs, never
      // reach this branch; only a sound box being checked does.
      muteCheckBox.setEnabled(true);
    }
  }

  private Drawable getDrawableCompat(int resId) {
    // From API 21 the overload taking a theme is used with a null theme; older versions only have
    // the single-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      return getResources().getDrawable(resId, null);
    else return getResources().getDrawable(resId);
  }

  private void showUncheckDialog(UncheckOption uncheckOption) {
    // Each case below sets the message and a positive button for its option; only the negative
    // button is shared.
    androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
    DialogInterface.OnClickListener onClickListener;

    // The switch has one case per enum value, so every option gets a message and a positive
    // action.
    switch (uncheckOption) {
      case UNCHECK_RAIN_AND_THUNDERBOLTS: {
        dialog = dialog.setMessage(R.string.unckeck_rain_and_thunderbolts);
        onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Unchecking the main boxes also gives setEnabled(false) to their sub-options, then recomputes
            // mute, because rain and thunderbolt sound may have been its only sources.
            rainCheckBox.setChecked(false);
            rainSoundCheckBox.setEnabled(false);
            thunderboltCheckBox.setChecked(false);
            thunderboltSoundCheckBox.setEnabled(false);
            thunderboltTouchCheckBox.setEnabled(false);
            updateMuteState(null, false);
          }
        };
        dialog.setPositiveButton(android.R.string.yes, onClickListener);
        break;
      }

      case UNCHECK_RAIN: {
        dialog = dialog.setMessage(R.string.unckeck_rain);
        onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // setChecked changes the value without calling the change listeners above, so the
            // sound box is disabled and mute recomputed by hand here.
            rainCheckBox.setChecked(false);
            rainSoundCheckBox.setEnabled(false);
            updateMuteState(null, false);
          }
        };
        dialog.setPositiveButton(android.R.string.yes, onClickListener);
        break;
      }

      case UNCHECK_THUMDERBOLTS: {
        dialog = dialog.setMessage(R.string.unckeck_thunderbolts);
        onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            thunderboltCheckBox.setChecked(false);
            thunderboltSoundCheckBox.setEnabled(false);
            thunderboltTouchCheckBox.setEnabled(false);
            updateMuteState(null, false);
          }
        };
        dialog.setPositiveButton(android.R.string.yes, onClickListener);
        break;
      }

      case UNCHECK_SNOWFALL: {
        dialog = dialog.setMessage(R.string.unckeck_snowfall);
        onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Snowfall has no sound option, so mute does not need to be recomputed here.
            snowfallCheckBox.setChecked(false);
            snowfallIntensityPreference.setEnabled(false);
          }
        };
        dialog.setPositiveButton(android.R.string.yes, onClickListener);
        break;
      }
    }
    // The negative button has no listener and only closes the dialog, so both conflicting boxes
    // then stay checked.
    dialog.setNegativeButton(android.R.string.no, null).show();
  }

  /**
   * Each value selects one dialog message and the set of boxes its positive button unchecks.
   */
  public enum UncheckOption {
    UNCHECK_RAIN, UNCHECK_THUMDERBOLTS, UNCHECK_RAIN_AND_THUNDERBOLTS, UNCHECK_SNOWFALL
  }

}
