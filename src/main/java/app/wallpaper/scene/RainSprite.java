/*
 * Draws falling rain from one pre-rendered bitmap of randomly placed drops, shown as twelve tiles
 * in three rows and four lanes. step moves every tile down and slightly left. A tile that passes
 * the bottom is stacked on top of the highest tile in its lane, so the columns scroll endlessly.
 * draw tilts the canvas to match the slant. loadBitmaps must run before construction, because each
 * Drop takes streakBitmap when it is created.
 */
package app.wallpaper.scene;

import alpha.thunderstorm.hd.livewallpaper.R;
import alpha.thunderstorm.hd.livewallpaper.service.AppUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import java.util.ArrayList;
import java.util.Iterator;

public class RainSprite extends Sprite {

    public static int dropCount;
    public static int dropSize = 50;
    public static Bitmap streakBitmap;
    public static Bitmap dropBitmap;
    public static float baseSpeed = 30;
    public static float windScale = 1.0666667f;

    public ArrayList<Drop> drops = new ArrayList<>();
    public float speed;

    public RainSprite(Context context) {
        super(context);


        // Rows -1, 0 and 1 put one tile above the screen at start; lanes run 0 to 3.
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 4; j++) {
                drops.add(new Drop(i - 1, j));
            }

        depth = 9f;
        speed = baseSpeed;
        interval = 50;
        resetPosition();
    }

    public static void loadBitmaps(Resources r, BitmapFactory.Options options) {
        Sprite.loadBitmaps(r, options);

        baseSpeed = AppUtils.scaleSpeed(30, r);
        windScale = AppUtils.scaleDensity(64f / 60f, r);
        dropSize = AppUtils.scaleSize(50, r);

        dropBitmap = BitmapFactory.decodeResource(r, R.drawable.raindrop, options);
        dropBitmap = Bitmap.createScaledBitmap(dropBitmap, dropBitmap.getWidth() * dropSize / dropBitmap.getHeight(), dropSize, false);
        // Drop count follows screen area: 1080x1920 with the unscaled windScale of 64/60 gives
        // about 2160, and a quarter of that, 540, is painted into the streak bitmap.
        dropCount = (int) (windScale * screenHeight * screenWidth / (32f * 32f));

        // Half the screen in each direction, plus one drop height so a drop whose top lies at maxY
        // still fits.
        streakBitmap = Bitmap.createBitmap(screenWidth / 2, screenHeight / 2 + dropBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(streakBitmap);
        canvas.setDensity(dropBitmap.getDensity());

        int maxX = streakBitmap.getWidth();
        int maxY = streakBitmap.getHeight() - dropBitmap.getHeight();


        for (int i = 0; i < dropCount / 4; i++) {

            int x = (int) (Sprite.random.nextFloat() * maxX);
            int y = (int) (Sprite.random.nextFloat() * maxY);
            canvas.drawBitmap(dropBitmap, x, y, null);
        }
    }

    public static void recycleBitmaps() {
        Sprite.recycleBitmaps();
        if (dropBitmap != null) {
            dropBitmap.recycle();
        }
        if (streakBitmap != null) {
            streakBitmap.recycle();
        }
    }

    @Override
    public void resetPosition() {
        Iterator<Drop> iterator = drops.iterator();

        while (iterator.hasNext()) {
            Drop d = iterator.next();
            // Rows start one tile height less one drop height apart, which is half the screen
            // height. On a 1920 px screen, rows start at -960, 0 and 960, and lanes start at 0, 1,
            // 2 and 3 tile widths.
            d.y = (d.bitmap.getHeight() - dropBitmap.getHeight()) * d.row;
            d.x = d.bitmap.getWidth() * d.lane;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // bitmap is never assigned in this class, so the base draw returns at once.
        super.draw(canvas);
        Iterator<Drop> iterator = drops.iterator();
        // 0.1 rad in degrees
        canvas.rotate(5.729578f);

        // Each tile is drawn in the rotated frame, and the rotation stays on the canvas after this
        // method returns.
        while (iterator.hasNext()) {
            Drop d = iterator.next();
            canvas.drawBitmap(d.bitmap, d.x, d.y, null);
        }
    }

    @Override
    public void step(long now) {

        int dt = (int) (now - lastTime);

        Iterator<Drop> iterator = drops.iterator();

        while (iterator.hasNext()) {
            Drop d = iterator.next();
            // The tile moves along a direction 0.1 rad off vertical. With base speed 30, depth 9
            // and dt 50, it goes about 13.4 px down and 1.3 px left.
            d.y += speed * 0.001 * depth * Math.cos(0.1f) * dt;
            d.x -= speed * 0.001 * depth * Math.sin(0.1f) * dt;

            float v = d.y;

            // A tile below the screen jumps above the highest tile in its lane. v starts at the
            // tile's own y, so the minimum exists, and x snaps back to the lane start.
            if (v > screenHeight) {
                Iterator<Drop> laneIterator = drops.iterator();


                while (laneIterator.hasNext()) {
                    Drop other = laneIterator.next();
                    if (other.lane != d.lane)
                        continue;

                    if (other.y < v)
                        v = other.y;
                }

                d.x = d.bitmap.getWidth() * d.lane;
                d.y = (v - (d.bitmap.getHeight() - dropBitmap.getHeight()));
            }


        }
    }

    /**
     * Redraws only when the screen size changed. reconfigure throws IllegalArgumentException if
     * the new size needs more memory than the bitmap has, so a new bitmap is made instead and
     * handed to the drops. reconfigure keeps old pixels, hence the clear.
     */
    public void resizeStreakBitmap() {
        int newWidth = screenWidth / 2;
        int newHeight = screenHeight / 2 + dropBitmap.getHeight();
        if (newWidth != streakBitmap.getWidth() || newHeight != streakBitmap.getHeight()) {
            try {
                streakBitmap.reconfigure(newWidth, newHeight, streakBitmap.getConfig());
            } catch (IllegalArgumentException ex) {
                streakBitmap = Bitmap.createBitmap(newWidth, newHeight, streakBitmap.getConfig());
                for (Drop d : drops)
                    d.bitmap = streakBitmap;
            }
            Canvas canvas = new Canvas(streakBitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.setDensity(dropBitmap.getDensity());

            int maxX = streakBitmap.getWidth();
            int maxY = streakBitmap.getHeight() - dropBitmap.getHeight();


            // dropCount is kept from loadBitmaps, so the same number of drops is spread over the
            // new size.
            for (int i = 0; i < dropCount / 4; i++) {

                int x = (int) (Sprite.random.nextFloat() * maxX);
                int y = (int) (Sprite.random.nextFloat() * maxY);
                canvas.drawBitmap(dropBitmap, x, y, null);
            }
        }
    }

    /**
     * One tile: a fixed row and lane, a position, and the shared streak bitmap it draws.
     */
    class Drop {
        public float x;
        public float y;
        public int row;
        public int lane;
        public Bitmap bitmap;

        public Drop(int row, int lane) {
            this.row = row;
            this.lane = lane;
            this.bitmap = streakBitmap;
        }
    }
}
