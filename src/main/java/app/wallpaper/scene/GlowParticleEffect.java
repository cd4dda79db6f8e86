/*
 * Animates a field of soft round glows that fall down the screen, sway side to side and shift
 * sideways with the user's scroll. updateConfig sizes the particle list from the screen area and a
 * density setting. resetPosition then gives every particle a random size, place, speed and
 * radial-gradient paint. step moves each particle by elapsed time and wraps it at the edges, draw
 * paints each one as a gradient-filled square shifted by its drift, and flushOffsets folds the
 * drift into x. Every method that touches the particle list first locks on it.
 */
package app.wallpaper.scene;

import alpha.thunderstorm.hd.livewallpaper.service.AppUtils;
import alpha.thunderstorm.hd.livewallpaper.service.MyWallpaperService;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class GlowParticleEffect extends Sprite {

	/**
	 * Static, so updateConfig on any instance changes the size range for all of them.
	 */
	public static int maxSize = 25;
	public static int minSize = 25;
	public static float particleDensity = 0.1f;
	public static float minGlowSize = 70f;

	private int	particleCount;
	/**
	 * Tint per scenery id; an id with no entry yields null, which removes any filter from the
	 * paint.
	 */
	private TreeMap<Integer, ColorFilter> colorFilters		= new TreeMap<>();
	private ArrayList<Particle> particles;

	public GlowParticleEffect(Context context) {

		super(context);

		// tint keyed by scenery id
		this.colorFilters.put(5, new LightingColorFilter(Color.rgb(248, 197, 152), 0));

		particles = new ArrayList<>();
		depth = 9f;
		interval = 50;
	}

	@Override
	public void resetPosition() {

	    synchronized(particles) {
	        for (Iterator<Particle> iter = particles.iterator(); iter.hasNext();) {
	            Particle particle = iter.next();

	            // The size is minSize plus a capped fraction of the range: a gaussian of 1.25
	            // gives the midpoint, and anything beyond 2.5 gives maxSize.
	            particle.size = minSize + (maxSize - minSize)
	                    * Math.min(Math.abs((float) random.nextGaussian()) / 2.5f, 1);
	            particle.x = random.nextFloat() * screenWidth;
	            // Keeps the whole glow, which is twice the size tall, above the bottom edge at
	            // start.
	            particle.y = random.nextFloat() * (screenHeight - 2 * particle.size);

	            particle.angle = random.nextFloat() * 2f * (float) Math.PI;

	            // The speed grows with the square of the size: size 20 gives 10*6^2 = 360 px per
	            // second, since step scales by 0.001 per ms. minGlowSize is the floor.
	            particle.speed = Math.max(minGlowSize, 10
	                    * (float) Math.pow(particle.size * 0.3f, 2));
	            particle.wobble = 50 * (particle.size * 0.3f);
	            // The gradient is centred at (size, size) with radius size, going from opaque
	            // white to transparent, so it fills the 2*size square that draw paints.
	            particle.gradient = new RadialGradient(particle.size, particle.size,
	                    particle.size, new int[] { Color.argb(255, 255, 255, 255),
	                            Color.argb(0, 255, 255, 255) }, null,
	                    Shader.TileMode.CLAMP);

	            particle.paint.setShader(particle.gradient);
	            particle.paint
	                    .setColorFilter(colorFilters
	                            .get(MyWallpaperService.loadedSceneryId));
	        }
	    }
	}

	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);

		synchronized (particles) {
			for (Iterator<Particle> iter = particles.iterator(); iter.hasNext();) {
				Particle particle = iter.next();

				if (!paused) {
					// The drift is the scroll distance since touch-down divided by (maxSize +
					// minSize - size), so larger glows move more; with sizes 25 and 3, a size-25
					// glow divides by 3 and a size-3 glow by 25. While paused, the drift is held.
					particle.drift = 8 * (MyWallpaperService.instance.targetScrollX - MyWallpaperService.instance.touchDownX) / (maxSize
							+ minSize - particle.size);
				}

				canvas.save();

				// Moves to the square's top-left corner, so the gradient centre lands at (x +
				// drift, y).
				canvas.translate(particle.x - particle.size + particle.drift,
						particle.y - particle.size);
				canvas.drawRect(0, 0, 2 * particle.size, 2 * particle.size,
						particle.paint);
				canvas.restore();
			}
		}
	}

	@Override
	public void step(long now) {

		int elapsed = (int) (now - lastTime);

		synchronized(particles) {
		    for (Iterator<Particle> iter = particles.iterator(); iter.hasNext();) {
		        Particle particle = iter.next();

		        // The sway phase advances 1.5 radians per second and wraps at 2π.
		        particle.angle = (particle.angle + 0.0015f * elapsed) % (2 * (float) Math.PI);

		        particle.y += particle.speed * 0.001f * elapsed;
		        // Sideways sway of up to wobble pixels per second, following the sine of the
		        // phase.
		        particle.x += 0.001f * Math.sin(particle.angle) * particle.wobble * elapsed;

		        if (particle.y > screenHeight) {
		            // Re-enters above the top at a random height between -2*maxSize and -maxSize.
		            particle.y = -maxSize - random.nextFloat() * maxSize;
		        }

		        // The wrap tests the drawn position, x + drift, with a margin of maxSize, then
		        // sets x so the drawn position lands just past the other edge.
		        if ((particle.x + particle.drift) > (screenWidth + maxSize)) {
		            particle.x = -maxSize - particle.drift;
		        }

		        if ((particle.x + particle.drift) < -maxSize) {
		            particle.x = (screenWidth + maxSize) - particle.drift;
		        }
		    }
		}
	}

	public void updateConfig(Resources res, float density) {

		minGlowSize = AppUtils.scaleLength(70f, res);
		// Piecewise mapping: density 0.25 gives 0.055, 0.5 gives 0.1 and 1 gives 0.26, before
		// AppUtils.scaleDensity is applied.
		particleDensity = AppUtils.scaleDensity((density <= 0.5) ? (0.01f + 0.18f * density) : (0.1f + 0.32f * (density - 0.5f)), res);

		maxSize = AppUtils.scalePixels(25, res);
		minSize = Math.round(0.1f * maxSize);
		// About one particle per 1024 square pixels times the density, so a 1080x1920 screen at
		// 0.1 gives 202; screenWidth and screenHeight must already be set.
		particleCount = (int) (particleDensity * screenHeight * screenWidth / 1024f);

		synchronized (particles) {
			int actualCount = particles.size();

			if (particleCount > actualCount) {
		        for (int i = 0; i < particleCount - actualCount; i++) {
	                particles.add(new Particle());
	            }
		    } else if (particleCount < actualCount) {
		        // Clearing the sublist view drops the extra particles from the end of the list
		        // itself.
		        particles.subList(particleCount, actualCount).clear();
		    }
		}

		// Every particle, old and new, gets fresh values here.
		resetPosition();
	}

	/**
	 * Reapplies the tint for the current scenery without moving any particle.
	 */
	public void refreshColorFilters() {

		synchronized (particles) {
			for (Iterator<Particle> iter = particles.iterator(); iter.hasNext();) {
				Particle particle = iter.next();
				particle.paint
						.setColorFilter(colorFilters
								.get(MyWallpaperService.loadedSceneryId));
			}
		}
	}

	/**
	 * Keeps each glow where it is drawn while setting its drift to zero, so the next drift starts
	 * from that spot.
	 */
	public void flushOffsets() {

		synchronized (particles) {
            for (Iterator<Particle> iter = particles.iterator(); iter.hasNext();) {
                Particle particle = iter.next();
                particle.x += particle.drift;
                particle.drift = 0f;
            }
        }
	}

	/**
	 * Coordinates are the glow centre in pixels, size is the radius, speed is downward pixels per
	 * second, wobble is the sway in pixels per second and drift is the scroll shift.
	 */
	class Particle {

		public float x;
		public float y;
		public float angle;
		public float size;
		public RadialGradient gradient;
		public Paint paint = new Paint();
		public float speed;
		public float wobble;
		public float drift;
	}
}
