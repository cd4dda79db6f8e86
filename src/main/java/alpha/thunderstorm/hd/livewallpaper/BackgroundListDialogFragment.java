/*
 * Builds the scenery chooser's dialog, where each row's value is a scenery id that a pick checks
 * against BackgroundStore. A stored id goes straight to select, which asks the preference's change
 * listener and only then sets the value. A missing id is handed to a BackgroundDownloader on a new
 * thread, and its messages reach a main-looper Handler that selects the value on 0 or shows a
 * toast on 1. The dialog is dismissed on every pick, before any download ends, so the value is
 * never set by closing the dialog.
 */
package alpha.thunderstorm.hd.livewallpaper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.styleable.BackgroundDownloader;
import app.styleable.BackgroundStore;

/**
 * The dialog of BackgroundListPreference. A stored scenery is selected at once; any other is
 * downloaded first on a new thread, and selected when the download is done.
 */
public class BackgroundListDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Stores the key under ARG_KEY, where PreferenceDialogFragmentCompat reads it back to find the
     * preference it edits.
     */
    public static BackgroundListDialogFragment newInstance(String key) {
        BackgroundListDialogFragment fragment = new BackgroundListDialogFragment();
        Bundle arguments = new Bundle(1);
        arguments.putString(ARG_KEY, key);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final BackgroundListPreference preference = (BackgroundListPreference) getPreference();
        // The application context is used because the handler and the download thread keep using
        // it after the dialog is dismissed.
        final Context context = getContext().getApplicationContext();
        builder.setSingleChoiceItems(preference.getEntries(), preference.findIndexOfValue(preference.getValue()),
                (dialog, which) -> {
                    final String value = preference.getEntryValues()[which].toString();
                    // Every entry value must parse as an integer, or parseInt throws inside the
                    // click.
                    int sceneryId = Integer.parseInt(value);
                    BackgroundStore store = new BackgroundStore(context);
                    // The store is opened only for this lookup and is closed before either branch
                    // runs.
                    store.openReadable();
                    boolean stored = store.hasBackground(sceneryId);
                    store.close();
                    if (stored) {
                        select(preference, value);
                    } else {
                        // 0: downloaded and stored; 1: failed (the error codes sent before it need
                        // nothing more).
                        Handler handler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message message) {
                                if (message.what == 0)
                                    select(preference, value);
                                else if (message.what == 1)
                                    Toast.makeText(context, R.string.bg_couldnt_be_downloaded, Toast.LENGTH_LONG).show();
                            }
                        };
                        new Thread(new BackgroundDownloader(context, sceneryId, R.drawable.icon_free_250, handler)).start();
                    }
                    // Runs in both branches, so a download finishes with no dialog showing.
                    dialog.dismiss();
                });
        // A choice closes the dialog, as ListPreference's does.
        builder.setPositiveButton(null, null);
    }

    /**
     * The value is set only when the change listener returns true; for example, a listener that
     * rejects "4" leaves the old scenery selected.
     */
    private static void select(BackgroundListPreference preference, String value) {
        if (preference.callChangeListener(value))
            preference.setValue(value);
    }

    /**
     * Empty on purpose: a pick sets its value through select, so a close, positive or not, has
     * nothing left to save.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
    }
}
