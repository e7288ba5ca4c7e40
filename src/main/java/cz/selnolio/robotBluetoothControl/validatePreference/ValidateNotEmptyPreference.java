/*
 * Refuses a null or empty string with an error dialog and otherwise shows the text as the summary.
 */
package cz.selnolio.robotBluetoothControl.validatePreference;

import android.preference.Preference;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.widget.MyAlertDialogBuilder;

public class ValidateNotEmptyPreference implements Preference.OnPreferenceChangeListener{
		
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String str = (String)newValue;
		
		// Only zero length counts as empty, so a value made of spaces is accepted.
		if ((str == null) || str.isEmpty())
		{
			new MyAlertDialogBuilder(preference.getContext())
			.setTitle(R.string.empty_title_error)
			.setMessage(R.string.empty_desc_error)
			.setPositiveButton(R.string.button_ok, null)
			.show();
			return false;
		}
		preference.setSummary(str);
		return true;
	}	
}
