/*
 * Keeps one process-wide map of settings, filled first from a bundled raw resource of key=value
 * lines and later refreshed from a remote URL on a background thread. getInstance creates the
 * single instance under a lock and, on every call, starts a refresh once more than 30 minutes of
 * uptime have passed since the last refresh began. Both loaders parse lines the same way, and
 * every load only adds or overwrites keys and never removes any. While a refresh runs, getSetting
 * may therefore see a mix of old and new values.
 */
package app.styleable;

import alpha.thunderstorm.hd.livewallpaper.R;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppSettings {
	private static AppSettings instance;
	private static final Object lock = new Object();
	private Context context;
	private Map<String, String> settings;
	private static Random random = new Random();
	/**
	 * Uptime at which the last refresh was started. It starts at 0, so the first getInstance call
	 * already starts a refresh when the device has been up for more than 30 minutes.
	 */
	private long lastLoadTime = 0;

	private AppSettings(Context context) {
		this.context = context;
		// the refresh thread writes while other threads read
		settings = Collections.synchronizedMap(new HashMap<>());
		// The bundled values are read synchronously, so they are available before any remote data
		// arrives.
		loadFromRawResource();
	}

	public static AppSettings getInstance(Context context) {
		// The outer check skips the lock once the instance exists, and the inner check stops two
		// racing first callers from both constructing it.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new AppSettings(context);
				}
			}
		}
		// This runs on every call and outside the lock. refreshAsync moves lastLoadTime forward
		// before its thread starts, so calls within the next 30 minutes start no second refresh.
		if (instance.isStale()) {
			instance.refreshAsync();
		}
		return instance;
	}

	private void loadFromUrl(String filename) throws IOException {
		InputStream inputStream = null;
		BufferedReader reader = null;
		String line = null;
		String[] keyValue = null;
		String key = null;
		String value = null;
		URL url;
		if (filename.contains("?")) {
			filename += "&";
		} else {
			filename += "?";
		}
		filename += "_sec=" + random.nextInt();
		url = new URL(filename);
		inputStream = url.openConnection().getInputStream();
		try {
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				reader = new BufferedReader(inputStreamReader);
				do {
					line = reader.readLine();
					if (line != null) {
						keyValue = line.split("=");
						if (keyValue.length >= 2) {
							key = keyValue[0];
							StringBuilder stringBuilder = new StringBuilder();
							stringBuilder.append(keyValue[1]);
							if (keyValue.length > 2) {
								for (String item : copyRange(keyValue, 2, keyValue.length)) {
									stringBuilder.append("=");
									stringBuilder.append(item);
								}
							}
							value = stringBuilder.toString();
							settings.put(key, value);
						}
					}
				} while (line != null);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * If the second attempt also fails, the IOException reaches refreshAsync, which falls back to
	 * the bundled resource.
	 */
	private void fetchRemoteSettings() throws IOException {
		// one retry on failure
		try {
			loadFromUrl(context.getString(R.string.remote_app_settings_url1));
		} catch (IOException e) {
			loadFromUrl(context.getString(R.string.remote_app_settings_url1));
		}
	}

	/**
	 * Any exception stops the read but is swallowed, so the constructor never fails because of the
	 * resource.
	 */
	private void loadFromRawResource() {
		InputStream inputStream = null;
		BufferedReader reader = null;
		String line = null;
		String[] keyValue = null;
		String key = null;
		String value = null;
		try {
			inputStream = context.getResources().openRawResource(R.raw.app_settings);
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				reader = new BufferedReader(inputStreamReader);
				do {
					line = reader.readLine();
					if (line != null) {
						keyValue = line.split("=");
						if (keyValue.length >= 2) {
							key = keyValue[0];
							StringBuilder stringBuilder = new StringBuilder();
							stringBuilder.append(keyValue[1]);
							if (keyValue.length > 2) {
								for (String item : copyRange(keyValue, 2, keyValue.length)) {
									stringBuilder.append("=");
									stringBuilder.append(item);
								}
							}
							value = stringBuilder.toString();
							settings.put(key, value);
						}
					}
				} while (line != null);
			}
		} catch (Exception e) {
			// settings read so far are kept
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private boolean isStale() {
		// 1800000 ms is 30 minutes, measured on SystemClock.uptimeMillis, which does not count
		// time in deep sleep.
		return SystemClock.uptimeMillis() - lastLoadTime > 1800000;
	}

	/**
	 * Copies the elements from index from up to, but not including, index to. For example from=2
	 * and to=4 returns elements 2 and 3.
	 */
	private static String[] copyRange(String[] sourceArray, int from, int to) {
		int length = to - from;
		String[] target = new String[length];
		System.arraycopy(sourceArray, from, target, 0, length);
		return target;
	}

	private void refreshAsync() {
		lastLoadTime = SystemClock.uptimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					fetchRemoteSettings();
				} catch (Exception e) {
					// Re-reading the bundled file restores its values for the keys it contains,
					// overwriting any remote values for those keys.
					loadFromRawResource();
				}
			}
		}).start();
	}

	public String getSetting(String key, String defaultValue) {
		// Stored values come from StringBuilder.toString and are never null, so a present key
		// always returns its stored string.
		if (!settings.containsKey(key)) {
			return defaultValue;
		}
		return settings.get(key);
	}
}
