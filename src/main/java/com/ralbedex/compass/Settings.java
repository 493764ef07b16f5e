/*
 * Shows the preference screen defined in R.xml.settings, whose values Compass reads in onStart.
 * The set_reset entry removes every stored preference, confirms with a toast and closes the
 * screen.
 */
package com.ralbedex.compass;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Settings extends PreferenceActivity {
	 @Override
	   protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      addPreferencesFromResource(R.xml.settings);
	      Preference set_reset = findPreference("set_reset");
	      set_reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	          @Override
	            public boolean onPreferenceClick(Preference preference) {
	              SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	              // Clearing also removes "firstTime", so Compass shows its disclaimer again the
	              // next time it is created.
	              prefs.edit().clear().commit();
	            Compass.Show_Toast(getApplicationContext(), "Default settings loaded", Toast.LENGTH_SHORT);
	              finish();
	            return true;
	          }
	      });
	   }
}
