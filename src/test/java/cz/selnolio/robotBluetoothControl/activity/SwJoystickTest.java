/*
 * Drives the main screen's software joystick with synthetic touches and checks the exact text a
 * TCP test peer receives. Two drags first send JSON position reports, each followed by an all-zero
 * report on release. Then the template-command preference is switched on and the activity is
 * paused and resumed. One more right drag must then yield the configured right and center commands
 * instead of JSON.
 */
package cz.selnolio.robotBluetoothControl.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.RobotPeer;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SwJoystickTest {

    /**
     * Presses at the view's center and moves by dx and dy half-sizes, so 1 reaches the right or
     * bottom edge and -1 the left or top edge, then releases there.
     */
    private static void drag(View stick, int dx, int dy) {
        float x = stick.getWidth() / 2f, y = stick.getHeight() / 2f;
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx * x, y + dy * y, 0));
        // Runs the work the move posted to the main looper before the release arrives.
        shadowOf(Looper.getMainLooper()).idle();
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx * x, y + dy * y, 0));
    }

    @Test
    public void dragSendsTemplateOrDirectionCommands() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_swjoystick_right_cmd", "52").putString("pref_swjoystick_center_cmd", "43")
                .putBoolean("pref_send_stop_when_main_scr_out", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View stick = controller.get().findViewById(R.id.swJoystick);
        // drag() derives its coordinates from the view's size, so the stick must be shown and laid
        // out first; with a zero size every touch would land at 0,0.
        stick.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        try (RobotPeer robot = new RobotPeer(ConnectionProtocol.TCP)) {
            robot.connect(controller.get());
            drag(stick, 1, 0);
            drag(stick, -1, -1);
            prefs.edit().putBoolean("pref_swjoystick_use_cmd", true).commit();
            controller.pause().resume();
            drag(stick, 1, 0);
            // Sending is asynchronous, so this waits for the final center command before comparing
            // the whole stream.
            RobotPeer.waitFor(() -> robot.text().endsWith("C"));
            // The right drag gives x 128 and angle 90; the up-left drag gives x -91, y 91 (so y
            // grows upward) and angle 315.
            assertEquals("{\"x\":128,\"y\":0,\"power\":100,\"angle\":90}{\"x\":0,\"y\":0,\"power\":0,\"angle\":0}"
                    + "{\"x\":-91,\"y\":91,\"power\":100,\"angle\":315}{\"x\":0,\"y\":0,\"power\":0,\"angle\":0}RC",
                    robot.text());
        }
    }
}
