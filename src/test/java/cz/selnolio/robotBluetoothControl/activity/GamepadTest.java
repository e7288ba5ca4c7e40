/*
 * Plays one gamepad sequence twice into the main screen, with the gamepad option groups off and
 * then on. A RobotPeer over TCP connected to the activity collects what the app sends. The stored
 * text must contain only the second run's commands. A pause and resume separates the runs, so
 * settings changed in between must take effect by the time the activity resumes.
 */
package cz.selnolio.robotBluetoothControl.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cz.selnolio.robotBluetoothControl.RobotPeer;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
    /**
     * Has no id set, unlike the device test's pad, but its X and Y share the same 0.1 dead zone.
     */
    private static final InputDevice PAD = new InputDevice.Builder().setSources(InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
            .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0).build();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Switches the joystick, d-pad, named button and generic button groups together.
     */
    private void groups(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_gamepad_enable_joystick", on).putBoolean("pref_gamepad_enable_dpad", on)
                .putBoolean("pref_gamepad_enable_buttons", on).putBoolean("pref_gamepad_enable_generic_buttons", on)
                .commit();
    }

    /**
     * One-pointer move with hat X, X and Y set; every other axis reads 0.
     */
    private static MotionEvent pad(float hatX, float x, float y) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        c.setAxisValue(MotionEvent.AXIS_X, x);
        c.setAxisValue(MotionEvent.AXIS_Y, y);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(PAD);
        return event;
    }

    private static void play(MainActivity activity) {
        // D-pad right, then back to center.
        activity.dispatchGenericMotionEvent(pad(1, 0, 0));
        activity.dispatchGenericMotionEvent(pad(0, 0, 0));
        MotionEvent stick = pad(0, 0.25f, 0);
        MotionEvent.PointerCoords now = new MotionEvent.PointerCoords();
        now.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        now.setAxisValue(MotionEvent.AXIS_Y, -0.25f);
        // The event now holds a history sample at X 0.25, Y 0 and a current sample at X 0.5, Y
        // -0.25.
        stick.addBatch(1, new MotionEvent.PointerCoords[]{now}, 0);
        activity.dispatchGenericMotionEvent(stick);
        for (int key : new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_1}) {
            // Only key-down events are sent, for button A and button 1.
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD));
        }
    }

    @Test
    public void gamepadSendsItsGroupsOnlyWhenOn() throws Exception {
        groups(false);
        // Each stick sample is formatted as "@x,@y;", and history samples are sent as well as the
        // current one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_gjm_msg_template", "@x,@y;")
                .putBoolean("pref_gamepad_joystick_use_history_movement", true)
                .putString("pref_dpad_right_cmd", "52").putString("pref_dpad_center_cmd", "43")
                .putString("pref_gamepad_button_a_cmd", "41").putString("pref_gamepad_button_1_cmd", "31")
                .putBoolean("pref_send_stop_when_main_scr_out", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // try-with-resources closes the peer even when an assertion fails.
        try (RobotPeer robot = new RobotPeer(ConnectionProtocol.TCP)) {
            robot.connect(controller.get());
            // With every group off this first run must send nothing.
            play(controller.get());
            groups(true);
            controller.pause().resume();
            play(controller.get());
            // Waits until the last expected command, button 1, has arrived.
            RobotPeer.waitFor(() -> robot.text().endsWith("1"));
            // The expected text is the d-pad right and center commands, then the history sample
            // "0.25,0.0;", then the current sample with Y -0.25 sent as 0.25, then buttons A and
            // 1.
            assertEquals("RC0.25,0.0;0.5,0.25;A1", robot.text());
        }
    }
}
