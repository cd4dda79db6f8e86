package app.styleable;

import alpha.thunderstorm.hd.livewallpaper.R;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide release notes, read from a bundled raw resource of "key=value" lines: "2.<n>_tit"
 * and "2.<n>_sum" for version 2.n.
 */
public class UpdateChecker {
	private static UpdateChecker instance;
	private static final Object lock = new Object();
	private static final Pattern titleKey = Pattern.compile("2\\.(\\d+)_tit");
	private Map<String, String> notes = new HashMap<>();
	private int latestVersion = 0;

	private UpdateChecker(Context context) {
		loadFromRawResource(context);
	}

	public static UpdateChecker getInstance(Context context) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new UpdateChecker(context);
				}
			}
		}
		return instance;
	}

	private void loadFromRawResource(Context context) {
		try (InputStream inputStream = context.getResources().openRawResource(R.raw.release_notes)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = reader.readLine()) != null) {
				// As AppSettings reads its lines: the first "=" splits, "k=" is skipped.
				String[] keyValue = line.split("=", 2);
				if (keyValue.length == 2 && !keyValue[1].isEmpty()) {
					notes.put(keyValue[0], keyValue[1]);
					Matcher title = titleKey.matcher(keyValue[0]);
					if (title.matches())
						latestVersion = Math.max(latestVersion, Integer.parseInt(title.group(1)));
				}
			}
		} catch (IOException e) {
			// notes read so far are kept
		}
	}

	/**
	 * The highest n that has a "2.<n>_tit" note, 0 when none has.
	 */
	public int getLatestVersion() {
		return latestVersion;
	}

	public String getString(String key, String defaultValue) {
		String value = notes.get(key);
		return value != null ? value : defaultValue;
	}
}
