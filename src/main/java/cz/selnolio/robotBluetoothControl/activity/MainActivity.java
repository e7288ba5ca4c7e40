/*
 * Runs the main control screen. Command buttons, an on-screen joystick, a gamepad and the phone's
 * accelerometer and GPS each produce byte commands, and every one of them is written through one
 * SendService. Text and raw bytes coming back are shown in a scrolling console. onCreate builds
 * the service, the layout, the sensor service and the heartbeat. Each onResume reloads preferences
 * into cmdMap and the helper configs, and onPause saves the toggles and button sizes and then
 * stops the sensors and the heartbeat. The service reports back through the handler field, which
 * updates the connect menu, toasts and console text. Menu rows also hold state: a row counts as on
 * when its icon text is orange.
 */
package cz.selnolio.robotBluetoothControl.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.selnolio.robotBluetoothControl.InputCommand;
import cz.selnolio.robotBluetoothControl.OutBoolean;
import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.RepeatListener;
import cz.selnolio.robotBluetoothControl.Repeater;
import cz.selnolio.robotBluetoothControl.SendService;
import cz.selnolio.robotBluetoothControl.SensorService;
import cz.selnolio.robotBluetoothControl.TcpUdpService;
import cz.selnolio.robotBluetoothControl.Utils;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionListAdapter;
import cz.selnolio.robotBluetoothControl.view.JoystickView;
import cz.selnolio.robotBluetoothControl.view.MsgScrollView;
import cz.selnolio.robotBluetoothControl.widget.MyAlertDialogBuilder;

import java.util.HashMap;

public class MainActivity extends BaseActivity
{

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * the connection picker result from the Bluetooth enable result.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 2;
	private static final int REQUEST_ENABLE_BT = 1;

	private static final String TAG = MainActivity.class.getCanonicalName();

	/**
	 * Preference keys that saveStateToPreference writes and restoreStateFromPreference reads back.
	 * The heartbeat key is the same one HeartBeat.setup reads, so the saved run state decides
	 * whether the heartbeat starts on the next setup.
	 */
	private static final String BUNDLE_FCE_TOGGLE = "FCE_TOGGLE";
	private static final String BUNDLE_DIRECT_CONTROL_TOGGLE = "DIRECT_CONTROL_TOGGLE";
	private static final String BUNDLE_ACC_TOGGLE = "ACC_TOGGLE";
	private static final String BUNDLE_GPS_TOGGLE = "GPS_TOGGLE";
	private static final String BUNDLE_HEARTBEAT_TOGGLE = "pref_heartbeat_switch_on";

	/**
	 * Key prefixes joined with a numeric view id, so each scalable button gets its own pair of
	 * saved entries, for example "sbmw_" followed by the id value of R.id.button.
	 */
	private static final String PREF_SCALE_MIN_BUTTON_HEIGHT = "sbmh_";
	private static final String PREF_SCALE_MIN_BUTTON_WIDTH = "sbmw_";
	private static final String PREF_RIGHT_SCALE_JOYSTICK = "pref_right_scale_joystick";
	private static final String PREF_RIGHT_JOYSTICK_VISIBLE = "pref_right_joystick_visible";
	/**
	 * Millisecond defaults used when the repeat-period and vibrate-period preferences are missing
	 * or can't be read as numbers.
	 */
	private static final int DEFAULT_REPEAT_CMD_PERIOD = 50;
	private static final int DEFAULT_VIBRATE_PERIOD = 50;
	/**
	 * Number of characters the console may receive without a line ending before the handler adds
	 * one itself.
	 */
	private static final int MAX_LEN_WITH_NO_ENTER = 512;

	/**
	 * Screen size in pixels, taken once in initGUI. It sets the swipe split point, the button
	 * height caps, the joystick size cap and the direction panel offset.
	 */
	private static float displayWidthPx;
	private static float displayHeightPx;

	/**
	 * A single toast shared by all instances, so showToast can cancel the previous toast before
	 * showing a new one.
	 */
	private static Toast toastInstance;
	private static final Object toastInstanceMutex = new Object();

	/**
	 * Height caps for pinch scaling, computed in initGUI from the display height so that four rows
	 * of function buttons, or three rows of direction buttons, still fit on the screen.
	 */
	private static int FCE_CMD_BUTTON_MAX_HEIGHT;
	private static int DIRECTION_CMD_BUTTON_MAX_HEIGHT;
	/**
	 * Every button whose size is pinch-scaled, saved, restored and reset. It is the function
	 * button list followed by the direction button list.
	 */
	private static final int[] scaleButtons = new int[] { R.id.button, R.id.button10, R.id.button11, R.id.button12,
			R.id.button1, R.id.button2, R.id.button3, R.id.button13, R.id.button4, R.id.button5, R.id.button6,
			R.id.button14, R.id.button7, R.id.button8, R.id.button9, R.id.button15, R.id.imageButton5, R.id.imageButton2,
			R.id.imageButton3, R.id.imageButton4, R.id.imageButton1, };

	/**
	 * Direction pad buttons. imageButton3 holds the stop command that sendStopCmd sends.
	 */
	private static final int[] directionCmdButtons = new int[] { R.id.imageButton5, R.id.imageButton2,
			R.id.imageButton3, R.id.imageButton4, R.id.imageButton1, };

	private static final int[] fceCmdButtons = new int[] { R.id.button, R.id.button10, R.id.button11, R.id.button12,
			R.id.button1, R.id.button2, R.id.button3, R.id.button13, R.id.button4, R.id.button5, R.id.button6,
			R.id.button14, R.id.button7, R.id.button8, R.id.button9, R.id.button15, };

	/**
	 * Buttons that get commandListener as their touch listener in initCmdButtons. It holds the
	 * same ids as scaleButtons.
	 */
	private static final int[] cmdButtons = new int[] { R.id.button, R.id.button10, R.id.button11, R.id.button12,
			R.id.button1, R.id.button2, R.id.button3, R.id.button13, R.id.button4, R.id.button5, R.id.button6,
			R.id.button14, R.id.button7, R.id.button8, R.id.button9, R.id.button15, R.id.imageButton5, R.id.imageButton2,
			R.id.imageButton3, R.id.imageButton4, R.id.imageButton1 };

	/**
	 * Views that receive the icon font through setIconFont, so their text shows as glyphs.
	 */
	private static final int[] setIconFontIds = new int[] { //
			R.id.imageButton5, R.id.imageButton2, R.id.imageButton4, R.id.imageButton1, R.id.showMenu, R.id.wait, //
			R.id.menu_icon_acc, R.id.menu_icon_clear_input, R.id.menu_icon_config, R.id.menu_icon_connect,
			R.id.menu_icon_gps, R.id.menu_icon_heartbeath, R.id.notifyAcc, R.id.notifyConnect, R.id.notifyGps,
			R.id.notifyHeartbeat, R.id.menu_icon_feedback, R.id.menu_icon_help };

	/**
	 * Menu rows wired up in initMenu. setMenuItem and isMenuItemOn expect each row to be a
	 * ViewGroup whose first child is the icon TextView and whose second child is the label.
	 */
	private static final int[] menuItems = new int[] { R.id.menu_acc, R.id.menu_clear_input, R.id.menu_config,
			R.id.menu_connect, R.id.menu_gps, R.id.menu_hearthbeath, R.id.menu_feedback, R.id.menu_help };

	/**
	 * Default button sizes in dp, filled in initGUI and walked by resetButtons.
	 */
	private DefaultSizeList[] BUTTON_DEFAULT_SIZES;

	private BluetoothAdapter mBluetoothAdapter;

	private String macAddress = "";

	/**
	 * Maps a view id to the bytes its button sends. refreshCmdMap fills it, and onDestroy clears
	 * it and sets it to null, which is why sendCommand checks for null.
	 */
	private HashMap<Integer, byte[]> cmdMap = null;

	private SendService sendService = null;

	private boolean blockEnableBT = false;

	/**
	 * Alias for this activity, so anonymous classes can pass it as a Context.
	 */
	private final Context context = this;

	/**
	 * vibrateOn and vibratePeriod come from preferences in refreshCmdMap. commandListener uses
	 * them to buzz on a normal command press.
	 */
	private Vibrator vibrator = null;
	private boolean vibrateOn = false;
	private int vibratePeriod = DEFAULT_VIBRATE_PERIOD;

	private ViewGroup fceSlideBoxLayout;
	private ViewGroup controlSlideBoxLayout;
	private View directControlBox;
	private MsgScrollView inOutMsgScroll;
	private TextView inOutMsg;

