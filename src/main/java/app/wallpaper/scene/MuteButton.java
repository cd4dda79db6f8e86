/*
 * On-screen toggle that shows a mute or unmute icon and keeps the muted state in shared
 * preferences. loadBitmaps scales both icons to 15% of the shorter screen side, using the unmute
 * icon's aspect ratio. It must run before the constructor, which picks the icon from the saved
 * state.
 */
package app.wallpaper.scene;

import alpha.thunderstorm.hd.livewallpaper.R;
import alpha.thunderstorm.hd.livewallpaper.service.MyWallpaperService;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

public class MuteButton extends Sprite {

	public static Bitmap				muteBitmap;
	public static Bitmap				unmuteBitmap;
	/**
	 * Static, so every button uses the preferences passed to the most recent constructor.
	 */
	private static SharedPreferences	prefs;

	public boolean				muted;

	public MuteButton(Context context, SharedPreferences preferences) {

		super(context);
		this.depth = 99;

		MuteButton.prefs = preferences;
		muted = prefs.getBoolean("tool_mute_activated", MyWallpaperService.muteDefault);
		this.bitmap = muted ? muteBitmap : unmuteBitmap;
		this.resetPosition();
	}

	public static void loadBitmaps(Resources res, BitmapFactory.Options options) {

		Sprite.loadBitmaps(res, options);
		// A 1080x1920 screen gives a 162-pixel-wide button.
		int buttonWidth = (int) (0.15f * Math.min(screenHeight, screenWidth));

		Bitmap unmuteSource = BitmapFactory.decodeResource(res, R.drawable.not_mute, options);
		Bitmap muteSource = BitmapFactory.decodeResource(res, R.drawable.mute2, options);

		int sourceWidth = unmuteSource.getWidth();
		// Both icons take the height ratio of the unmute source, so they share one size.
		int buttonHeight = unmuteSource.getHeight() * buttonWidth / sourceWidth;

		unmuteBitmap = Bitmap.createScaledBitmap(unmuteSource, buttonWidth, buttonHeight, false);
		muteBitmap = Bitmap.createScaledBitmap(muteSource, buttonWidth, buttonHeight, false);
	}

	public static void recycleBitmaps() {

		Sprite.recycleBitmaps();

		if (unmuteBitmap != null){
			unmuteBitmap.recycle();
		}

		if (muteBitmap != null){
			muteBitmap.recycle();
		}
	}

	@Override
	public void step(long now) {

	}

	@Override
	public void resetPosition() {

		// The position comes from the button's own width and height, so a 162x162 button sits at x
		// 60, y 243.
		this.x = this.getWidth() * 3 / 8;
		this.y = this.getHeight() * 3 / 2;
	}

	public void toggleMute(MotionEvent e) {

		this.muted = !this.muted;
		SharedPreferences.Editor edit = prefs.edit();
		this.bitmap = this.muted ? muteBitmap : unmuteBitmap;
		edit.putBoolean("tool_mute_activated", this.muted);
		// commit writes synchronously, so the new state is stored before toggleMute returns.
		edit.commit();
	}
}
