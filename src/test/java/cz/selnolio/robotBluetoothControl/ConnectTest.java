/*
 * Robolectric tests of connecting MainActivity to a robot. A choice made in ConnectionListActivity
 * comes back as an activity result carrying the extra_connection item. The tests check the menu
 * item state, toasts, alert dialogs and console text that follow. A RobotPeer takes the robot's
 * end over TCP and UDP, and the last test keeps switching to new robots to check that the old
 * link's shutdown never drops the new one.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.activity.ConnectionListActivity;
import cz.selnolio.robotBluetoothControl.activity.MainActivity;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionListAdapter.Item;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void choose(Item item) {
        a.findViewById(R.id.menu_connect).performClick();
        // The connect item must start ConnectionListActivity for a result. That same intent is
        // then answered with RESULT_OK and the chosen item.
        Intent list = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ConnectionListActivity.class.getName(), list.getComponent().getClassName());
        shadowOf(a).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("extra_connection", item));
    }

    @Test
    public void connectAndDisconnectOverTcpAndUdp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_stop_value", "53").commit();
        start();
        View stop = a.findViewById(R.id.imageButton3);
        for (ConnectionProtocol protocol : ConnectionProtocol.values()) {
            try (RobotPeer robot = new RobotPeer(protocol)) {
                robot.connect(a);
                // The stop byte 0x53 is the letter S, so peer text starting with S shows that the
                // press reached the robot.
                stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                RobotPeer.waitFor(() -> robot.text().startsWith("S"));
                // Opening the menu and clicking connect again disconnects; the item going off
                // confirms this before the peer is closed.
                a.findViewById(R.id.showMenu).performClick();
                a.findViewById(R.id.menu_connect).performClick();
                RobotPeer.waitFor(() -> !RobotPeer.menuItemOn(a, R.id.menu_connect));
            }
        }
    }

    @Test
    public void unknownHostShowsDialog() throws Exception {
        start();
        // A .invalid host never resolves, so the connect fails at lookup.
        choose(new Item("x", "no-such-host.invalid", 1, ConnectionProtocol.TCP));
        RobotPeer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.unknown_host_error_title),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The dialog message must name the host that failed.
        assertEquals(a.getString(R.string.unknow_host_error_msg, "no-such-host.invalid"),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertFalse(RobotPeer.menuItemOn(a, R.id.menu_connect));
    }

    @Test
    public void refusedPortShowsCantConnect() throws Exception {
        start();
        int port;
        // An ephemeral loopback port is bound and released at once, so a connect to it is normally
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        choose(new Item("x", "127.0.0.1", port, ConnectionProtocol.TCP));
        RobotPeer.waitFor(() -> a.getString(R.string.CANT_CONNECT).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(RobotPeer.menuItemOn(a, R.id.menu_connect));
    }

    @Test
    public void bindInfoIsAppendedToConsole() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_show_bind_info", true).commit();
        start();
        try (RobotPeer robot = new RobotPeer(ConnectionProtocol.TCP)) {
            robot.connect(a);
            String console = ((TextView) a.findViewById(R.id.msg)).getText().toString();
            // Formatting bind_on with an empty port gives the fixed prefix; the rest of the
            // console text must be the port digits and a newline.
            String prefix = a.getString(R.string.bind_on, "127.0.0.1", "");
            assertTrue(console, console.startsWith(prefix) && console.substring(prefix.length()).matches("\\d+\n"));
        }
    }

    @Test
    public void connectingToAnotherRobotKeepsTheNewLink() throws Exception {
        start();
        RobotPeer last = new RobotPeer(ConnectionProtocol.TCP);
        last.connect(a);
        for (int i = 0; i < 20; i++) { // the old link's reader races the new link: a few tries
            RobotPeer next = new RobotPeer(ConnectionProtocol.TCP);
            // Delivers the connection-list result directly, with request code 2, as if a new robot
            // had been picked while still connected.
            a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("extra_connection", next.item()));
            RobotPeer.waitFor(() -> next.accepted() && RobotPeer.menuItemOn(a, R.id.menu_connect));
            // The pause and idle let late callbacks from the old link reach the main thread before
            // the menu item is checked again.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(RobotPeer.menuItemOn(a, R.id.menu_connect));
            // The old peer is closed only after the switch, so the next round's check also covers
            // its shutdown.
            last.close();
            last = next;
        }
        last.close();
    }
}
