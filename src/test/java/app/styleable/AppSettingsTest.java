/*
 * Checks the AppSettings singleton. Its values come from the bundled settings until, 30 minutes
 * on, a getInstance call fetches app_settings.txt from LocalServer and overlays it. After that,
 * the app's link choice and canvas choice follow the served values, and once the server is gone
 * the next refresh returns to the bundled values. The clock is moved with ShadowSystemClock, and
 * waitFor covers fetches that finish off the test thread.
 */
package app.styleable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.thunderstorm.hd.livewallpaper.LocalServer;
import alpha.thunderstorm.hd.livewallpaper.MoreFreeLWPActivity;
import alpha.thunderstorm.hd.livewallpaper.service.ShadowWallpaperEngine;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWallpaperEngine.class)
public class AppSettingsTest {

    @Test
    public void remoteSettingsOverlayTheBundledOnesEvery30Minutes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(context);
        // The bundled value, read before any fetch.
        assertEquals("none", settings.getSetting("hardwareAccelerationBlacklistedDevices68", null));
        try (LocalServer server = new LocalServer()) {
            // The blacklist names this device's maker in upper case, so the engine started below
            // must not use a hardware canvas.
            server.files.put("/app_settings.txt", ("hardwareAccelerationBlacklistedDevices68=OtherMaker," + Build.MANUFACTURER.toUpperCase() + "\n"
                    + "enableAlternativeUrlOpenAllApps=1\n"
                    + "alternativeUrlOpenAllApps=market://search?q=storm&c=apps\n"
                    + "emptyValue=\n").getBytes());
            AppSettings.getInstance(context);
            // A getInstance call within the first 30 minutes makes no request.
            assertEquals(0, server.requests.get());
            ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
            // 31 minutes on, the next getInstance starts the fetch, and its values arrive
            // asynchronously.
            AppSettings.getInstance(context);
            ShadowWallpaperEngine.waitFor(() -> "1".equals(settings.getSetting("enableAlternativeUrlOpenAllApps", "0")));
            // only the first "=" splits; "k=" is skipped; keys not served keep their bundled value
            assertEquals("market://search?q=storm&c=apps", settings.getSetting("alternativeUrlOpenAllApps", null));
            assertEquals("unset", settings.getSetting("emptyValue", "unset"));
            assertEquals("0", settings.getSetting("enableAlternativeUrlWhatsNew", null));
            AppSettings.getInstance(context);
            // The call made right after the fetch adds no request, so one fetch serves the next 30
            // minutes.
            assertEquals(1, server.requests.get());

            MoreFreeLWPActivity moreFree = Robolectric.buildActivity(MoreFreeLWPActivity.class).setup().get();
            // Opening all apps uses the served alternative URL, since its flag is now 1.
            moreFree.onOpenAll(null);
            assertEquals(Uri.parse("market://search?q=storm&c=apps"), shadowOf(moreFree).getNextStartedActivity().getData());

            // a blacklisted maker gets no hardware canvas
            WallpaperService.Engine engine = ShadowWallpaperEngine.start(320, 470);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Frames are posted, but none of them through lockHardwareCanvas.
            assertTrue(ShadowWallpaperEngine.holder.framesPosted > 0);
            assertEquals(0, ShadowWallpaperEngine.holder.hardwareLocks);
            ShadowWallpaperEngine.stop(engine);
        }
        // when both remote tries fail, the bundled values are read again
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        AppSettings.getInstance(context);
        ShadowWallpaperEngine.waitFor(() -> "none".equals(settings.getSetting("hardwareAccelerationBlacklistedDevices68", null)));
        assertEquals("0", settings.getSetting("enableAlternativeUrlOpenAllApps", null));
    }
}
