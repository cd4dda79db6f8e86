/*
 * Draws a brief lightning flash from the three shared bolt frames that LightningBolt prepares,
 * each turned by a random angle about a pivot and placed at a chosen offset. startFlash picks the
 * offset and fresh poses, then starts a worker thread that raises the flashing flag for about 100
 * ms. draw paints only while that flag is set, and step does nothing. Frame bitmaps and sizes are
 * read from LightningBolt's static state, so LightningBolt.loadBitmaps must run before a
 * CloudFlash is built.
 */
package app.wallpaper.scene;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.TreeMap;

public class CloudFlash extends Sprite {

	/**
	 * References copied from LightningBolt in the constructor; draw skips any frame that is still
	 * null.
	 */
	public static Bitmap	boltFrame1;
	public static Bitmap	boltFrame2;
	public static Bitmap	boltFrame3;
	public static TreeMap<Integer, Paint>	colorFilters;

	public float			offsetX		= 0;
	public float			offsetY		= 0;
	/**
	 * Holds the newest worker; each worker compares itself to this field, so an older worker never
	 * clears a newer flash.
	 */
	public volatile Thread	flashThread;
	/**
	 * Written by worker threads and read by draw, hence volatile.
	 */
	public volatile boolean	flashing	= false;
	public boolean			enabled		= false;

	public RectF			bounds1;
	public RectF			bounds2;
	public RectF			bounds3;

	/**
	 * Each pose holds pivot x, pivot y and a rotation angle in radians, built by randomPose.
	 */
	public float[]			poses1;
	public float[]			poses2;
	public float[]			poses3;

	public CloudFlash(Context context, float depth) {

		super(context);

		boltFrame1 = LightningBolt.boltFrame1;
		boltFrame2 = LightningBolt.boltFrame2;
		boltFrame3 = LightningBolt.boltFrame3;

		// Each rect starts at 0,0 and is scaled so its height is five sixths of the screen height,
		// so screenHeight must already be set.
		this.bounds1 = LightningBolt.computeBoltRect(boltFrame1);
		this.bounds2 = LightningBolt.computeBoltRect(boltFrame2);
		this.bounds3 = LightningBolt.computeBoltRect(boltFrame3);
		this.drawRect = new RectF();
		this.depth = depth;
	}

	public static void loadBitmaps(Resources res, BitmapFactory.Options options) {

		Sprite.loadBitmaps(res, options);
		colorFilters = new TreeMap<>();

		// tint keyed by scenery id
		Paint paint = new Paint();
		paint.setColorFilter(new LightingColorFilter(Color.rgb(248, 247, 191), 0));
		colorFilters.put(5, paint);
	}

	public static void recycleBitmaps() {

		Sprite.recycleBitmaps();

		if (colorFilters != null) {
			colorFilters.clear();
		}
	}

	private void drawBolt(Canvas canvas, Bitmap bitmap, float[] pose,
			RectF bounds) {

		float angle = pose[2];
		canvas.translate(offsetX, offsetY);
		// Converts radians to degrees and negates for Canvas.rotate, so an angle of PI/2 becomes
		// -90 degrees.
		canvas.rotate(-angle * 360 / (2 * (float) Math.PI));
		// Moves the pose pivot onto the offset point, so the bolt turns about that pivot.
		canvas.translate(-pose[0], -pose[1]);

		this.drawRect.top = bounds.top;
		// Only the horizontal edges take parallax; the vertical extent stays as computed.
		this.drawRect.left = bounds.left + this.parallax;
		this.drawRect.right = bounds.right + this.parallax;
		this.drawRect.bottom = bounds.bottom;
		canvas.drawBitmap(bitmap, null, this.drawRect, getPaint());
	}

	private float[] randomPose(Bitmap bitmap) {

		float[] pose = new float[3];
		pose[0] = 0;
		pose[1] = 0;
		pose[2] = (float) (random.nextFloat() * 2f * Math.PI);

		if (bitmap == boltFrame1) {
			// The pivot sits at 65% of the width and 90% of the height, so a 200x900 rect gives a
			// pivot of (130, 810); frame 3 uses 60% of the height, and a bitmap matching no frame
			// keeps the pivot at (0, 0).
			pose[0] = 0.65f * widthOf(bounds1);
			pose[1] = 0.9f * heightOf(bounds1);
		} else if (bitmap == boltFrame2) {
			pose[0] = 0.65f * widthOf(bounds2);
			pose[1] = 0.9f * heightOf(bounds2);
		} else if (bitmap == boltFrame3) {
			pose[0] = 0.65f * widthOf(bounds3);
			pose[1] = 0.6f * heightOf(bounds3);
		}

		return pose;
	}

	@Override
	public void draw(Canvas canvas) {

		if (flashing) {
			if (boltFrame1 != null) {
				// save and restore keep each bolt's translate and rotate from adding onto the next
				// one.
				canvas.save();
				drawBolt(canvas, boltFrame1, poses1, bounds1);
				canvas.restore();
			}

			if (boltFrame2 != null) {
				canvas.save();
				drawBolt(canvas, boltFrame2, poses2, bounds2);
				canvas.restore();
			}

			if (boltFrame3 != null) {
				canvas.save();
				drawBolt(canvas, boltFrame3, poses3, bounds3);
				canvas.restore();
			}
		}
	}

	@Override
	public void step(long now) {

	}

	public void startFlash(float x, float y) {

		this.offsetX = x;
		this.offsetY = y;
		// Poses are set before the worker raises the flag, so draw never reaches drawBolt with
		// null poses.
		poses1 = randomPose(boltFrame1);
		poses2 = randomPose(boltFrame2);
		poses3 = randomPose(boltFrame3);

		final CloudFlash flash = this;
		flashThread = new Thread(new Runnable() {
			@Override
			public void run() {

				flash.flashing = true;

				try {
					// The flash lasts 100 ms; an interrupt only ends the wait early after printing
					// the trace.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// A newer flash started meanwhile keeps the flag for its own 100 ms.
				if (flash.flashThread == Thread.currentThread())
					flash.flashing = false;
			}

			@Override
			protected void finalize() throws Throwable {
				flash.flashing = false;
				super.finalize();
			}
		});
		flashThread.start();
	}

	public int heightOf(RectF rect) {

		// The cast truncates, so fractional pixels are dropped from the size.
		return (int) (rect.bottom - rect.top);
	}

	public int widthOf(RectF rect) {

		return (int) (rect.right - rect.left);
	}

	@Override
	public Paint getPaint() {

		// A null paint makes drawBitmap draw the frame with no filter or alpha.
		return null;
	}
}
