/*
 * Hosts a settings fragment for one "subAddress" preference, whose title shows the stored value,
 * or "0" when none is stored. A change listener accepts only non-empty values and updates the
 * title only when it accepts one.
 */
package com.quasaren.andop;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

public class SubAddressPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment fills the activity's whole content area.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new MySubAddressPreferenceFragment()).commit();
	}

	public static class MySubAddressPreferenceFragment extends PreferenceFragment {
		public CharSequence subAddressTitle;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				addPreferencesFromResource(R.xml.sub_address_preferences);
				final Preference subAddress = findPreference("subAddress");
				// The base title is saved before the suffix is added, so later updates replace the
				// value rather than add to it.
				subAddressTitle = subAddress.getTitle();
				subAddress.setTitle(
						subAddressTitle + " (" + subAddress.getSharedPreferences().getString("subAddress", "0") + ")");
				subAddress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The preference is looked up again by key inside the listener rather than
						// taken from the enclosing local.
						final Preference subAddress = findPreference("subAddress");
						// Returning false makes the framework discard the edit, so both the stored
						// value and the title stay as they were.
						boolean doChange = false;
						// an empty sub address is rejected
						if (!((String) newValue).isEmpty()) {
							// For a new value such as "3", the title becomes the base title
							// followed by " (3)".
							subAddress.setTitle(subAddressTitle + " (" + (String) newValue + ")");
							doChange = true;
						}
						return doChange;
					}
				});
			} catch (Exception e) {
			}
		}
	}

}
