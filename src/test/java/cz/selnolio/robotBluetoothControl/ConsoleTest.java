/*
 * Drives the main screen's console, the text view that shows what the robot sends, against a
 * loopback TCP robot. Each test sets its preferences before start(), because the activity is built
 * there. It then pushes bytes from the robot and polls the console until it holds exactly the
 * expected text. The tests cover plain appending, the menu's clear action, hex display, the forced
 * break after a long line, and a clear command split over two packets.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private RobotPeer robot;

    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        robot = new RobotPeer(ConnectionProtocol.TCP);
        robot.connect(a);
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the activity before closing the robot, and closing the robot also ends its
        // reader thread.
        controller.pause().stop().destroy();
        robot.close();
    }

    private String console() {
        return ((TextView) a.findViewById(R.id.msg)).getText().toString();
    }

    /**
     * Compares the whole console rather than a suffix, so any extra or missing character, such as
     * an added line break, makes the wait fail.
     */
    private void receive(String text, String console) throws Exception {
        robot.send(text.getBytes());
        RobotPeer.waitFor(() -> console.equals(console()));
    }

    @Test
    public void robotTextIsAppendedAndMenuClearsIt() throws Exception {
        start();
        receive("hi\n", "hi\n");
        receive("yo", "hi\nyo");
        a.findViewById(R.id.showMenu).performClick();
        a.findViewById(R.id.menu_clear_input).performClick();
        assertEquals("", console());
    }

    @Test
    public void showAsHexShowsHexPairs() throws Exception {
        // The two bytes 0x01 and 0xAB are expected as lowercase two-digit pairs joined by a single
        // space.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_show_incomming_msg_as_hex", true).commit();
        start();
        robot.send(new byte[] {0x01, (byte) 0xAB});
        RobotPeer.waitFor(() -> "01 ab".equals(console()));
    }

    @Test
    public void lineBreakAfter512CharactersWithoutNewline() throws Exception {
        start();
        String x511 = new String(new char[511]).replace('\0', 'x');
        receive("ok\n", "ok\n");
        receive(x511, "ok\n" + x511);
        // After "ok\n" the line holds 511 characters, and "y" makes it 512. The test expects a
        // newline right after it, although none was sent.
        receive("y", "ok\n" + x511 + "y\n");
    }

    @Test
    public void clearCommandSplitOverTwoPacketsClears() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_enable_clear_command", true).putString("pref_clear_command", "2324").commit();
        start();
        receive("ab#", "ab#");
        receive("$", "");
    }
}
