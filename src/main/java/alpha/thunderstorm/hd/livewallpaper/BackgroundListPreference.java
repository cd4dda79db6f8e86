package alpha.thunderstorm.hd.livewallpaper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * The scenery list. BasePreferenceFragment shows it in a BackgroundListDialogFragment, which
 * downloads a scenery that is not stored yet before selecting it.
 */
public class BackgroundListPreference extends ListPreference {
    public BackgroundListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
