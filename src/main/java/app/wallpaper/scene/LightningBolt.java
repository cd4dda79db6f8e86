/*
 * Lightning bolt sprites that wait a random cooldown, flash for 150 ms near a random cloud and may
 * play a random thunder sound. loadBitmaps decodes three bolt drawables and copies each into a
 * mutable frame with its own canvas. drawBoltFrames repaints those frames through the current
 * scenery tint, and CloudFlash reuses the same frames. Each instance shows the frame chosen by its
 * drawable id. step counts the cooldown down, shows the bolt, then hides it and draws a new
 * cooldown of under 8 seconds.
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
import android.graphics.PorterDuff;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class LightningBolt extends Sprite {

	/**
	 * Raw sound ids, tried in random order; step reorders this list in place on each flash.
	 */
	public static ArrayList<Integer>	thunderSounds	= new ArrayList<Integer>() {

													{
														add(R.raw.thunderbolt);
														add(R.raw.thunderbolt2);
														add(R.raw.thunderbolt3);
														add(R.raw.thunderbolt4);
														add(R.raw.thunderbolt5);
														add(R.raw.thunderbolt6);
														add(R.raw.thunderbolt7);
														add(R.raw.thunderbolt8);
														add(R.raw.thunderbolt9);
														add(R.raw.thunderbolt10);
														add(R.raw.thunderbolt11);
														add(R.raw.thunderbolt12);
														add(R.raw.thunderbolt13);
														add(R.raw.thunderbolt14);
														add(R.raw.thunderbolt15);
														add(R.raw.thunderbolt16);
														add(R.raw.thunderbolt17);
													}
												};
	public static Bitmap		boltBitmap1;
	public static Bitmap		boltBitmap2;
	public static Bitmap		boltBitmap3;
	/**
	 * Mutable copies of the decoded bitmaps that drawBoltFrames repaints; instances and CloudFlash
	 * hold these same references.
	 */
	public static Bitmap		boltFrame1;
	public static Bitmap		boltFrame2;
	public static Bitmap		boltFrame3;
	public static Canvas		boltCanvas1;
	public static Canvas		boltCanvas2;
	public static Canvas		boltCanvas3;
	public static TreeMap<Integer, Paint>	colorFilters;

	public int					cooldown		= 0;
	public int 					flashDuration	= 0;
	public float				scale			= 0;
	public boolean 				visible			= false;
	public Bitmap				currentBitmap	= null;

	public LightningBolt(Context context, int drawableId, float depth) {

		super(context);

		// drawableId must be one of the three bolt drawables, and loadBitmaps must have run,
		// because computeBoltRect reads the chosen bitmap's size.
		switch (drawableId) {
			case R.drawable.t1:
				currentBitmap = boltFrame1;
				break;

			case R.drawable.t2:
				currentBitmap = boltFrame2;
				break;

			case R.drawable.t3:
				currentBitmap = boltFrame3;
				break;
		}

		this.bounds = computeBoltRect(currentBitmap);
		this.drawRect = new RectF();
		// The first flash comes 0 to 7999 ms after creation.
		cooldown = random.nextInt(8000);
		this.depth = depth;
		this.resetPosition();
	}

	public static void loadBitmaps(Resources res, BitmapFactory.Options options) {

		Sprite.loadBitmaps(res, options);
		boltBitmap1 = BitmapFactory.decodeResource(res, R.drawable.t1, options);
		boltBitmap2 = BitmapFactory.decodeResource(res, R.drawable.t2, options);
		boltBitmap3 = BitmapFactory.decodeResource(res, R.drawable.t3, options);
		// Each copy matches the source's size and config, and the canvas takes the source density
		// so drawBitmap does not rescale it.
		boltFrame1 = Bitmap.createBitmap(boltBitmap1.getWidth(),
				boltBitmap1.getHeight(), boltBitmap1.getConfig());
		boltCanvas1 = new Canvas(boltFrame1);
		boltCanvas1.setDensity(boltBitmap1.getDensity());
		boltCanvas1.drawBitmap(boltBitmap1, 0, 0, null);
		boltFrame2 = Bitmap.createBitmap(boltBitmap2.getWidth(),
				boltBitmap2.getHeight(), boltBitmap2.getConfig());
		boltCanvas2 = new Canvas(boltFrame2);
		boltCanvas2.setDensity(boltBitmap2.getDensity());
		boltCanvas2.drawBitmap(boltBitmap2, 0, 0, null);
		boltFrame3 = Bitmap.createBitmap(boltBitmap3.getWidth(),
				boltBitmap3.getHeight(), boltBitmap3.getConfig());
		boltCanvas3 = new Canvas(boltFrame3);
		boltCanvas3.setDensity(boltBitmap3.getDensity());
		boltCanvas3.drawBitmap(boltBitmap3, 0, 0, null);

		colorFilters = new TreeMap<>();
		// tint keyed by scenery id
		Paint paint = new Paint();
		paint.setColorFilter(new LightingColorFilter(Color.rgb(248, 247, 191), 0));
		colorFilters.put(5, paint);
	}

	public static void recycleBitmaps() {

		Sprite.recycleBitmaps();

		if (boltBitmap1 != null)
			boltBitmap1.recycle();

		if (boltBitmap2 != null)
			boltBitmap2.recycle();

		if (boltBitmap3 != null)
			boltBitmap3.recycle();

		if (boltFrame1 != null)
			boltFrame1.recycle();

		if (boltFrame2 != null)
			boltFrame2.recycle();

		if (boltFrame3 != null)
			boltFrame3.recycle();

		if (colorFilters != null) {
			colorFilters.clear();
		}
	}

	public static void drawBoltFrames() {

		// Clearing first stops the tinted pixels from blending over the last frame's pixels.
		boltCanvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		boltCanvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		boltCanvas3.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Sceneries with no tint entry get a null paint, which draws an untinted copy.
		boltCanvas1.drawBitmap(boltBitmap1, 0, 0, colorFilters.get(MyWallpaperService.loadedSceneryId));
		boltCanvas2.drawBitmap(boltBitmap2, 0, 0, colorFilters.get(MyWallpaperService.loadedSceneryId));
		boltCanvas3.drawBitmap(boltBitmap3, 0, 0, colorFilters.get(MyWallpaperService.loadedSceneryId));
	}

	public static RectF computeBoltRect(Bitmap bitmap) {

		// The bolt is five sixths of the screen tall, and its width keeps the aspect ratio in
		// integer math: a 1920 screen and a 300x1200 bitmap give h 1600 and width 400.
		int h = screenHeight * 5 / 6;

		RectF rect = new RectF();
		rect.right = bitmap.getWidth() * h / bitmap.getHeight();
		rect.bottom = h;
		return rect;
	}

	@Override
	public void resetPosition() {

		// Picks x and y between minus a fifth and four fifths of the screen on each axis.
		this.y = random.nextFloat() * screenHeight - screenHeight / 5;
		this.x = random.nextFloat() * screenWidth - screenWidth / 5;

		// A bolt landing on screen moves to a random cloud's vertical middle at the cloud's x plus
		// parallax, so MyWallpaperService.cloudSprites must hold at least one cloud here.
		if ((this.x > 0) && (this.x < screenWidth) && (this.y > 0)
				&& (this.y < screenHeight)) {
			// lightning bolt is visible on the screen
			// choose a random cloud and place the bolt near the cloud
			CloudSprite cloud = MyWallpaperService.cloudSprites
					.get((int) (random.nextFloat() * MyWallpaperService.cloudSprites
							.size()));
			this.y = cloud.y + cloud.bitmap.getHeight() / 2;
			this.x = cloud.x + cloud.parallax;
		}
	}

	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);

		if ((currentBitmap != null) && (visible)) {
			// The bounds are shifted by the position, and horizontally also by parallax.
			this.drawRect.top = this.y + this.bounds.top;
			this.drawRect.left = this.x + this.parallax + this.bounds.left;
			this.drawRect.right = this.x + this.parallax + this.bounds.right;
			this.drawRect.bottom = this.y + this.bounds.bottom;
			canvas.drawBitmap(currentBitmap, null, this.drawRect, getPaint());
		}
	}

	@Override
	public void step(long now) {
		int elapsed = (int) (now - lastTime);

		// The bolt alternates between two states: hidden, counting down the cooldown, and visible,
		// counting down flashDuration.
		if (!visible) {
			cooldown -= elapsed;

			if (cooldown <= 0){
				flashDuration = 150;
				resetPosition();
				randomizeDepth();
				visible = true;

				// Sound plays only while the wallpaper is visible, the keyguard is unlocked,
				// thunder sound is enabled and sounds are not muted.
				if (MyWallpaperService.isAnyVisible()
						&& !MyWallpaperService.keyguardLocked
						&& MyWallpaperService.thunderboltSoundEnabled
						&& !MyWallpaperService.soundsMuted) {

					// A sublist over the whole list is a view, so the shuffle reorders
					// thunderSounds itself.
					List<Integer> list = thunderSounds.subList(0, thunderSounds.size());

					Collections.shuffle(list);

					for (Iterator<Integer> iter = list.iterator(); iter.hasNext();) {
						Integer id = iter.next();

						// Tries ids in shuffled order until one plays; if none plays, the flash is
						// silent.
						if (SoundPlayer.playSound(super.context, id, false))
							break;
					}
				}
			}
		} else {
			flashDuration -= elapsed;

			if (flashDuration <= 0) {
				cooldown = random.nextInt(8000);
				visible = false;
			}
		}
	}

	public void randomizeDepth() {

		// Depth is drawn from 3 to 7 inclusive.
		depth = 3 + random.nextInt(5);
	}

	@Override
	public Paint getPaint() {

		return null;
	}
}
