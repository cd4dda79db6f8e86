/*
 * Observable that stores background images as byte chunks in the database and reads them back.
 * downloadAndStore fetches the image for an id from one URL map, falling back to a second map on
 * IOException, and downloadChunks splits the bytes into rows of at most 1 MiB while notifying
 * observers with percentages. All rows are then inserted in one transaction. decodeBackground
 * joins the rows for an id, decodes them, and deletes the rows when decoding fails. openReadable
 * or openWritable must be called before any method that uses database, and close afterwards.
 */
package app.styleable;

import alpha.thunderstorm.hd.livewallpaper.R;
import alpha.thunderstorm.hd.livewallpaper.service.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Random;

public class BackgroundStore extends Observable {


	/**
	 * Stays null until openReadable or openWritable is called.
	 */
	private SQLiteDatabase database;
	private BackgroundDbHelper helper;
	private Random random = new Random();
	private String[] projection = { "_id", "bg_id", "data" };
	private String[]  idProjection = { "_id" };
	private String[]  bgIdProjection = { "bg_id" };
	/**
	 * The lock is static, so insert transactions from all store instances in the process run one
	 * at a time.
	 */
	private static final Object lock = new Object();

	public BackgroundStore(Context context) {
		helper = new BackgroundDbHelper(context);
	}

	/**
	 * Joins the blobs of every row for bgId in the order the cursor returns them, and returns null
	 * when no row exists. The IOException that write declares becomes an IllegalStateException,
	 * which decodeBackground catches.
	 */
	private byte[] loadImageBytes(int bgId) {
		byte[] data = null;
		Cursor cursor = database.query(
				"background",
				projection,
				"bg_id = " + bgId,
				null,
				null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				try {
					if (data != null) {
						stream.write(data);
					}
					stream.write(cursor.getBlob(2));
					data = stream.toByteArray();
				} catch (IOException e) {
					throw new IllegalStateException();
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		return data;
	}

	private ArrayList<ContentValues> downloadChunks(String fileName, int bgId) throws IOException {
		// 1048576 bytes is 1 MiB, the largest chunk stored in one row.
		int chunkSize = 1048576;
		int bytesToDownload = 0;
		ArrayList<ByteArrayOutputStream> chunks = new ArrayList<>();
		if (fileName.contains("?")) {
			fileName += "&";
		} else {
			fileName += "?";
		}
		fileName += "_sec=" + random.nextInt();
		URL url = new URL(fileName);
		URLConnection urlConnection = url.openConnection();
		bytesToDownload = urlConnection.getContentLength();
		InputStream stream = urlConnection.getInputStream();
		BufferedInputStream bufferedStream = new BufferedInputStream(stream);
		int bytesRead = 0;
		byte buffer[] = new byte[128];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		// progress is reported about every tenth of the download, not at all when the length is unknown or tiny
		int progressStep = bytesToDownload / buffer.length / 10;
		try {
			while ((bytesRead = bufferedStream.read(buffer, 0, buffer.length)) != -1) {
				int bytesReadTotal = chunks.size() * chunkSize + bos.size();
				if (progressStep > 0 && (bytesReadTotal / buffer.length) % progressStep == 0) {
					setChanged();
					notifyObservers(bytesReadTotal * 100 / bytesToDownload);
				}
				// Starts a new chunk when this read would push the current one past 1 MiB. For
				// example, a chunk at 1048500 bytes plus a 128-byte read starts a new chunk.
				if (bos.size() + bytesRead > chunkSize) {
					chunks.add(bos);
					bos = new ByteArrayOutputStream(chunkSize);
				}
				bos.write(buffer, 0, bytesRead);
			}
		} finally {
			bufferedStream.close();
		}
		// The last chunk is always added, so an empty download still yields one empty row.
		chunks.add(bos);
		setChanged();
		notifyObservers(100);
		ArrayList<ContentValues> result = new ArrayList<>();
		for (ByteArrayOutputStream chunk : chunks) {
			ContentValues values = new ContentValues();
			values.put("bg_id", bgId);
			values.put("data", chunk.toByteArray());
			result.add(values);
		}
		return result;
	}

	public void close() {
		helper.close();
	}

	public void deleteBackground(int bgId) {
		database.delete("background", "bg_id = " + bgId, null);
	}

	public void downloadAndStore(Context context, int bgId) throws IOException {
		HashMap<Integer, CharSequence> bgUrls = AppUtils.getBackgroundUrls(context);
		ArrayList<ContentValues> values;
		try {
			// Only an IOException triggers the fallback URL, and a second failure propagates to
			// the caller.
			values = downloadChunks(bgUrls.get(bgId).toString(), bgId);
		} catch (IOException e) {
			values = downloadChunks(AppUtils.getFallbackBackgroundUrls(context).get(bgId).toString(), bgId);
		}
		Iterator<ContentValues> iterator = values.iterator();
		synchronized(lock) {
			// The rows are inserted all or none. On a constraint violation, endTransaction runs
			// without a success mark and rolls back, and the exception is swallowed, so this
			// method still returns normally.
			database.beginTransaction();
			try {
				while (iterator.hasNext()) {
					database.insertOrThrow("background", null,
							iterator.next());
				}
				database.setTransactionSuccessful();
			} catch (SQLiteConstraintException e) {
				// the transaction is rolled back
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Returns null when no rows exist, when joining fails, or when the bytes do not decode. In
	 * each of these cases a repeating toast is posted to the main looper.
	 */
	public Bitmap decodeBackground(Context context, int bgId, BitmapFactory.Options options) {
		byte[] data = null;
		Bitmap result = null;
		try {
			data = loadImageBytes(bgId);
			if (data != null) {
				result = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
			}
		} catch (IllegalStateException e) {
			result = null;
		}
		if (result == null) {
			// The wallpaper decodes on worker threads, and a toast can only be made on a looper's.
			new Handler(Looper.getMainLooper()).post(() -> ToastRepeater.showRepeatedly(
					Toast.makeText(context, R.string.bg_couldnt_be_loaded_loading_def_bg,
							Toast.LENGTH_LONG),
							5000L));
			// The stored data could not be decoded,
			// so it is deleted
			if (data != null) {
				try {
					BackgroundStore store = new BackgroundStore(context);
					store.openWritable();
					store.deleteBackground(bgId);
					store.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public boolean hasBackground(int bgId) {
		boolean result = false;
		// Id 0 is always reported as present without querying the table.
		if (bgId == 0) {
			result = true;
		} else {
			Cursor cursor = database.query(
					"background",
					bgIdProjection,
					"bg_id = " + bgId,
					null,
					null, null, null);
			cursor.moveToFirst();
			// True when at least one chunk row exists for the id.
			result =  !cursor.isAfterLast();
			cursor.close();
		}
		return result;
	}

	public void openReadable() {
		database = helper.getReadableDatabase();
	}

	public void openWritable() {
		database = helper.getWritableDatabase();
	}

}
