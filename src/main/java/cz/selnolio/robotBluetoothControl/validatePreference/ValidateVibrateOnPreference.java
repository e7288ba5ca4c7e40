/*
 * Allows vibration to be switched on only when the device has a vibrator. Switching it off is
 * always accepted, and the summary is left unchanged.
 */
package cz.selnolio.robotBluetoothControl.validatePreference;

import android.content.Context;
import android.os.Vibrator;
import android.preference.Preference;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.widget.MyAlertDialogBuilder;

public class ValidateVibrateOnPreference implements Preference.OnPreferenceChangeListener{

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		Boolean vibrateOn = (Boolean)newValue;		
		
		Vibrator vibrator = (Vibrator)preference.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		
		//Check if vibration is call and vibrator not exist
		if (vibrateOn && ((vibrator == null) || !vibrator.hasVibrator()))
		{
			new MyAlertDialogBuilder(preference.getContext())
			.setTitle(R.string.pref_vibrate_title)
			.setMessage(R.string.vibrate_not_available_error)
			.setPositiveButton(R.string.button_ok, null)
			.show();
			return false;
		}		
		return true;
	}
}
