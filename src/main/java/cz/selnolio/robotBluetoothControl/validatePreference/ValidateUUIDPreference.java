/*
 * Checks that a value parses as a UUID, optionally allowing empty input. On success the value is
 * shown as the summary, and on failure an error dialog is shown.
 */
package cz.selnolio.robotBluetoothControl.validatePreference;

import android.preference.Preference;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.widget.MyAlertDialogBuilder;

import java.util.UUID;

public class ValidateUUIDPreference implements Preference.OnPreferenceChangeListener{

	private boolean allowEmpty;
	
	public ValidateUUIDPreference(boolean allowEmpty)
	{
		this.allowEmpty = allowEmpty;		
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String uuid = (String)newValue;
		try
		{
			// A disallowed empty value is turned into an exception so that it shares the catch
			// block's dialog. When empty input is allowed, the summary becomes that empty value.
			if ((uuid == null) || (uuid.isEmpty()))
			{
				if (!allowEmpty)
					throw new IllegalArgumentException("Empty value is not allowed.");
			}
			else
			{
				// Test of uuid correctness, throws on invalid format
				UUID.fromString(uuid);
			}
		}
		catch (Exception ex)
		{
			new MyAlertDialogBuilder(preference.getContext())
			.setTitle(R.string.uuid_title_error)
			.setMessage(R.string.uuid_desc_error)
			.setPositiveButton(R.string.button_ok, null)
			.show();
			return false;
		}
		preference.setSummary(uuid);
		return true;
	}
	
}
