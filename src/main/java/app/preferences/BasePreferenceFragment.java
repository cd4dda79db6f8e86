package app.preferences;

import alpha.thunderstorm.hd.livewallpaper.BackgroundListDialogFragment;
import alpha.thunderstorm.hd.livewallpaper.BackgroundListPreference;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

  // Shows the custom dialog for background lists, falls back to the default dialog otherwise
  @Override
  public void onDisplayPreferenceDialog(Preference preference) {

    BackgroundListDialogFragment dialogFragment = null;
    // dialogFragment stays null for every other preference type, which sends it to
    // super.onDisplayPreferenceDialog instead. The target fragment lets the dialog call back into
    // this fragment.
    if (preference instanceof BackgroundListPreference) {
      dialogFragment = BackgroundListDialogFragment.newInstance(preference.getKey());
    }
    if (dialogFragment != null) {
      dialogFragment.setTargetFragment(this, 0);
      dialogFragment.show(getParentFragmentManager(), "alpha.aquarium.hd.livewallpaper.fragments.CustomXPreferenceFragment");
    } else {
      super.onDisplayPreferenceDialog(preference);
    }
  }
}
