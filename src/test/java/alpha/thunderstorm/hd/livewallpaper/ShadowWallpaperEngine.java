package alpha.thunderstorm.hd.livewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: does the wallpaper host's part of attaching an engine, which Robolectric leaves out.
 * The engine draws into a Bitmap-backed SurfaceHolder; visibility is set as the host sets it
 * before calling onVisibilityChanged.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    public static BitmapSurfaceHolder holder;
    public static boolean visible;

    /** A new surface of that size, shown on the home screen. */
    public static BitmapSurfaceHolder attach(int width, int height) {
        holder = new BitmapSurfaceHolder(width, height);
        visible = false;
        return holder;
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
        private final Surface surface;

        BitmapSurfaceHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            surface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1).getSurface();
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public Canvas lockHardwareCanvas() {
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
