/*
 * Settings screen backed by the same preferences file that MainService's engine listens to, with a
 * full-version entry and an up button leading back to MainActivity.
 */
package com.velrebex.flagfree_il;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingsActivity extends SherlockPreferenceActivity {
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.slide_left_in, R.anim.fade_back);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Set the content view
		setContentView(R.layout.settings);
		
		// Set the shared preferences to Preferences
        getPreferenceManager().setSharedPreferencesName(MainActivity.SHARED_PREFS_NAME);
        
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings);
		
		Preference full_version_button = findPreference("full_version");
		full_version_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
	        public boolean onPreferenceClick(Preference preference) {
				PurchaseLinker.puchase(SettingsActivity.this);
				return true;
	        }
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Plays the reverse of the slide-in from onCreate as the screen leaves.
		overridePendingTransition(R.anim.fade_in, R.anim.slide_right_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Any menu item, the up button included, returns to MainActivity; CLEAR_TOP drops
	    // activities stacked above an existing instance of it.
	    Intent intent = new Intent(this, MainActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    try{
	    	startActivity(intent);
	    } catch(Exception e) {
	    }
	    return true;
	}
}
