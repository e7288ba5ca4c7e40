/*
 * Accepts any String for a ListPreference and shows the chosen entry's label, not its stored
 * value, as the summary.
 */
package cz.selnolio.robotBluetoothControl.validatePreference;

import android.preference.ListPreference;
import android.preference.Preference;

public class ValidateListPreference implements Preference.OnPreferenceChangeListener{

	public ValidateListPreference()
	{

	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference instanceof ListPreference)
		{
			if ((newValue != null) && (newValue instanceof String))
			{
				ListPreference listPref = ((ListPreference)preference);
				String newValueStr = (String)newValue;
				// The value is set before getEntry is read, because the label is looked up from
				// the current value. Other value types and other kinds of preference are refused
				// without a dialog.
				listPref.setValue(newValueStr);
				preference.setSummary(listPref.getEntry().toString());
				return true;
			}
		}
		return false;
	}
}
