package app.styleable;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Shows a toast for longer than one toast lasts. Callers may be worker threads, so each show is
 * posted to the main looper.
 */
public class ToastRepeater {
	/**
	 * A long toast lasts 3.5 s.
	 */
	private static final long TOAST_DURATION = 3500L;

	public static void showRepeatedly(final Toast toast, long durationMs) {
		final long end = SystemClock.uptimeMillis() + durationMs;
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				toast.show();
				// shown again until durationMs has passed
				if (SystemClock.uptimeMillis() + TOAST_DURATION < end)
					handler.postDelayed(this, TOAST_DURATION);
			}
		});
	}
}
