package alpha.thunderstorm.hd.livewallpaper.service;

import static org.robolectric.Shadows.shadowOf;

import alpha.thunderstorm.hd.livewallpaper.Wallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Test-only: does the wallpaper host's part of attaching an engine, which Robolectric leaves out.
 * The engine draws into a Bitmap-backed SurfaceHolder; visibility is set as the host sets it
 * before calling onVisibilityChanged.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    public static BitmapSurfaceHolder holder;
    public static boolean visible;

    /**
     * Creates the Wallpaper service and its engine and shows it on a surface of that size, as the
     * host does. The engine applies the stored settings on a thread of its own before it listens
     * to their changes.
     */
    public static WallpaperService.Engine start(int width, int height) throws InterruptedException {
        MyWallpaperService.cloudSprites = null;
        MyWallpaperService.background = null;
        MyWallpaperService.loadedSceneryId = null;
        WallpaperService service = Robolectric.setupService(Wallpaper.class);
        holder = new BitmapSurfaceHolder(width, height);
        visible = false;
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        waitFor(() -> !MyWallpaperService.activeSprites.isEmpty());
        Thread.sleep(200);
        setVisible(engine, true);
        return engine;
    }

    /** As the host does when the wallpaper goes away. */
    public static void stop(WallpaperService.Engine engine) {
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        app.wallpaper.scene.SoundPlayer.stopAll();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries > 1000)
                throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** As the host does: the engine's isVisible() answers the new state inside onVisibilityChanged. */
    public static void setVisible(WallpaperService.Engine engine, boolean visible) {
        ShadowWallpaperEngine.visible = visible;
        engine.onVisibilityChanged(visible);
    }

    @Implementation
    protected boolean isPreview() {
        return false;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected int getDesiredMinimumWidth() {
        return holder.bitmap.getWidth();
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return holder.bitmap.getHeight();
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    public static class BitmapSurfaceHolder implements SurfaceHolder {
        public final Bitmap bitmap;
        public int framesPosted;
        public int hardwareLocks;
        private final Surface surface;

        BitmapSurfaceHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setDensity(Bitmap.DENSITY_NONE); // a real surface's canvas has no density
            surface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1).getSurface();
        }

        /** As a real surface does, this waits for the next frame, 16 ms on. */
        @Override
        public Canvas lockCanvas() {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public Canvas lockHardwareCanvas() {
            hardwareLocks++;
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            framesPosted++;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
