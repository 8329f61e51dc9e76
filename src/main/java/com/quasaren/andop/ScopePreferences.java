/*
 * Shows a scope settings screen, using one of two preference layouts chosen by the boolean intent
 * extra "use_offset". Either fragment loads its layout and looks up three preferences by key. It
 * saves each one's base title, then shows the stored value in parentheses after it, falling back
 * to "1000", "1000" and "2" when nothing is stored. Change listeners rebuild each title from the
 * saved base title and the incoming value, and accept every change. The two fragment classes
 * differ only in the XML resource they load.
 */
package com.quasaren.andop;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

public class ScopePreferences extends PreferenceActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch without the extra reads false here, so it gets the layout without offset.
        if (getIntent().getBooleanExtra("use_offset", false)) {
        	// Replacing into android.R.id.content makes the fragment the whole content of the
        	// activity.
        	getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MyScopePreferenceFragmentUseOffset())
                    .commit();        	
        } else {
        	getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MyScopePreferenceFragment())
                    .commit();
        }        
    }
    
    /**
     * Settings fragment for the scope_preferences layout.
     */
    public static class MyScopePreferenceFragment extends PreferenceFragment {
    	/**
    	 * The preferences are kept in fields so the anonymous listeners below can reach them after
    	 * onCreate returns.
    	 */
    	public Preference sampleTimeNetGross;
    	public Preference sampleTimeAverage;
    	public Preference lineWidthScopeSetup;
    	/**
    	 * Base titles, saved before any value suffix is added; listeners build new titles from
    	 * these, so a change gives "Title (500)" rather than "Title (1000) (500)".
    	 */
    	public CharSequence netGrosSampleTimeTitle;
    	public CharSequence averageSampleTimeTitle;
    	public CharSequence lineWidthScopeSetupTitle;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // The layout must be loaded first, because findPreference only searches
                // preferences that have already been added.
                addPreferencesFromResource(R.xml.scope_preferences);
                sampleTimeNetGross = findPreference("sampleTimeNetGross");
                sampleTimeAverage = findPreference("sampleTimeAverage");
                lineWidthScopeSetup = findPreference("lineWidthScopeSetup");

    			// Titles are read before the setTitle calls below change them, so the saved text
    			// has no suffix.
    			netGrosSampleTimeTitle = sampleTimeNetGross.getTitle();
    			averageSampleTimeTitle = sampleTimeAverage.getTitle();
    			lineWidthScopeSetupTitle = lineWidthScopeSetup.getTitle();
    			// With nothing stored under the key, the title becomes the base title followed by
    			// " (1000)"; the value is read with getString, so it is held as a string.
    			sampleTimeNetGross.setTitle(netGrosSampleTimeTitle+" ("+sampleTimeNetGross.getSharedPreferences().getString("sampleTimeNetGross", "1000")+")");
    			sampleTimeAverage.setTitle(averageSampleTimeTitle+" ("+sampleTimeAverage.getSharedPreferences().getString("sampleTimeAverage", "1000")+")");
    			lineWidthScopeSetup.setTitle(lineWidthScopeSetupTitle+" ("+lineWidthScopeSetup.getSharedPreferences().getString("lineWidthScopeSetup", "2")+")");
                // The listener runs before the new value is stored, so it uses newValue rather
                // than reading shared preferences; returning true lets the value be saved.
                sampleTimeNetGross.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The cast to String matches the getString reads used when the titles were
						// first built.
						sampleTimeNetGross.setTitle(netGrosSampleTimeTitle+" ("+(String)newValue+")");						
						return true;
					}
				});                
                sampleTimeAverage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						sampleTimeAverage.setTitle(averageSampleTimeTitle+" ("+(String)newValue+")");				
						return true;
					}
				});
                lineWidthScopeSetup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						lineWidthScopeSetup.setTitle(lineWidthScopeSetupTitle+" ("+(String)newValue+")");				
						return true;
					}
				});
            } catch (Exception e) {            	
            }            
        }
    }
    
    /**
     * Same setup as MyScopePreferenceFragment, but loading scope_preferences_use_offset, which
     * must define the same three keys.
     */
    public static class MyScopePreferenceFragmentUseOffset extends PreferenceFragment {
    	public Preference sampleTimeNetGross;
    	public Preference sampleTimeAverage;
    	public Preference lineWidthScopeSetup;
    	public CharSequence netGrosSampleTimeTitle;
    	public CharSequence averageSampleTimeTitle;
    	public CharSequence lineWidthScopeSetupTitle;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // Only the resource differs; the key lookups, the defaults and the title handling
                // below are the same.
                addPreferencesFromResource(R.xml.scope_preferences_use_offset);                
                sampleTimeNetGross = findPreference("sampleTimeNetGross");
                sampleTimeAverage = findPreference("sampleTimeAverage");
                lineWidthScopeSetup = findPreference("lineWidthScopeSetup");

    			netGrosSampleTimeTitle = sampleTimeNetGross.getTitle();
    			averageSampleTimeTitle = sampleTimeAverage.getTitle();
    			lineWidthScopeSetupTitle = lineWidthScopeSetup.getTitle();
    			// A stored value of, say, "250" gives the title the base title followed by "
    			// (250)".
    			sampleTimeNetGross.setTitle(netGrosSampleTimeTitle+" ("+sampleTimeNetGross.getSharedPreferences().getString("sampleTimeNetGross", "1000")+")");
    			sampleTimeAverage.setTitle(averageSampleTimeTitle+" ("+sampleTimeAverage.getSharedPreferences().getString("sampleTimeAverage", "1000")+")");
    			lineWidthScopeSetup.setTitle(lineWidthScopeSetupTitle+" ("+lineWidthScopeSetup.getSharedPreferences().getString("lineWidthScopeSetup", "2")+")");
                // Each listener accepts every value and refreshes only its own preference's title.
                sampleTimeNetGross.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						sampleTimeNetGross.setTitle(netGrosSampleTimeTitle+" ("+(String)newValue+")");						
						return true;
					}
				});                
                sampleTimeAverage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						sampleTimeAverage.setTitle(averageSampleTimeTitle+" ("+(String)newValue+")");				
						return true;
					}
				});
                lineWidthScopeSetup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						lineWidthScopeSetup.setTitle(lineWidthScopeSetupTitle+" ("+(String)newValue+")");				
						return true;
					}
				});
            } catch (Exception e) {            	
            } 
            
        }
    }
}
