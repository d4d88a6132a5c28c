/*
 * Preference screen built from the settings XML; the values it writes go to the default shared
 * preferences that ReaderSettings reads, and the text-size theme is applied first.
 */
package chan.reader.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import chan.reader.BoardUtils;
import chan.reader.R;
import chan.reader.ReaderSettings;

/**
 * Text size, image cache size and the banned-thread filter.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(BoardUtils.themeForTextSize(new ReaderSettings(this).getTextSize()));
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
