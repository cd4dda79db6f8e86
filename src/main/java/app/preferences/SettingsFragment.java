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
   * These statics are assigned in u and read by onResume and the listeners, so onResume depends on
   * u having run first.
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
  public static PreferenceScreen rateScreen;
  private FirebaseAnalytics analytics;

  /**
   * Reapplies the dependency between each main checkbox and its sub-options, so they match the
   * saved checked states whenever the screen is shown again.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (cloudsCheckBox.D0()) {
      cloudsSoundCheckBox.k0(true);
    } else {
      cloudsSoundCheckBox.k0(false);
    }
    if (rainCheckBox.D0()) {
      rainSoundCheckBox.k0(true);
    } else {
      rainSoundCheckBox.k0(false);
    }
    if (thunderboltCheckBox.D0()) {
      thunderboltSoundCheckBox.k0(true);
      thunderboltTouchCheckBox.k0(true);
    } else {
      thunderboltSoundCheckBox.k0(false);
      thunderboltTouchCheckBox.k0(false);
    }
    // Passing false makes updateMuteState check all three sound checkboxes instead of taking the
    // value as "sound on".
    updateMuteState(null, false);
    if (snowfallCheckBox.D0()) {
      snowfallIntensityPreference.k0(true);
    } else {
      snowfallIntensityPreference.k0(false);
    }
  }

  @Override
  public void u(Bundle savedInstanceState, String rootKey) {

    p().q(MyApplication.settingsPreferencesName);
    l(R.xml.wallpaper_settings_f);

    sceneryList = (BackgroundListPreference) a("list_scenery");
    moonCheckBox = (CheckBoxPreference) a("checkbox_moon");
    buildingsCheckBox = (CheckBoxPreference) a("checkbox_buildings");
    cloudsCheckBox = (CheckBoxPreference) a("checkbox_clouds");
    cloudsSoundCheckBox = (CheckBoxPreference) a("checkbox_clouds_sound");
    rainCheckBox = (CheckBoxPreference) a("checkbox_rain");
    rainSoundCheckBox = (CheckBoxPreference) a("checkbox_rain_sound");
    thunderboltCheckBox = (CheckBoxPreference) a("checkbox_thunderbolt");
    thunderboltSoundCheckBox = (CheckBoxPreference) a("checkbox_thunderbolt_sound");
    thunderboltTouchCheckBox = (CheckBoxPreference) a("checkbox_thunderbolt_on_touch");
    muteCheckBox = (CheckBoxPreference) a("checkbox_display_mute");
    snowfallCheckBox = (CheckBoxPreference) a("checkbox_snowfall");
    snowfallIntensityPreference = (SnowfallIntensitySeekBarPreference) a("seekbar_snowfall_intensity");
    rateScreen = (PreferenceScreen) a("intent_rate");


    moonCheckBox.k0(true);
    buildingsCheckBox.k0(true);
    cloudsCheckBox.k0(true);
    cloudsSoundCheckBox.k0(true);
    rainCheckBox.k0(true);
    rainSoundCheckBox.k0(true);
    thunderboltCheckBox.k0(true);
    thunderboltSoundCheckBox.k0(true);
    thunderboltTouchCheckBox.k0(true);
    snowfallCheckBox.k0(true);
    snowfallIntensityPreference.k0(true);

    // The cast needs a bitmap resource; a vector drawable would throw ClassCastException. Both
    // sides are scaled to 24dp so the icon is square.
    BitmapDrawable headphoneIcon = (BitmapDrawable) getDrawableCompat(R.drawable.headphone);
    Bitmap vectorBitmap = headphoneIcon.getBitmap();
    Bitmap bitmap = Bitmap.createScaledBitmap(vectorBitmap, AppUtils.dpToPx(24, getActivity()),
            AppUtils.dpToPx(24, getActivity()), true);
    Drawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
    // The same scaled drawable instance is shared by all three sound checkboxes.
    cloudsSoundCheckBox.n0(bitmapDrawable);
    rainSoundCheckBox.n0(bitmapDrawable);
    thunderboltSoundCheckBox.n0(bitmapDrawable);

    BitmapDrawable muteIcon = (BitmapDrawable) getDrawableCompat(R.drawable.not_mute);
    Bitmap bitmapMuteIcon = muteIcon.getBitmap();
    Bitmap bmpScritchedMuteIcon = Bitmap.createScaledBitmap(bitmapMuteIcon, AppUtils.dpToPx(24, getActivity()),
            AppUtils.dpToPx(24, getActivity()), true);
    BitmapDrawable mute_icon_canvas = new BitmapDrawable(getResources(), bmpScritchedMuteIcon);
    muteCheckBox.n0(mute_icon_canvas);

    analytics = FirebaseAnalytics.getInstance(getActivity());

    // Applies the scenery rules: ids 0 and 5 get moonCheckBox.k0(true), every other id gets false.
    // buildingsCheckBox gets k0(true) for every id.
    Preference.c_2 sceneryChanges = new Preference.c_2() {

      @Override
      public boolean a(Preference preference, Object newValue) {
        String stringValue = newValue.toString();
        int id = sceneryList.J0(stringValue);
        sceneryList.u0(sceneryList.K0()[id]);
        if (id == 0 || id == 5) moonCheckBox.k0(true);
        else {
          moonCheckBox.k0(false);
        }
        buildingsCheckBox.k0(true);
        return true;
      }
    };
    // Called once by hand with the current value so the moon and buildings state matches the saved
    // scenery before any change happens.
    sceneryChanges.a(sceneryList, sceneryList.N0());
    sceneryList.r0(sceneryChanges);

    Preference.c_2 clouds = new Preference.c_2() {

      @Override
      public boolean a(Preference preference, Object newValue) {
        boolean cloudsChecked = (Boolean) newValue;
        if (cloudsChecked) cloudsSoundCheckBox.k0(true);
        else cloudsSoundCheckBox.k0(false);
        updateMuteState(null, false);
        return true;
      }
    };
    cloudsCheckBox.r0(clouds);

    Preference.c_2 rainChanges = new Preference.c_2() {

      @Override
      public boolean a(Preference preference, Object newValue) {
        // Turning rain on while snowfall is checked only offers to uncheck snowfall. The rain
        // change is accepted either way, since the listener always returns true.
        boolean value = (Boolean) newValue;
        if (value) {
          rainSoundCheckBox.k0(true);
          if (snowfallCheckBox.D0()) showUncheckDialog(UncheckOption.UNCHECK_SNOWFALL);
        } else rainSoundCheckBox.k0(false);
        updateMuteState(null, false);
        return true;
      }
    };
    rainCheckBox.r0(rainChanges);

    Preference.c_2 thunderboltChanges = new Preference.c_2() {
      @Override
      public boolean a(Preference preference, Object newValue) {
        boolean value = (Boolean) newValue;
        if (value) {
          thunderboltSoundCheckBox.k0(true);
          thunderboltTouchCheckBox.k0(true);
        } else {
          thunderboltSoundCheckBox.k0(false);
          thunderboltTouchCheckBox.k0(false);
        }
        updateMuteState(null, false);

        return true;
      }
    };
    thunderboltCheckBox.r0(thunderboltChanges);

    rateScreen.s0(new Preference.d_2() {
      @Override
      public boolean a(Preference preference) {
        startActivity(preference.n());
        Bundle bundle = new Bundle();
        bundle.putString("tag", "PrefsFragment");
        analytics.a("onClickRate", bundle);
        return true;
      }
    });

    // Turning snowfall on offers to uncheck rain, thunderbolts or both, whichever are checked. The
    // change itself is always accepted, and declining the dialog keeps both options on.
    Preference.c_2 snowfallChanges = new Preference.c_2() {

      @Override
      public boolean a(Preference preference, Object newValue) {
        boolean value = (Boolean) newValue;
        if (value) {
          snowfallIntensityPreference.k0(true);
          if (rainCheckBox.D0() && thunderboltCheckBox.D0()) {
            showUncheckDialog(UncheckOption.UNCHECK_RAIN_AND_THUNDERBOLTS);
            return true;
          } else if (rainCheckBox.D0()) {
            showUncheckDialog(UncheckOption.UNCHECK_RAIN);
          } else if (thunderboltCheckBox.D0()) {
            showUncheckDialog(UncheckOption.UNCHECK_THUMDERBOLTS);
          }
        } else {
          snowfallIntensityPreference.k0(false);
        }
        return true;
      }
    };
    snowfallCheckBox.r0(snowfallChanges);

    // Shared by the three sound checkboxes. It passes the incoming value because the changing
    // checkbox's own D0() may not reflect that value yet.
    Preference.c_2 updateMuteState = new Preference.c_2() {

      @Override
      public boolean a(Preference preference, Object newValue) {
        updateMuteState(preference, newValue);
        return true;
      }
    };
    cloudsSoundCheckBox.r0(updateMuteState);
    rainSoundCheckBox.r0(updateMuteState);
    thunderboltSoundCheckBox.r0(updateMuteState);
  }

  // The mute option is disabled when no sound option is enabled and checked;
  // the preference being changed (if any) counts as about to be unchecked.
  private void updateMuteState(Preference preference, Object newValue) {
    // A true value means a sound option is being turned on, so mute gets k0(true) without checking
    // the others.
    boolean mute = (Boolean) newValue;
    if (!mute) {
      // Each sound option counts as off if it is the preference being changed, or if F() or D0()
      // is false for it. Example: unchecking rain sound while clouds sound is on still leaves mute
      // at k0(true).
      if ((preference != null && preference.equals(cloudsSoundCheckBox) || !cloudsSoundCheckBox.F() || !cloudsSoundCheckBox.D0()) &&
              (preference != null && preference.equals(rainSoundCheckBox) || !rainSoundCheckBox.F() || !rainSoundCheckBox.D0()) &&
              (preference != null && preference.equals(thunderboltSoundCheckBox) || !thunderboltSoundCheckBox.F() || !thunderboltSoundCheckBox.D0())) {
        muteCheckBox.k0(false);
      } else {
        muteCheckBox.k0(true);
      }

    } else {
      muteCheckBox.k0(true);
    }
  }

  /**
   * API 21 and above use the theme-aware overload with no theme. Older versions only have the
   * one-argument form.
   */
  private Drawable getDrawableCompat(int resId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      return getResources().getDrawable(resId, null);
    else return getResources().getDrawable(resId);
  }

  /**
   * Each option sets its own message and a "yes" action. The shared "no" button has no listener,
   * so declining changes no preference.
   */
  private void showUncheckDialog(UncheckOption uncheckOption) {
    androidx.appcompat.app.a_2.a_3 dialog = new androidx.appcompat.app.a_2.a_3(getActivity());
    DialogInterface.OnClickListener onClickListener;

    switch (uncheckOption) {
      case UNCHECK_RAIN_AND_THUNDERBOLTS: {
        dialog = dialog.f(R.string.unckeck_rain_and_thunderbolts);
        onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Unchecking the main boxes also gives k0(false) to their sub-options, then recomputes
            // mute, because rain and thunderbolt sound may have been its only sources.
            rainCheckBox.E0(false);
            rainSoundCheckBox.k0(false);
            thunderboltCheckBox.E0(false);
            thunderboltSoundCheckBox.k0(false);
            thunderboltTouchCheckBox.k0(false);
            updateMuteState(null, false);
          }
        };
        dialog.l(android.R.string.yes, onClickListener);
        break;
      }

      case UNCHECK_RAIN: {
        dialog = dialog.f(R.string.unckeck_rain);
        onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            rainCheckBox.E0(false);
            rainSoundCheckBox.k0(false);
            updateMuteState(null, false);
          }
        };
        dialog.l(android.R.string.yes, onClickListener);
        break;
      }

      case UNCHECK_THUMDERBOLTS: {
        dialog = dialog.f(R.string.unckeck_thunderbolts);
        onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            thunderboltCheckBox.E0(false);
            thunderboltSoundCheckBox.k0(false);
            thunderboltTouchCheckBox.k0(false);
            updateMuteState(null, false);
          }
        };
        dialog.l(android.R.string.yes, onClickListener);
        break;
      }

      case UNCHECK_SNOWFALL: {
        dialog = dialog.f(R.string.unckeck_snowfall);
        onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // No updateMuteState call here: snowfall has no sound checkbox, so the mute state
            // cannot change.
            snowfallCheckBox.E0(false);
            snowfallIntensityPreference.k0(false);
          }
        };
        dialog.l(android.R.string.yes, onClickListener);
        break;
      }
    }
    dialog.i(android.R.string.no, null).r();
  }

  public enum UncheckOption {
    UNCHECK_RAIN, UNCHECK_THUMDERBOLTS, UNCHECK_RAIN_AND_THUNDERBOLTS, UNCHECK_SNOWFALL
  }

}
