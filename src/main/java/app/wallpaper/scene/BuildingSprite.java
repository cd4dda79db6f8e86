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

/**
 * The city skyline along the bottom edge, in front of the clouds. Its height is the buildings'
 * height above the bottom edge, which the moon and the clouds keep clear of.
 */
public class BuildingSprite extends Sprite {
    public static Bitmap buildingsBitmap;
    public static TreeMap<Integer, Paint> tintFilters;
    private Paint paint;

    public BuildingSprite(Context context) {
        super(context);
        bitmap = buildingsBitmap;
        // Below 8, since the parallax divides by 8 - depth as CloudSprite's does.
        depth = 7f;
        resetPosition();
    }

    public static void loadBitmaps(Resources r, BitmapFactory.Options options) {
        Sprite.loadBitmaps(r, options);
        // Scaled to the screen width, keeping its aspect. Screen size must be set first.
        buildingsBitmap = BitmapFactory.decodeResource(r, R.drawable.buildings, options);
        int height = buildingsBitmap.getHeight() * Sprite.screenWidth / buildingsBitmap.getWidth();

        buildingsBitmap = Bitmap.createScaledBitmap(buildingsBitmap, Sprite.screenWidth, height, false);

        // Tint paints keyed by scenery id; a scenery with no key draws untinted.
        tintFilters = new TreeMap<>();
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(Color.rgb(140, 140, 140), 0));
        tintFilters.put(3, paint);

        paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(Color.rgb(60, 60, 60), 0));
        tintFilters.put(4, paint);

        paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(Color.rgb(227, 83, 13), 0));
        tintFilters.put(5, paint);
    }

    public static void recycleBitmaps() {
        Sprite.recycleBitmaps();
        if (buildingsBitmap != null)
            buildingsBitmap.recycle();
        if (tintFilters != null)
            tintFilters.clear();
    }

    public void updateScenery(Integer sceneryId) {
        paint = tintFilters.get(sceneryId);
    }

    @Override
    public void step(long now) {
    }

    @Override
    public void resetPosition() {
        x = 0;
        y = screenHeight - getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!paused)
            parallax = 2 * (MyWallpaperService.instance.targetScrollX - MyWallpaperService.instance.touchDownX) / (8 - depth);
        // Copies side by side from the last left edge at or left of the screen's, so the whole
        // width is covered wherever x + parallax is.
        float left = (x + parallax) % getWidth();
        if (left > 0)
            left -= getWidth();
        for (; left < screenWidth; left += getWidth())
            canvas.drawBitmap(bitmap, left, y, getPaint());
    }

    @Override
    public Paint getPaint() {
        return paint;
    }
}
