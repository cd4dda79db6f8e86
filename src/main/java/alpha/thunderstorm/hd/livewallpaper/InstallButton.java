package alpha.thunderstorm.hd.livewallpaper;

import alpha.thunderstorm.hd.livewallpaper.service.AppUtils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button for another app, whose tag is that app's package name. It is hidden while that app is
 * installed.
 */
public class InstallButton extends AppCompatButton {
    private boolean installed;

    public InstallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshInstalledState() {
        installed = AppUtils.isPackageInstalled((String) getTag(), getContext().getPackageManager());
    }

    public void updateVisibility() {
        setVisibility(installed ? GONE : VISIBLE);
    }
}
