package com.mivedex;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.mivedex.util.PGAndroidUtils;

public class SettingsActivity extends PreferenceActivity {
	Preference mPrefWMText, mPrefWMCopyrightText;

	/**
	 * OnPreferenceChangeListener for the Preference
	 * The role of this OnPreferenceChangeListener is to update the summary display whenever the preferences is updated.
	 */
	private OnPreferenceChangeListener mPrefChangeListener = new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// Returning true lets the new value be stored as well as shown as the summary.
			String newVal = value.toString();

			preference.setSummary(newVal);
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PGAndroidUtils.setFullScreen(this);

		addPreferencesFromResource(R.xml.preferences);

		mPrefWMText = findPreference(getString(R.string.key_pref_wm_text));

		mPrefWMCopyrightText = findPreference(getString(R.string.key_pref_stripe_text));

		mPrefWMText.setOnPreferenceChangeListener(mPrefChangeListener);
		mPrefWMCopyrightText.setOnPreferenceChangeListener(mPrefChangeListener);

		bindPreferenceSummaryToValue(mPrefWMText);
		bindPreferenceSummaryToValue(mPrefWMCopyrightText);
	}

	/**
	 * Sets the summary of a preference to its currently stored value
	 * 
	 * @param preference
	 */
	private void bindPreferenceSummaryToValue(Preference preference) {
		// Calls the listener directly so the summary shows the stored value on open. An empty
		// summary is shown when nothing is stored.
		mPrefChangeListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}

}
