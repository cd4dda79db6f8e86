/*
 * Draws a moon that does not move over time but shifts with scrolling, clamped so at least half of
 * it stays on screen. loadBitmaps sizes the shared image and builds a tint paint used only for
 * scenery id 5.
 */
package app.wallpaper.scene;

import alpha.thunderstorm.hd.livewallpaper.R;
import alpha.thunderstorm.hd.livewallpaper.service.MyWallpaperService;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import java.util.TreeMap;

public class MoonSprite extends Sprite {
    public static Bitmap moonBitmap;
    public static TreeMap<Integer, Paint> tintFilters;
    public float phase = 0;

    public MoonSprite(Context context) {
        super(context);
        bitmap = moonBitmap;
        depth = 1.5f;
        resetPosition();
    }

    public static void loadBitmaps(Resources r, BitmapFactory.Options options) {
        Sprite.loadBitmaps(r, options);
        moonBitmap = BitmapFactory.decodeResource(r, R.drawable.moon, options);
        // Downscale only: the side is half the shorter screen side, capped at the image width,
        // e.g. 540 px on 1080x1920 for an 800 px image. The result is forced square. Screen sizes
        // must be set first, since the 1x1 defaults give size 0, which createScaledBitmap rejects.
        int size = Math.min(Math.min(Sprite.screenHeight, Sprite.screenWidth) / 2, moonBitmap.getWidth());

        moonBitmap = Bitmap.createScaledBitmap(moonBitmap, size, size, false);

        tintFilters = new TreeMap<>();

        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(Color.rgb(230, 113, 46), 0));
        tintFilters.put(5, paint);
    }

    public static void recycleBitmaps() {
        Sprite.recycleBitmaps();
        if (moonBitmap != null)
            moonBitmap.recycle();
        if (tintFilters != null)
            tintFilters.clear();
    }

    @Override
    public void step(long now) {
    }

    @Override
    public void resetPosition() {


        // With buildings, the centre sits at the buildings' top (at least 20% down), but the top
        // edge is kept at least 10% down; otherwise y is a quarter of the screen height.
        y = MyWallpaperService.buildingsEnabled ? Math.max(Math.max(screenHeight - MyWallpaperService.buildingsSprite.getHeight(), screenHeight * .2f) - getHeight() / 2, screenHeight * .1f)
                : screenHeight / 4;

        x = screenWidth * 3 / 4 - getWidth() / 2;
    }

    @Override
    public void draw(Canvas canvas) {

        if (!paused) {
            // Depth 1.5 gives a divisor of 13; the 0.1 floor keeps it positive.
            parallax = 2 * (MyWallpaperService.instance.targetScrollX - MyWallpaperService.instance.touchDownX) / (Math.max(8 - depth, 0.1f) * 2);

            float minX = -getWidth() / 2;
            float maxX = screenWidth - getWidth() / 2;
            // The clamp writes into x, so the moon's resting position moves to the edge it
            // reached.
            if (x + parallax > maxX) {
                x = maxX;
                parallax = 0;
            } else if (x + parallax < minX) {
                x = minX;
                parallax = 0;
            }
        }
        super.draw(canvas);
    }

    @Override
    public Paint getPaint() {
        // Null for every scene except 5, so the moon is drawn untinted there.
        return tintFilters.get(MyWallpaperService.loadedSceneryId);
    }

}
