package es.seldario.eyelocker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preferences screen, opened by the action es.seldario.eyelocker.PREFS from the options menu.
 */
public class Prefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
