/*
 * Runnable that downloads one background by id into the local store on whichever thread runs it,
 * and shows Android notifications for progress, failure and completion. run registers itself as an
 * observer of a BackgroundStore, which pushes percentages into update, and update throttles them
 * into progress notifications. The outcome goes to a Handler: message 0 on success, or on failure
 * an error code chosen by exception type followed by message 1. The notification manager, the
 * completion count and the completion builder are static and shared by every downloader, so
 * successive completions update one notification with id 1000.
 */
package app.styleable;

import alpha.thunderstorm.hd.livewallpaper.R;
import alpha.thunderstorm.hd.livewallpaper.SettingsActivity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;

public class BackgroundDownloader implements Runnable, Observer {

	/**
	 * Number of successful downloads in this process. It is never reset here and is shown as the
	 * completion notification's number and text suffix.
	 */
	public static int completionCount;
	private Context context;
	public static NotificationManager notificationManager;
	public static Notification.Builder completeBuilder;
	private Notification.Builder progressBuilder;
	private boolean finished;
	/**
	 * Serves as the background id passed to the store, the PendingIntent request code, and the id
	 * of this download's progress and failure notification.
	 */
	private int notificationId;
	private int iconResId;
	private Handler handler;
	/**
	 * Last percentage shown in a notification. update uses it to throttle redraws.
	 */
	private int lastProgress;
	private static final Object lock = new Object();

