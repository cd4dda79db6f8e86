package alpha.thunderstorm.hd.livewallpaper.service;

import alpha.thunderstorm.hd.livewallpaper.MyApplication;
import alpha.thunderstorm.hd.livewallpaper.R;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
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

import com.crossbowffs.remotepreferences.RemotePreferences;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.styleable.AppSettings;
import app.styleable.BackgroundStore;
import app.wallpaper.scene.BuildingSprite;
import app.wallpaper.scene.CloudFlash;
import app.wallpaper.scene.CloudSprite;
import app.wallpaper.scene.GlowParticleEffect;
import app.wallpaper.scene.LightningBolt;
import app.wallpaper.scene.MoonSprite;
import app.wallpaper.scene.MuteButton;
import app.wallpaper.scene.RainSprite;
import app.wallpaper.scene.SoundPlayer;
import app.wallpaper.scene.Sprite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyWallpaperService extends WallpaperService {

    // world objects
    public static final ArrayList<Sprite> activeSprites = new ArrayList<>();
    public static final ArrayList<Sprite> animatedSprites = new ArrayList<>();
    public static boolean cloudsEnabled, thunderboltEnabled, soundsMuted, cloudSoundEnabled, rainEnabled, rainSoundEnabled, thunderboltOnTouchEnabled, thunderboltSoundEnabled, moonEnabled, buildingsEnabled;
    public static Integer loadedSceneryId;
    public static boolean snowfallEnabled;
    public static GlowParticleEffect snowSprite;

    // static references in this class
    private static DisplayManager displayManager;
    public static MyWallpaperService instance;
    static Bitmap background;
    public static RainSprite rainSprite;
    public static MoonSprite moonSprite;
    public static BuildingSprite buildingsSprite;
    public static ArrayList<LightningBolt> thunderboltSprites;
    public static ArrayList<CloudSprite> cloudSprites;
    public static CopyOnWriteArrayList<MuteButton> touchTools;
    public static CloudFlash thunderboltTouchSprite;
    public static KeyguardManager keyguardManager;
    public static boolean keyguardLocked;
    private static SharedPreferences mPreferences;

    // measured values
    public static float cloudSpacing = 100.0F, swipeThreshold = 15.0F, swipeDistance = 400.0F, swipeStep = 100.0F, swipeIncrement = 100.0F / 4.0F;
    public static int sampleSize = 1;

    // preferences
    public static RectF backgroundRect;
    public static boolean cloudsDefault = true,
            cloudSoundDefault = false,
            rainDefault = true,
            rainSoundDefault = false,
            thunderboltDefault = true,
            thunderboltOnTouchDefault = false,
            thunderboltSoundDefault = false,
            displayMuteDefault = true,
            snowfallDefault = false,
            moonDefault = true,
            buildingsDefault = true,
            muteDefault = false;

    public static float snowfallIntensityDefault = 0.5F;

    public static MuteButton muteTool;

    static float scrollOffset = 0.0f;
    private FirebaseAnalytics analytics;
    private AppSettings settings;
    private static boolean hardwareAccelerationBlacklisted = false;
    private static boolean bitmapLoading = false;

    private static boolean screenOff, visibleOnHome, visibleInPreview;
    public float targetScrollX = 0.0f;
    static float scrollVelocity = 0.0f;
    public float touchDownX = 0.0f;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = AppSettings.getInstance(getApplicationContext());
        // preference defaults
        cloudsDefault = true;
        rainDefault = true;
        thunderboltDefault = true;
        thunderboltOnTouchDefault = false;
        moonDefault = true;
        buildingsDefault = true;
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        analytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        try {
            // On failure the flag stays false and hardware canvases stay allowed.
            hardwareAccelerationBlacklisted = isHardwareAccelerationBlacklisted(this.settings);
        } catch (Exception e) {
            Log.e("WallpaperServiceEngine", "error getting hardware acceleration blacklist");
        }
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(new ScreenReceiver(), screenFilter);
        instance = this;
    }

    /**
     * Real metrics are tried first, and if either side is zero the plain metrics are used instead.
     */
    public void updateScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        int realWidth = metrics.widthPixels;
        if (realWidth == 0 || realHeight == 0) {
            display.getMetrics(metrics);
            realHeight = metrics.heightPixels;
            realWidth = metrics.widthPixels;
        }
        Sprite.screenHeight = realHeight;
        Sprite.screenWidth = realWidth;
    }

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    /**
     * This is the most negative translation that still covers the right edge of the screen. It
     * uses the scaled rect width when the rect exists, otherwise the raw bitmap width, so
     * background must not be null.
     */
    static float getMinScrollX() {
        int backgroundWidth = background.getWidth();
        if (backgroundRect != null)
            backgroundWidth = (int) backgroundRect.right;
        return Sprite.screenWidth - backgroundWidth;
    }

    /**
     * The translation never goes positive, so the left edge of the background never moves right of
     * the screen's left edge.
     */
    static float getMaxScrollX() {
        return 0;
    }

    /**
     * The manufacturer is compared case-insensitively with comma-separated entries. Entries are
     * not trimmed, so surrounding spaces prevent a match.
     */
    private boolean isHardwareAccelerationBlacklisted(AppSettings settings) {
        String manufacturer = Build.MANUFACTURER;
        String[] blacklistedDevices = settings.getSetting("hardwareAccelerationBlacklistedDevices68", "").split(",");
        for (String device : blacklistedDevices) {
            if (manufacturer.equalsIgnoreCase(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The height is at least the screen height, or minHeight when that is positive and larger. The
     * width follows the bitmap's aspect ratio. With a 1080x2340 screen and a 1000x1500 bitmap, the
     * width is 1560, which is raised to 1620 with a height of 2430.
     */
    public static void updateBackgroundRect(int screenWidth, int screenHeight, int minWidth, int minHeight) {
        int bgHeight = screenHeight;
        if (minHeight > 0) bgHeight = Math.max(minHeight, bgHeight);
        // Integer division truncates the scaled width.
        int bgWidth = background.getWidth() * bgHeight / background.getHeight();
        try {
            if (backgroundRect == null)
                backgroundRect = new RectF();
            // the background is at least one and a half screens wide
            if (bgWidth < screenWidth * 1.5f) {
                bgWidth = (int) (screenWidth * 1.5f);
                bgHeight = background.getHeight() * bgWidth / background.getWidth();
            }
            // A positive minWidth wider than the result overrides the 1.5 screen rule, and the
            // height is rescaled to keep the aspect.
            if (minWidth > 0 && bgWidth < minWidth) {
                bgWidth = minWidth;
                bgHeight = background.getHeight() * minWidth / background.getWidth();
            }
            // The scroll is reset on every call, so a resize recentres the view.
            scrollOffset = computeScrollOffset(screenWidth, screenHeight);
            backgroundRect.top = 0;
            backgroundRect.left = 0;
            backgroundRect.right = bgWidth;
            backgroundRect.bottom = bgHeight;
        } catch (NullPointerException npe) {
        }
    }

    /**
     * The view starts a quarter screen to the left: 1080 px gives -270.
     */
    public static float computeScrollOffset(int screenWidth, int screenHeight) {
        return (-0.5f) * screenWidth/2;
    }

    public static boolean isAnyVisible() {
        return visibleOnHome || visibleInPreview;
    }

    class WallpaperEngine extends Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        public volatile boolean scrolling = false;
        private final Handler drawHandler = new Handler();
        private final Handler tickHandler = new Handler();
        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        private final Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                onTick();
            }
        };
        /**
         * Starting at minus the 29 minute interval makes the first tick report, because any
         * elapsedRealtime above 0 passes the check.
         */
        private long lastReportTime = -1740000;
        private long lastSortTime;
        public float lastTouchX = 0.0f;
        boolean wasShownOnHome = false, wasShownInPreview = false;

        /**
         * Sprites and sizes are static and built only by the first engine. Later engines, such as
         * the preview, share them.
         */
        WallpaperEngine() {
            // mPreferences is static, so each new engine replaces it for all engines.
            mPreferences = new RemotePreferences(getApplicationContext(), MyApplication.preferencesAuthority, MyApplication.settingsPreferencesName);
            setOffsetNotificationsEnabled(false);
            if (cloudSprites == null) {
                updateScreenSize();
                cloudSpacing = AppUtils.dpToPx(100.0F, getResources());
                swipeThreshold = AppUtils.dpToPx(15.0F, getResources());
                // Swipe sizes follow the shorter screen side. A 1080 px side gives a distance of
                // 432, a step of 216 and an increment of 54.
                swipeDistance = Math.min(Sprite.screenHeight, Sprite.screenWidth) * 0.4F;
                swipeIncrement = (swipeStep = Math.min(Sprite.screenHeight, Sprite.screenWidth) * 0.2F) / 4.0F;
                loadResources();
                activeSprites.clear();
                animatedSprites.clear();
                cloudSprites = new ArrayList<CloudSprite>();
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c1, R.drawable.c1f, 2.0F));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c2, R.drawable.c1f, 2.0F));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c3, R.drawable.c1f, 2.0F));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c4, R.drawable.c1f, 4.0F));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c5, R.drawable.c1f, 4.0F));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c1, R.drawable.c1f, 4.0F));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c2, R.drawable.c1f, 4.0F));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c3, R.drawable.c1f, 6.0F));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c4, R.drawable.c1f, 6.0F));
                cloudSprites.add(new CloudSprite(getApplicationContext(), R.drawable.c5, R.drawable.c1f, 6.0F));

                thunderboltSprites = new ArrayList<>();
                thunderboltSprites.add(new LightningBolt(getApplicationContext(), R.drawable.t1, 2.0F));
                thunderboltSprites.add(new LightningBolt(getApplicationContext(), R.drawable.t1, 4.0F));
                thunderboltSprites.add(new LightningBolt(getApplicationContext(), R.drawable.t2, 4.0F));
                thunderboltSprites.add(new LightningBolt(getApplicationContext(), R.drawable.t3, 6.0F));

                // on touch thunderbolt sprite
                thunderboltTouchSprite = new CloudFlash(getApplicationContext(), 7.0F);

                rainSprite = new RainSprite(getApplicationContext());
                snowSprite = new GlowParticleEffect(getApplicationContext());
                moonSprite = new MoonSprite(getApplicationContext());
                buildingsSprite = new BuildingSprite(getApplicationContext());
                muteTool = new MuteButton(getApplicationContext(), mPreferences);

                // touch tools
                touchTools = new CopyOnWriteArrayList<>();

                synchronized (activeSprites) {
                    // Sprites are kept in depth order, which sets their drawing order.
                    Collections.sort(activeSprites, new AppUtils().new DepthComparator());
                }
            }
            // The listener is registered only after the first full apply, off the main thread.
            new Thread(() -> {
                    initSettings();
            }).start();
        }

        private void applySettings(String key, boolean initialize) {
            // Scenery is stored as a string, and a non-numeric value throws NumberFormatException.
            Integer scenery = Integer.valueOf(mPreferences.getString("list_scenery", String.valueOf(0)));
            // Changes are collected first and applied in one locked step at the end, so the draw
            // loop never sees a half-updated list.
            ArrayList<Sprite> activeSpritesDiff = new ArrayList<>(), toRemove = new ArrayList<>();
            if (initialize || key.equals("checkbox_clouds")) {
                if (mPreferences.getBoolean("checkbox_clouds", cloudsDefault)) {
                    cloudsEnabled = true;
                    // A sprite group is added only when not all of it is present, and removed only
                    // when all of it is present.
                    if (!activeSprites.containsAll(cloudSprites)) {
                        activeSpritesDiff.addAll(cloudSprites);
                    }
                } else {
                    cloudsEnabled = false;
                    if (activeSprites.containsAll(cloudSprites)) {
                        toRemove.addAll(cloudSprites);
                    }
                }
            }
            if (initialize || key.equals("checkbox_rain")) {
                if (mPreferences.getBoolean("checkbox_rain", rainDefault)) {
                    rainEnabled = true;
                    rainSprite.resizeStreakBitmap();
                    rainSprite.resetPosition();
                    if (!activeSprites.contains(rainSprite)) {
                        activeSpritesDiff.add(rainSprite);
                    }
                } else {
                    rainEnabled = false;
                    if (activeSprites.contains(rainSprite)) {
                        toRemove.add(rainSprite);
                    }
                }
            }
            if (initialize || key.equals("checkbox_snowfall") || key.equals("seekbar_snowfall_intensity")) {
                if (mPreferences.getBoolean("checkbox_snowfall", snowfallDefault)) {
                    snowfallEnabled = true;
                    snowSprite.updateConfig(getResources(), mPreferences.getFloat("seekbar_snowfall_intensity", snowfallIntensityDefault));
                    if (!activeSprites.contains(snowSprite)) {
                        activeSpritesDiff.add(snowSprite);
                    }
                } else {
                    snowfallEnabled = false;
                    if (activeSprites.contains(snowSprite)) {
                        toRemove.add(snowSprite);
                        Sprite.recycleBitmaps();
                    }
                }
            }
            if (initialize || key.equals("checkbox_thunderbolt")) {
                if (mPreferences.getBoolean("checkbox_thunderbolt", thunderboltDefault)) {
                    thunderboltEnabled = true;
                    if (!activeSprites.containsAll(thunderboltSprites)) {
                        activeSpritesDiff.addAll(thunderboltSprites);
                    }
                } else {
                    thunderboltEnabled = false;
                    if (activeSprites.containsAll(thunderboltSprites)) {
                        toRemove.addAll(thunderboltSprites);
                    }
                }
            }
            // This is also re-evaluated when the main thunderbolt box changes, because touch
            // flashes need both boxes.
            if (initialize || key.equals("checkbox_thunderbolt_on_touch") || key.equals("checkbox_thunderbolt")) {
                if (mPreferences.getBoolean("checkbox_thunderbolt", thunderboltDefault) && mPreferences.getBoolean("checkbox_thunderbolt_on_touch", thunderboltOnTouchDefault)) {
                    thunderboltOnTouchEnabled = true;
                    if (!activeSprites.contains(thunderboltTouchSprite)) {
                        activeSpritesDiff.add(thunderboltTouchSprite);
                    }
                } else {
                    thunderboltOnTouchEnabled = false;
                    if (activeSprites.contains(thunderboltTouchSprite)) {
                        toRemove.add(thunderboltTouchSprite);
                    }
                }
            }
            if (initialize || key.equals("checkbox_buildings")) {
                if (mPreferences.getBoolean("checkbox_buildings", buildingsDefault)) {
                    buildingsEnabled = true;
                    if (!activeSprites.contains(buildingsSprite)) {
                        activeSpritesDiff.add(buildingsSprite);
                    }
                } else {
                    buildingsEnabled = false;
                    if (activeSprites.contains(buildingsSprite)) {
                        toRemove.add(buildingsSprite);
                    }
                }
            }
            // The moon is re-evaluated on scenery change so it returns on sceneries 0 and 5, and
            // is shown only there.
            if (initialize || key.equals("checkbox_moon") || key.equals("list_scenery")) {
                if (mPreferences.getBoolean("checkbox_moon", moonDefault) && (scenery.equals(0) || scenery.equals(5))) {
                    moonEnabled = true;
                    if (!activeSprites.contains(moonSprite)) {
                        activeSpritesDiff.add(moonSprite);
                    }
                } else {
                    moonEnabled = false;
                    if (activeSprites.contains(moonSprite)) {
                        toRemove.add(moonSprite);
                    }
                }
            }
            if (initialize || key.equals("checkbox_clouds_sound") || key.equals("checkbox_clouds")) {
                if (mPreferences.getBoolean("checkbox_clouds", cloudsDefault) && mPreferences.getBoolean("checkbox_clouds_sound", cloudSoundDefault)) {
                    cloudSoundEnabled = true;
                } else {
                    cloudSoundEnabled = false;
                }
            }
            if (initialize || key.equals("checkbox_rain_sound") || key.equals("checkbox_rain")) {
                if (mPreferences.getBoolean("checkbox_rain", rainDefault) && mPreferences.getBoolean("checkbox_rain_sound", rainSoundDefault)) {
                    rainSoundEnabled = true;
                } else {
                    rainSoundEnabled = false;
                }
            }
            if (initialize || key.equals("checkbox_thunderbolt_sound") || key.equals("checkbox_thunderbolt")) {
                if (mPreferences.getBoolean("checkbox_thunderbolt", thunderboltDefault) && mPreferences.getBoolean("checkbox_thunderbolt_sound", thunderboltSoundDefault)) {
                    thunderboltSoundEnabled = true;
                } else {
                    thunderboltSoundEnabled = false;
                }
            }
            // Mute when the mute tool is active or when no sound is enabled
            if (initialize || key.equals("tool_mute_activated") || key.equals("checkbox_display_mute") || key.equals("checkbox_clouds_sound") || key.equals("checkbox_clouds") || key.equals("checkbox_rain_sound") || key.equals("checkbox_rain") || key.equals("checkbox_thunderbolt_sound") || key.equals("checkbox_thunderbolt")) {
                // Sounds are muted when the mute tool is on and shown, or when none of clouds,
                // rain and thunderbolt has both its box and its sound box set.
                if (((mPreferences.getBoolean("tool_mute_activated", muteDefault) && mPreferences.getBoolean("checkbox_display_mute", displayMuteDefault)) ||
                        ((!mPreferences.getBoolean("checkbox_clouds", cloudsDefault)) || (!mPreferences.getBoolean("checkbox_clouds_sound", cloudSoundDefault))) &&
                                ((!mPreferences.getBoolean("checkbox_rain", rainDefault)) || (!mPreferences.getBoolean("checkbox_rain_sound", rainSoundDefault))) &&
                                ((!mPreferences.getBoolean("checkbox_thunderbolt", thunderboltDefault)) || (!mPreferences.getBoolean("checkbox_thunderbolt_sound", thunderboltSoundDefault)))))
                {
                    // Mute Sounds
                    soundsMuted = true;
                    Thread stopSounds = new Thread(() -> {
                            stopAllSoundsAsync();
                    });
                    stopSounds.start();
                } else {
                    // Unmute Sounds
                    soundsMuted = false;
                    // Unmuting starts sounds only while the wallpaper is visible. onVisible starts
                    // them otherwise.
                    if (isAnyVisible()) {
                        Thread startSounds = new Thread(() -> {
                                playEnabledSounds();
                        });
                        startSounds.start();
                    }
                }
            }

            // Add/Remove mute button
            if (mPreferences.getBoolean("checkbox_display_mute", displayMuteDefault) && (cloudSoundEnabled || rainSoundEnabled || thunderboltSoundEnabled)) {
                if (!touchTools.contains(muteTool)) {
                    touchTools.add(muteTool);
                    activeSpritesDiff.add(muteTool);
                }
            }
            if ((!mPreferences.getBoolean("checkbox_display_mute", displayMuteDefault)) || (!cloudSoundEnabled && !rainSoundEnabled && !thunderboltSoundEnabled)) {
                if (touchTools.contains(muteTool)) {
                    touchTools.remove(muteTool);
                    toRemove.add(muteTool);
                }
            }
            if (initialize || key.equals("list_scenery")) {
                // the moon is only shown on sceneries 0 and 5
                if (!scenery.equals(0) && !scenery.equals(5)) {
                    moonEnabled = false;
                    // The moon may already be drawn or only pending in the diff, and both cases
                    // are handled.
                    if (activeSprites.contains(moonSprite)) {
                        toRemove.add(moonSprite);
                    } else if (activeSpritesDiff.contains(moonSprite)) {
                        activeSpritesDiff.remove(moonSprite);
                    }
                }
                // The sample size is reset so a new scenery is first tried at full resolution.
                sampleSize = 1;
                reloadBackground();
            }
            // Initialisation always re-sorts, even when nothing changed.
            if (initialize || activeSpritesDiff.size() > 0 || toRemove.size() > 0) {
                synchronized (activeSprites) {
                    activeSprites.addAll(activeSpritesDiff);
                    activeSprites.removeAll(toRemove);
                    Collections.sort(activeSprites, new AppUtils().new DepthComparator());
                }
                // animatedSprites mirrors the same changes under its own lock, which onTick holds
                // while updating.
                synchronized (animatedSprites) {
                    animatedSprites.addAll(activeSpritesDiff);
                    animatedSprites.removeAll(toRemove);
                }
            }
        }

        /**
         * The loops are posted after the background rect matches the current display. Sounds start
         * only when the keyguard is not restricting input; otherwise onTick starts them once it is
         * dismissed.
         */
        private void onVisible() {
            onFrame();
            updateScreenSize();
            updateBackgroundRect(Sprite.screenWidth, Sprite.screenHeight, getDesiredMinimumWidth(), getDesiredMinimumHeight());
            drawHandler.post(drawRunnable);
            tickHandler.post(tickRunnable);
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                keyguardLocked = false;
                new Thread(() -> {
                        playSoundsIfUnmuted();
                }).start();
            } else {
                keyguardLocked = true;
            }
        }

        private void updateSpritePositions() {
            if (!isAnyVisible())
                return;
            // Sprite.paused stops drawScene from recomputing the velocity while parallax and
            // scroll are folded in.
            Sprite.paused = true;
            for (CloudSprite cloudSprite : cloudSprites) {
                // The accumulated parallax is moved into x and cleared, so each shift is applied
                // once.
                cloudSprite.x += cloudSprite.parallax;
                cloudSprite.parallax = 0;
            }
            if (moonEnabled) {
                moonSprite.x += moonSprite.parallax;
                // The moon's x is kept between minus half its width and the screen width minus
                // half its width, so its centre stays on screen.
                float minX = -(moonSprite.getWidth() / 2);
                float maxX = Sprite.screenWidth - (moonSprite.getWidth() / 2);
                if (moonSprite.x < minX) {
                    moonSprite.x = minX;
                } else if (moonSprite.x > maxX) {
                    moonSprite.x = maxX;
                }
                moonSprite.parallax = 0;
            }
            if (buildingsEnabled) {
                buildingsSprite.x += buildingsSprite.parallax;
                // The buildings wrap by one width once they pass -2 widths or +1 width.
                if (buildingsSprite.x < -(buildingsSprite.getWidth() * 2)) {
                    buildingsSprite.x += buildingsSprite.getWidth();
                } else if (buildingsSprite.x > buildingsSprite.getWidth()) {
                    buildingsSprite.x -= buildingsSprite.getWidth();
                }
                buildingsSprite.parallax = 0;
            }

            if (snowfallEnabled) {
                snowSprite.flushOffsets();
            }

            // The eased velocity becomes part of the resting offset, within the same limits
            // drawScene uses.
            scrollOffset += scrollVelocity;
            if (scrollOffset < getMinScrollX()) {
                scrollOffset = getMinScrollX();
            } else if (scrollOffset > getMaxScrollX()) {
                scrollOffset = getMaxScrollX();
            }
            // Zeroing the velocity, touch-down and target makes drawScene compute (0 - 0) / 8 = 0
            // until the next touch.
            scrollVelocity = 0f;
            touchDownX = 0f;
            targetScrollX = 0f;
            Sprite.paused = false;
        }

        private void reportActivity(long currentTime) {
            if (screenOff) {
                screenOff = false;
                // The screen-off flag is consumed once. On API 20 and later, if display 0 reports
                // STATE_OFF, the engine is marked hidden, which stops sounds and both loops.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && displayManager.getDisplay(Display.DEFAULT_DISPLAY).getState() == Display.STATE_OFF) {
                    setVisibility(false, false);
                }
            }
            if (isAnyVisible() && thunderboltEnabled) {
                // While visible with thunderbolts on, sprites are re-sorted by depth at most once
                // every 5000 ms.
                if (currentTime > lastSortTime + 5000) {
                    synchronized (activeSprites) {
                        Collections.sort(activeSprites, new AppUtils().new DepthComparator());
                    }
                    lastSortTime = currentTime;
                }
            }
            // report wallpaper analytics every 29 minutes
            if (currentTime > lastReportTime + 1740000) {
                Bundle params = new Bundle();
                params.putString("tag", "WallpaperServiceEngine");
                analytics.logEvent("theServiceIsActive", params);
                lastReportTime = currentTime;
            }
        }

        private void loadBackground(int scenery, BitmapFactory.Options options) {
            // A bitmap is decoded only when a different scenery is asked for. The rect, cloud and
            // bolt frames, snow filters and building scenery are refreshed on every call.
            if (loadedSceneryId == null || !loadedSceneryId.equals(scenery)) {
                // keep full resolution on high-density screens
                if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
                    // The options object is reused by the retry loops, so inScaled stays false for
                    // later tries.
                    options.inScaled = false;
                }
                // only scenery 0 is bundled, the others come from the background store
                int backgroundId = -1;
                switch (scenery) {
                    case 0:
                        backgroundId = R.drawable.bg;
                        break;
                }
                Bitmap oldBackground = background;
                if (backgroundId == -1) {
                    BackgroundStore backgroundStore = new BackgroundStore(getApplicationContext());
                    backgroundStore.openWritable();
                    try {
                        background = backgroundStore.decodeBackground(getApplicationContext(), scenery, options);
                    } finally {
                        backgroundStore.close();
                    }
                } else
                    background = BitmapFactory.decodeResource(getResources(), backgroundId, options);
                // A failed decode falls back to bundled scenery 0 at sample size 1, and
                // loadedSceneryId then records 0 rather than the requested id.
                if (background == null) {
                    backgroundId = R.drawable.bg;
                    scenery = 0;
                    sampleSize = 1;
                    options.inSampleSize = 1;
                    background = BitmapFactory.decodeResource(getResources(), backgroundId, options);
                }
                loadedSceneryId = scenery;
                // The old bitmap is recycled only after the new one is in place, and never when
                // the same object came back. drawFrame holds the same lock while it draws.
                if (oldBackground != null && oldBackground != background) {
                    synchronized (MyWallpaperService.class) {
                        oldBackground.recycle();
                    }
                }
            }
            // Passing -1 skips the launcher's minimum sizes.
            updateBackgroundRect(Sprite.screenWidth, Sprite.screenHeight, -1, -1);
            if (cloudSprites != null) {
                CloudSprite.renderFrames();
            }
            if (thunderboltSprites != null) {
                LightningBolt.drawBoltFrames();
            }
            if (snowSprite != null) {
                snowSprite.refreshColorFilters();
            }
            if (buildingsSprite != null) {
                buildingsSprite.updateScenery(loadedSceneryId);
            }
        }

        private void loadResources() {
            // A call made while a load is running returns at once.
            if (bitmapLoading) return;
            bitmapLoading = true;
            BitmapFactory.Options options = new BitmapFactory.Options();
            sampleSize = 1;
            boolean sampleSizeWasValid = false;
            // Each OutOfMemoryError frees all sprite bitmaps and doubles the sample size through
            // 1, 2, 4, 8 and 16. After 16 fails, the loop ends with nothing loaded.
            while (!sampleSizeWasValid) {
                if (sampleSize > 16) {
                    break;
                }
                try {
                    options.inSampleSize = sampleSize;
                    // The background is decoded only when absent or recycled. After an
                    // OutOfMemoryError it has been recycled, so the retry decodes it again.
                    if (background == null || background.isRecycled()) {
                        loadSceneryBitmap(options);
                    }
                    RainSprite.loadBitmaps(getResources(), options);
                    MoonSprite.loadBitmaps(getResources(), options);
                    BuildingSprite.loadBitmaps(getResources(), options);
                    CloudSprite.loadBitmaps(getResources(), options);
                    LightningBolt.loadBitmaps(getResources(), options);
                    CloudFlash.loadBitmaps(getResources(), options);
                    MuteButton.loadBitmaps(getResources(), options);
                    sampleSizeWasValid = true;
                } catch (OutOfMemoryError oome) {
                    RainSprite.recycleBitmaps();
                    MoonSprite.recycleBitmaps();
                    BuildingSprite.recycleBitmaps();
                    CloudSprite.recycleBitmaps();
                    LightningBolt.recycleBitmaps();
                    CloudFlash.recycleBitmaps();
                    MuteButton.recycleBitmaps();
                    if (background != null) background.recycle();
                    // Clearing loadedSceneryId forces loadBackground to decode again even for the
                    // same scenery.
                    loadedSceneryId = null;
                    // retry with a coarser sample size
                    sampleSize *= 2;
                }
            }
            bitmapLoading = false;
        }

        private void initSettings() {
            applySettings("", true);
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
        }

        public void onIdle() {
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            drawHandler.removeCallbacks(drawRunnable);
            tickHandler.removeCallbacks(tickRunnable);
        }

        /**
         * This retries from the current sampleSize without resetting it. applySettings sets it to
         * 1 before calling here on a scenery change.
         */
        private void reloadBackground() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            boolean sampleSizeWasValid = false;
            while (!sampleSizeWasValid) {
                if (sampleSize > 16) {
                    break;
                }
                try {
                    options.inSampleSize = sampleSize;
                    loadSceneryBitmap(options);
                    sampleSizeWasValid = true;
                } catch (OutOfMemoryError oome) {
                    synchronized (MyWallpaperService.class) {
                        if (background != null) background.recycle();
                    }
                    loadedSceneryId = null;
                    // retry with a coarser sample size
                    sampleSize *= 2;
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            new Thread(() -> {
                applySettings(key, false);
            }).start();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Sizes here come from the surface rather than the display. The background reloads on
            // a worker thread while positions reset right away.
            Sprite.screenHeight = height;
            Sprite.screenWidth = width;
            new Thread(() -> {
                reloadBackground();
            }).start();
            if (cloudsEnabled) {
                for (CloudSprite cloud : cloudSprites) {
                    cloud.resetPosition();
                }
            }
            for (MuteButton tool : touchTools) {
                tool.resetPosition();
            }
            if (moonEnabled) {
                moonSprite.resetPosition();
            }
            if (buildingsEnabled) {
                buildingsSprite.resetPosition();
            }
            if(rainEnabled) {
                rainSprite.resizeStreakBitmap();
                rainSprite.resetPosition();
            }
            if(snowfallEnabled) {
                snowSprite.resetPosition();
            }
            drawHandler.post(drawRunnable);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            visibleOnHome = false;
            visibleInPreview = false;
            // Both visibility flags are cleared first, so neither loop reschedules itself.
            drawHandler.removeCallbacks(drawRunnable);
            tickHandler.removeCallbacks(tickRunnable);
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            updateScreenSize();
            // The launcher's desired minimum sizes are applied here, unlike in loadBackground.
            updateBackgroundRect(Sprite.screenWidth, Sprite.screenHeight, getDesiredMinimumWidth(), getDesiredMinimumHeight());
            if (rainEnabled) {
                rainSprite.resizeStreakBitmap();
                rainSprite.resetPosition();
            }
        }

        private void stopAllSounds() {
            SoundPlayer.stopAll();
        }

        private void playEnabledSounds() {
            if (cloudSoundEnabled) {
                SoundPlayer.play(getApplicationContext(), R.raw.wind);
            }
            if (rainSoundEnabled) {
                SoundPlayer.play(getApplicationContext(), R.raw.rain);
            }
        }

        private void stopAllSoundsAsync() {
            SoundPlayer.stopAll();
        }

        private void playSoundsIfUnmuted() {
            if (cloudSoundEnabled && !soundsMuted) {
                SoundPlayer.play(getApplicationContext(), R.raw.wind);
            }
            if (rainSoundEnabled && !soundsMuted) {
                SoundPlayer.play(getApplicationContext(), R.raw.rain);
            }
        }

        private void playSoundsIfUnmutedAsync() {
            if (cloudSoundEnabled && !soundsMuted) {
                SoundPlayer.play(getApplicationContext(), R.raw.wind);
            }
            if (rainSoundEnabled && !soundsMuted) {
                SoundPlayer.play(getApplicationContext(), R.raw.rain);
            }
        }

        private void loadSceneryBitmap(BitmapFactory.Options options) {
            int scenery = Integer.valueOf(mPreferences.getString("list_scenery", String.valueOf(0)));
            loadBackground(scenery, options);
        }

        /**
         * This stops sounds and both loops. It is used both for visibility changes and for screen
         * off.
         */
        private void setVisibility(boolean showOnHome, boolean showInPreview) {
            visibleOnHome = showOnHome;
            visibleInPreview = showInPreview;
            new Thread(() -> {
                stopAllSounds();
            }).start();
            drawHandler.removeCallbacks(drawRunnable);
            tickHandler.removeCallbacks(tickRunnable);
            onIdle();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!scrolling) {
                    final float moveX = event.getX();
                    // The direction comes from comparing the new x with the previous target, and
                    // each move is capped at swipeStep. A target of 100, x of 400 and step of 216
                    // gives a new target of 316.
                    int direction = this.lastTouchX < moveX ? 1 : (this.lastTouchX == moveX ? 0 : -1);
                    lastTouchX = targetScrollX;
                    targetScrollX += direction * Math.min(Math.abs(targetScrollX - event.getX()), swipeStep);
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!scrolling) {
                    // grab start position
                    touchDownX = event.getX();
                    targetScrollX = touchDownX;
                    lastTouchX = touchDownX;
                }
                // A new touch flash starts only after the previous one has finished.
                if (thunderboltOnTouchEnabled && !thunderboltTouchSprite.flashing) {
                    thunderboltTouchSprite.startFlash(event.getX(), event.getY());
                }
            } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isAnyVisible()) {
                // Movement of at most swipeThreshold counts as a tap and goes to the touch tools.
                // Longer movement starts an eased scroll unless one is already running.
                if (Math.abs(touchDownX - event.getX()) > swipeThreshold) {
                    if (!scrolling) {
                        scrolling = true;
                        final float releaseX = event.getX();
                        // keep scrolling in the swipe direction until the swipe distance is reached
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int direction = lastTouchX < releaseX ? 1 : (lastTouchX == releaseX ? 0 : -1);
                                // The loop runs while there is a direction and the target is still
                                // closer than swipeDistance to the touch-down point. It adds
                                // swipeIncrement every 50 ms: with 54 px steps and a 432 px
                                // distance, a target starting at the touch-down point needs 8
                                // steps.
                                while (!(direction == 0 || !(Math.abs(touchDownX - targetScrollX) < swipeDistance))) {
                                    targetScrollX += direction * swipeIncrement;
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        Log.d("WallpaperServiceEngine", "Thread direction interrupted");
                                    }
                                }
                                // The position is committed before scrolling is cleared, so MOVE
                                // and DOWN events in the meantime cannot reset the target.
                                updateSpritePositions();
                                scrolling = false;
                            }
                        }).start();
                    }
                } else {
                    dispatchTouch(event);
                }
            }
            super.onTouchEvent(event);
        }

        private void dispatchTouch(MotionEvent event) {
            // Every pointer inside a tool toggles it, so two pointers on the mute button toggle it
            // twice.
            for (MuteButton touchTool : touchTools) {
                for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
                    if (touchTool.contains(event.getX(pointer), event.getY(pointer))) {
                        touchTool.toggleMute(event);
                    }
                }
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            boolean wasVisible = isVisible();

            // Until the wasShown flag is set from isVisible(), a call with visible false still
            // counts as visible.
            if (isPreview()) {
                // treated as visible until the engine has been shown once
                visibleInPreview = visible || !wasShownInPreview;
                if (!wasShownInPreview) wasShownInPreview = wasVisible;
            } else {
                // treated as visible until the engine has been shown once
                visibleOnHome = visible || !wasShownOnHome;
                if (!wasShownOnHome) wasShownOnHome = wasVisible;
            }
            if (isAnyVisible())
                onVisible();
            else
                setVisibility(visibleOnHome, visibleInPreview);
            super.onVisibilityChanged(visible);
        }

        void onTick() {
            long now = SystemClock.elapsedRealtime();
            if (isAnyVisible()) {
                // Sounds are played once the keyguard is gone, because onVisible skipped them
                // while locked.
                if (keyguardLocked && !keyguardManager.inKeyguardRestrictedInputMode()) {
                    keyguardLocked = false;
                    new Thread(() -> {
                        playSoundsIfUnmutedAsync();
                    }).start();
                }
                synchronized (animatedSprites) {
                    for (Sprite sprite : animatedSprites)
                        sprite.update(now);
                }
            }
            reportActivity(now);
            // This keeps a single tick chain, rescheduled every 10 ms only while visible.
            // reportActivity still runs once per tick when hidden.
            tickHandler.removeCallbacks(tickRunnable);
            if (isAnyVisible())
                tickHandler.postDelayed(tickRunnable, 10);
        }

        public void onFrame() {
        }

        void drawScene(Canvas c) {
            if (background != null && !background.isRecycled()) {
                if (!Sprite.paused) {
                    // The drag distance is eased to an eighth: a target of 400 with a touch-down
                    // at 0 gives a velocity of 50 px. While updateSpritePositions holds
                    // Sprite.paused, the velocity is left for it to commit.
                    scrollVelocity = (targetScrollX - touchDownX) / 8;
                }
                // The translation is clamped to [getMinScrollX(), 0]. With a 1080 px screen and a
                // 1620 px background, the image shifts between -540 and 0.
                float scrollX = Math.max(Math.min(scrollOffset + scrollVelocity, getMaxScrollX()), getMinScrollX());
                c.save();
                c.translate(scrollX, 0);
                c.drawBitmap(background, null, backgroundRect, null);
                c.restore();
            } else {
                c.drawColor(Color.BLACK);
            }
            // activeSprites is locked while drawing because settings threads add and remove
            // sprites.
            synchronized (activeSprites) {
                for (Sprite sprite : activeSprites) {
                    // every sprite gets the canvas in its original position
                    c.save();
                    sprite.draw(c);
                    c.restore();
                }
            }
        }

        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            if (holder.getSurface().isValid()) {
                try {
                    // Hardware canvases are tried only outside the preview, on Android O and
                    // later, and when the manufacturer is not listed. The assignment inside the
                    // condition runs last, so a null from lockHardwareCanvas falls through to
                    // lockCanvas.
                    if (isPreview() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || hardwareAccelerationBlacklisted || ((c = holder.lockHardwareCanvas()) == null)) {
                        c = holder.lockCanvas();
                    }

                    if (c != null) {
                        // The scene is drawn while holding the surface holder's lock, and the
                        // lock under which background loads on worker threads recycle the old
                        // bitmap.
                        synchronized (holder) {
                            synchronized (MyWallpaperService.class) {
                                drawScene(c);
                            }
                        }
                    } else {
                        // If the surface is valid but no canvas could be locked, the engine setup
                        // is run again while visible. Any error is printed and the frame is
                        // skipped.
                        if (isVisible()) {
                            try {
                                onCreate(getSurfaceHolder());
                            } catch (Throwable error) {
                                error.printStackTrace();
                            }
                        }
                    }
                } finally {
                    if (c != null) {
                        try {
                            holder.unlockCanvasAndPost(c);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Removing before posting keeps one draw chain, because onVisible and onSurfaceChanged
            // post the same runnable. The next frame is asked for 1 ms later and only while
            // visible, so hiding ends the loop.
            drawHandler.removeCallbacks(drawRunnable);
            if (isAnyVisible())
                drawHandler.postDelayed(drawRunnable, 1);
        }
    }

    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off is recorded only while something is visible, and reportActivity consumes
            // it on the next tick.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (!isAnyVisible()) {
                    return;
                }
                screenOff = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOff = false;
            }
        }
    }
}
