/*
 * Maps gamepad input either to byte commands for sending or, in a separate detection path, to
 * string resource ids. setConf must run first. It fills every command array from hex strings in
 * SharedPreferences, builds the joystick message template and reads the enable flags exposed by
 * the is... getters. resolveDpad, resolveButtons and resolveGenericButtons return the stored array
 * for a direction or key code, while resolveJoysticks fills the template with rounded axis values.
 * The static detect methods and detectDpad return resource ids instead. detectDpad shares the
 * allowDetectCenter flag with initDetection, which resets it.
 */
package cz.selnolio.robotBluetoothControl.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import cz.selnolio.robotBluetoothControl.OutBoolean;
import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.Utils;

import java.util.ArrayList;
import java.util.List;

public class GamepadConf {

	/**
	 * Command bytes per d-pad direction, produced in setConf by Utils.HexStringToByteArray from
	 * the pref_dpad_*_cmd strings; resolveDpad returns these arrays as stored.
	 */
	private byte[] dpadUpCmd;
	private byte[] dpadRightCmd;
	private byte[] dpadDownCmd;
	private byte[] dpadLeftCmd;
	private byte[] dpadCenterCmd;
	
	/**
	 * Commands for the named face, thumb, shoulder, start and select buttons, looked up by key
	 * code in resolveButtons.
	 */
	private byte[] buttonXCmd;
	private byte[] buttonACmd;
	private byte[] buttonYCmd;
	private byte[] buttonBCmd;
	private byte[] buttonThumblCmd;
	private byte[] buttonThumbrCmd;
	private byte[] buttonR1Cmd;
	private byte[] buttonL1Cmd;
	
	private byte[] buttonStartCmd;
	private byte[] buttonSelectCmd;
	
	/**
	 * Commands for the numbered buttons 1 to 16, read from pref_gamepad_button_N_cmd and returned
	 * by resolveGenericButtons.
	 */
	private byte[] button1Cmd;
	private byte[] button2Cmd;
	private byte[] button3Cmd;
	private byte[] button4Cmd;
	private byte[] button5Cmd;
	private byte[] button6Cmd;
	private byte[] button7Cmd;
	private byte[] button8Cmd;
	private byte[] button9Cmd;
	private byte[] button10Cmd;
	private byte[] button11Cmd;
	private byte[] button12Cmd;
	private byte[] button13Cmd;
	private byte[] button14Cmd;
	private byte[] button15Cmd;
	private byte[] button16Cmd;
	
	/**
	 * Template with @-placeholders plus suffix, filled on each call to resolveJoysticks with axis
	 * values rounded to joystickDecimalPlaces.
	 */
	private String joystickMovementTpl;
	private int joystickDecimalPlaces;
	private boolean joystickUseHistoryMovement;
	
	/**
	 * Enable flags, each false unless set in preferences, returned unchanged by the is... getters.
	 */
	private boolean enableJoystick;
	private boolean enableDpad;
	private boolean enableButtons;
	private boolean enableGenericButtons;
	
	/**
	 * True once detectDpad has seen a direction since the last center report or initDetection, so
	 * exactly one center can be reported after a release.
	 */
	private boolean allowDetectCenter = false;
	