	/**
	 * Both stop flags are read in refreshCmdMap. They decide whether the stop button's command
	 * goes out when the screen is left or when the main menu opens.
	 */
	private HeartBeat heartBeat = null;
	private boolean sendStopCmdWhenExitMainScr;
	private boolean sendStopCmdWhenShowMainMenu;

	private SensorService sensorService;

	private final GamepadConf gamepadConf = new GamepadConf();
	private final SwJoystickConf rightSwJoystickConf = new SwJoystickConf();
	private JoystickView swJoystick;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;

	/**
	 * These flags stop repeated "centred" gamepad input from being sent again and again. onResume
	 * sets both to true, so a centred reading right after resuming is not sent.
	 */
	private boolean blockZeroDpad = true;
	private boolean blockEmptyJoystickMovement = true;
	/**
	 * Set from "pref_show_bind_info". When true, a connect event adds the local IP and port to the
	 * console.
	 */
	private boolean showConnectionInformationWhenConnected = false;

	/**
	 * Watches raw incoming bytes for a clear command set in preferences; when it finds one, the
	 * console is emptied.
	 */
	private final InputCommand inputCommandClear = new InputCommand("pref_enable_clear_command",
			"pref_clear_command") {

		@Override
		protected void onFind() {
			onMenuClearInput();
		}
	};

	/**
	 * Counts characters added to the console since the last chunk that ended in a newline. The
	 * handler and every console clear reset it to zero.
	 */
	private int receivedMsgLenWithNoEnter = 0;

