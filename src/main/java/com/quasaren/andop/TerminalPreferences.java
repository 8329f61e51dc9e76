/*
 * Hosts the terminal settings screen by placing a fragment that inflates
 * R.xml.terminal_preferences in the activity's content area.
 */
package com.quasaren.andop;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

/**
 * Shows the terminal view settings that TerminalActivity reads again when it resumes.
 */
public class TerminalPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new MyTerminalPreferenceFragment()).commit();
	}

	/**
	 * Public and static so the framework can recreate the fragment without an outer activity
	 * instance.
	 */
	public static class MyTerminalPreferenceFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.terminal_preferences);
		}
	}

}
