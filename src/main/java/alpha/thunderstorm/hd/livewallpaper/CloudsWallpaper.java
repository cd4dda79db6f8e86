package alpha.thunderstorm.hd.livewallpaper;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

/**
 * <code>WallpaperService</code> implementation.
 */
public class CloudsWallpaper extends WallpaperService {

    private FirebaseAnalytics analytics;
    private SettingsStore settings;

    /**
     * Current horizontal position of the user's drag.
     */
    public float scrollPosition = 0;
    /**
     * Horizontal position where the drag started.
     */
    public float touchDownX = 0;

    /**
     * Set at the end of onCreate and never cleared, so it refers to the last service created.
     */
    public static CloudsWallpaper instance;

    public static Random random = new Random();

    /**
     * Default values of the preferences.
     */
    public static boolean defaultClouds = true, defaultCloudsSound = false, defaultRain = true, defaultRainSound = false, defaultThunderbolt = true, defaultThunderboltOnTouch = false, defaultThunderboltSound = false, defaultDisplayMute = true, defaultSnowfall = false, defaultMoon = true, defaultBuildings = true, defaultToolMute = false;

    public static float defaultSnowfallIntensity = 0.5f;

    public static boolean cloudsOn, cloudsSoundOn, rainOn, rainSoundOn, thunderboltOn, thunderboltTouchOn, thunderboltSoundOn, soundsMuted, snowfallOn, moonOn, buildingsOn;

    /**
     * Id of the scenery whose background is currently loaded.
     */
    public static Integer currentScenery;

    public static String settingsName = "alpha.thunderstorm.hd.livewallpaper.settings";

    private static SharedPreferences preferences;

    /**
     * List of clouds.
     */
    public static ArrayList<CloudSprite> cloudSprites;
    /**
     * List of thunderbolts.
     */
    public static ArrayList<ThunderboltSprite> thunderboltSprites;
    public static ThunderboltTouchSprite thunderboltTouchSprite;
    public static RainSprite rainSprite;
    public static SnowSprite snowSprite;
    public static MoonSprite moonSprite;
    public static BuildingsSprite buildingsSprite;
    /**
     * List of sprites currently drawn on canvas.
     */
    public static ArrayList<Sprite> activeSprites;
    /**
     * List of sprites currently updated.
     */
    public static ArrayList<Sprite> updatingSprites;
    /**
     * List of sprites on which user input should be processed.
     */
    public static ArrayList<MuteDisplaySprite> displaySprites;
    /**
     * Interactive sprite shown when the mute control on the display is enabled.
     */
    public static MuteDisplaySprite muteDisplaySprite;
    /**
     * Wallpaper background bitmap.
     */
    public static Bitmap backgroundBitmap;
    /**
     * Rectangle describing the dimensions and offset of the background.
     */
    public static RectF backgroundRect;
    /**
     * Instance of a <code>KeyguardManager</code> service used to determine if sound playback can be resumed.
     */
    public static KeyguardManager keyguardManager;
    /**
     * Relative position of the background image (panning).
     */
    public static float backgroundOffset;
    /**
     * Relative distance the background will scroll.
     */
    public static float scrollDelta;
    /**
     * Sample size for bitmap decoding. Higher values correspond to lower quality but also select lower resolutions.
     */
    public static int sampleSize = 1;
    /**
     * 100dp converted to pixels.
     */
    public static float cloudSpacing = 100;
    /**
     * The distance beyond which the user input gets interpreted as a drag.
     */
    public static float dragThreshold = 15;
    /**
     * Maximum distance of the automatic scroll after a drag.
     */
    public static float scrollLimit = 400;
    /**
     * Maximum value for one interpolation-step of the scrolling if the users hasn't released the display.
     */
    public static float maxScrollStep = 100;
    /**
     * Step of the automatic scroll after a drag.
     */
    public static float scrollStep = maxScrollStep / 4;
    /**
     * Visibility of the wallpaper engine and of the preview engine.
     */
    private static boolean visibleInWallpaper;
    private static boolean visibleInPreview;
    /**
     * Playing audio while the user is locked out then granting access requires an update, using this flag to delay the playing if necessary.
     */
    public static boolean pendingUnlockSounds;
    /**
     * Whether this device is listed as not supporting the hardware canvas.
     */
    private static boolean hardwareAccelerationBlacklisted;

    /**
     * One quarter of the screen width to the left, so 1080 px gives -270. The height is not used.
     */
    public static float getStartOffset(int screenWidth, int screenHeight) {

        return -screenWidth * 0.5f / 2;
    }

    public static float getMaxOffset() {

        return 0;
    }

    /**
     * Precondition: backgroundBitmap is non-null, because its width is read before backgroundRect
     * is checked. The scaled rectangle width takes precedence over the bitmap width when it
     * exists. A 1080 px screen and a 1620 px rectangle give -540.
     */
    public static float getMinOffset() {

        int backgroundWidth = backgroundBitmap.getWidth();
        if (backgroundRect != null) backgroundWidth = (int) backgroundRect.right;

        return Sprite.screenWidth - backgroundWidth;
    }

    public static boolean isActive() {

        return visibleInWallpaper || visibleInPreview;
    }

