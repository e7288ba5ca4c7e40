/*
 * Exercises the heartbeat menu item, a repeated message to a loopback TCP robot, and the optional
 * check that the robot answers in time. start() writes the heartbeat preferences, connects,
 * switches the heartbeat on and waits for the first message. Time therefore starts at zero with
 * one "AB" received. After that, time moves only through advance(), which runs the main looper's
 * clock forward, so the send counts are exact. The preferences give a 100 ms period and a 300 ms
 * answer timeout.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.activity.MainActivity;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    /**
     * Built in a field initializer, whose exception is why the constructor declares throws
     * Exception. It is closed after each test.
     */
    private final RobotPeer robot = new RobotPeer(ConnectionProtocol.TCP);
    private MainActivity activity;

    public HeartbeatTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        robot.close();
    }

    private void start(boolean checkAnswer) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_heartbeat_value", "4142").putString("pref_heartbeat_period", "100")
                .putBoolean("pref_heartbeat_check_answer", checkAnswer)
                .putString("pref_heartbeat_answer_timeout", "300")
                .putString("pref_heartbeat_answer_timeout_message", "robot lost").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        robot.connect(activity);
        activity.findViewById(R.id.menu_hearthbeath).performClick();
        RobotPeer.waitFor(() -> robot.text().equals("AB"));
    }

    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void menuSwitchesHeartbeatThatSendsEveryPeriod() throws Exception {
        start(false);
        assertTrue(RobotPeer.menuItemOn(activity, R.id.menu_hearthbeath));
        // 200 ms at a 100 ms period gives two more sends, three in all.
        advance(200);
        RobotPeer.waitFor(() -> robot.text().equals("ABABAB"));

        activity.findViewById(R.id.menu_hearthbeath).performClick();
        // Once the heartbeat is off, 500 ms would be enough for five sends and a timeout, yet the
        // unchanged robot text and the absent dialog show neither.
        advance(500);
        assertFalse(RobotPeer.menuItemOn(activity, R.id.menu_hearthbeath));
        assertEquals("ABABAB", robot.text());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void onlyMatchingAnswerHoldsOffTimeoutDialogWhoseButtonDisconnects() throws Exception {
        start(true);
        advance(200);
        // A matching "AB" that follows other bytes counts as the answer at 200 ms. At 400 ms there
        // is still no dialog, which shows the answer held the timeout off.
        robot.send("xAB".getBytes());
        RobotPeer.waitFor(() -> ((TextView) activity.findViewById(R.id.msg)).getText().toString().equals("xAB"));
        advance(200);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The reversed "BA" does not count as an answer. At 500 ms, 300 ms after the matching
        // answer, the timeout dialog appears with the configured message.
        robot.send("BA".getBytes());
        RobotPeer.waitFor(() -> ((TextView) activity.findViewById(R.id.msg)).getText().toString().endsWith("BA"));
        advance(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("robot lost", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The neutral button is expected to drop the connection, which shows as the connect item
        // turning off, and to close the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        RobotPeer.waitFor(() -> !RobotPeer.menuItemOn(activity, R.id.menu_connect));
        assertFalse(dialog.isShowing());
    }
}
