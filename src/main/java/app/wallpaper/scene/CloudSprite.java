/*
 * Draws drifting clouds, each a scaled cloud image with an optional overlay that flashes on
 * briefly at random. Static loadBitmaps decodes shared source images, copies them into editable
 * frame bitmaps behind canvases and builds tint paints per scenery id. renderFrames repaints those
 * copies with the current scene's tint, so every cloud that references them changes colour at
 * once. Instances move in step, respawn or wrap at the edges, and draw with a scroll-driven
 * parallax offset. loadBitmaps must run before any constructor or renderFrames.
 */
package app.wallpaper.scene;

import alpha.thunderstorm.hd.livewallpaper.R;
import alpha.thunderstorm.hd.livewallpaper.service.AppUtils;
import alpha.thunderstorm.hd.livewallpaper.service.MyWallpaperService;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import java.util.TreeMap;

public class CloudSprite extends Sprite {
    /**
     * Untinted decoded images; here they only serve as the source copied into the frame bitmaps.
     */
    public static Bitmap cloudSource1;
    public static Bitmap cloudSource2;
    public static Bitmap cloudSource3;
    public static Bitmap cloudSource4;
    public static Bitmap cloudSource5;
    /**
     * Copies that clouds reference as bitmap; renderFrames redraws them in place, so a cloud keeps
     * the same reference across tint changes.
     */
    public static Bitmap cloudFrame1;
    public static Bitmap cloudFrame2;
    public static Bitmap cloudFrame3;
    public static Bitmap cloudFrame4;
    public static Bitmap cloudFrame5;
    public static Bitmap shadowSource1;
    public static Bitmap shadowSource2;
    public static Bitmap shadowSource3;
    public static Bitmap shadowFrame1;
    public static Bitmap shadowFrame2;
    public static Bitmap shadowFrame3;
    public static Canvas cloudCanvas1;
    public static Canvas cloudCanvas2;
    public static Canvas cloudCanvas3;
    public static Canvas cloudCanvas4;
    public static Canvas cloudCanvas5;
    public static Canvas shadowCanvas1;
    public static Canvas shadowCanvas2;
    public static Canvas shadowCanvas3;
    /**
     * Paints keyed by scenery id; an id with no entry makes get return null, which draws the
     * source unchanged.
     */
    public static TreeMap<Integer, Paint> tintFilters;
    /**
     * Stays 7 until loadBitmaps replaces it with the density-scaled value; each constructor copies
     * it into speed.
     */
    public static float sizeUnit = 7;

    public float speed;
    /**
     * Overlay drawn over the cloud in the same rectangle while visible is true; null means no
     * overlay.
     */
    public Bitmap frame;

    /**
     * loadBitmaps must run first. id must match c1 to c5, or bitmap stays null and the size
     * calculation fails. A frameId outside c1f to c3f leaves frame null, and the overlay is then
     * never drawn.
     */
    public CloudSprite(Context context, int id, int frameId, float depth) {
        super(context);

        switch (id) {

            case R.drawable.c1:
                bitmap = cloudFrame1;
                break;
            case R.drawable.c2:
                bitmap = cloudFrame2;
                break;
            case R.drawable.c3:
                bitmap = cloudFrame3;
                break;
            case R.drawable.c4:
                bitmap = cloudFrame4;
                break;
            case R.drawable.c5:
                bitmap = cloudFrame5;
        }
        switch (frameId) {

            case R.drawable.c1f:
                frame = shadowFrame1;
                break;
            case R.drawable.c2f:
                frame = shadowFrame2;
                break;
            case R.drawable.c3f:
                frame = shadowFrame3;
        }


        interval = 10;
        bounds = new RectF();
        drawRect = new RectF();

        // Width is 1.5 times the shorter screen side, and height keeps the image's aspect ratio
        // with integer division. A 1080x1920 screen and a 400x200 image give bounds of 1620 by
        // 810, anchored at 0,0 so getWidth and getHeight return those sizes.
        int size = (int) (Math.min(screenHeight, screenWidth) * 1.5f);
        int scaledHeight = bitmap.getHeight() * size / bitmap.getWidth();
        bounds.right = size;
        bounds.bottom = scaledHeight;

        // First overlay flash comes after 0 to 7999 ms; field initializers run before this
        // constructor body, so this value is not reset to 0.
        hiddenCountdown = random.nextInt(8000);
        this.depth = depth;
        this.speed = sizeUnit;

        // Runs after bounds is set, since the base resetPosition reads getWidth and getHeight.
        resetPosition();
    }