    /**
     * Setup background rectangle.
     */
    public static void updateBackgroundRect(int screenWidth, int screenHeight, int desiredMinimumWidth, int desiredMinimumHeight) {

        int backgroundWidth, backgroundHeight;
        if (desiredMinimumHeight > 0) {
            backgroundHeight = Math.max(desiredMinimumHeight, screenHeight);
        } else {
            backgroundHeight = screenHeight;
        }

        // Width is derived from the screen height and the bitmap's aspect ratio, using integer
        // math that truncates. A 2000x1000 bitmap on a 1080x1920 screen gives 3840.
        backgroundWidth = screenHeight * backgroundBitmap.getWidth() / backgroundBitmap.getHeight();

        try {
            if (backgroundRect == null) backgroundRect = new RectF();

            // scale up to exceed the screen's width as appropriate for panning
            if (backgroundWidth < screenWidth * 1.5f) {
                backgroundWidth = (int) (screenWidth * 1.5f);
                backgroundHeight = backgroundWidth * backgroundBitmap.getHeight() / backgroundBitmap.getWidth();
            }
            // scale up to accommodate the forced desired width
            if ((desiredMinimumWidth > 0) && (backgroundWidth < desiredMinimumWidth)) {
                backgroundHeight = desiredMinimumWidth * backgroundBitmap.getHeight() / backgroundBitmap.getWidth();
                backgroundWidth = desiredMinimumWidth;
            }

            // Every rectangle update moves the pan back to its start offset.
            backgroundOffset = getStartOffset(screenWidth, screenHeight);

            backgroundRect.top = 0;
            backgroundRect.left = 0;
            backgroundRect.right = backgroundWidth;
            backgroundRect.bottom = backgroundHeight;

        } catch (NullPointerException e) {
            // just in case something's null
        }
    }

    /**
     * Updates screen dimensions into the Sprite class
     */
    public void updateScreenSize() {

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager)(getApplicationContext().getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        display.getRealMetrics(metrics);
        int dpiGroupH = metrics.heightPixels, dpiGroupW = metrics.widthPixels;

        // fall back to the plain metrics if the real ones are not available
        if (dpiGroupW == 0 || dpiGroupH == 0) {
            display.getMetrics(metrics);
            dpiGroupH = metrics.heightPixels;
            dpiGroupW = metrics.widthPixels;
        }

        Sprite.screenHeight = dpiGroupH;
        Sprite.screenWidth = dpiGroupW;
    }