	/**
	 * Reads every setting from prefs; ctx serves only to load the default joystick template. A
	 * missing command key passes null to Utils.HexStringToByteArray. Calling it again overwrites
	 * all fields, so later resolve calls see the new settings.
	 */
	public void setConf(SharedPreferences prefs, Context ctx) {
		dpadUpCmd = Utils.HexStringToByteArray(prefs.getString("pref_dpad_up_cmd", null));
		dpadRightCmd = Utils.HexStringToByteArray(prefs.getString("pref_dpad_right_cmd", null));
		dpadDownCmd = Utils.HexStringToByteArray(prefs.getString("pref_dpad_down_cmd", null));
		dpadLeftCmd = Utils.HexStringToByteArray(prefs.getString("pref_dpad_left_cmd", null));
		dpadCenterCmd = Utils.HexStringToByteArray(prefs.getString("pref_dpad_center_cmd", null));

		buttonXCmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_x_cmd", null));
		buttonACmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_a_cmd", null));
		buttonYCmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_y_cmd", null));
		buttonBCmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_b_cmd", null));
		buttonThumblCmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_thumbl_cmd", null));
		buttonThumbrCmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_thumbr_cmd", null));
		buttonR1Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_r1_cmd", null));
		buttonL1Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_l1_cmd", null));
		
		buttonStartCmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_start_cmd", null));
		buttonSelectCmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_select_cmd", null));
		
		button1Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_1_cmd", null));
		button2Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_2_cmd", null));
		button3Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_3_cmd", null));
		button4Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_4_cmd", null));
		button5Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_5_cmd", null));
		button6Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_6_cmd", null));
		button7Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_7_cmd", null));
		button8Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_8_cmd", null));
		button9Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_9_cmd", null));
		button10Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_10_cmd", null));
		button11Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_11_cmd", null));
		button12Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_12_cmd", null));
		button13Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_13_cmd", null));
		button14Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_14_cmd", null));
		button15Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_15_cmd", null));
		button16Cmd = Utils.HexStringToByteArray(prefs.getString("pref_gamepad_button_16_cmd", null));
		
		// Stored template, or R.string.json_default_tpl_gjm when absent, followed by whatever
		// Utils.getTplSuffix makes of the stored suffix, which defaults to an empty string.
		joystickMovementTpl = new StringBuilder()
			.append(prefs.getString("pref_gjm_msg_template", ctx.getString(R.string.json_default_tpl_gjm)))
			.append(Utils.getTplSuffix(prefs.getString("pref_gjm_msg_template_suffix", ""))).toString();
		
		// 2 is the default handed to Utils.getIntFromPrefVal for a missing preference.
		joystickDecimalPlaces = Utils.getIntFromPrefVal(prefs, "pref_gamepad_joystick_decimal_places", 2);
		
		joystickUseHistoryMovement = prefs.getBoolean("pref_gamepad_joystick_use_history_movement", false);
		
		enableButtons = prefs.getBoolean("pref_gamepad_enable_buttons", false);
		enableDpad = prefs.getBoolean("pref_gamepad_enable_dpad", false);
		enableJoystick = prefs.getBoolean("pref_gamepad_enable_joystick", false);
		enableGenericButtons = prefs.getBoolean("pref_gamepad_enable_generic_buttons", false);
	}
	
	public boolean isEnableDpad() {
		return enableDpad;
	}
	
	public boolean isEnableJoystick() {
		return enableJoystick;
	}
	
	public boolean isEnableButtons() {
		return enableButtons;
	}
	
	public boolean isEnableGenericButtons() {
		return enableGenericButtons;
	}
	
	/**
	 * Exposes the history-movement preference, false unless set.
	 */
	public boolean useHistory() {
		return joystickUseHistoryMovement;
	}
	
	/**
	 * Only exact hat values of -1 or 1 match, and x is checked before y, so a diagonal such as x =
	 * -1, y = -1 gives the left command, not up. Any other pair, fractional values like 0.5
	 * included, counts as center: isCenter is set true and dpadCenterCmd is returned. isCenter is
	 * optional and is reset to false first, so a reused holder never keeps a stale true.
	 */
	public byte[] resolveDpad(float x, float y, OutBoolean isCenter) {
		if (isCenter != null) {
			isCenter.set(false);
		}
		
		if (Float.compare(x, -1f) == 0) {
			return dpadLeftCmd;
		} else if (Float.compare(x, 1f) == 0) {
			return dpadRightCmd;
		} else if (Float.compare(y, -1f) == 0) {
			return dpadUpCmd;
		} else if (Float.compare(y, 1f) == 0) {
			return dpadDownCmd;
		} else {
			if (isCenter != null) {
				isCenter.set(true);
			}
			return dpadCenterCmd;
		}
	}
	
	// Vertical axes (y, rz) are negated so that up is positive
	public byte[] resolveJoysticks(float x, float y, float z, float rz, float rt, float lt, float g, float b, float t) {
		// setConf always builds a non-null string, so this null return is reached only before
		// setConf has run.
		if (joystickMovementTpl == null) return null;
		
		// Each placeholder is replaced by Utils.round of its axis; for example y = 0.5 with 2
		// places puts Utils.round(-0.5, 2) in place of @y. The finished string is encoded with the
		// platform default charset.
		return joystickMovementTpl
			.replace("@x", Utils.round(x, joystickDecimalPlaces))
			.replace("@y", Utils.round(-y, joystickDecimalPlaces))
			.replace("@z", Utils.round(z, joystickDecimalPlaces))
			.replace("@rz", Utils.round(-rz, joystickDecimalPlaces))
			.replace("@rt", Utils.round(rt, joystickDecimalPlaces))
			.replace("@lt", Utils.round(lt, joystickDecimalPlaces))
			.replace("@g", Utils.round(g, joystickDecimalPlaces))
			.replace("@b", Utils.round(b, joystickDecimalPlaces))
			.replace("@t", Utils.round(t, joystickDecimalPlaces))
				.getBytes();
	}
	