    public static void loadBitmaps(Resources r, BitmapFactory.Options options) {
        Sprite.loadBitmaps(r, options);
        sizeUnit = AppUtils.scaleSpeed(7, r);

        cloudSource1 = BitmapFactory.decodeResource(r, R.drawable.c1, options);
        cloudSource2 = BitmapFactory.decodeResource(r, R.drawable.c2, options);
        cloudSource3 = BitmapFactory.decodeResource(r, R.drawable.c3, options);
        cloudSource4 = BitmapFactory.decodeResource(r, R.drawable.c4, options);
        cloudSource5 = BitmapFactory.decodeResource(r, R.drawable.c5, options);
        shadowSource1 = BitmapFactory.decodeResource(r, R.drawable.c1f, options);
        shadowSource2 = BitmapFactory.decodeResource(r, R.drawable.c2f, options);
        shadowSource3 = BitmapFactory.decodeResource(r, R.drawable.c3f, options);
        // The canvas takes the source density so drawBitmap at 0,0 copies pixel for pixel without
        // density scaling; the same steps repeat for every cloud and overlay image.
        cloudFrame1 = Bitmap.createBitmap(cloudSource1.getWidth(), cloudSource1.getHeight(), cloudSource1.getConfig());
        cloudCanvas1 = new Canvas(cloudFrame1);
        cloudCanvas1.setDensity(cloudSource1.getDensity());
        cloudCanvas1.drawBitmap(cloudSource1, 0, 0, null);

        cloudFrame2 = Bitmap.createBitmap(cloudSource2.getWidth(), cloudSource2.getHeight(), cloudSource2.getConfig());
        cloudCanvas2 = new Canvas(cloudFrame2);
        cloudCanvas2.setDensity(cloudSource2.getDensity());
        cloudCanvas2.drawBitmap(cloudSource2, 0, 0, null);

        cloudFrame3 = Bitmap.createBitmap(cloudSource3.getWidth(), cloudSource3.getHeight(), cloudSource3.getConfig());
        cloudCanvas3 = new Canvas(cloudFrame3);
        cloudCanvas3.setDensity(cloudSource3.getDensity());
        cloudCanvas3.drawBitmap(cloudSource3, 0, 0, null);

        cloudFrame4 = Bitmap.createBitmap(cloudSource4.getWidth(), cloudSource4.getHeight(), cloudSource4.getConfig());
        cloudCanvas4 = new Canvas(cloudFrame4);
        cloudCanvas4.setDensity(cloudSource4.getDensity());
        cloudCanvas4.drawBitmap(cloudSource4, 0, 0, null);

        cloudFrame5 = Bitmap.createBitmap(cloudSource5.getWidth(), cloudSource5.getHeight(), cloudSource5.getConfig());
        cloudCanvas5 = new Canvas(cloudFrame5);
        cloudCanvas5.setDensity(cloudSource5.getDensity());
        cloudCanvas5.drawBitmap(cloudSource5, 0, 0, null);

        shadowFrame1 = Bitmap.createBitmap(shadowSource1.getWidth(), shadowSource1.getHeight(), shadowSource1.getConfig());
        shadowCanvas1 = new Canvas(shadowFrame1);
        shadowCanvas1.setDensity(shadowSource1.getDensity());
        shadowCanvas1.drawBitmap(shadowSource1, 0, 0, null);

        shadowFrame2 = Bitmap.createBitmap(shadowSource2.getWidth(), shadowSource2.getHeight(), shadowSource2.getConfig());
        shadowCanvas2 = new Canvas(shadowFrame2);
        shadowCanvas2.setDensity(shadowSource2.getDensity());
        shadowCanvas2.drawBitmap(shadowSource2, 0, 0, null);

        shadowFrame3 = Bitmap.createBitmap(shadowSource3.getWidth(), shadowSource3.getHeight(), shadowSource3.getConfig());
        shadowCanvas3 = new Canvas(shadowFrame3);
        shadowCanvas3.setDensity(shadowSource3.getDensity());
        shadowCanvas3.drawBitmap(shadowSource3, 0, 0, null);

        // LightingColorFilter multiplies each colour channel by mul/255 and adds add, leaving
        // alpha alone; ids other than 2 to 5 get no paint.
        tintFilters = new TreeMap<>();
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(0xFFFFFFFF, Color.rgb(0, 0, 10)));
        tintFilters.put(2, paint);