    private boolean isHardwareAccelerationBlacklisted(SettingsStore settings) {

        // entries are "manufacturer;model prefix;max SDK" separated by commas
        String model = Build.MODEL.toLowerCase(), man = Build.MANUFACTURER;
        boolean theVerdict = false;

        // Each comma-separated entry needs at least three fields. A device matches when the
        // manufacturer is equal ignoring case, the model starts with the prefix, and SDK_INT is at
        // or below the given maximum. An empty setting splits into one empty entry and matches
        // nothing. A non-numeric SDK field throws, and onCreate then leaves the flag false.
        for (String maybeThisOne : settings.getString("hardwareAccelerationBlacklistedDevices", "").split(",")) {
            String[] maybeThisOneComponents = maybeThisOne.split(";");
            if (maybeThisOneComponents.length < 3) continue;

            if (!man.equalsIgnoreCase(maybeThisOneComponents[0])) continue;
            if (!model.startsWith(maybeThisOneComponents[1].toLowerCase())) continue;
            if (Build.VERSION.SDK_INT > Integer.valueOf(maybeThisOneComponents[2])) continue;
            theVerdict = true;
            break;
        }

        return theVerdict;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        settings = SettingsStore.get(getApplicationContext());

        settingsName = "alpha.thunderstorm.hd.livewallpaper.settings";

        // Imposta i valori di default dei tipi di elementi visibili
        // Ottiene il riferimento al KeyguardManager che verifica se l'utente è bloccato o meno
        defaultClouds = true;
        defaultRain = true;
        defaultThunderbolt = true;
        defaultThunderboltOnTouch = false;
        defaultMoon = true;
        defaultBuildings = true;
        keyguardManager = ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE));

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        // The blacklist needs settings, which must be assigned first. On any exception, hardware
        // canvases stay enabled.
        try {
            hardwareAccelerationBlacklisted = isHardwareAccelerationBlacklisted(settings);
        } catch (Exception e) {
            Log.e("WallpaperServiceEngine", "error getting hardware acceleration blacklist");
        }

        CloudsWallpaper.instance = this;
    }

    @Override
    public Engine onCreateEngine() {

        return new CloudsEngine();
    }

    class CloudsEngine extends Engine implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        // Frame rate for continuous draw
        private final Handler drawHandler = new Handler();
        private final Handler updateHandler = new Handler();
        private final Runnable drawRunnable = new Runnable() {
            public void run() {
                drawAndReschedule();
            }
        };
        private final Runnable updateRunnable = new Runnable() {
            public void run() {
                updateFrame();
            }
        };
        /**
         * Both times use the SystemClock.elapsedRealtime() timebase passed to updateFrame.
         */
        private long lastSortTime, lastServiceTime = -1000 * 60 * 29;

        public volatile boolean touchDragging;
        public float lastTouchX;


        CloudsEngine() {

            touchDragging = false;
            lastTouchX = 0;

            preferences = CloudsWallpaper.this.getSharedPreferences(settingsName, MODE_PRIVATE);

            // we aren't going to be handling scrolling since the source images are already the panoramic size of the screen
            setOffsetNotificationsEnabled(false);
            // commit() writes synchronously and notifies listeners. This listener is registered
            // only at the end of the constructor, so it does not react to this write.
            SharedPreferences.Editor theEditor = preferences.edit();
            theEditor.putBoolean("checkbox_full", true);
            theEditor.commit();

            // The sprites and lists are static, so they are built only by the first engine. Later
            // engines, such as a preview alongside the live wallpaper, reuse them.
            if (cloudSprites == null) {
                updateScreenSize();

                cloudSpacing = Utils.dpToPx(100, getResources());
                dragThreshold = Utils.dpToPx(15, getResources());
                scrollLimit = Math.min(Sprite.screenHeight, Sprite.screenWidth) * 0.4f;
                // maxScrollStep becomes 20% of the shorter screen side, and scrollStep a quarter
                // of that. A 1080 px side gives 216 and 54, and scrollLimit is 432 (40%).
                scrollStep = (maxScrollStep = Math.min(Sprite.screenHeight, Sprite.screenWidth) * 0.2f) / 4;

                // This must run after updateScreenSize, because the bitmap decoding and rectangle
                // sizing use Sprite.screenWidth and Sprite.screenHeight.
                loadBackgroundWithRetry();

                activeSprites = new ArrayList<>();
                updatingSprites = new ArrayList<>();

                cloudSprites = new ArrayList<>();
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c1, R.drawable.c1f, 2));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c2, R.drawable.c1f, 2));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c3, R.drawable.c1f, 2));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c4, R.drawable.c1f, 4));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c5, R.drawable.c1f, 4));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c1, R.drawable.c1f, 4));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c2, R.drawable.c1f, 4));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c3, R.drawable.c1f, 6));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c4, R.drawable.c1f, 6));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c5, R.drawable.c1f, 6));

                thunderboltSprites = new ArrayList<>();
                thunderboltSprites.add(new ThunderboltSprite(getApplicationContext(), R.drawable.t1, 2));
                thunderboltSprites.add(new ThunderboltSprite(getApplicationContext(), R.drawable.t1, 4));
                thunderboltSprites.add(new ThunderboltSprite(getApplicationContext(), R.drawable.t2, 4));
                thunderboltSprites.add(new ThunderboltSprite(getApplicationContext(), R.drawable.t3, 6));
                thunderboltTouchSprite = new ThunderboltTouchSprite(getApplicationContext(), 7);

                rainSprite = new RainSprite(getApplicationContext());
                snowSprite = new SnowSprite(getApplicationContext());
                moonSprite = new MoonSprite(getApplicationContext());
                buildingsSprite = new BuildingsSprite(getApplicationContext());

                muteDisplaySprite = new MuteDisplaySprite(getApplicationContext(), preferences);
                displaySprites = new ArrayList<>();

                // sort by the sprite's z-index
                synchronized (activeSprites) {
                    Collections.sort(activeSprites, (new Utils()).new SpriteComparator());
                }

            }

            // An empty key with massive=true evaluates every preference and reloads the scenery
            // background.
            applyPreferences("", true);

            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        private void loadBackground(int valueOf, BitmapFactory.Options options) {

            // Decoding happens only when the requested scenery differs from the one loaded. The
            // rectangle update and the sprite reloads below run every time.
            if ((currentScenery == null) || (!currentScenery.equals(valueOf))) {

                DisplayMetrics metrics = CloudsWallpaper.this.getResources().getDisplayMetrics();
                // Above high density, the decode keeps the image's native pixel size instead of
                // scaling it to the screen density.
                if (metrics.densityDpi > DisplayMetrics.DENSITY_HIGH) {
                    options.inScaled = false;
                }

                Bitmap bm = null;
                int stringResourceId = -1;

                switch (valueOf) {
                    case 0:
                        stringResourceId = R.drawable.bg;
                        break;
                }

                // keep the current valid bitmap until the new one is ready
                bm = backgroundBitmap;

                // Scenery 0 comes from a bundled drawable. Every other id goes through
                // BitmapLoader.
                if (stringResourceId == -1) {

                    BitmapLoader lr = new BitmapLoader(CloudsWallpaper.this.getApplicationContext());
                    lr.open();
                    try {
                        backgroundBitmap = lr.loadBitmap(CloudsWallpaper.this.getApplicationContext(), valueOf, options);
                    } finally {
                        lr.close();
                    }
                }
                else backgroundBitmap = BitmapFactory.decodeResource(CloudsWallpaper.this.getResources(), stringResourceId, options);

                // If a load yields null, the bundled background is decoded at full size and
                // scenery 0 is recorded, so currentScenery always names the bitmap that is
                // actually loaded.
                if (backgroundBitmap == null) {
                    sampleSize = 1;
                    options.inSampleSize = 1;
                    backgroundBitmap = BitmapFactory.decodeResource(CloudsWallpaper.this.getResources(), R.drawable.bg, options);
                    valueOf = 0;
                }

                currentScenery = valueOf;

                if ((bm != null) && (bm != backgroundBitmap)) bm.recycle();
            }
            updateBackgroundRect(Sprite.screenWidth, Sprite.screenHeight, -1, -1);

            // Reload sprites' bitmaps
            if (cloudSprites != null) CloudSprite.reloadBitmaps();
            if (thunderboltSprites != null) ThunderboltSprite.reloadBitmaps();
            if (snowSprite != null) snowSprite.reset();
            if (buildingsSprite != null) buildingsSprite.setScenery(currentScenery);

        }

        private void loadBackgroundWithRetry() {

            boolean retry = true;
            BitmapFactory.Options theOptions = new BitmapFactory.Options();

            sampleSize = 1;

            // retry with a doubled sample size while memory runs out
            while (retry) {
                if (sampleSize > 16) break;

                try {
                    theOptions.inSampleSize = sampleSize;

                    if ((backgroundBitmap == null) || (backgroundBitmap.isRecycled())) {
                        loadSceneryBackground(theOptions);
                    }

                    RainSprite.loadBitmaps(CloudsWallpaper.this.getResources(), theOptions);
                    MoonSprite.loadBitmaps(CloudsWallpaper.this.getResources(), theOptions);
                    BuildingsSprite.loadBitmaps(CloudsWallpaper.this.getResources(), theOptions);
                    CloudSprite.loadBitmaps(CloudsWallpaper.this.getResources(), theOptions);
                    ThunderboltSprite.loadBitmaps(CloudsWallpaper.this.getResources(), theOptions);
                    ThunderboltTouchSprite.loadBitmaps(CloudsWallpaper.this.getResources(), theOptions);
                    MuteDisplaySprite.loadBitmaps(CloudsWallpaper.this.getResources(), theOptions);

                    retry = false;
                } catch (OutOfMemoryError e) {
                    RainSprite.releaseBitmaps();
                    MoonSprite.releaseBitmaps();
                    BuildingsSprite.releaseBitmaps();
                    CloudSprite.releaseBitmaps();
                    ThunderboltSprite.releaseBitmaps();
                    ThunderboltTouchSprite.releaseBitmaps();
                    MuteDisplaySprite.releaseBitmaps();

                    // Recycling alone leaves a non-null but recycled bitmap, which the check above
                    // treats as missing. Clearing currentScenery is required because
                    // loadBackground skips reloading when the scenery id is unchanged.
                    if (backgroundBitmap != null) backgroundBitmap.recycle();
                    currentScenery = null;

                    sampleSize *= 2;
                }
            }
        }

        private void loadSceneryBackground(BitmapFactory.Options theOptions) {

            // The scenery preference is stored as a string. A value that is not an integer throws
            // NumberFormatException out of this call.
            String backgroundValue = preferences.getString("list_scenery", String.valueOf(0));

            loadBackground(Integer.valueOf(backgroundValue), theOptions);
        }

        private void dispatchTouch(MotionEvent theEvent) {

            for (MuteDisplaySprite mds : displaySprites) {
                // A sprite receives the whole event once for each pointer that falls inside it, so
                // two pointers inside one sprite deliver it twice.
                for (int pIdx = 0; pIdx < theEvent.getPointerCount(); pIdx++) {
                    if (mds.contains(theEvent.getX(pIdx), theEvent.getY(pIdx))) {
                        mds.onTouch(theEvent);
                    }
                }
            }
        }

        /**
         * Changes are collected into added and removed and applied under the list locks only at
         * the end. key selects which groups are re-evaluated unless massive is true.
         */
        private void applyPreferences(String key, boolean massive) {

            Integer scenery = Integer.valueOf(preferences.getString("list_scenery", String.valueOf(0)));
            ArrayList<Sprite> added = new ArrayList<>();
            ArrayList<Sprite> removed = new ArrayList<>();

            if ((massive) || (key.equals("checkbox_clouds"))) {
                if (preferences.getBoolean("checkbox_clouds", defaultClouds)) {
                    cloudsOn = true;
                    // Clouds are toggled as one group. They are added if any cloud is missing, and
                    // removed only if all of them are present.
                    if (!activeSprites.containsAll(cloudSprites)) added.addAll(cloudSprites);
                } else {
                    cloudsOn = false;
                    if (activeSprites.containsAll(cloudSprites))
                        removed.addAll(cloudSprites);
                }
            }
            if ((massive) || (key.equals("checkbox_rain"))) {
                if (preferences.getBoolean("checkbox_rain", defaultRain)) {
                    rainOn = true;
                    if (!activeSprites.contains(rainSprite)) added.add(rainSprite);
                } else {
                    rainOn = false;
                    if (activeSprites.contains(rainSprite)) removed.add(rainSprite);
                }
            }
            if ((massive) || (key.equals("checkbox_snowfall")) || (key.equals("seekbar_snowfall_intensity"))) {
                if (preferences.getBoolean("checkbox_snowfall", defaultSnowfall)) {
                    snowfallOn = true;
                    snowSprite.setIntensity(getResources(), preferences.getFloat("seekbar_snowfall_intensity", defaultSnowfallIntensity));
                    if (!activeSprites.contains(snowSprite)) added.add(snowSprite);
                } else {
                    snowfallOn = false;
                    if (activeSprites.contains(snowSprite)) {
                        removed.add(snowSprite);
                        Sprite.resetSnow();
                    }
                }
            }
            if ((massive) || (key.equals("checkbox_thunderbolt"))) {
                if (preferences.getBoolean("checkbox_thunderbolt", defaultThunderbolt)) {
                    thunderboltOn = true;
                    if (!activeSprites.containsAll(thunderboltSprites))
                        added.addAll(thunderboltSprites);
                } else {
                    thunderboltOn = false;
                    if (activeSprites.containsAll(thunderboltSprites))
                        removed.addAll(thunderboltSprites);
                }
            }

            // Touch thunderbolts also depend on checkbox_thunderbolt, so turning thunderbolts off
            // removes this sprite too.
            if ((massive) || (key.equals("checkbox_thunderbolt_on_touch") ||
                    (key.equals("checkbox_thunderbolt")))) {
                if (preferences.getBoolean("checkbox_thunderbolt", defaultThunderbolt) &&
                        preferences.getBoolean("checkbox_thunderbolt_on_touch", defaultThunderboltOnTouch)) {
                    thunderboltTouchOn = true;
                    if (!activeSprites.contains(thunderboltTouchSprite)) {
                        added.add(thunderboltTouchSprite);
                    }
                } else {
                    thunderboltTouchOn = false;
                    if (activeSprites.contains(thunderboltTouchSprite)) {
                        removed.add(thunderboltTouchSprite);
                    }
                }
            }

            if ((massive) || (key.equals("checkbox_buildings"))) {
                if (preferences.getBoolean("checkbox_buildings", defaultBuildings)) {
                    buildingsOn = true;
                    if (!activeSprites.contains(buildingsSprite)) added.add(buildingsSprite);
                } else {
                    buildingsOn = false;
                    if (activeSprites.contains(buildingsSprite)) removed.add(buildingsSprite);
                }
            }

            // list_scenery is included so that switching back to a scenery that allows the moon
            // re-adds it after the block below removed it.
            if ((massive) || (key.equals("checkbox_moon")) || (key.equals("list_scenery"))) {
                if (preferences.getBoolean("checkbox_moon", defaultMoon)) {
                    moonOn = true;
                    if (!activeSprites.contains(moonSprite)) added.add(moonSprite);
                } else {
                    moonOn = false;
                    if (activeSprites.contains(moonSprite)) removed.add(moonSprite);
                }
            }

            if ((massive) || (key.equals("checkbox_clouds_sound")) || (key.equals("checkbox_clouds"))) {
                if (preferences.getBoolean("checkbox_clouds", defaultClouds) &&
                        preferences.getBoolean("checkbox_clouds_sound", defaultCloudsSound)) {
                    cloudsSoundOn = true;
                } else {
                    cloudsSoundOn = false;
                }
            }

            if ((massive) || (key.equals("checkbox_rain_sound")) || (key.equals("checkbox_rain"))) {
                if (preferences.getBoolean("checkbox_rain", defaultRain) &&
                        preferences.getBoolean("checkbox_rain_sound", defaultRainSound)) {
                    rainSoundOn = true;
                } else {
                    rainSoundOn = false;
                }
            }

            if ((massive) || (key.equals("checkbox_thunderbolt_sound")) || (key.equals("checkbox_thunderbolt"))) {
                if (preferences.getBoolean("checkbox_thunderbolt", defaultThunderbolt) &&
                        preferences.getBoolean("checkbox_thunderbolt_sound", defaultThunderboltSound)) {
                    thunderboltSoundOn = true;
                } else {
                    thunderboltSoundOn = false;
                }
            }

            if ((massive) || (key.equals("tool_mute_activated")) || (key.equals("checkbox_display_mute")) ||

                    (key.equals("checkbox_clouds_sound")) || (key.equals("checkbox_clouds")) ||
                    (key.equals("checkbox_rain_sound")) || (key.equals("checkbox_rain")) ||
                    (key.equals("checkbox_thunderbolt_sound")) || (key.equals("checkbox_thunderbolt"))) {

                // Sounds are muted when both the mute tool and the display mute are on, or when no
                // element has both itself and its sound enabled.
                if (((preferences.getBoolean("tool_mute_activated", defaultToolMute)) &&
                        (preferences.getBoolean("checkbox_display_mute", defaultDisplayMute))) ||
                    !(((preferences.getBoolean("checkbox_clouds", defaultClouds)) && (preferences.getBoolean("checkbox_clouds_sound", defaultCloudsSound))) ||
                            ((preferences.getBoolean("checkbox_rain", defaultRain)) && (preferences.getBoolean("checkbox_rain_sound", defaultRainSound))) ||
                            ((preferences.getBoolean("checkbox_thunderbolt", defaultThunderbolt)) && (preferences.getBoolean("checkbox_thunderbolt_sound", defaultThunderboltSound))))) {
                    soundsMuted = true;
                    SoundPlayer.stop();
                } else {
                    soundsMuted = false;
                    // Playback starts only while some engine is visible. onVisibilityChanged
                    // starts it otherwise.
                    if (isActive()) {
                        if (cloudsSoundOn) SoundPlayer.play(
                                CloudsWallpaper.this.getApplicationContext(),
                                R.raw.wind);
                        if (rainSoundOn) SoundPlayer.play(
                                CloudsWallpaper.this.getApplicationContext(),
                                R.raw.rain);
                    }
                }
            }

            // The mute control is both interactive (displaySprites) and drawn (activeSprites), and
            // it is added or removed in both at once.
            if (preferences.getBoolean("checkbox_display_mute", defaultDisplayMute) &&
                    ((cloudsSoundOn || (rainSoundOn) || (thunderboltSoundOn)))) {
                if (!displaySprites.contains(muteDisplaySprite)) {
                    displaySprites.add(muteDisplaySprite);
                    added.add(muteDisplaySprite);
                }
            }

            if ((!preferences.getBoolean("checkbox_display_mute", defaultDisplayMute)) ||
                    ((!cloudsSoundOn && !rainSoundOn && !thunderboltSoundOn))) {
                if (displaySprites.contains(muteDisplaySprite)) {
                    displaySprites.remove(muteDisplaySprite);
                    removed.add(muteDisplaySprite);
                }
            }

            if ((massive) || (key.equals("list_scenery"))) {
                // Only sceneries 0 and 5 keep the moon. For any other scenery, it is dropped from
                // the screen or from the pending additions.
                if ((!scenery.equals(0)) && (!scenery.equals(5))) {
                    moonOn = false;

                    if (activeSprites.contains(moonSprite)) {
                        removed.add(moonSprite);
                    } else if (added.contains(moonSprite)) {
                        added.remove(moonSprite);
                    }
                }
                boolean retry = true;
                BitmapFactory.Options theOptions = new BitmapFactory.Options();

                sampleSize = 1;

                // This retry caps at more than 10, so only sample sizes 1, 2, 4 and 8 are tried
                // here, unlike the limit of 16 elsewhere.
                while (retry) {
                    if (sampleSize > 10) break;
                    try {
                        theOptions.inSampleSize = sampleSize;
                        loadSceneryBackground(theOptions);
                        retry = false;
                    } catch (OutOfMemoryError e) {
                        if (backgroundBitmap != null) backgroundBitmap.recycle();
                        currentScenery = null;
                        sampleSize *= 2;
                    }
                }
            }

            // apply the collected additions and removals
            if ((massive) || (added.size() > 0) || (removed.size() > 0)) {
                synchronized (activeSprites) {

                    // Additions are applied before removals, so a sprite present in both lists
                    // ends up removed.
                    activeSprites.addAll(added);
                    activeSprites.removeAll(removed);

                    // sort by the sprite's z-index
                    Collections.sort(activeSprites, (new Utils()).new SpriteComparator());
                }

                // updatingSprites receives the same changes as activeSprites, which keeps the
                // drawn and the updated sets in step.
                synchronized (updatingSprites) {
                    updatingSprites.addAll(added);
                    updatingSprites.removeAll(removed);
                }
            }
        }

        private void settleScroll() {

            if (isActive()) {

                // While Sprite.scrolling is true, drawFrame keeps its last scrollDelta instead of
                // recomputing it from the positions this method is about to zero.
                Sprite.scrolling = true;

                for (Object spriteObject : cloudSprites) {
                    CloudSprite sprite = (CloudSprite) spriteObject;

                    sprite.position += sprite.delta;
                    sprite.delta = 0;
                }

                if (moonOn) {
                    moonSprite.position += moonSprite.delta;

                    // Setting position to keep the moon on screen
                    float leftMargin, rightMargin;
                    // The margins keep the moon's horizontal centre within the screen, from
                    // -width/2 to screenWidth - width/2.
                    leftMargin = ((-moonSprite.getWidth() / 2));
                    rightMargin = (Sprite.screenWidth - moonSprite.getWidth() / 2);
                    if (moonSprite.position < leftMargin) moonSprite.position = leftMargin;
                    else if (moonSprite.position > rightMargin)
                        moonSprite.position = rightMargin;

                    // Resetting the moon delta after updating its position
                    moonSprite.delta = 0;
                }

                if (buildingsOn) {
                    buildingsSprite.position += buildingsSprite.delta;

                    // La stessa cosa per gli edifici
                    if (buildingsSprite.position < -buildingsSprite.getWidth() * 2)
                        buildingsSprite.position += buildingsSprite.getWidth();
                    else if (buildingsSprite.position > buildingsSprite.getWidth())
                        buildingsSprite.position -= buildingsSprite.getWidth();

                    // Resetting the buildings delta after updating its position
                    buildingsSprite.delta = 0;
                }

                if (snowfallOn) {
                    snowSprite.advance();
                }

                // setting background position
                backgroundOffset += scrollDelta;
                if (backgroundOffset < getMinOffset()) backgroundOffset = getMinOffset();
                else if (backgroundOffset > getMaxOffset())
                    backgroundOffset = getMaxOffset();

                // resetting background delta
                scrollDelta = 0;
                // Zeroing both makes the next computed drag delta 0, since the committed offset
                // now holds the whole movement.
                touchDownX = scrollPosition = 0;
                Sprite.scrolling = false;
            }
        }

        private void reportServiceActive(long theTime) {

            // periodically re-sort the active sprites by z-index while thunderbolts are shown
            if ((isActive()) && thunderboltOn) {
                // While thunderbolts show, the z-order is re-sorted at most every 5 seconds.
                if (theTime > lastSortTime + (1000) * 5) {
                    synchronized (activeSprites) {
                        Collections.sort(activeSprites, (new Utils()).new SpriteComparator());
                    }
                    lastSortTime = theTime;
                }
            }

            // report this service is being used
            if (theTime > lastServiceTime + (1000 * 60 * 29)) {
                Bundle params = new Bundle();
                params.putString("tag", "WallpaperServiceEngine");
                analytics.logEvent("theServiceIsActive", params);
                lastServiceTime = theTime;
            }
        }

        void drawFrame(Canvas theCanvas) {

            // draw wallpaper background and scroll
            if ((backgroundBitmap == null) || (backgroundBitmap.isRecycled())) {
                theCanvas.drawColor(0xFF000000);
                loadBackgroundWithRetry();
            } else {
                // The view moves at one eighth of the drag, so 400 px of finger travel shifts the
                // background 50 px. The clamp below only limits what is drawn. backgroundOffset
                // itself changes only in settleScroll.
                if (!Sprite.scrolling) scrollDelta = (scrollPosition - touchDownX) / 8;
                float leftMargin = Math.max(Math.min(backgroundOffset + scrollDelta, getMaxOffset()), getMinOffset());
                theCanvas.save();
                theCanvas.translate(leftMargin, 0);
                theCanvas.drawBitmap(backgroundBitmap, null, backgroundRect, null);
                theCanvas.restore();
            }

            // Draw all sprites that are currently active
            synchronized (activeSprites) {
                for (Sprite currentSprite : activeSprites) {
                    theCanvas.save();
                    currentSprite.draw(theCanvas);
                    theCanvas.restore();
                }
            }
        }

        void drawAndReschedule() {

            // the frame rate of this method is limited using delayed messages
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // Hardware canvases are used only from Android O onward and only on devices not in
                // the blacklist.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (!hardwareAccelerationBlacklisted)) canvas = holder.lockHardwareCanvas();
                else canvas = holder.lockCanvas();
                if (canvas != null) {
                    drawFrame(canvas);
                } else {
                    // In case the surface canvas hasn't been acquired yet onCreate() is called to reattempt the acquisition.
                    if (isVisible()) {
                        try {
                            // When no canvas could be locked and the engine is visible, engine
                            // creation is rerun. Any failure there is printed and swallowed.
                            onCreate(holder);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {

                // even if an exception is thrown during rendering, make sure we try to unlock the canvas
                if (canvas != null) try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                }
            }

            // cleanup the previous delayed job
            drawHandler.removeCallbacks(drawRunnable);
            if (isActive()) drawHandler.postDelayed(drawRunnable, 1);
        }

        public void pause() {

        }

        public void stop() {

        }

        void updateFrame() {

            long startTime = SystemClock.elapsedRealtime();

            // update all sprites that are currently in front
            if (isActive()) {
                // start sounds if affected by the unlock delay issue
                if ((pendingUnlockSounds) && (!keyguardManager.inKeyguardRestrictedInputMode())) {

                    pendingUnlockSounds = false;
                    if (cloudsSoundOn && !soundsMuted) SoundPlayer.play(
                            CloudsWallpaper.this.getApplicationContext(),
                            R.raw.wind);
                    if (rainSoundOn && !soundsMuted) SoundPlayer.play(
                            CloudsWallpaper.this.getApplicationContext(),
                            R.raw.rain);
                }

                synchronized (updatingSprites) {
                    for (Sprite currentSprite : updatingSprites) {
                        currentSprite.update(startTime);
                    }
                }
            }

            reportServiceActive(startTime);

            // cleanup the previous delayed job
            updateHandler.removeCallbacks(updateRunnable);
            // Updates reschedule every 10 ms, independently of the draw chain, and stop once
            // neither engine is visible.
            if (isActive())
                updateHandler.postDelayed(updateRunnable, 10);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            drawHandler.removeCallbacks(drawRunnable);
            updateHandler.removeCallbacks(updateRunnable);
        }

        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            applyPreferences(key, false);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            // The surface's reported size replaces the display metrics here, before the background
            // is reloaded and the rectangle is sized.
            Sprite.screenHeight = height;
            Sprite.screenWidth = width;

            boolean retry = true;
            BitmapFactory.Options theOptions = new BitmapFactory.Options();

            // sampleSize is not reset here, so the retry continues from whatever size the last
            // load ended with.
            while (retry) {

                if (sampleSize > 16) break;

                try {

                    theOptions.inSampleSize = sampleSize;
                    loadSceneryBackground(theOptions);

                    retry = false;
                } catch (OutOfMemoryError e) {

                    if (backgroundBitmap != null) backgroundBitmap.recycle();
                    currentScenery = null;

                    sampleSize *= 2;
                }
            }

            // Only enabled sprites are resized. The mute display sprites are always resized.
            if (cloudsOn) {
                for (CloudSprite currentCloud : cloudSprites) {
                    currentCloud.updateSize();
                }
            }

            for (MuteDisplaySprite currentDisplay : displaySprites) {
                currentDisplay.updateSize();
            }

            if (moonOn) moonSprite.updateSize();

            if (buildingsOn) buildingsSprite.updateSize();
            if (rainOn) rainSprite.updateSize();
            if (snowfallOn) snowSprite.updateSize();

            drawAndReschedule();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            drawHandler.removeCallbacks(drawRunnable);
            updateHandler.removeCallbacks(updateRunnable);
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            // The rectangle is recomputed here with the system's desired minimum size, which can
            // widen it beyond 1.5 screens.
            updateScreenSize();
            updateBackgroundRect(Sprite.screenWidth, Sprite.screenHeight, getDesiredMinimumWidth(), getDesiredMinimumHeight());
        }

        /**
         * Implements the scroller based on movement events.
         */
        @Override
        public void onTouchEvent(MotionEvent theEvent) {

            if (theEvent.getAction() == MotionEvent.ACTION_MOVE) {

                if (!touchDragging) {
                    // Direction is +1, 0 or -1 from the previous X to this one. The step toward
                    // the finger is capped at maxScrollStep.
                    int moveTowardsTouchX = ((lastTouchX < theEvent.getX()) ? 1 : ((lastTouchX == theEvent.getX()) ? 0 : -1));
                    lastTouchX = scrollPosition;

                    float absDelta = Math.min(Math.abs(scrollPosition - theEvent.getX()), maxScrollStep);
                    scrollPosition += moveTowardsTouchX * absDelta;
                }

            } else if (theEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (!touchDragging) {
                    touchDownX = theEvent.getX();
                    scrollPosition = theEvent.getX();
                    lastTouchX = scrollPosition;
                }

                // The touch thunderbolt fires on ACTION_DOWN even during a drag, but not while it
                // is still in its touching state.
                if ((thunderboltTouchOn) && (!thunderboltTouchSprite.touching)) {
                    thunderboltTouchSprite.trigger(theEvent.getX(), theEvent.getY());
                }

            } else if (((theEvent.getAction() == MotionEvent.ACTION_UP) || (theEvent.getAction() == MotionEvent.ACTION_CANCEL)) && isActive()) {

                // dispatch drag events if the user action counts as a drag or a tap
                if (Math.abs(touchDownX - theEvent.getX()) > dragThreshold) {
                    // touchDragging stays true until the thread below settles. Meanwhile, a new
                    // release starts no second thread, and ACTION_DOWN and ACTION_MOVE leave
                    // scrollPosition, touchDownX and lastTouchX alone.
                    if (!touchDragging) {
                        touchDragging = true;

                        final float startX = theEvent.getX();
                        new Thread(new Runnable() {
                            public void run() {
                                int touchwardsTouchX = ((lastTouchX < startX) ? 1 : ((lastTouchX == startX) ? 0 : -1));
                                // Runs on its own thread and keeps stepping scrollPosition by
                                // scrollStep every 50 ms until the drag spans scrollLimit. With a
                                // 1080 px short side (step 54, limit 432), a fresh drag takes up
                                // to 8 steps, about 400 ms. If the release point equals
                                // lastTouchX, the direction is 0 and it settles at once.
                                while ((touchwardsTouchX != 0) && (Math.abs(touchDownX - scrollPosition) < scrollLimit)) {
                                    scrollPosition += touchwardsTouchX * scrollStep;
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // settleScroll must run before touchDragging is cleared. Otherwise
                                // a new touch could reset touchDownX and scrollPosition while the
                                // deltas are still being committed.
                                settleScroll();
                                touchDragging = false;
                            }
                        }).start();
                    }
                } else {
                    // a short movement counts as a tap
                    dispatchTouch(theEvent);
                }
            }

            super.onTouchEvent(theEvent);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Preview and wallpaper visibility are tracked separately. isActive() is true while
            // either one is shown.
            if (isPreview()) {
                visibleInPreview = visible;
            } else {
                visibleInWallpaper = visible;
            }

            if (isActive()) {

                pause();

                updateScreenSize();
                updateBackgroundRect(Sprite.screenWidth, Sprite.screenHeight,
                        getDesiredMinimumWidth(), getDesiredMinimumHeight());
                drawAndReschedule();
                updateFrame();

                // play sounds only if the device isn't locked, otherwise delay them until unlock
                if (!keyguardManager.inKeyguardRestrictedInputMode()) {

                    pendingUnlockSounds = false;
                    if (cloudsSoundOn && !soundsMuted) SoundPlayer.play(
                            CloudsWallpaper.this.getApplicationContext(),
                            R.raw.wind);
                    if (rainSoundOn && !soundsMuted) SoundPlayer.play(
                            CloudsWallpaper.this.getApplicationContext(),
                            R.raw.rain);

                } else {
                    pendingUnlockSounds = true;
                }

            } else {
                SoundPlayer.stop();
                drawHandler.removeCallbacks(drawRunnable);
                updateHandler.removeCallbacks(updateRunnable);
                stop();
            }
        }
    }
}