	public BackgroundDownloader(Context context, int notificationId, int iconResId, Handler handler) {
		this.notificationId = notificationId;
		this.iconResId = iconResId;
		this.handler = handler;

		finished = false;
		lastProgress = 0;
		this.context = context;
		// Only the first downloader gets the manager. On API 26 and above it also creates the
		// "background_download" channel, which must exist before either builder's notifications
		// are posted.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel("background_download", this.context.getResources().getString(R.string.gb_notification_title), NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.setDescription(this.context.getResources().getString(R.string.download_in_progress));
				mChannel.setShowBadge(false);
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(mChannel);
			}
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			progressBuilder = new Notification.Builder(this.context,"background_download");
		} else {
			progressBuilder = new Notification.Builder(this.context);
		}
	}

	/**
	 * Lazily builds one builder shared by all downloaders. run calls this while already holding
	 * lock, which works because Java monitors are reentrant.
	 */
	public static Notification.Builder getCompleteBuilder(Context context) {
		if (completeBuilder == null) {
			synchronized (lock) {
				if (completeBuilder == null) {

				Intent intent = new Intent(context, SettingsActivity.class);
				intent.setAction("ignoreInterstitial");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = null;
				// FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass
				// FLAG_UPDATE_CURRENT alone.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					pendingIntent = PendingIntent.getActivity(
							context,
							1000,
							intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				} else {
					pendingIntent = PendingIntent.getActivity(
							context,
							1000,
							intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				}

				Bitmap iconBitmap = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Above high density, scaling is turned off so the icon decodes at the resource's
				// own pixel size.
				if (context.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
					options.inScaled = false;
				}
				boolean decoded = false;
				int sampleSize = 1;
				// retry with a larger sample size while memory runs out
				while (!decoded && sampleSize <= 8) {
					try {
						options.inSampleSize = sampleSize;
						iconBitmap = BitmapFactory.decodeResource(context.getResources(),
								R.drawable.icon_free_250,
								options);
						decoded = true;
					} catch (OutOfMemoryError e) {
						if (iconBitmap != null) {
							iconBitmap.recycle();
						}
						sampleSize = sampleSize*2;
					}
				}

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					completeBuilder = new Notification.Builder(context, "background_download");
				} else {
					completeBuilder = new Notification.Builder(context);
				}
				completeBuilder.setContentTitle(context.getResources().getString(R.string.gb_notification_title))
						.setContentText(context.getResources().getString(R.string.download_complete))
						.setSmallIcon(R.drawable.ic_notification_downloaded_ok)
						.setContentIntent(pendingIntent)
						.setAutoCancel(true);
				if (decoded) {
					completeBuilder.setLargeIcon(iconBitmap);
				}
				}
			}
		}
		return completeBuilder;
	}

	@Override
	public void run() {

		Intent intent = new Intent(context, SettingsActivity.class);
		intent.setAction("ignoreInterstitial");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = null;
		// The request code is this download's notificationId, so each download gets its own
		// PendingIntent.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntent = PendingIntent.getActivity(context, notificationId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(context, notificationId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		progressBuilder.setContentTitle(context.getResources().getString(R.string.gb_notification_title))
				.setContentText(context.getResources().getString(R.string.download_in_progress))
				.setSmallIcon(R.drawable.ic_notification_download)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconResId))
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setContentIntent(pendingIntent);

		// A fresh store is used for each run and opened writable. The finally block closes it and
		// unregisters this observer whatever the outcome.
		BackgroundStore bgLoader = new BackgroundStore(context);
		bgLoader.addObserver(this);
		bgLoader.openWritable();
		int errorCode = -1;
		// The catch order matters. The IOException subclasses must come before IOException, and
		// SQLiteDiskIOException, an android.database.SQLException subclass, must come before
		// SQLException. Otherwise the more specific codes could never be chosen.
		try {
			bgLoader.downloadAndStore(context, notificationId);
			finished = true;
		} catch (MalformedURLException e) {
			errorCode = 2;
		} catch (FileNotFoundException e) {
			errorCode = 4;
		} catch (UnknownHostException e) {
			errorCode = 5;
		} catch (ConnectException e) {
			errorCode = 6;
		} catch (IOException e) {
			errorCode = 3;
		} catch (SQLiteDiskIOException e) {
			errorCode = 7;
		} catch (SQLException e) {
			errorCode = 8;
		} catch (OutOfMemoryError e) {
			errorCode = 9;
		} finally {
			bgLoader.close();
			bgLoader.deleteObserver(this);
		}

		lastProgress = 100;
		if (finished) {
			handler.sendEmptyMessage(0);
			// The progress notification is removed so that only the shared completion notification
			// remains.
			notificationManager.cancel(notificationId);
			// Downloads finish on threads of their own and share the count and the builder. Under
			// the lock, no thread gets the builder before getCompleteBuilder has set it up.
			synchronized (lock) {
				// The count is bumped inside the lock. For example, the first success shows number
				// 1 and text ending " (1)", and the second shows " (2)".
				Notification.Builder completeNotificationBuilder =
						getCompleteBuilder(context)
						.setNumber(++completionCount)
						.setContentText(context.getResources().getString(R.string.download_complete) +
								" (" + completionCount + ")")
								.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
										iconResId));
				// The fixed id 1000 makes each completion replace the previous one instead of
				// stacking.
				notificationManager.notify(1000, completeNotificationBuilder.build());
			}
		} else {
			// A failure sends two messages: the specific error code first, then 1.
			handler.sendEmptyMessage(errorCode);
			// setProgress(0, 0, false) removes the bar, and the same notification id turns the
			// progress notification into an error notification.
			progressBuilder.setContentText(
					context.getResources().getString(R.string.bg_couldnt_be_downloaded))
					.setProgress(0, 0, false)
					.setSmallIcon(R.drawable.ic_notification_download_error);
			progressBuilder.setAutoCancel(true);
			handler.sendEmptyMessage(1);
			notificationManager.notify(notificationId, progressBuilder.build());
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (!finished) {
			// Worked example: for updates 0, 10, 40, 66 and 100, the 0 is shown but leaves
			// lastProgress at 0, so 10 is shown as well. Then 40 is shown (more than 35), 66 is
			// shown (more than 65), and 100 is dropped by the below-100 check.
			int progress = (Integer) data;
			// after the first update, only steps of more than 25 below 100 are shown
			if (lastProgress == 0 || (progress > lastProgress + 25 && progress < 100)) {
				lastProgress = progress;
				progressBuilder.setProgress(100,  progress,  false);
				notificationManager.notify(notificationId, progressBuilder.build());
			}
		}
	}

}