	/**
	 * Gets SendService events and runs them in order on the thread this Handler was created on.
	 * TcpUdpService gets this handler in sendServiceFactory and posts its state changes, text, raw
	 * bytes and errors here.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SendService.STATE_CHANGED_TO_CONNECTED: // connected
				// Clears the console and its line counter on each new connection, so text from an
				// earlier session isn't mixed with the new one.
				clearReceivedMsgLenWithNoEnter();
				inOutMsg.setText("");
				showConnectionInformation();
				MainActivity.this.inOutMsg.invalidate();
				MainActivity.this.inOutMsgScroll.fullScroll(View.FOCUS_DOWN);

				setMenuConnect(true);
				makeToast(R.string.STATE_CHANGED_TO_CONNECTED);
				break;
			case SendService.STATE_CHANGED_TO_DISCONNECTED: // disconnected
				setMenuConnect(false);
				makeToast(R.string.STATE_CHANGED_TO_DISCONNECTED);
				break;
			case SendService.READ_FROM_INPUT: // received text
				String str = ((String) msg.obj);
				final String NEW_LINE = "\n";
				// Line break guard. Chunks of 200, 200 and 200 characters with no newline add up
				// to 600 by the third chunk, which is at least 512, so the counter resets and a
				// newline is added after that chunk. Any chunk that ends in a newline also resets
				// the counter.
				if (!str.endsWith(NEW_LINE)) {
					receivedMsgLenWithNoEnter += str.length();
					// fix for many messages without end line marker \n
					if (receivedMsgLenWithNoEnter >= MAX_LEN_WITH_NO_ENTER) {
						clearReceivedMsgLenWithNoEnter();
						str += NEW_LINE;
					}
				} else {
					clearReceivedMsgLenWithNoEnter();
				}
				MainActivity.this.inOutMsg.append(str);
				MainActivity.this.inOutMsgScroll.fullScroll(View.FOCUS_DOWN);
				break;
			case SendService.START_CONNECTING: // show wait message
				showWaitMsg();
				break;
			case SendService.END_CONNECTING: // hide wait message
				hideWaitMsg();
				break;
			case SendService.CANT_CONNECT: // can't connect
				setMenuConnect(false);
				makeToast(R.string.CANT_CONNECT);
				break;
			case SendService.CANT_WRITE: // can't write
				makeToast(R.string.CANT_WRITE);
				break;
			case SendService.NOTHING_CONNECTED: // nothing connected
				makeToast(R.string.NOTHING_CONNECTED);
				break;
			// Raw bytes feed both the heartbeat answer matcher and the clear-console command
			// detector; the text copy of the same data arrives separately as READ_FROM_INPUT.
			case SendService.READ_FROM_INPUT_RAW: // received raw bytes
				if (heartBeat != null) {
					heartBeat.checkAnswer((byte[]) msg.obj);
				}
				inputCommandClear.check((byte[]) msg.obj);
				break;
			case TcpUdpService.STATE_UNKNOW_HOST: // unknown host
				// The dialog is shown only when the message carries an object, which is formatted
				// into the error text.
				if (msg.obj != null) {
					final MyAlertDialogBuilder adb = new MyAlertDialogBuilder(context);
					adb.setTitle(R.string.unknown_host_error_title);
					adb.setMessage(getString(R.string.unknow_host_error_msg, msg.obj));
					adb.setPositiveButton(R.string.button_ok, null);
					adb.show();
				}
				break;
			}
		}

		// Goes through showToast, so a new status toast replaces the one still on screen instead
		// of queueing behind it.
		protected void makeToast(int stringId) {
			MainActivity.this.showToast(Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_SHORT));
		};
	};

	/**
	 * Passes each animated integer from a ValueAnimator to resizeJoystick, which clamps it and
	 * applies it.
	 */
	private ValueAnimator.AnimatorUpdateListener animateJoystickSize = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator) {
			resizeJoystick((Integer) valueAnimator.getAnimatedValue());
		}
	};

	/**
	 * Smallest joystick edge in pixels, read from a dimension in initGUI. resizeJoystick never
	 * goes below it.
	 */
	private int SW_JOYSTICK_MIN_SIZE = 0;

	/**
	 * Touch listener on every command button. When normalCmd is false, sendCommand uses
	 * writeSilent and there is no vibration. Vibration also needs the preference switched on and a
	 * vibrator present.
	 */
	private final RepeatListener commandListener = new RepeatListener() {

		public void onClick(View view, boolean normalCmd) {
			sendCommand(view.getId(), normalCmd);
			if (vibrateOn && normalCmd && vibrator != null && vibrator.hasVibrator()) {
				vibrator.vibrate(vibratePeriod);
			}
		};
	};

	/**
	 * Reads a toggle's state from the icon colour that setMenuItem set. setMenuItem posts its
	 * colour change, so a call made right after it may still see the previous colour.
	 */
	private boolean isMenuItemOn(int menuId) {
		ViewGroup menuItem = (ViewGroup) cachedFindViewById(menuId);
		return ((TextView) menuItem.getChildAt(0)).getCurrentTextColor() == ContextCompat
				.getColor(this, R.color.orange);
	}

	/**
	 * Turns a dimension into rounded dp. For example, 96 px on a display with density 2.0 gives
	 * 48.
	 */
	private int getDimInDp(int id) {
		return Math.round(getResources().getDimension(id) / getResources().getDisplayMetrics().density);
	}

	/**
	 * Colours a menu row orange when active and black when not. A text id of zero or below leaves
	 * the current text, so the ACC and heartbeat callers pass -1 to recolour only. Each change is
	 * posted to its view and runs when the view's message queue reaches it.
	 */
	private void setMenuItem(int menuId, final boolean active, final int rIdIcon, final int rIdLabel) {
		ViewGroup menuItem = (ViewGroup) this.cachedFindViewById(menuId);
		final TextView tvIcon = (TextView) menuItem.getChildAt(0);
		final TextView tvLabel = (TextView) menuItem.getChildAt(1);
		final int color = ContextCompat.getColor(MainActivity.this, active ? R.color.orange : R.color.black);

		tvIcon.post(new Runnable() {
			@Override
			public void run() {
				tvIcon.setTextColor(color);
				if (rIdIcon > 0) {
					tvIcon.setText(rIdIcon);
				}
			}
		});

		tvLabel.post(new Runnable() {
			@Override
			public void run() {
				tvLabel.setTextColor(color);
				if (rIdLabel > 0) {
					tvLabel.setText(rIdLabel);
				}
			}
		});
	}

	/**
	 * Shows or hides a status icon. GONE takes the icon out of the layout, and the change is
	 * posted like in setMenuItem.
	 */
	private void showNotifyIcon(int id, final boolean active) {
		final View v = cachedFindViewById(id);
		v.post(new Runnable() {
			@Override
			public void run() {
				v.setVisibility(active ? View.VISIBLE : View.GONE);
			}
		});
	}

	private void setMenuGps(boolean active) {
		// GPS and connect also change glyphs and labels, while ACC and heartbeat only change
		// colour.
		setMenuItem(R.id.menu_gps, active, active ? R.string.icon_gps_on : R.string.icon_gps_off, R.string.menu_gps);
		showNotifyIcon(R.id.notifyGps, active);
	}

	private void setMenuAcc(boolean active) {
		setMenuItem(R.id.menu_acc, active, -1, -1);
		showNotifyIcon(R.id.notifyAcc, active);
	}

	private void setMenuConnect(boolean active) {
		setMenuItem(R.id.menu_connect, active, active ? R.string.icon_bluetooth_on : R.string.icon_bluetooth_off,
				active ? R.string.menu_connect_on : R.string.menu_connect_off);
		showNotifyIcon(R.id.notifyConnect, active);
	}

	private void setMenuHeartbeat(boolean active) {
		setMenuItem(R.id.menu_hearthbeath, active, -1, -1);
		showNotifyIcon(R.id.notifyHeartbeat, active);
	}

	public void clearReceivedMsgLenWithNoEnter() {
		receivedMsgLenWithNoEnter = 0;
	}

	/**
	 * The cast to TcpUdpService matches sendServiceFactory, which creates that type. A
	 * NullPointerException while reading the local address is logged and the console is left as it
	 * was.
	 */
	private void showConnectionInformation() {
		if (showConnectionInformationWhenConnected && sendService != null && inOutMsg != null) {
			try {
				inOutMsg.append(getString(R.string.bind_on, ((TcpUdpService) sendService).getLocalIp(),
						((TcpUdpService) sendService).getLocalPort()) + "\n");
				inOutMsgScroll.fullScroll(View.FOCUS_DOWN);
			} catch (NullPointerException e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * Request GPS_PERMISSION_ON comes from startGpsWithPermission. The grant result is stored as the saved GPS
	 * toggle, so the next onResume restores GPS on or off to match it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case SensorService.GPS_PERMISSION_ON: {
			// An empty grantResults array counts as denied. Only the first result, the fine
			// location grant, is checked.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(BUNDLE_GPS_TOGGLE,
					grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED).commit();
		}
			break;
		}
	}

	/**
	 * Returns true when startGps succeeds at once. Otherwise it turns the GPS menu off and shows a
	 * dialog whose allow button asks for both location permissions with GPS_PERMISSION_ON;
	 * onRequestPermissionsResult gets the answer. The dialog returns at once, so the method then
	 * reports gpsRunning, or false when there is no sensor service.
	 */
	private boolean startGpsWithPermission() {
		if (sensorService != null) {
			if (!sensorService.startGps()) {
				setMenuGps(false);
				MyAlertDialogBuilder builder = new MyAlertDialogBuilder(MainActivity.this);
				builder.setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						ActivityCompat
								.requestPermissions(
										(Activity) MainActivity.this.context, new String[] {
												android.Manifest.permission.ACCESS_FINE_LOCATION,
												android.Manifest.permission.ACCESS_COARSE_LOCATION },
										SensorService.GPS_PERMISSION_ON);
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Cancel button
						dialogInterface.dismiss();
					}
				});
				builder.setTitle(R.string.button_scan);
				builder.setMessage(Html.fromHtml(getString(R.string.need_permission_for_gps)));
				builder.show();
			} else {
				return true;
			}
		}
		return sensorService != null ? sensorService.gpsRunning() : false;
	}

	/**
	 * A null NetworkInfo means there is no active network, so the result is false.
	 * onActivityResult checks this before it hands a connection to the service.
	 */
	private boolean isNetworkAvailable() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Resets the line counter as well, so the next chunk starts a fresh count toward the forced
	 * newline.
	 */
	private void onMenuClearInput() {
		inOutMsg.setText("");
		inOutMsg.invalidate();
		inOutMsgScroll.fullScroll(View.FOCUS_DOWN);
		clearReceivedMsgLenWithNoEnter();
	}

	/**
	 * One listener picks the action by view id. ACC, GPS and heartbeat leave the menu open; the
	 * other entries hide it first.
	 */
	private void initMenu() {
		View.OnClickListener menuListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.menu_acc:
					onACCToggleClicked();
					break;
				case R.id.menu_config:
					hideMenu();
					showConfig();
					break;
				case R.id.menu_connect:
					hideMenu();
					onConnectOrDisconnectClicked();
					break;
				case R.id.menu_gps:
					onGPSToggleClicked();
					break;
				case R.id.menu_clear_input:
					hideMenu();
					onMenuClearInput();
					break;
				case R.id.menu_hearthbeath:
					toggleHeartbeat();
					break;
				case R.id.menu_help:
					hideMenu();
					onMenuHelp();
					break;
				case R.id.menu_feedback:
					hideMenu();
					onMenuFeedback();
					break;
				}
			}
		};
		for (int id : menuItems) {
			cachedFindViewById(id).setOnClickListener(menuListener);
		}
	}

	protected void onMenuFeedback() {
		Intent feedbackActivityIntent = new Intent(this, FeedbackActivity.class);
		startActivity(feedbackActivityIntent);
	}

	/**
	 * A URL that no installed app can open raises ActivityNotFoundException, which shows a help
	 * dialog instead of crashing.
	 */
	protected void onMenuHelp() {
		String helpUrl = getString(R.string.help_url);
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			final MyAlertDialogBuilder adb = new MyAlertDialogBuilder(context);
			adb.setTitle(Utils.capitalizeFirstCharacter(getString(R.string.menu_help)));
			adb.setMessage(Html.fromHtml(getString(R.string.help_no_browser)));
			adb.setPositiveButton(R.string.button_ok, null);
			adb.show();
		}
	}

	/**
	 * HeartBeat.start and stop also recolour the menu row and notify icon through
	 * setMenuHeartbeat.
	 */
	protected void toggleHeartbeat() {
		if (heartBeat != null) {
			if (heartBeat.getRun()) {
				heartBeat.stop();
			} else {
				heartBeat.start();
			}
		}
	}

	protected SensorService createSensorService(Context context) {
		return new SensorService(context) {

			protected final String DEFAULT_MSG_ACC_TEMPLATE = context.getString(R.string.json_default_tpl_acc);
			protected final String DEFAULT_MSG_GPS_TEMPLATE = context.getString(R.string.json_default_tpl_gps);

			protected final int DEFAULT_ACC_TPL_PRECISION = 2;
			protected final int DEFAULT_ACC_TPL_MULTIPLIER = 1;

			protected volatile String accTemplate = DEFAULT_MSG_ACC_TEMPLATE;
			protected Object accPrecisionMutex = new Object();
			protected int accTemplatePrecision = DEFAULT_ACC_TPL_PRECISION;

			protected volatile String gpsTemplate = DEFAULT_MSG_GPS_TEMPLATE;

			protected int accTemplateMultiplier = DEFAULT_ACC_TPL_MULTIPLIER;
			protected Object accTemplateMultiplierMutex = new Object();

			@Override
			public void refreshConfig(SharedPreferences prefs) {
				// Reads the templates, decimal places and multiplier from preferences, adds the
				// suffix built by Utils.getTplSuffix, and passes all four values to setConfig in
				// one call.
				super.refreshConfig(prefs);

				StringBuilder accTpl = new StringBuilder();
				StringBuilder gpsTpl = new StringBuilder();
				int precision = DEFAULT_ACC_TPL_PRECISION;
				int multiplier = DEFAULT_ACC_TPL_MULTIPLIER;

				if (prefs != null) {
					accTpl.append(
							prefs.getString("pref_acc_msg_template", DEFAULT_MSG_ACC_TEMPLATE));
					gpsTpl.append(
							prefs.getString("pref_gps_msg_template", DEFAULT_MSG_GPS_TEMPLATE));

					precision = Utils.getIntFromPrefVal(prefs, "pref_acc_msg_template_decimal_places",
							DEFAULT_ACC_TPL_PRECISION);
					multiplier = Utils.getIntFromPrefVal(prefs,
							"pref_acc_msg_template_multiplier",
							DEFAULT_ACC_TPL_MULTIPLIER);
				} else {
					accTpl.append(DEFAULT_MSG_ACC_TEMPLATE);

					gpsTpl.append(DEFAULT_MSG_GPS_TEMPLATE);
				}

				accTpl.append(Utils.getTplSuffix(prefs.getString("pref_acc_msg_template_suffix", "")));
				gpsTpl.append(Utils.getTplSuffix(prefs.getString("pref_gps_msg_template_suffix", "")));

				setConfig(accTpl.toString(), gpsTpl.toString(), precision, multiplier);
			}

			protected void setConfig(String accTemplate, String gpsTemplate, int accPrecision, int multiplier) {
				// These blocks lock the current template String object, while the assignment swaps
				// in a new object, so the templates are volatile to reach the sensor thread.
				synchronized (this.accTemplate) {
					this.accTemplate = accTemplate;
				}
				synchronized (this.gpsTemplate) {
					this.gpsTemplate = gpsTemplate;
				}
				// Precision and multiplier are plain ints, each guarded by its own mutex object.
				// onAccelerometerChanged reads them under the same locks.
				synchronized (accPrecisionMutex) {
					this.accTemplatePrecision = accPrecision;
				}
				synchronized (accTemplateMultiplierMutex) {
					this.accTemplateMultiplier = multiplier;
				}
			}

			@Override
			protected void onAccelerometerChanged(float xx, float yy, float zz, long sampleTime) {
				if (sendService != null && sendService.isConnected()) {
					int roundPrecision;
					// Takes each setting once under its lock, then works with local copies, so one
					// sample never mixes old and new settings.
					synchronized (accPrecisionMutex) {
						roundPrecision = accTemplatePrecision;
					}
					int multiplier;
					synchronized (accTemplateMultiplierMutex) {
						multiplier = accTemplateMultiplier;
					}
					// Scales before rounding. With a multiplier of 10 and 2 decimal places, a
					// reading of 0.123 becomes 1.23 before Utils.round turns it into text.
					xx = xx * multiplier;
					yy = yy * multiplier;
					zz = zz * multiplier;
					final String x = Utils.round(xx, roundPrecision);
					final String y = Utils.round(yy, roundPrecision);
					final String z = Utils.round(zz, roundPrecision);

					// replace all configuration parameters in template
					synchronized (accTemplate) {
						// Fills each placeholder in turn, then sends the bytes with writeSilent,
						// so a failed sample write shows no error toast.
						sendService.writeSilent(accTemplate.replace("@x", x).replace("@y", y).replace("@z", z)
								.replace("@t", Long.toString(sampleTime)).getBytes());
					}
				}
			}

			@Override
			protected void onAccelerometerStart() {
			}

			@Override
			protected void onGpsEnabled() {
				// Keeps the GPS menu row and status icon in step with the service's own view of
				// GPS.
				setMenuGps(true);
			}

			@Override
			protected void onGpsDisabled() {
				setMenuGps(false);
			}

			@Override
			protected void onGpsChanged(double lat, double lng, long sampleTime) {
				if (sendService != null && sendService.isConnected()) {

					// replace all configuration parameters in template
					synchronized (gpsTemplate) {
						// Coordinates go in as Double.toString text, so 50.0875 appears as
						// "50.0875".
						sendService.writeSilent(gpsTemplate.replace("@lat", Double.toString(lat))
								.replace("@long", Double.toString(lng)).replace("@t", Long.toString(sampleTime)).getBytes());
					}
				}
			}
		};
	}

	/**
	 * Layout click handler. It opens the menu, and also sends the stop command if the menu
	 * preference asks for it and a connection is up.
	 */
	public void onShowMenu(View v) {
		showMenu();
		sendStopCmd(sendStopCmdWhenShowMainMenu);
	}

	public void onHideMenu(View v) {
		hideMenu();
	}

	/**
	 * Both checks and closes: when the menu is visible it starts hiding it and returns true.
	 */
	@Override
	protected boolean isMenuActive() {
		View v = cachedFindViewById(R.id.menu);
		boolean result = v != null && v.getVisibility() == View.VISIBLE;
		if (result) {
			hideMenu();
		}
		return result;
	}

	@Override
	public void onCancelWaitMsg(View v) {
	}

	protected void showMenu() {
		View menu = cachedFindViewById(R.id.menu);
		// The menu becomes visible at once and the animation plays over it.
		menu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_show));
		menu.setVisibility(View.VISIBLE);
	}

	protected void hideMenu() {
		View menu = cachedFindViewById(R.id.menu);
		// The menu stays VISIBLE until the hide animation ends, and only then goes GONE.
		Animation a = AnimationUtils.loadAnimation(this, R.anim.view_hide);
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				cachedFindViewById(R.id.menu).setVisibility(View.GONE);
			}
		});
		menu.startAnimation(a);
	}

	/**
	 * Cancels the toast still showing before the new one is shown. The mutex makes sure that, when
	 * toasts come from several threads, each cancel hits the toast that was shown last.
	 */
	protected void showToast(Toast toast) {
		synchronized (toastInstanceMutex) {
			if (toastInstance != null) {
				toastInstance.cancel();
			}
			toastInstance = toast;
			toast.show();
		}
	}

	/**
	 * The only place the transport is chosen. showConnectionInformation and showConfig cast
	 * sendService to TcpUdpService, which holds because of this.
	 */
	private SendService sendServiceFactory() {
		return new TcpUdpService(handler);
	}

	/**
	 * Rewrites four template suffix preferences once, guarded by the "templateSuffixUpdateFix"
	 * flag that goes into the same commit. A stored value starting with a real carriage return
	 * becomes the escaped text \r\n. One starting with a line feed becomes \n. Any other non-empty
	 * value is cleared, and empty values are left alone.
	 */
	protected void templateSuffixUpdateFix(SharedPreferences prefs) {
		if (prefs != null) {
			if (!prefs.getBoolean("templateSuffixUpdateFix", false)) {
				String[] confiruations = new String[] { //
						"pref_acc_msg_template_suffix",
						"pref_gjm_msg_template_suffix",
						"pref_gps_msg_template_suffix",
						"pref_swrj_msg_template_suffix",
				};
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("templateSuffixUpdateFix", true);
					for (int a = 0; a < confiruations.length; a++) {
						String confiruationName = confiruations[a];
						String value = prefs.getString(confiruationName, "");
						if (!value.isEmpty()) {
							if (value.startsWith("\r")) {
								editor.putString(confiruationName, "\\r\\n");
							} else if (value.startsWith("\n")) {
								editor.putString(confiruationName, "\\n");
							} else {
								editor.putString(confiruationName, "");
							}
						}
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs the suffix rewrite first, so refreshCmdMap, run by each onResume, reads the
		// rewritten suffixes.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		templateSuffixUpdateFix(prefs);

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// cmdMap and sendService must exist before onResume, because refreshCmdMap fills the map
		// and calls sendService.refreshConfig.
		cmdMap = new HashMap<Integer, byte[]>();
		sendService = sendServiceFactory();
		sendService.onCreate();

		initGUI();

		// The sensor service and heartbeat are made after initGUI. Heartbeat setup may already
		// start it here from the saved switch, and onResume runs setup again.
		sensorService = createSensorService(getBaseContext());

		heartBeat = new HeartBeat();
		heartBeat.setup(PreferenceManager.getDefaultSharedPreferences(this));
	}

	/**
	 * Stores the default display's current pixel size in the static fields that initGUI uses
	 * straight after.
	 */
	protected void getDisplayWidthAndHeightInPx() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		MainActivity.displayWidthPx = metrics.widthPixels;
		MainActivity.displayHeightPx = metrics.heightPixels;
	}

	/**
	 * Long-pressing the menu button shows this dialog. OK resets the buttons with an animation and
	 * resets the joystick, and the neutral button opens the menu instead.
	 */
	protected MyAlertDialogBuilder realyResetButtonSizeOrShowMenu() {
		final MyAlertDialogBuilder builder = new MyAlertDialogBuilder(context);
		builder.setTitle(R.string.resize_gui);
		builder.setMessage(R.string.resize_gui_question);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				resetButtons();
				resetJoystick();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(R.string.button_show_menu, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showMenu();
			}
		});
		return builder;
	}

	protected void initGUI() {
		// The display size must be known first, because the swipe centre and the button height
		// caps are computed from it further down.
		getDisplayWidthAndHeightInPx();

		setContentView(R.layout.activity_main);

		inOutMsgScroll = (MsgScrollView) findViewById(R.id.msgScroll);
		inOutMsg = (TextView) findViewById(R.id.msg);
		inOutMsg.setMovementMethod(new ScrollingMovementMethod());
		inOutMsg.setClickable(false);
		inOutMsg.setLongClickable(true);

		// Default button sizes are kept in dp, turned into dp from the pixel dimension, and
		// changed back to pixels in resetButtons.
		BUTTON_DEFAULT_SIZES = new DefaultSizeList[] { //
				new DefaultSizeList(scaleButtons, getDimInDp(R.dimen.main_button_minsize),
						getDimInDp(R.dimen.main_button_minsize)), //
		};

		// create scale listener for listener and joystick
		this.scaleGestureDetector = new ScaleGestureDetector(inOutMsgScroll.getContext(), new ScaleListener());

		// create gesture listener for lmessage console and connect it to scale listener
		gestureDetector = new GestureDetector(inOutMsgScroll.getContext(), new GestureListener(displayWidthPx / 2f));
		inOutMsgScroll.setGestureDetector(gestureDetector);
		inOutMsgScroll.setScaleGestureDetector(scaleGestureDetector);

		findViewById(R.id.showMenu).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				realyResetButtonSizeOrShowMenu().show();
				return true;
			}
		});

		fceSlideBoxLayout = (ViewGroup) findViewById(R.id.fceSlideBox);
		controlSlideBoxLayout = (ViewGroup) findViewById(R.id.controlSlideBox);
		directControlBox = findViewById(R.id.directionControlBox);
		swJoystick = (JoystickView) findViewById(R.id.swJoystick);
		swJoystick.setOnJoystickMoveListener(createJoystickListener());
		SW_JOYSTICK_MIN_SIZE = getResources().getDimensionPixelSize(R.dimen.sw_joystick_minsize);

		final float dp4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		// With a 1080 px tall display at density 2.0, dp4 is 8. The function cap is then
		// round((1080 - 64) / 4) = 254 px, and the direction cap is round((1080 - 48) / 3) = 344
		// px.
		FCE_CMD_BUTTON_MAX_HEIGHT = Math.round((displayHeightPx - dp4 * 8) / 4f);
		DIRECTION_CMD_BUTTON_MAX_HEIGHT = Math.round((displayHeightPx - dp4 * 6) / 3f);

		initCmdButtons();
		setIconFont(setIconFontIds);
		initMenu();
	}

	protected JoystickView.OnJoystickMoveListener createJoystickListener() {
		return new JoystickView.OnJoystickMoveListener() {

			@Override
			public void onValueChanged(int angle, int power, int xx, int yy) {
				// Negative angles are moved into the positive range. For example, -90 becomes 270.
				if (angle < 0) {
					angle = 360 + angle;
				}

				// A null result with commands switched on means the current angle and power have
				// no command. A toast is shown, but only while power is non-zero, so the stick
				// going back to centre stays silent. runOnUiThread moves the toast to the main
				// thread, whatever thread calls back.
				byte[] cmd = rightSwJoystickConf.resolve(angle, power, xx, yy);
				if (cmd != null) {
					sendService.write(cmd);
				} else if (rightSwJoystickConf.useCmd()) {
					if (power != 0) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								MainActivity.this.showToast(Toast.makeText(MainActivity.this.context,
										R.string.cmd_not_defined, Toast.LENGTH_SHORT));
							}
						});
					}
				}
			}
		};
	}

	protected void showOrHideFce(boolean active, boolean showAnimation) {
		hrizontalShowOrHideAnimation(active, showAnimation, fceSlideBoxLayout, -fceSlideBoxLayout.getWidth(), 0,
				-fceSlideBoxLayout.getWidth());
	}

	protected void showOrHideDirectionControl(boolean active, boolean showAnimation) {
		hrizontalShowOrHideAnimation(active, showAnimation, controlSlideBoxLayout, controlSlideBoxLayout.getWidth(), 0,
				displayWidthPx);
	}

	/**
	 * Views not found in the current layout are skipped. onConfigurationChanged calls this again
	 * to reattach the listener.
	 */
	protected void initCmdButtons() {
		for (int id : cmdButtons) {
			View button = findViewById(id);
			if (button != null) {
				button.setOnTouchListener(commandListener);
			}
		}
	}

	/**
	 * Puts the button's command bytes into cmdMap and sets its label, with the string resource as
	 * the default. A hidden button is INVISIBLE, not GONE, so it keeps its place in the grid.
	 */
	protected void setFceButton(SharedPreferences prefs, int id, String valueConf, String textConf, int textId,
			String visibleConf, boolean defaultVisible) {
		Button cmdButton = (Button) cachedFindViewById(id);
		cmdMap.put(id, Utils.HexStringToByteArray(prefs.getString(valueConf, "")));
		cmdButton.setText(prefs.getString(textConf, getString(textId)));
		cmdButton.setVisibility(prefs.getBoolean(visibleConf, defaultVisible) ? View.VISIBLE : View.INVISIBLE);
	}

	protected void refreshCmdMap() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Lettered function buttons are hidden by default, and the numbered ones 1 to 9 are shown
		// by default.
		setFceButton(prefs, R.id.button, "pref_fa_value", "pref_fa_text", R.string.pref_fa_value, "pref_fa_visible",
				false);
		setFceButton(prefs, R.id.button10, "pref_fb_value", "pref_fb_text", R.string.pref_fb_value, "pref_fb_visible",
				false);
		setFceButton(prefs, R.id.button11, "pref_fc_value", "pref_fc_text", R.string.pref_fc_value, "pref_fc_visible",
				false);
		setFceButton(prefs, R.id.button12, "pref_fd_value", "pref_fd_text", R.string.pref_fd_value, "pref_fd_visible",
				false);
		setFceButton(prefs, R.id.button13, "pref_fe_value", "pref_fe_text", R.string.pref_fe_value, "pref_fe_visible",
				false);
		setFceButton(prefs, R.id.button14, "pref_ff_value", "pref_ff_text", R.string.pref_ff_value, "pref_ff_visible",
				false);
		setFceButton(prefs, R.id.button15, "pref_fg_value", "pref_fg_text", R.string.pref_fg_value, "pref_fg_visible",
				false);

		setFceButton(prefs, R.id.button1, "pref_f1_value", "pref_f1_text", R.string.pref_f1_value, "pref_f1_visible",
				true);
		setFceButton(prefs, R.id.button2, "pref_f2_value", "pref_f2_text", R.string.pref_f2_value, "pref_f2_visible",
				true);
		setFceButton(prefs, R.id.button3, "pref_f3_value", "pref_f3_text", R.string.pref_f3_value, "pref_f3_visible",
				true);
		setFceButton(prefs, R.id.button4, "pref_f4_value", "pref_f4_text", R.string.pref_f4_value, "pref_f4_visible",
				true);
		setFceButton(prefs, R.id.button5, "pref_f5_value", "pref_f5_text", R.string.pref_f5_value, "pref_f5_visible",
				true);
		setFceButton(prefs, R.id.button6, "pref_f6_value", "pref_f6_text", R.string.pref_f6_value, "pref_f6_visible",
				true);
		setFceButton(prefs, R.id.button7, "pref_f7_value", "pref_f7_text", R.string.pref_f7_value, "pref_f7_visible",
				true);
		setFceButton(prefs, R.id.button8, "pref_f8_value", "pref_f8_text", R.string.pref_f8_value, "pref_f8_visible",
				true);
		setFceButton(prefs, R.id.button9, "pref_f9_value", "pref_f9_text", R.string.pref_f9_value, "pref_f9_visible",
				true);

		// Direction buttons have only command values; they have no text or visibility settings.
		cmdMap.put(R.id.imageButton5, Utils.HexStringToByteArray(prefs.getString("pref_up_value", "")));
		cmdMap.put(R.id.imageButton2, Utils.HexStringToByteArray(prefs.getString("pref_left_value", "")));
		cmdMap.put(R.id.imageButton3, Utils.HexStringToByteArray(prefs.getString("pref_stop_value", "")));
		cmdMap.put(R.id.imageButton4, Utils.HexStringToByteArray(prefs.getString("pref_right_value", "")));
		cmdMap.put(R.id.imageButton1, Utils.HexStringToByteArray(prefs.getString("pref_down_value", "")));

		sendStopCmdWhenExitMainScr = prefs.getBoolean("pref_send_stop_when_main_scr_out", true);
		sendStopCmdWhenShowMainMenu = prefs.getBoolean("pref_send_stop_when_show_menu", false);

		vibrateOn = prefs.getBoolean("pref_vibrate_on", false);
		vibratePeriod = Utils.getIntFromPrefVal(prefs, "pref_vibrate_period", DEFAULT_VIBRATE_PERIOD);

		// Passes the same preferences to the transport, the repeat listener, the sensor service,
		// the gamepad and joystick configs and the clear-command matcher. Because this runs in
		// every onResume, changes made in settings take effect on return.
		sendService.refreshConfig(prefs);

		commandListener.setRepeat(prefs.getBoolean("pref_repeat_send_on_push", false));
		commandListener.setNormalInterval(Utils.getIntFromPrefVal(prefs, "pref_repeat_period", DEFAULT_REPEAT_CMD_PERIOD));

		if (sensorService != null) {
			sensorService.refreshConfig(prefs);
		}

		gamepadConf.setConf(prefs, context);

		rightSwJoystickConf.setConf(prefs, context);
		swJoystick.setSampleInterval(Utils.getIntFromPrefVal(prefs, "pref_swjoystick_sampling_interval", 20));
		swJoystick.setReturnToCenter(prefs.getBoolean("pref_swjoystick_return_to_center", true));
		// The joystick's sensitivity radius comes from its current layout width. This is skipped
		// when there are no layout params yet.
		if (swJoystick.getLayoutParams() != null) {
			rightSwJoystickConf.setRealRadius(SwJoystickConf.getRealRadiusFromWeight(swJoystick.getLayoutParams().width));
		}
		showConnectionInformationWhenConnected = prefs.getBoolean("pref_show_bind_info", false);

		inputCommandClear.refreshConf(prefs);
	}

	@Override
	public void onStart() {
		super.onStart();
		enableBt();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restores toggles and sensors from saved state first, then reloads commands and configs
		// from preferences.
		restoreStateFromPreference();
		refreshCmdMap();

		if (sensorService != null) {
			if (isMenuItemOn(R.id.menu_gps)) {
				if (!sensorService.gpsRunning()) {
					startGpsWithPermission();
				}
			}
			if (isMenuItemOn(R.id.menu_acc)) {
				if (!sensorService.accelerometerRunning()) {
					sensorService.startAccelerometer();
				}
			}
		}

		if (heartBeat != null) {
			// Reads the heartbeat switch that onPause stored under BUNDLE_HEARTBEAT_TOGGLE, so a
			// heartbeat that was running when the screen was left starts again.
			heartBeat.setup(PreferenceManager.getDefaultSharedPreferences(this));
		}

		blockZeroDpad = true;
		blockEmptyJoystickMovement = true;
	}

	/**
	 * Sends the stop button's command with failure reporting, but only when both the flag is set
	 * and the service is connected.
	 */
	private void sendStopCmd(boolean sendStopCmd) {
		if (sendService.isConnected() && sendStopCmd) {
			sendCommand(R.id.imageButton3);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// A connection still in progress when the screen is left is cancelled, along with its wait
		// message.
		if (isWaitMsgActive()) {
			hideWaitMsg();
			disconnect();
		}
		// State is saved before the sensors and heartbeat are stopped, so the stored toggles show
		// what was on at the time of the pause.
		saveStateToPreference();

		sendStopCmd(sendStopCmdWhenExitMainScr);
		if (sensorService != null) {
			sensorService.stopAccelerometer();
			sensorService.stopGps();
		}
		if (heartBeat != null) {
			heartBeat.stop();
		}
		// Cancels any vibration still running from a button press.
		if (vibrator != null) {
			if (vibrator.hasVibrator()) {
				vibrator.cancel();
			}
		}
	}

	protected synchronized void enableBt() {
	}

	public void onConnectOrDisconnectClicked() {
		if (sendService.isConnected()) {
			disconnect();
		} else {
			connect();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				// The picker returns a ConnectionListAdapter.Item in "extra_connection". It is
				// connected only when a network is up; otherwise a long toast is shown.
				if (isNetworkAvailable()) {
					ConnectionListAdapter.Item connection = data
							.getParcelableExtra("extra_connection");
					sendService.connect(connection);
				} else {
					this.showToast(Toast.makeText(this, R.string.internet_not_available, Toast.LENGTH_LONG));
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// Turning down Bluetooth ends the activity. blockEnableBT is cleared whatever the
			// result.
			if (resultCode == RESULT_OK) {
				connect();
			} else {
				this.showToast(Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG));
				finish();
			}
			blockEnableBT = false;
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initCmdButtons();
	}

	/**
	 * An id missing from cmdMap is ignored without a message, while a mapped id with a null value
	 * shows a toast. reportFailures chooses between write and writeSilent.
	 */
	protected void sendCommand(int id, boolean reportFailures) {
		if (cmdMap != null && cmdMap.containsKey(id)) {
			byte[] cmd = cmdMap.get(id);
			if (cmd != null) {
				if (reportFailures) {
					sendService.write(cmd);
				} else {
					sendService.writeSilent(cmd);
				}
			} else {
				this.showToast(Toast.makeText(this, R.string.cmd_not_defined, Toast.LENGTH_SHORT));
			}
		}
	}

	/**
	 * Default path used by sendStopCmd, with failures reported by the service.
	 */
	protected void sendCommand(int id) {
		sendCommand(id, true);
	}

	/**
	 * Opens the connection list. The choice comes back through onActivityResult with
	 * REQUEST_CONNECT_DEVICE.
	 */
	protected void connect() {
		Intent serverIntent = new Intent(this, ConnectionListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	protected void disconnect() {
		sendService.disconnect();
	}

	public void onGPSToggleClicked() {
		// No GPS gives a toast and an off menu. Turning GPS on marks the menu only when
		// startGpsWithPermission succeeds at once; otherwise the permission dialog takes over and
		// the result is stored for the next resume.
		if (!sensorService.haveGps()) {
			setMenuGps(false);
			this.showToast(Toast.makeText(this, R.string.noGPS, Toast.LENGTH_LONG));
		} else if (!isMenuItemOn(R.id.menu_gps)) {
			if (startGpsWithPermission()) {
				setMenuGps(true);
				this.showToast(Toast.makeText(this, R.string.GPSOn, Toast.LENGTH_LONG));
			}
		} else {
			sensorService.stopGps();
			setMenuGps(false);
			this.showToast(Toast.makeText(this, R.string.GPSOff, Toast.LENGTH_LONG));
		}
	}

	public void onACCToggleClicked() {
		if (!sensorService.haveAccelerometer()) {
			setMenuAcc(false);
			this.showToast(Toast.makeText(this, R.string.noACC, Toast.LENGTH_LONG));
		} else if (!isMenuItemOn(R.id.menu_acc)) {
			// Starts the accelerometer and marks the menu with no success check, unlike the GPS
			// path.
			sensorService.startAccelerometer();
			setMenuAcc(true);
			this.showToast(Toast.makeText(this, R.string.ACCOn, Toast.LENGTH_LONG));
		} else {
			sensorService.stopAccelerometer();
			setMenuAcc(false);
			this.showToast(Toast.makeText(this, R.string.ACCOff, Toast.LENGTH_LONG));
		}
	}

	public void restoreStateFromPreference() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Only keys that have been saved are applied, so a first launch keeps the layout defaults.
		if (prefs.contains(BUNDLE_ACC_TOGGLE)) {
			boolean accOn = prefs.getBoolean(BUNDLE_ACC_TOGGLE, false);
			setMenuAcc(accOn);
			if (accOn) {
				if (!sensorService.accelerometerRunning()) {
					sensorService.startAccelerometer();
				}
			}
		}
		if (prefs.contains(BUNDLE_GPS_TOGGLE)) {
			boolean gpsOn = prefs.getBoolean(BUNDLE_GPS_TOGGLE, false);
			// A saved GPS state is ignored on a device without GPS, and the menu is forced off.
			if (sensorService.haveGps()) {
				setMenuGps(gpsOn);
				if (gpsOn) {
					if (!sensorService.gpsRunning()) {
						startGpsWithPermission();
					}
				}
			} else {
				setMenuGps(false);
			}
		}
		if (prefs.contains(BUNDLE_FCE_TOGGLE)) {
			showOrHideFce(prefs.getBoolean(BUNDLE_FCE_TOGGLE, false), false);
		}
		if (prefs.contains(BUNDLE_DIRECT_CONTROL_TOGGLE)) {
			showOrHideDirectionControl(prefs.getBoolean(BUNDLE_DIRECT_CONTROL_TOGGLE, false), false);
		}

		for (int id : scaleButtons) {
			View button = cachedFindViewById(id);
			if (button != null) {
				int width = prefs.getInt(PREF_SCALE_MIN_BUTTON_WIDTH + id, 0);
				int height = prefs.getInt(PREF_SCALE_MIN_BUTTON_HEIGHT + id, 0);
				// Sizes are applied only when both are positive. A zero width or height, for
				// example from a view not yet laid out when state was saved, leaves the layout
				// size.
				if (width > 0 && height > 0) {
					setButtonMinSize(height, width, button);
				}
			}
		}
	}

	protected void saveStateToPreference() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = prefs.edit();

		for (int id : MainActivity.scaleButtons) {
			View button = cachedFindViewById(id);
			if (button != null) {
				// Stores each button's current pixel size, including any pinch scaling, so
				// restoreStateFromPreference brings back the same size.
				ed.putInt(PREF_SCALE_MIN_BUTTON_WIDTH + id, button.getWidth())//
						.putInt(PREF_SCALE_MIN_BUTTON_HEIGHT + id, button.getHeight());
			}
		}
		ed //
				.putBoolean(BUNDLE_ACC_TOGGLE, isMenuItemOn(R.id.menu_acc))//
				.putBoolean(BUNDLE_GPS_TOGGLE, isMenuItemOn(R.id.menu_gps))//
				.putBoolean(BUNDLE_FCE_TOGGLE, fceSlideBoxLayout.getVisibility() == View.GONE)//
				.putBoolean(BUNDLE_DIRECT_CONTROL_TOGGLE, controlSlideBoxLayout.getVisibility() == View.GONE);
		ed.putBoolean(BUNDLE_HEARTBEAT_TOGGLE, heartBeat != null ? heartBeat.getRun() : false);
		ed.commit();
	}

	/**
	 * ToggleButton extends Button, so one cast covers both. Buttons animate "minHeight" and
	 * "minWidth"; an ImageButton uses View's "minimumHeight" and "minimumWidth". Animations last
	 * 500 ms and start from the current drawn size.
	 */
	private static void setButtonMinSize(int height, int width, View view, boolean animate) {
		if (view instanceof Button || view instanceof ToggleButton) {
			Button b = (Button) view;
			if (animate) {
				ObjectAnimator.ofInt(b, "minHeight", b.getHeight(), height).setDuration(500).start();
				ObjectAnimator.ofInt(b, "minWidth", b.getWidth(), width).setDuration(500).start();
			} else {
				b.setMinHeight(height);
				b.setMinWidth(width);
			}
		} else if (view instanceof ImageButton) {
			ImageButton b = (ImageButton) view;
			if (animate) {
				ObjectAnimator.ofInt(b, "minimumHeight", b.getHeight(), height).setDuration(500).start();
				ObjectAnimator.ofInt(b, "minimumWidth", b.getWidth(), width).setDuration(500).start();
			} else {
				b.setMinimumHeight(height);
				b.setMinimumWidth(width);
			}
		}
	}

	private static void setButtonMinSize(int height, int width, View view) {
		setButtonMinSize(height, width, view, false);
	}

	/**
	 * Scales from the drawn size and caps only the height. At factor 1.5, a 100 px button becomes
	 * 150 px, under a 254 px cap. At 3.0 it would become 300 px and be cut to 254. A factor that
	 * rounds back to the same height, such as 1.004 on 100 px, changes nothing.
	 */
	private void scaleButton(int id, float factor, int maxButtonSize) {
		View button = cachedFindViewById(id);
		if (button != null) {
			int newHeight = Math.round(button.getHeight() * factor);
			newHeight = newHeight > maxButtonSize ? maxButtonSize : newHeight;

			if (newHeight != button.getHeight()) {
				setButtonMinSize(newHeight, Math.round(button.getWidth() * factor), button);
			}
		}
	}

	/**
	 * Synchronized so that overlapping pinch callbacks don't interleave their size changes.
	 */
	private synchronized void scaleButtons(float scaleFactor) {
		for (int id : MainActivity.fceCmdButtons) {
			scaleButton(id, scaleFactor, FCE_CMD_BUTTON_MAX_HEIGHT);
		}

		for (int id : MainActivity.directionCmdButtons) {
			scaleButton(id, scaleFactor, DIRECTION_CMD_BUTTON_MAX_HEIGHT);
		}
	}

	private void scaleJoystick(float scaleFactor) {
	}

	/**
	 * Clamps a requested edge length between SW_JOYSTICK_MIN_SIZE and the display height. For
	 * example, 5000 on a 1080 px tall display becomes 1080. The sensitivity radius is changed
	 * together with the square layout size, and both are skipped when the height already matches.
	 */
	private void resizeJoystick(int size) {

		if (size < SW_JOYSTICK_MIN_SIZE) {
			size = SW_JOYSTICK_MIN_SIZE;
		}
		if (size > displayHeightPx) {
			size = (int) displayHeightPx;
		}

		if (swJoystick.getHeight() != size) {
			// set joystick sensitivity basest on real size
			rightSwJoystickConf.setRealRadius(SwJoystickConf.getRealRadiusFromWeight(size));
			ViewGroup.LayoutParams lp = swJoystick.getLayoutParams();
			lp.width = size;
			lp.height = size;
			swJoystick.setLayoutParams(lp);
		}
	}

	/**
	 * Changes each default dp size to pixels, dropping the fraction, and animates the buttons back
	 * to it.
	 */
	private void resetButtons() {
		for (DefaultSizeList s : BUTTON_DEFAULT_SIZES) {
			for (int id : s.resIdsList) {
				View button = cachedFindViewById(id);
				if (button != null) {
					setButtonMinSize(//
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, s.minWidth, getResources()
									.getDisplayMetrics()),
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, s.minHeight, getResources()
									.getDisplayMetrics()), //
							button, true);
				}
			}
		}
	}

	private void resetJoystick() {
	}

	/**
	 * Shows a long toast and nothing else; a double tap on the console calls it.
	 */
	private void switchRightControls() {
		this.showToast(Toast.makeText(this, R.string.sw_joystick_available_in_pro_ver, Toast.LENGTH_LONG));
	}

	/**
	 * historyPos -1 reads the current sample; other values read a batched history sample. The
	 * event counts as zero only when all nine axes are exactly 0.
	 */
	protected void resolveJoystickMovement(MotionEvent event, int historyPos) {

		boolean isZero = true;
		final float axisX = getCenteredAxis(event, MotionEvent.AXIS_X, historyPos);
		final float axisY = getCenteredAxis(event, MotionEvent.AXIS_Y, historyPos);
		final float axisZ = getCenteredAxis(event, MotionEvent.AXIS_Z, historyPos);
		final float axisRZ = getCenteredAxis(event, MotionEvent.AXIS_RZ, historyPos);
		final float axisRTrigger = getCenteredAxis(event, MotionEvent.AXIS_RTRIGGER, historyPos);
		final float axisLTrigger = getCenteredAxis(event, MotionEvent.AXIS_LTRIGGER, historyPos);
		final float axisGas = getCenteredAxis(event, MotionEvent.AXIS_GAS, historyPos);
		final float axisBrake = getCenteredAxis(event, MotionEvent.AXIS_BRAKE, historyPos);
		final float axisThrottle = getCenteredAxis(event, MotionEvent.AXIS_THROTTLE, historyPos);

		if (//
		0 != axisX //
				|| 0 != axisY //
				|| 0 != axisZ //
				|| 0 != axisRZ //
				|| 0 != axisRTrigger //
				|| 0 != axisLTrigger //
				|| 0 != axisGas //
				|| 0 != axisBrake //
				|| 0 != axisThrottle//
		) {
			isZero = false;
		}

		// Moving sets the block flag to false, so the first all-zero sample after movement is
		// still sent and then sets the flag to true. Later zero samples are skipped until the
		// stick moves again.
		if (!blockEmptyJoystickMovement || !isZero) {
			byte[] cmd = gamepadConf.resolveJoysticks(axisX, axisY, axisZ, axisRZ, axisRTrigger, axisLTrigger, axisGas,
					axisBrake, axisThrottle);
			blockEmptyJoystickMovement = isZero;

			if (cmd != null) {
				sendService.write(cmd);
			}
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Joystick move events are consumed here. Other events go to the default handling.
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
				&& event.getAction() == MotionEvent.ACTION_MOVE) {
			if (gamepadConf.isEnableDpad()) {
				OutBoolean isCenter = new OutBoolean(false);
				byte[] cmd = gamepadConf.resolveDpad(event.getAxisValue(MotionEvent.AXIS_HAT_X),
						event.getAxisValue(MotionEvent.AXIS_HAT_Y), isCenter);
				// The d-pad is handled like the sticks: the first centred reading after a press is
				// sent, and repeated centred readings are dropped.
				if (cmd != null && !(isCenter.get() && blockZeroDpad)) {
					sendService.write(cmd);
				}
				blockZeroDpad = isCenter.get();
			}
			if (gamepadConf.isEnableJoystick()) {
				// When history is on, the batched samples are sent oldest first, then the current
				// one.
				if (gamepadConf.useHistory()) {
					for (int i = 0; i < event.getHistorySize(); i++) {
						resolveJoystickMovement(event, i);
					}
				}
				resolveJoystickMovement(event, -1);
			}
			return true;
		}
		return super.onGenericMotionEvent(event);
	}

	protected void showConfig() {
		Intent settingsActivityIntent = new Intent(this, FragmentSettingsActivity.class);
		if (sendService != null && sendService.isConnected()) {
			// When connected, the settings screen gets the local port and IP as "port" and "ip"
			// extras.
			settingsActivityIntent.putExtra("port", ((TcpUdpService) sendService).getLocalPort());
			settingsActivityIntent.putExtra("ip", ((TcpUdpService) sendService).getLocalIp());
		}
		startActivity(settingsActivityIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For gamepad, joystick and d-pad keys, the button mapping is tried first and then the
		// generic mapping. A key with no mapping falls through to the menu key check and the
		// default handling.
		if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
				|| (event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) {
			byte[] cmd = gamepadConf.isEnableButtons() ? gamepadConf.resolveButtons(keyCode) : null;
			if (cmd == null && gamepadConf.isEnableGenericButtons()) {
				cmd = gamepadConf.resolveGenericButtons(keyCode);
			}
			if (cmd != null) {
				sendService.write(cmd);
				return true;
			}
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			showMenu();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onDestroy() {
		// Disconnects before the service's own onDestroy, then drops the reference.
		if (this.sendService != null) {
			sendService.disconnect();
			sendService.onDestroy();
			sendService = null;
		}
		mBluetoothAdapter = null;
		macAddress = null;
		if (cmdMap != null) {
			cmdMap.clear();
			cmdMap = null;
		}
		super.onDestroy();
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Clamps each step to between 0.2 and 2.0, so one jumpy pinch reading can't shrink or
			// grow the buttons more than that.
			float scaleFactor = detector.getScaleFactor();
			scaleFactor = scaleFactor < 0.2f ? 0.2f : scaleFactor;
			scaleFactor = scaleFactor > 2f ? 2f : scaleFactor;
			scaleButtons(scaleFactor);
			scaleJoystick(scaleFactor);
			return true;
		}
	}

	/**
	 * Console gestures: a double tap calls switchRightControls, a long press resets the sizes, and
	 * a horizontal fling slides a control panel. centerXPoint is half the display width and
	 * decides which panel a fling affects.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MAX_Y_DISTANCE = 200;
		private static final int SWIPE_MIN_DISTANCE = 100;
		private static final int SWIPE_THRESHOLD_VELOCITY = 170;

		private float centerXPoint;

		public GestureListener(float centerXPoint) {
			this.centerXPoint = centerXPoint;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			switchRightControls();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			resetButtons();
			resetJoystick();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling must stay within 200 px vertically and travel over 100 px horizontally at
			// over 170 px per second.
			if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_Y_DISTANCE) {
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					return showOrHideControlPanels(e1.getX(), true);
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					return showOrHideControlPanels(e1.getX(), false);
				}
			}
			return false;
		}

		/**
		 * On a 1080 px screen the centre is 540. A right-to-left fling starting at x 300 passes
		 * true to showOrHideFce, and one starting at x 800 passes false to
		 * showOrHideDirectionControl; a left-to-right fling passes the opposite values.
		 */
		private boolean showOrHideControlPanels(float startPointX, boolean show) {
			if (startPointX < centerXPoint) {
				MainActivity.this.showOrHideFce(show, true);
			} else {
				MainActivity.this.showOrHideDirectionControl(!show, true);
			}
			return true;
		}
	}

	/**
	 * A Repeater that writes the heartbeat command silently every interval while it runs. When
	 * answer checking is on, each full match of the same bytes coming back restarts
	 * checkAnswerTimeout, whose loop shows a warning dialog while connected.
	 */
	protected class HeartBeat extends Repeater {
		private final Object MUTEX_CMD = new Object();
		private byte[] cmd = null;

		private int answerPosition = 0;
		private boolean checkAnswer;
		private final CheckAnswerTimeout checkAnswerTimeout = new CheckAnswerTimeout(1500) {

			// showingMsg allows only one warning dialog at a time, and either dialog button clears
			// it. The shared mutex keeps the check and the set from interleaving across threads.
			private boolean showingMsg = false;
			private Object MUTEX_SHOWING_MSG = new Object();

			private void showTimeoutMsg() {
				synchronized (MUTEX_SHOWING_MSG) {
					if (!showingMsg) {
						MyAlertDialogBuilder adb = new MyAlertDialogBuilder(MainActivity.this.context);
						adb.setTitle(R.string.heartbeat);

						adb.setCancelable(false);
						adb.setIcon(R.string.icon_hearthbeath_ko);
						adb.setMessage(getTimeoutMessage());
						adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								synchronized (MUTEX_SHOWING_MSG) {
									dialog.dismiss();
									showingMsg = false;
								}
							}
						});
						// The disconnect button drops the connection only when one is up, then
						// closes the dialog.
						adb.setNeutralButton(R.string.action_disconnect, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (sendService != null && sendService.isConnected()) {
									sendService.disconnect();
								}
								synchronized (MUTEX_SHOWING_MSG) {
									dialog.dismiss();
									showingMsg = false;
								}
							}
						});
						adb.show();
						// Marked as showing only after show() returns, still inside the lock, so a
						// timeout loop racing this one will not open a second dialog.
						showingMsg = true;
					}
				}
			}

			@Override
			protected void loop() {
				if (sendService != null && sendService.isConnected()) {
					showTimeoutMsg();
				}
			}
		};

		private abstract class CheckAnswerTimeout extends Repeater {

			private String timeoutMessage;
			private Object MUTEX_TIMEOUT_MGS = new Object();

			public CheckAnswerTimeout(int interval) {
				super(interval);
			}

			public String getTimeoutMessage() {
				synchronized (MUTEX_TIMEOUT_MGS) {
					return timeoutMessage;
				}
			}

			public void setTimeoutMessage(String timeoutMessage) {
				synchronized (MUTEX_TIMEOUT_MGS) {
					this.timeoutMessage = timeoutMessage;
				}
			}
		}

		/**
		 * Uses a 200 ms default interval until setup reads the preference.
		 */
		public HeartBeat() {
			super(200);
		}

		public byte[] getCmd() {
			synchronized (MUTEX_CMD) {
				return cmd;
			}
		}

		public void setCmd(byte[] cmd) {
			synchronized (MUTEX_CMD) {
				this.cmd = cmd;
			}
		}

		/**
		 * Can be called again on each resume. Text that can't be read as a number falls back to
		 * the default, so "abc" for the period gives 200 ms. The timeout is stopped before it is
		 * changed, and the final start or stop goes through the overrides below, which also update
		 * the timeout and the menu.
		 */
		public void setup(SharedPreferences prefs) {

			setCmd(Utils.HexStringToByteArray(prefs.getString("pref_heartbeat_value", "")));
			try {
				setInterval(Integer.parseInt(prefs.getString("pref_heartbeat_period", "200")));
			} catch (NumberFormatException e) {
				setInterval(200);
			}
			if (checkAnswerTimeout.getRun()) {
				checkAnswerTimeout.stop();
			}
			checkAnswer = prefs.getBoolean("pref_heartbeat_check_answer", false);
			checkAnswerTimeout.setTimeoutMessage(prefs.getString("pref_heartbeat_answer_timeout_message", ""));
			try {
				int timeout = Integer.parseInt(prefs.getString("pref_heartbeat_answer_timeout", "1500"));
				checkAnswerTimeout.setInterval(timeout);
				checkAnswerTimeout.setStartInterval(timeout);
			} catch (NumberFormatException e) {
				checkAnswerTimeout.setInterval(1500);
				checkAnswerTimeout.setStartInterval(1500);
			}

			if (prefs.getBoolean("pref_heartbeat_switch_on", false)) {
				start();
			} else {
				stop();
			}
		}

		/**
		 * A stream matcher: answerPosition is kept between calls, so an answer split over two
		 * reads still matches. For command bytes {A, B}, one read ending in A leaves the position
		 * at 1, and a next read starting with B reaches 2, which resets it and restarts the
		 * timeout.
		 */
		public void checkAnswer(byte[] inputCmd) {
			if (checkAnswer) {
				if (cmd != null && cmd.length > 0 && inputCmd != null) {
					int i;
					byte b;
					for (i = 0, b = 0; i < inputCmd.length; i++) {
						if ((b = inputCmd[i]) == cmd[answerPosition++]) {
							if (answerPosition == cmd.length) {
								answerPosition = 0;
								checkAnswerTimeout.stop();
								checkAnswerTimeout.start();
								break;
							}
						} else {
							answerPosition = 0;
						}
					}
				}
			}
		}

		/**
		 * checkAnswer is read after the base start, so the timeout runs only while answer checking
		 * is switched on.
		 */
		@Override
		public void start() {
			super.start();
			if (this.checkAnswer) {
				checkAnswerTimeout.start();
			} else {
				checkAnswerTimeout.stop();
			}
			setMenuHeartbeat(true);
		}

		@Override
		public void stop() {
			super.stop();
			checkAnswerTimeout.stop();
			setMenuHeartbeat(false);
		}

		/**
		 * Reads the command under its lock and checks getRun again, so a stop issued between ticks
		 * prevents a write.
		 */
		@Override
		protected void loop() {
			byte[] cmd = this.getCmd();
			if (cmd != null && sendService != null && getRun()) {
				sendService.writeSilent(cmd);
			}
		}
	}
}