        paint = new Paint();
        // A white pixel becomes 140 per channel plus the offset, i.e. (140, 146, 162); key 4 below
        // gives (60, 66, 82).
        paint.setColorFilter(new LightingColorFilter(Color.rgb(140, 140, 140), Color.rgb(0, 6, 22)));
        tintFilters.put(3, paint);


        paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(Color.rgb(60, 60, 60), Color.rgb(0, 6, 22)));
        tintFilters.put(4, paint);

        paint = new Paint();
        // Multiply only: white becomes (227, 83, 13) and black stays black.
        paint.setColorFilter(new LightingColorFilter(Color.rgb(227, 83, 13), 0));
        tintFilters.put(5, paint);
    }

    /**
     * Recycles whatever was loaded and empties tintFilters, but the fields and canvases keep
     * pointing at the recycled bitmaps. Android throws when a recycled bitmap is drawn, so
     * loadBitmaps has to run again before clouds are built or drawn or renderFrames is called.
     */
    public static void recycleBitmaps() {

        Sprite.recycleBitmaps();
        if (cloudSource1 != null) {
            cloudSource1.recycle();
        }

        if (cloudSource2 != null) {
            cloudSource2.recycle();
        }
        if (cloudSource3 != null) {
            cloudSource3.recycle();
        }
        if (cloudSource4 != null) {
            cloudSource4.recycle();
        }
        if (cloudSource5 != null) {
            cloudSource5.recycle();
        }
        if (cloudFrame1 != null) {
            cloudFrame1.recycle();
        }
        if (cloudFrame2 != null) {
            cloudFrame2.recycle();
        }
        if (cloudFrame3 != null) {
            cloudFrame3.recycle();
        }
        if (cloudFrame4 != null) {
            cloudFrame4.recycle();
        }
        if (cloudFrame5 != null) {
            cloudFrame5.recycle();
        }
        if (shadowSource1 != null) {
            shadowSource1.recycle();
        }

        if (shadowSource2 != null) {
            shadowSource2.recycle();
        }
        if (shadowSource3 != null) {
            shadowSource3.recycle();
        }

        if (shadowFrame1 != null) {
            shadowFrame1.recycle();
        }

        if (shadowFrame2 != null) {
            shadowFrame2.recycle();
        }
        if (shadowFrame3 != null) {
            shadowFrame3.recycle();
        }
        if (tintFilters != null) {
            tintFilters.clear();
        }

    }

    /**
     * Needs loadBitmaps first, or the canvases and tintFilters are null; clouds change tint only
     * when this runs.
     */
    public static void renderFrames() {
        // Drawing onto a bitmap blends with its old pixels, so without the clear the
        // semi-transparent cloud edges would stack old and new tints.
        cloudCanvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        cloudCanvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        cloudCanvas3.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        cloudCanvas4.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        cloudCanvas5.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        shadowCanvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        shadowCanvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        shadowCanvas3.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        cloudCanvas1.drawBitmap(cloudSource1, 0, 0, tintFilters.get(MyWallpaperService.loadedSceneryId));

        cloudCanvas2.drawBitmap(cloudSource2, 0, 0, tintFilters.get(MyWallpaperService.loadedSceneryId));
        cloudCanvas3.drawBitmap(cloudSource3, 0, 0, tintFilters.get(MyWallpaperService.loadedSceneryId));
        cloudCanvas4.drawBitmap(cloudSource4, 0, 0, tintFilters.get(MyWallpaperService.loadedSceneryId));
        cloudCanvas5.drawBitmap(cloudSource5, 0, 0, tintFilters.get(MyWallpaperService.loadedSceneryId));


        shadowCanvas1.drawBitmap(shadowSource1, 0, 0, tintFilters.get(MyWallpaperService.loadedSceneryId));
        shadowCanvas2.drawBitmap(shadowSource2, 0, 0, tintFilters.get(MyWallpaperService.loadedSceneryId));
        shadowCanvas3.drawBitmap(shadowSource3, 0, 0, tintFilters.get(MyWallpaperService.loadedSceneryId));
    }

    @Override
    public void resetPosition() {
        super.resetPosition();

        if (MyWallpaperService.buildingsEnabled) {
            // minY is the top of the buildings but at least 20% down the screen. With a 1920 px
            // screen and 800 px buildings it is max(1120, 384) = 1120, so y is random in 0 to
            // 1520, less half the source image height.
            float minY = Math.max(screenHeight - MyWallpaperService.buildingsSprite.getHeight(), screenHeight * 0.2f);
            y = random.nextFloat() * (minY + MyWallpaperService.buildingsSprite.getHeight() / 2) - bitmap.getHeight() / 2;

        }
    }

    public int hiddenCountdown = 0;
    public int visibleCountdown = 0;
    public boolean visible = false;

    @Override
    public void draw(Canvas canvas) {
        // The scroll offset since touch-down is doubled and divided by 8 - depth, so clouds with
        // larger depth shift more; depth 2 divides by 6. While paused, the last value is kept.
        if (!paused)
            parallax = 2 * (MyWallpaperService.instance.targetScrollX - MyWallpaperService.instance.touchDownX) / (8 - depth);
        super.draw(canvas);
        // The overlay uses the cloud's rectangle, so it is scaled to the cloud's bounds, not to
        // its own size.
        if (frame != null && visible) {
            drawRect.top = y + bounds.top;
            drawRect.left = x + parallax + bounds.left;
            drawRect.right = x + parallax + bounds.right;
            drawRect.bottom = y + bounds.bottom;
            canvas.drawBitmap(frame, null, drawRect, getPaint());
        }
    }

    /**
     * No paint, because renderFrames already baked the scene tint into the frame copies.
     */
    @Override
    public Paint getPaint() {
        return null;
    }

    @Override
    public void respawn() {
        // The base call places the cloud one to two widths left of the screen; y is then redrawn
        // within the same band as resetPosition.
        super.respawn();
        if (MyWallpaperService.buildingsEnabled) {
            float minY = Math.max(screenHeight - MyWallpaperService.buildingsSprite.getHeight(), screenHeight * 0.2f);
            y = random.nextFloat() * (minY + MyWallpaperService.buildingsSprite.getHeight() / 2) - bitmap.getHeight() / 2;

        }
    }

    @Override
    public void step(long now) {
        // Sprite.update moves lastTime forward after gaps over 2000 ms, so dt stays small after a
        // pause.
        int dt = (int) (now - lastTime);

        // Speed 7, depth 2 and dt 10 move the cloud 0.14 px right.
        x += 0.001 * speed * depth * dt;
        // Respawn once x, less the parallax and one width, passes screenWidth. With screenWidth
        // 1080, width 1620 and no parallax, that is once x exceeds 2700.
        float absX = x - parallax - getWidth();
        if (absX > screenWidth)
            respawn();
        else if (x + getWidth() < -screenWidth) {
            x += screenWidth;
        }

        // the frame overlay is shown for 150 ms after a random hidden period
        if (!visible) {
            hiddenCountdown -= dt;
            if (hiddenCountdown > 0)
                return;
            // Time past zero is dropped, so each phase restarts at its full length: 150 ms shown,
            // then a fresh random wait of 0 to 7999 ms.
            visible = true;
            visibleCountdown = 150;
        } else {
            visibleCountdown -= dt;
            if (visibleCountdown > 0)
                return;
            visible = false;
            hiddenCountdown = random.nextInt(8000);
        }
    }
}
