package app.wallpaper.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.thunderstorm.hd.livewallpaper.MyApplication;
import alpha.thunderstorm.hd.livewallpaper.service.MyWallpaperService;
import alpha.thunderstorm.hd.livewallpaper.service.ShadowWallpaperEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sprites as the running engine moves them on its ticks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWallpaperEngine.class)
public class SceneAnimationTest {
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private WallpaperService.Engine engine;

    @Before
    public void setUp() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.settingsPreferencesName, Context.MODE_PRIVATE).edit()
                .putBoolean("checkbox_snowfall", true).putFloat("seekbar_snowfall_intensity", 0f)
                .putBoolean("checkbox_thunderbolt_sound", true).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        engine = ShadowWallpaperEngine.start(320, 470);
    }

    @After
    public void tearDown() {
        ShadowWallpaperEngine.stop(engine);
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void cloudsDriftAndRespawnOffTheLeftEdge() {
        CloudSprite cloud = MyWallpaperService.cloudSprites.get(0);
        float x = cloud.x;
        run(500);
        assertTrue(cloud.x > x);
        cloud.x = Sprite.screenWidth + cloud.getWidth() + 1;
        run(50);
        assertTrue(cloud.x < 0);
    }

    @Test
    public void rainFallsSlantedByTheWind() {
        RainSprite.Drop drop = MyWallpaperService.rainSprite.drops.get(0);
        float x = drop.x, y = drop.y;
        run(200);
        assertTrue(drop.y > y);
        assertTrue(drop.x < x);

        // a surface larger than the streak's memory gives the drops a new streak
        engine.onSurfaceChanged(ShadowWallpaperEngine.holder, PixelFormat.RGBA_8888, 640, 940);
        assertSame(RainSprite.streakBitmap, drop.bitmap);
        assertEquals(320, drop.bitmap.getWidth());
    }

    /** Where the glow of the snow is drawn: its alpha-weighted centre. */
    private static PointF glowCentre(GlowParticleEffect snow) {
        Bitmap frame = Bitmap.createBitmap(Sprite.screenWidth, Sprite.screenHeight, Bitmap.Config.ARGB_8888);
        snow.draw(new Canvas(frame));
        float sum = 0, x = 0, y = 0;
        for (int row = 0; row < frame.getHeight(); row++)
            for (int column = 0; column < frame.getWidth(); column++) {
                int alpha = Color.alpha(frame.getPixel(column, row));
                sum += alpha;
                x += alpha * column;
                y += alpha * row;
            }
        return new PointF(x / sum, y / sum);
    }

    @Test
    public void snowFallsAndWobbles() {
        GlowParticleEffect snow = MyWallpaperService.snowSprite;
        // the lowest intensity leaves one flake on this screen
        Sprite.random = new Random(3);
        snow.updateConfig(RuntimeEnvironment.getApplication().getResources(), 0f);
        PointF before = glowCentre(snow);
        run(250);
        PointF after = glowCentre(snow);
        assertTrue(after.y > before.y + 10);
        assertTrue(Math.abs(after.x - before.x) > 1);
    }

    @Test
    public void lightningFlashesAfterItsCooldownWithThunder() {
        for (LightningBolt each : MyWallpaperService.thunderboltSprites) {
            each.visible = false;
            each.cooldown = 100000;
        }
        LightningBolt bolt = MyWallpaperService.thunderboltSprites.get(0);
        bolt.cooldown = 30;
        players.clear();
        run(50);
        assertTrue(bolt.visible);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        run(200);
        assertFalse(bolt.visible);
        assertTrue(bolt.cooldown >= 0 && bolt.cooldown < 8000);
    }

    @Test
    public void updateStepsOncePerIntervalAndTreatsALongGapAsOneInterval() {
        CloudSprite cloud = MyWallpaperService.cloudSprites.get(0);
        cloud.lastTime = 1000;
        float x = cloud.x;
        cloud.update(1005);
        assertEquals(x, cloud.x, 0);
        cloud.update(10000);
        assertEquals(x + 0.001f * cloud.speed * cloud.depth * cloud.interval, cloud.x, 0.001f);
        assertEquals(10000, cloud.lastTime);
    }
}
