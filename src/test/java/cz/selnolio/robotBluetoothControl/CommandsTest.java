/*
 * Robolectric tests of MainActivity's command buttons. Preferences hold each button's command as
 * hex text, the activity is started, connected to a RobotPeer and fed synthetic touches, and the
 * bytes the peer received are compared. Some tests advance the main looper clock to check
 * held-button repetition and the stop command sent when the screen is left. tearDown destroys the
 * controller that start created.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import cz.selnolio.robotBluetoothControl.activity.MainActivity;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    private static SharedPreferences.Editor prefs() {
        // Defaults used by most tests: button1's command A1 and the up button's 01, each sent as
        // one byte.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_f1_value", "A1").putString("pref_up_value", "01");
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void touch(int id, int action) {
        // A bare event at (0, 0) with zero times; only the action is varied.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private void press(int id) {
        touch(id, MotionEvent.ACTION_DOWN);
        touch(id, MotionEvent.ACTION_UP);
    }

    private static void assertReceived(RobotPeer robot, int... expected) throws Exception {
        // Waits for at least as many bytes as expected, then compares the whole stream, so extra
        // bytes also fail.
        RobotPeer.waitFor(() -> robot.bytes().length >= expected.length);
        byte[] bytes = new byte[expected.length];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) expected[i];
        assertArrayEquals(bytes, robot.bytes());
    }

    @Test
    public void functionAndDirectionButtonsSendTheirBytes() throws Exception {
        // Four hex digits make two bytes, so the two presses deliver A1 B2 01 02 in that order.
        prefs().putString("pref_f1_value", "A1B2").putString("pref_up_value", "0102").commit();
        start();
        try (RobotPeer robot = new RobotPeer(ConnectionProtocol.TCP)) {
            robot.connect(a);
            press(R.id.button1);
            press(R.id.imageButton5);
            assertReceived(robot, 0xA1, 0xB2, 0x01, 0x02);
        }
    }

    @Test
    public void udpSendsEachCommandTheConfiguredNumberOfTimes() throws Exception {
        prefs().putString("pref_udp_datagram_repeat_num", "2").commit();
        start();
        try (RobotPeer robot = new RobotPeer(ConnectionProtocol.UDP)) {
            robot.connect(a);
            press(R.id.button1);
            press(R.id.imageButton5);
            // A repeat count of 2 sends every command twice, each in its own datagram, four in
            // all.
            assertReceived(robot, 0xA1, 0xA1, 0x01, 0x01);
            assertEquals(4, robot.datagrams());
        }
    }

    @Test
    public void heldButtonRepeatsAtThePeriod() throws Exception {
        prefs().putBoolean("pref_repeat_send_on_push", true).putString("pref_repeat_period", "100").commit();
        start();
        try (RobotPeer robot = new RobotPeer(ConnectionProtocol.TCP)) {
            robot.connect(a);
            touch(R.id.button1, MotionEvent.ACTION_DOWN);
            // Held for 350 ms of looper time at a 100 ms period, button1 must yield five A1 bytes.
            // The 500 ms after release must add none, since 01 from the later press follows them
            // directly.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
            touch(R.id.button1, MotionEvent.ACTION_UP);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            press(R.id.imageButton5);
            assertReceived(robot, 0xA1, 0xA1, 0xA1, 0xA1, 0xA1, 0x01);
        }
    }

    @Test
    public void pressWithoutCommandOrConnectionIsReported() throws Exception {
        prefs().commit();
        start();
        press(R.id.button2);
        // button2 has no configured command, so pressing it shows cmd_not_defined.
        assertEquals(a.getString(R.string.cmd_not_defined), ShadowToast.getTextOfLatestToast());
        press(R.id.button1);
        // The not-connected toast appears only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.NOTHING_CONNECTED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenEndsAHeldButtonAndSendsStopWhenSet() throws Exception {
        prefs().putString("pref_stop_value", "FF").putBoolean("pref_repeat_send_on_push", true)
                .putString("pref_repeat_period", "100").commit();
        start();
        try (RobotPeer robot = new RobotPeer(ConnectionProtocol.TCP)) {
            robot.connect(a);
            touch(R.id.button1, MotionEvent.ACTION_DOWN);
            // Cancel ends the hold just as up does, so no A1 repeats follow it.
            touch(R.id.button1, MotionEvent.ACTION_CANCEL);
            // Leaving the screen sends the stop byte FF once, while the send-on-leave option still
            // has its default value.
            controller.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            prefs().putBoolean("pref_send_stop_when_main_scr_out", false).commit();
            // With the option now off, the further pause sends nothing, so 01 directly follows FF.
            controller.resume().pause().resume();
            press(R.id.imageButton5);
            assertReceived(robot, 0xA1, 0xFF, 0x01);
        }
    }
}
