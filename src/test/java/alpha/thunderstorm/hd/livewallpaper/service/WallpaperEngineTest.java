/*
 * Drives the wallpaper engine under Robolectric, with ShadowWallpaperEngine acting as the host.
 * Each test writes its settings to the app's shared preferences and starts the engine on a 320x470
 * bitmap surface. It then feeds the engine touches, preference edits and visibility, screen and
 * keyguard changes, and checks MyWallpaperService's static scene state, the drawn pixels and the
 * state of every MediaPlayer created. Settings that must hold from the first frame are committed
 * before start(), since the engine reads the stored settings while starting. Later edits are
 * checked with waitFor, which keeps idling the main looper until the engine shows the change.
 * Scene state is static and shared between tests, so start() clears part of it and tearDown stops
 * the engine and its sounds.
 */
package alpha.thunderstorm.hd.livewallpaper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.thunderstorm.hd.livewallpaper.MyApplication;
import alpha.thunderstorm.hd.livewallpaper.R;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;

import app.styleable.BackgroundDbHelper;
import app.styleable.BackgroundStore;
import app.wallpaper.scene.LightningBolt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/**
 * The shadow makes isVisible, isPreview, getSurfaceHolder and the desired sizes answer from
 * ShadowWallpaperEngine's static state. Native graphics mode makes drawing real, which the pixel
 * checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWallpaperEngine.class)
public class WallpaperEngineTest {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Copy-on-write, so a player added by the create listener while playing() streams over the
     * list causes no ConcurrentModificationException.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Set only by start(); it stays null when a test fails before starting, which tearDown checks.
     */
    private MyWallpaperService.WallpaperEngine engine;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(MyApplication.settingsPreferencesName, Context.MODE_PRIVATE);
        // Every data source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Records each MediaPlayer created during the test, so playing() can see sounds the engine
        // starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // Stopping detaches the surface, destroys the engine and stops all sounds, so no sound
        // carries into the next test.
        if (engine != null)
            ShadowWallpaperEngine.stop(engine);
    }

    private void start() throws InterruptedException {
        // start() also waits until the engine has at least one active sprite, and only then marks
        // it visible.
        engine = (MyWallpaperService.WallpaperEngine) ShadowWallpaperEngine.start(320, 470);
    }

    private boolean playing() {
        // Players stay listed after they stop, so only the STARTED state counts as playing.
        return players.stream().anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED);
    }

    private void touch(int action, float x, float y) {
        // Down time and meta state are 0 and the event time is the current uptime; the event goes
        // straight to onTouchEvent.
        engine.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void store(int sceneryId, byte[] data) {
        // One row of the background table in the form the store keeps a scenery: bg_id is the
        // scenery id and data holds the image bytes.
        ContentValues row = new ContentValues();
        row.put("bg_id", sceneryId);
        row.put("data", data);
        BackgroundDbHelper helper = new BackgroundDbHelper(context);
        helper.getWritableDatabase().insert("background", null, row);
        helper.close();
    }

    @Test
    public void engineBuildsEverySpriteAndDrawsTheSceneInDepthOrder() throws Exception {
        // Clouds, rain and lightning are off, yet the asserts below expect every sprite to be
        // built; only the moon and the buildings become active.
        prefs.edit().putBoolean("checkbox_clouds", false).putBoolean("checkbox_rain", false)
                .putBoolean("checkbox_thunderbolt", false).commit();
        start();
        assertEquals(10, MyWallpaperService.cloudSprites.size());
        assertEquals(4, MyWallpaperService.thunderboltSprites.size());
        assertNotNull(MyWallpaperService.rainSprite);
        assertNotNull(MyWallpaperService.snowSprite);
        assertNotNull(MyWallpaperService.thunderboltTouchSprite);
        assertNotNull(MyWallpaperService.muteTool);
        // The list order is the drawing order: the moon first, then the buildings over it.
        assertEquals(Arrays.asList(MyWallpaperService.moonSprite, MyWallpaperService.buildingsSprite), MyWallpaperService.activeSprites);

        // a new surface size puts the moon on the buildings' top edge
        engine.onSurfaceChanged(ShadowWallpaperEngine.holder, PixelFormat.RGBA_8888, 320, 470);
        // Runs 20 ms of main-looper time, in which the test expects at least one frame to be
        // posted; each lockCanvas moves the clock 16 ms on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Bitmap frame = ShadowWallpaperEngine.holder.bitmap;
        int buildingsTop = (int) MyWallpaperService.buildingsSprite.y;
        // Horizontal centre of the moon, cut to whole pixels as getPixel needs.
        int moonCentreX = (int) MyWallpaperService.moonSprite.x + MyWallpaperService.moonSprite.getWidth() / 2;
        assertTrue(ShadowWallpaperEngine.holder.framesPosted > 0);
        assertEquals(Color.rgb(30, 40, 64), frame.getPixel(5, 5));
        // 20 px above the buildings' top the moon's colour shows and 20 px below it the buildings'
        // colour, so the buildings are drawn over the lower part of the moon.
        assertEquals(Color.rgb(240, 235, 200), frame.getPixel(moonCentreX, buildingsTop - 20));
        assertEquals(Color.rgb(18, 18, 24), frame.getPixel(moonCentreX, buildingsTop + 20));
    }

    @Test
    public void tapOnTheMuteButtonTogglesAndStoresTheMute() throws Exception {
        // With rain sound on, the test expects the mute button among the touch tools and a sound
        // for it to silence.
        prefs.edit().putBoolean("checkbox_rain_sound", true).commit();
        start();
        assertTrue(MyWallpaperService.touchTools.contains(MyWallpaperService.muteTool));
        // A tap is a down and an up 5 px inside the button's top-left corner.
        float x = MyWallpaperService.muteTool.x + 5, y = MyWallpaperService.muteTool.y + 5;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        assertTrue(prefs.getBoolean("tool_mute_activated", false));
        // The tap stores the flag at once, but sound stops asynchronously, so this waits for the
        // mute and for every player to leave STARTED.
        ShadowWallpaperEngine.waitFor(() -> MyWallpaperService.soundsMuted && !playing());

        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        assertFalse(prefs.getBoolean("tool_mute_activated", true));
        // The second tap undoes both: the flag is stored false and a sound plays again.
        ShadowWallpaperEngine.waitFor(() -> !MyWallpaperService.soundsMuted && playing());
    }

    @Test
    public void tapWithTouchLightningStartsAFlashThere() throws Exception {
        prefs.edit().putBoolean("checkbox_thunderbolt_on_touch", true).commit();
        start();
        // Only a down is sent; the flash must start on it, with its offset set to the touch point.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        assertNotNull(MyWallpaperService.thunderboltTouchSprite.flashThread);
        assertEquals(100, MyWallpaperService.thunderboltTouchSprite.offsetX, 0);
        assertEquals(200, MyWallpaperService.thunderboltTouchSprite.offsetY, 0);
        // each of the three frames keeps its own shape
        assertEquals(LightningBolt.computeBoltRect(LightningBolt.boltFrame3), MyWallpaperService.thunderboltTouchSprite.bounds3);
    }

    @Test
    public void swipeScrollsTheSceneAndSettles() throws Exception {
        start();
        float before = MyWallpaperService.scrollOffset;
        // A 150 px drag to the left, from x 250 to 100, released where it stopped.
        touch(MotionEvent.ACTION_DOWN, 250, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        // After the release the scene is still moving, so scrolling is true.
        assertTrue(engine.scrolling);
        // Advances both the clock and real time 5 ms at a time until the engine reports it has
        // settled.
        while (engine.scrolling) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        // The offset moved down but not past the lower limit, and settling clears the scroll
        // target and the touch-down x.
        assertTrue(MyWallpaperService.scrollOffset < before);
        assertTrue(MyWallpaperService.scrollOffset >= MyWallpaperService.getMinScrollX());
        assertEquals(0, MyWallpaperService.instance.targetScrollX, 0);
        assertEquals(0, MyWallpaperService.instance.touchDownX, 0);
    }

    @Test
    public void settingsChangesReachTheRunningWallpaper() throws Exception {
        start();
        // This test commits no settings before start, so the clouds shown here come from the
        // defaults.
        assertTrue(MyWallpaperService.activeSprites.containsAll(MyWallpaperService.cloudSprites));
        prefs.edit().putBoolean("checkbox_clouds", false).commit();
        // Each commit reaches the running engine as a preference change, so each result is waited
        // for; the first cloud is checked for all of them.
        ShadowWallpaperEngine.waitFor(() -> !MyWallpaperService.activeSprites.contains(MyWallpaperService.cloudSprites.get(0)));
        prefs.edit().putBoolean("checkbox_snowfall", true).commit();
        ShadowWallpaperEngine.waitFor(() -> MyWallpaperService.activeSprites.contains(MyWallpaperService.snowSprite));
        prefs.edit().putBoolean("checkbox_rain_sound", true).commit();
        // Turning rain sound on is expected to add the mute button and start a sound; turning the
        // display-mute option off then removes the button.
        ShadowWallpaperEngine.waitFor(() -> MyWallpaperService.activeSprites.contains(MyWallpaperService.muteTool) && playing());
        prefs.edit().putBoolean("checkbox_display_mute", false).commit();
        ShadowWallpaperEngine.waitFor(() -> !MyWallpaperService.activeSprites.contains(MyWallpaperService.muteTool));
    }

    @Test
    public void thunderboltOffAlsoEndsTouchLightningAndSceneryHidesTheMoon() throws Exception {
        prefs.edit().putBoolean("checkbox_thunderbolt_on_touch", true).commit();
        start();
        assertTrue(MyWallpaperService.activeSprites.contains(MyWallpaperService.thunderboltTouchSprite));
        // Turning lightning off also removes the touch-lightning sprite and clears its flag,
        // though checkbox_thunderbolt_on_touch itself stays true.
        prefs.edit().putBoolean("checkbox_thunderbolt", false).commit();
        ShadowWallpaperEngine.waitFor(() -> !MyWallpaperService.activeSprites.contains(MyWallpaperService.thunderboltTouchSprite)
                && !MyWallpaperService.activeSprites.contains(MyWallpaperService.thunderboltSprites.get(0)));
        assertFalse(MyWallpaperService.thunderboltOnTouchEnabled);

        // only sceneries 0 and 5 show the moon, even when its box is checked again
        prefs.edit().putString("list_scenery", "1").commit();
        ShadowWallpaperEngine.waitFor(() -> !MyWallpaperService.activeSprites.contains(MyWallpaperService.moonSprite));
        prefs.edit().putBoolean("checkbox_moon", true).commit();
        // An absence cannot be waited for, so a fixed 200 ms passes before the check that the moon
        // stayed hidden.
        Thread.sleep(200);
        assertFalse(MyWallpaperService.activeSprites.contains(MyWallpaperService.moonSprite));
        prefs.edit().putString("list_scenery", "5").commit();
        ShadowWallpaperEngine.waitFor(() -> MyWallpaperService.activeSprites.contains(MyWallpaperService.moonSprite));
    }

    @Test
    public void soundsPlayWhileVisibleAndStopWhenHiddenOrScreenOff() throws Exception {
        prefs.edit().putBoolean("checkbox_rain_sound", true).commit();
        start();
        ShadowWallpaperEngine.waitFor(this::playing);
        // setVisible updates the shadow's isVisible before calling onVisibilityChanged, so hiding
        // stops the sound and showing again restarts it.
        ShadowWallpaperEngine.setVisible(engine, false);
        ShadowWallpaperEngine.waitFor(() -> !playing());
        ShadowWallpaperEngine.setVisible(engine, true);
        ShadowWallpaperEngine.waitFor(this::playing);

        // Screen off is made the way the system shows it: display 0 reports STATE_OFF and
        // ACTION_SCREEN_OFF is broadcast. The 20 ms idle delivers the broadcast before
        // isAnyVisible is checked.
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(0);
        shadowOf(display).setState(Display.STATE_OFF);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertFalse(MyWallpaperService.isAnyVisible());
        ShadowWallpaperEngine.waitFor(() -> !playing());
    }

    @Test
    public void noSoundStartsWhileTheKeyguardIsLocked() throws Exception {
        prefs.edit().putBoolean("checkbox_rain_sound", true).commit();
        // Restricted input mode is set before start, so the keyguard is locked when the engine
        // first decides about sound.
        shadowOf((android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        start();
        // Gives a sound 100 ms to start if it were going to.
        Thread.sleep(100);
        assertFalse(playing());
        // Unlocking sends no broadcast here, yet the test expects the sound to begin afterwards.
        shadowOf((android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowWallpaperEngine.waitFor(this::playing);
    }

    @Test
    public void storedSceneryLoadsAndAnUnreadableOneFallsBackToTheBundledOne() throws Exception {
        // A 200x300 red PNG is stored for scenery 2, and three bytes that are not a PNG are stored
        // for scenery 3.
        Bitmap scenery = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        scenery.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        scenery.compress(Bitmap.CompressFormat.PNG, 100, png);
        store(2, png.toByteArray());
        store(3, new byte[] {1, 2, 3});
        prefs.edit().putString("list_scenery", "2").commit();
        start();
        // Scenery 2 is read from the store at start, so the background has the stored width of
        // 200.
        assertEquals(Integer.valueOf(2), MyWallpaperService.loadedSceneryId);
        assertEquals(200, MyWallpaperService.background.getWidth());

        prefs.edit().putString("list_scenery", "3").commit();
        // Scenery 3 cannot be decoded, so the engine is expected to load scenery 0 instead, whose
        // image is 400 px wide. It is also expected to show a toast and delete row 3 from the
        // store.
        ShadowWallpaperEngine.waitFor(() -> Integer.valueOf(0).equals(MyWallpaperService.loadedSceneryId));
        assertEquals(400, MyWallpaperService.background.getWidth());
        ShadowWallpaperEngine.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(context.getString(R.string.bg_couldnt_be_loaded_loading_def_bg), ShadowToast.getTextOfLatestToast());
        BackgroundStore store = new BackgroundStore(context);
        store.openReadable();
        assertFalse(store.hasBackground(3));
        store.close();
    }

    @Test
    public void sceneryReloadRecyclesTheOldBackgroundOnlyAfterTheFrameDrawingIt() throws Exception {
        start();
        Bitmap shown = MyWallpaperService.background;
        // getSurfaceHolder reads this static field, so the next frame draws through this holder;
        // its lockCanvas does not move the clock on.
        ShadowWallpaperEngine.holder = new ShadowWallpaperEngine.BitmapSurfaceHolder(320, 470) {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(bitmap) {
                    @Override
                    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                        // When the frame draws the shown background, the scenery is switched, and
                        // the drawing thread parks up to 50 × 10 ms = 500 ms for that bitmap to be
                        // recycled. Drawing then goes on, and drawing a recycled bitmap throws, so
                        // the test fails if recycling happens inside the frame.
                        if (bitmap == shown) {
                            // the scenery changes while this frame draws the old background
                            prefs.edit().putString("list_scenery", "1").commit();
                            for (int waits = 0; waits < 50 && !bitmap.isRecycled(); waits++)
                                LockSupport.parkNanos(10_000_000);
                        }
                        super.drawBitmap(bitmap, src, dst, paint);
                    }
                };
            }
        };
        // Drawn directly on the test thread; afterwards the old background must still be recycled.
        engine.drawFrame();
        ShadowWallpaperEngine.waitFor(shown::isRecycled);
    }
}