	/**
	 * Returns the stored command for a named-button key code, or null for any other code.
	 * KEYCODE_BACK shares the select command, so a select press reported as BACK still sends it.
	 */
	public byte[] resolveButtons(int KeyCode) {
		switch (KeyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:
				return buttonACmd;
			case KeyEvent.KEYCODE_BUTTON_B:
				return buttonBCmd;
			case KeyEvent.KEYCODE_BUTTON_X:
				return buttonXCmd;
			case KeyEvent.KEYCODE_BUTTON_Y:
				return buttonYCmd;
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
				return buttonThumblCmd;
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				return buttonThumbrCmd;
			case KeyEvent.KEYCODE_BUTTON_R1:
				return buttonR1Cmd;
			case KeyEvent.KEYCODE_BUTTON_L1:
				return buttonL1Cmd;
			case KeyEvent.KEYCODE_BUTTON_SELECT:
			case KeyEvent.KEYCODE_BACK:
				return buttonSelectCmd;
			case KeyEvent.KEYCODE_BUTTON_START:
				return buttonStartCmd;
			default:
				return null;
		}
	}
	
	/**
	 * Same lookup for KEYCODE_BUTTON_1 to KEYCODE_BUTTON_16; any other code, the named buttons
	 * included, gives null.
	 */
	public byte[] resolveGenericButtons(int KeyCode) {
		switch (KeyCode) {
			case KeyEvent.KEYCODE_BUTTON_1:
				return button1Cmd;
			case KeyEvent.KEYCODE_BUTTON_2:
				return button2Cmd;
			case KeyEvent.KEYCODE_BUTTON_3:
				return button3Cmd;
			case KeyEvent.KEYCODE_BUTTON_4:
				return button4Cmd;
			case KeyEvent.KEYCODE_BUTTON_5:
				return button5Cmd;
			case KeyEvent.KEYCODE_BUTTON_6:
				return button6Cmd;
			case KeyEvent.KEYCODE_BUTTON_7:
				return button7Cmd;
			case KeyEvent.KEYCODE_BUTTON_8:
				return button8Cmd;
			case KeyEvent.KEYCODE_BUTTON_9:
				return button9Cmd;
			case KeyEvent.KEYCODE_BUTTON_10:
				return button10Cmd;
			case KeyEvent.KEYCODE_BUTTON_11:
				return button11Cmd;
			case KeyEvent.KEYCODE_BUTTON_12:
				return button12Cmd;
			case KeyEvent.KEYCODE_BUTTON_13:
				return button13Cmd;
			case KeyEvent.KEYCODE_BUTTON_14:
				return button14Cmd;
			case KeyEvent.KEYCODE_BUTTON_15:
				return button15Cmd;
			case KeyEvent.KEYCODE_BUTTON_16:
				return button16Cmd;
			default:
				return null;
		}
	}
	
	/**
	 * Detection counterpart of resolveButtons: returns the resource id naming the pressed button,
	 * again folding BACK into select, or null for other codes. Being static, it works without
	 * setConf.
	 */
	public static Integer detectButton(int KeyCode) {
		switch (KeyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:
				return R.string.pref_a_value;
			case KeyEvent.KEYCODE_BUTTON_B:
				return R.string.pref_b_value;
			case KeyEvent.KEYCODE_BUTTON_X:
				return R.string.pref_x_value;
			case KeyEvent.KEYCODE_BUTTON_Y:
				return R.string.pref_y_value;
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
				return R.string.pref_thumbl_value;
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				return R.string.pref_thumbr_value;
			case KeyEvent.KEYCODE_BUTTON_R1:
				return R.string.pref_r1_value;
			case KeyEvent.KEYCODE_BUTTON_L1:
				return R.string.pref_l1_value;
			case KeyEvent.KEYCODE_BUTTON_SELECT:
			case KeyEvent.KEYCODE_BACK:
				return R.string.pref_select_value;
			case KeyEvent.KEYCODE_BUTTON_START:
				return R.string.pref_start_value;
			default:
				return null;
		}
	}
	
