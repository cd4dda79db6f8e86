/*
 * Base for scene sprites: static screen size, pause flag and Random shared by all sprites, plus
 * per-sprite position, depth, parallax and optional bounds. update throttles calls to the
 * subclass's step by interval and keeps dt bounded after gaps. draw places the bitmap at x +
 * parallax, scaled into bounds when bounds and drawRect are both set. Static loadBitmaps and
 * recycleBitmaps are empty hooks that subclasses call before their own work.
 */
package app.wallpaper.scene;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Random;

public abstract class Sprite {
    public static int screenWidth = 1;
    public static int screenHeight = 1;
    public static boolean paused = false;
    public static Random random = new Random();
    public long interval;
    protected Context context;
    public Bitmap bitmap;
    public RectF bounds;
    public long lastTime;
    public float depth;
    public float y = 0;
    public float x = 0;
    public float parallax = 0;
    public RectF drawRect;
    /**
     * Set while step runs, so a nested update call returns at once.
     */
    public boolean updating = false;

    public Sprite(Context context) {
        this.depth = 2f;
        interval = 10;
        this.context = context;
    }

    public static void loadBitmaps(Resources resources, BitmapFactory.Options options) {

    }

    public static void recycleBitmaps() {

    }

    /**
     * x is random in -width to screenWidth, so a sprite may start partly off the left edge.
     */
    public void resetPosition() {

        y = Sprite.random.nextFloat() * screenHeight - getHeight() / 2;
        x = Sprite.random.nextFloat() * (screenWidth + getWidth()) - getWidth();
    }

    public void draw(Canvas canvas) {
        if (bitmap == null)
            return;

        if (bounds != null && drawRect != null) {

            drawRect.top = y + bounds.top;
            drawRect.left = x + parallax + bounds.left;
            drawRect.right = x + parallax + bounds.right;
            drawRect.bottom = y + bounds.bottom;
            canvas.drawBitmap(bitmap, null, drawRect, getPaint());
        } else {
            canvas.drawBitmap(bitmap, x + parallax, y, getPaint());
        }
    }


    public Paint getPaint() {
        return null;
    }

    public int getHeight() {
        if (bounds != null)
            return (int) (bounds.bottom - bounds.top);
        else
            return bitmap.getHeight();

    }

    public int getWidth() {
        if (bounds != null)
            return (int) (bounds.right - bounds.left);
        else
            return bitmap.getWidth();

    }

    /**
     * x lands between one and two widths left of the screen, so the sprite starts fully off it.
     */
    public void respawn() {
        y = Sprite.random.nextFloat() * screenHeight - getHeight() / 2;
        x = -getWidth() - Sprite.random.nextFloat() * getWidth();
    }

    public abstract void step(long now);

    public void update(long now) {
        if (updating || now < lastTime + interval)
            return;
        updating = true;
        // After a gap over 2000 ms, lastTime is moved so step sees dt equal to interval: with
        // interval 10, lastTime 1000 and now 5000, dt is 10, not 4000.
        if (now - lastTime > 2000)
            lastTime = now - interval;
        step(now);
        lastTime = now;
        updating = false;
    }

    public boolean contains(float pointX, float pointY) {
        // the rectangle that draw uses
        float left = x + parallax, top = y;
        if (bounds != null && drawRect != null) {
            left += bounds.left;
            top += bounds.top;
        }
        // Points on the edges count as inside.
        return pointX >= left && pointX <= left + getWidth() && pointY >= top && pointY <= top + getHeight();

    }
}
