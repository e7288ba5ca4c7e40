/*
 * Turns on-screen joystick input into bytes to send. Depending on the use-cmd preference, it sends
 * either a fixed command for each of eight direction sectors or a template filled with scaled axis
 * values. setConf reads all settings and must run before setRealRadius, which divides by the
 * configured radius to get the scale factor that resolve uses in template mode.
 */
package cz.selnolio.robotBluetoothControl.activity;

import android.content.Context;
import android.content.SharedPreferences;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.Utils;

public class SwJoystickConf {

	private int radius;
	private float radiusRatio;
	private int realRadius;
	private int decimalPlaces;
	private String msgTemplate;
	private boolean useCmd;
	
	private byte[] upCmd;
	private byte[] rightAndUpCmd;
	private byte[] rightCmd;
	private byte[] rightAndDownCmd;
	private byte[] downCmd;
	private byte[] leftAndDownCmd;
	private byte[] leftCmd;
	private byte[] leftAndUpCmd;
	private byte[] centerCmd;
	
	/**
	 * Power must be above this in command mode, so powers 1 to 24 return null, while power 0 sends
	 * the center command.
	 */
	private final static int MIN_POWER_TO_ACCEPT_CMD = 24;
	
	
	public void setConf(SharedPreferences prefs, Context ctx) {
		radius = Utils.getIntFromPrefVal(prefs, "pref_swjoystick_radius", 128);
		decimalPlaces = Utils.getIntFromPrefVal(prefs, "pref_swjoystick_decimal_places", 0);
		
		msgTemplate = new StringBuilder()
			.append(prefs.getString("pref_swjoystick_msg_template", ctx.getString(R.string.json_default_tpl_swrj)))
			.append(Utils.getTplSuffix(prefs.getString("pref_swrj_msg_template_suffix", ""))).toString();
		
		useCmd = prefs.getBoolean("pref_swjoystick_use_cmd", false);
		upCmd = Utils.HexStringToByteArray(prefs.getString("pref_swjoystick_up_cmd", null));
		rightAndUpCmd = Utils.HexStringToByteArray(prefs.getString("pref_swjoystick_right_and_up_cmd", null));
		rightCmd = Utils.HexStringToByteArray(prefs.getString("pref_swjoystick_right_cmd", null));
		rightAndDownCmd = Utils.HexStringToByteArray(prefs.getString("pref_swjoystick_right_and_down_cmd", null));
		downCmd = Utils.HexStringToByteArray(prefs.getString("pref_swjoystick_down_cmd", null));
		leftAndDownCmd = Utils.HexStringToByteArray(prefs.getString("pref_swjoystick_left_and_down_cmd", null));
		leftCmd = Utils.HexStringToByteArray(prefs.getString("pref_swjoystick_left_cmd", null));
		leftAndUpCmd = Utils.HexStringToByteArray(prefs.getString("pref_swjoystick_left_and_up_cmd", null));
		centerCmd = Utils.HexStringToByteArray(prefs.getString("pref_swjoystick_center_cmd", null));
	}
	
	/**
	 * radiusRatio maps pixel offsets back onto the configured radius; for example, realRadius 200
	 * with radius 128 gives 1.5625.
	 */
	public void setRealRadius(int realRadius) {
		this.realRadius = realRadius;
		radiusRatio = (float)realRadius / radius;
	}
	
	public byte[] resolve(int angle, int power, int axisX, int axisY) {
		if (useCmd) {
			if (power > MIN_POWER_TO_ACCEPT_CMD) {
				// Eight 45-degree sectors, the up sector wraps around 0
				if (angle > 22 && angle < 68) return rightAndUpCmd;
				if (angle > 67 && angle < 113) return rightCmd;
				if (angle > 112 && angle < 158) return rightAndDownCmd;
				if (angle > 157 && angle < 203) return downCmd;
				if (angle > 202 && angle < 248) return leftAndDownCmd;
				if (angle > 247 && angle < 293) return leftCmd;
				if (angle > 292 && angle < 338) return leftAndUpCmd;
				// Angles 0 to 22 and 338 upward fall through to up; at the boundaries, 22 is up,
				// 67 is right-and-up and 68 is right.
				return upCmd;
			} else if (power == 0){
				return centerCmd;
			} else {
				return null;
			}
		} else {
			// An axisX of 100 with ratio 1.5625 becomes -64 before rounding to decimalPlaces;
			// power and angle are inserted as plain integers.
			return msgTemplate
				.replace("@x", Utils.round(-(axisX / radiusRatio), decimalPlaces))
				.replace("@y", Utils.round(axisY / radiusRatio, decimalPlaces))
				.replace("@power", String.valueOf(power))
				.replace("@angle", String.valueOf(angle))
					.getBytes();
		}
	}
	
	public boolean useCmd() {
		return useCmd;
	}
	
	/**
	 * Takes half the weight times 0.7 and truncates the result, so a weight of 100 gives 35.
	 */
	public static int getRealRadiusFromWeight(int stickWeightDps) {
		return (int)((stickWeightDps / 2f) * 0.7f);
	}
}
