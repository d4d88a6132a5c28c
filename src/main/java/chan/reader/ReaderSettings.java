package chan.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The reader's settings, kept in the default shared preferences that the settings screen writes.
 */
public class ReaderSettings {
	private final SharedPreferences preferences;

	/**
	 * Defaults: the banned filter is on, the cache is 50 and the text size is 0.
	 */
	public ReaderSettings(Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isFilterBanned() {
		return preferences.getBoolean("filter_banned", true);
	}

	/** Image cache size in megabytes. */
	public int getCacheSize() {
		// A stored value that isn't a number throws NumberFormatException.
		return Integer.parseInt(preferences.getString("cache_size", "50"));
	}

	/** 0, 1 or 2, as BoardUtils.themeForTextSize maps it. */
	public int getTextSize() {
		return Integer.parseInt(preferences.getString("text_size", "0"));
	}

	/** The password that posts are sent and deleted with, made on first use. */
	public String getPassword() {
		// The password is made and stored only once. Later calls return the same value, so delete
		// requests match the password posts were sent with.
		String password = preferences.getString("password", null);
		if (password == null) {
			password = BoardUtils.randomAlphanumeric();
			// apply() writes in the background, and the value is returned at once.
			preferences.edit().putString("password", password).apply();
		}
		return password;
	}
}
