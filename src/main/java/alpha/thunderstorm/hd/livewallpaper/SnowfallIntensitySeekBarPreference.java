/*
 * Preference row whose SeekBar edits a snowfall intensity stored as a float from 0 to 1. Progress
 * runs from 0 to 100. Each bind reads the stored value through RemotePreferences, using the
 * authority and file name from MyApplication. The value is saved only when the user releases the
 * thumb.
 */
package alpha.thunderstorm.hd.livewallpaper;

import alpha.thunderstorm.hd.livewallpaper.service.MyWallpaperService;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.crossbowffs.remotepreferences.RemotePreferences;

public class SnowfallIntensitySeekBarPreference extends Preference {
    /**
     * A static field, replaced on every bind; the release listener reads it at that moment, so it
     * writes through the instance from the latest bind.
     */
    private static SharedPreferences remotePreferences;

    public SnowfallIntensitySeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SnowfallIntensitySeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnowfallIntensitySeekBarPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final View itemView = holder.itemView;

        // The cast requires the preference's context to be an Activity, or it throws
        // ClassCastException.
        remotePreferences = new RemotePreferences(((Activity) getContext()), MyApplication.preferencesAuthority, MyApplication.settingsPreferencesName);
        float actualSnowfallIntensity = remotePreferences.getFloat("seekbar_snowfall_intensity", MyWallpaperService.snowfallIntensityDefault);

        final SeekBar seekbar = itemView.findViewById(R.id.snowfallIntensitySeekBar);
        seekbar.setMax(100);
        // A stored value of 0.357 gives round(35.7) = 36; a missing key uses
        // snowfallIntensityDefault.
        seekbar.setProgress(Math.round(actualSnowfallIntensity * 100));
        seekbar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    // Changes are not saved while dragging; only the final position counts.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        SharedPreferences.Editor editor = remotePreferences.edit();
                        // Progress 42 is stored as 0.42.
                        editor.putFloat("seekbar_snowfall_intensity", seekBar.getProgress() / 100f);
                        // commit writes synchronously, and its boolean result is not checked.
                        editor.commit();
                    }
                });


    }
}