	/**
	 * Maps the numbered buttons to their resource ids. L1 and START also return the same ids
	 * detectButton gives for them, and every other code gives null.
	 */
	public static Integer detectGenericButton(int keyCode) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BUTTON_1:
				return R.string.pref_1_value;
			case KeyEvent.KEYCODE_BUTTON_2:
				return R.string.pref_2_value;
			case KeyEvent.KEYCODE_BUTTON_3:
				return R.string.pref_3_value;
			case KeyEvent.KEYCODE_BUTTON_4:
				return R.string.pref_4_value;
			case KeyEvent.KEYCODE_BUTTON_5:
				return R.string.pref_5_value;
			case KeyEvent.KEYCODE_BUTTON_6:
				return R.string.pref_6_value;
			case KeyEvent.KEYCODE_BUTTON_7:
				return R.string.pref_7_value;
			case KeyEvent.KEYCODE_BUTTON_8:
				return R.string.pref_8_value;
			case KeyEvent.KEYCODE_BUTTON_9:
				return R.string.pref_9_value;
			case KeyEvent.KEYCODE_BUTTON_10:
				return R.string.pref_10_value;
			case KeyEvent.KEYCODE_BUTTON_11:
				return R.string.pref_11_value;
			case KeyEvent.KEYCODE_BUTTON_12:
				return R.string.pref_12_value;
			case KeyEvent.KEYCODE_BUTTON_13:
				return R.string.pref_13_value;
			case KeyEvent.KEYCODE_BUTTON_14:
				return R.string.pref_14_value;
			case KeyEvent.KEYCODE_BUTTON_15:
				return R.string.pref_15_value;
			case KeyEvent.KEYCODE_BUTTON_16:
				return R.string.pref_16_value;
			case KeyEvent.KEYCODE_BUTTON_L1:
				return R.string.pref_l1_value;
			case KeyEvent.KEYCODE_BUTTON_START:
				return R.string.pref_start_value;
			default:
				return null;
		}
	}
	
	/**
	 * Adds the id only when the axis is not exactly zero; the contains check keeps each id at most
	 * once in the list.
	 */
	private static void checkJoystickVar(float value, int varNameId, List<Integer> collectedVariables) {
		if (value != 0f && !collectedVariables.contains(varNameId)) {
			collectedVariables.add(varNameId);
		}
	}
	
	/**
	 * Collects the resource ids of each non-zero axis, in the fixed order x, y, z, rz, rt, lt, g,
	 * b, t. For example, x = 0.3 and rt = 1 with all else 0 yields [tpl_x_var, tpl_rt_var]. When
	 * every axis is zero it returns null rather than an empty list.
	 */
	public static ArrayList<Integer> detectJoysticks(float x, float y, float z, float rz, float rt, float lt, float g, float b, float t) {
		ArrayList<Integer> collectedVariables = new ArrayList<Integer>();
		checkJoystickVar(x, R.string.tpl_x_var, collectedVariables);
		checkJoystickVar(y, R.string.tpl_y_var, collectedVariables);
		checkJoystickVar(z, R.string.tpl_z_var, collectedVariables);
		checkJoystickVar(rz, R.string.tpl_rz_var, collectedVariables);
		checkJoystickVar(rt, R.string.tpl_rt_var, collectedVariables);
		checkJoystickVar(lt, R.string.tpl_lt_var, collectedVariables);
		checkJoystickVar(g, R.string.tpl_g_var, collectedVariables);
		checkJoystickVar(b, R.string.tpl_b_var, collectedVariables);
		checkJoystickVar(t, R.string.tpl_t_var, collectedVariables);
		return !collectedVariables.isEmpty() ? collectedVariables : null;
	}
	
	/**
	 * Clears the center flag so a new detection run cannot open with a center report left over
	 * from an earlier run.
	 */
	public void initDetection() {
		allowDetectCenter = false;
	}
	
	/**
	 * Uses the same exact -1/1 matching and x-before-y priority as resolveDpad, but returns
	 * resource ids, and each matched direction arms allowDetectCenter. After initDetection, the
	 * sequence left, release, release yields pref_left_value, pref_center_value, null.
	 */
	public Integer detectDpad(float x, float y) {
		if (Float.compare(x, -1f) == 0) {
			allowDetectCenter = true;
			return R.string.pref_left_value;
		} else if (Float.compare(x, 1f) == 0) {
			allowDetectCenter = true;
			return R.string.pref_right_value;
		} else if (Float.compare(y, -1f) == 0) {
			allowDetectCenter = true;
			return R.string.pref_up_value;
		} else if (Float.compare(y, 1f) == 0) {
			allowDetectCenter = true;
			return R.string.pref_down_value;
		} else {
			// Center is reported only once after a direction was detected
			if (allowDetectCenter) {
				allowDetectCenter = false;
				return R.string.pref_center_value;
			}
			return null;
		}
	}
}
