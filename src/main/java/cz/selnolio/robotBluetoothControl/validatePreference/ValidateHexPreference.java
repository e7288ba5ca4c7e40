/*
 * Accepts an empty hex string, clearing the summary, or text of even length made of hex digits in
 * either case. Any other value shows an error dialog and is refused.
 */
package cz.selnolio.robotBluetoothControl.validatePreference;

import android.preference.Preference;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.widget.MyAlertDialogBuilder;

public class ValidateHexPreference implements Preference.OnPreferenceChangeListener{
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String hex = (String)newValue;
		// Hex could be empty
		if ((hex != null) && (hex.compareTo("") != 0))
		{
			// Example: "0a1" fails on its odd length, while "0a1B" passes and is shown as typed,
			// since the upper-case form is used only for the check.
			if (((hex.length()%2) != 0) || (!hex.toUpperCase().matches("^[0-9A-F]*$")))
			{
				new MyAlertDialogBuilder(preference.getContext())
				.setTitle(R.string.hex_title_error)
				.setMessage(R.string.hex_desc_error)
				.setPositiveButton(R.string.button_ok, null)
				.show();
				return false;
			}
		}
		else
		{
			preference.setSummary(null);
			return true;
		}
		
		preference.setSummary(hex);
		return true;
	}
	
}
