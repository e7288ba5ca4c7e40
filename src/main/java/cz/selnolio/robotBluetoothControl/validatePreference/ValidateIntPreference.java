/*
 * Accepts a decimal integer of at most maxLen characters within the inclusive range from to to,
 * and shows it as the summary. On failure it shows a dialog built from the given title and error
 * string resources.
 */
package cz.selnolio.robotBluetoothControl.validatePreference;

import android.preference.Preference;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.widget.MyAlertDialogBuilder;

public class ValidateIntPreference implements Preference.OnPreferenceChangeListener{
	
	private int maxLen;
	private int from;
	private int to;
	private int title;
	private int error;
	
	public ValidateIntPreference(int maxLen, int from, int to, int title, int error)
	{
		this.maxLen = maxLen;
		this.from = from;
		this.to = to;
		this.title = title;
		this.error = error;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String strValue = (String)newValue;
		
		boolean valid = false;
		
		// Length is counted on the raw text, sign included. Example with maxLen 3, from 0 and to
		// 255: "1000" fails on length, "300" parses but is out of range, "abc" fails to parse, and
		// "42" passes.
		if ((strValue != null) && !strValue.isEmpty() && (strValue.length() <= maxLen))
		{
			try
			{
				int intValue = Integer.parseInt(strValue);
				if ((intValue >= from) && (intValue <= to))
				{
					valid = true;
				}
			}catch (NumberFormatException ex)
			{
				
			}
		}
		
		if (valid)
		{
			preference.setSummary(strValue);
		}
		else
		{
			new MyAlertDialogBuilder(preference.getContext())
				.setTitle(title)
				.setMessage(error)
				.setPositiveButton(R.string.button_ok, null)
				.show();
		}
		return valid;
	}
}
