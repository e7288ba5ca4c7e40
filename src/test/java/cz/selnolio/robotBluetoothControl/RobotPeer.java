/*
 * Plays the robot for the tests: a loopback peer that the app connects to, either a TCP listener
 * or a UDP socket. A daemon thread reads everything that arrives into one buffer. Test threads
 * read that buffer through bytes(), text() and datagrams(), all under the buffer's lock. connect()
 * runs the main screen's own connect flow against this peer, and the static helpers poll the main
 * looper for a condition or read a menu item's on/off colour. close() shuts the sockets, which
 * ends the reader thread.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.activity.MainActivity;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionListAdapter;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Callable;

/** The robot of the tests: a TCP or UDP peer on loopback that records the bytes it receives. */
public class RobotPeer implements AutoCloseable {
    /**
     * Its own monitor also guards datagrams, since the reader thread writes both while test
     * threads read them.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ConnectionProtocol protocol;
    private ServerSocket server;
    /**
     * Set by the reader thread on accept and read by test threads, hence volatile. It stays null
     * until the app connects.
     */
    private volatile Socket client;
    private DatagramSocket udp;
    /**
     * The address of the latest datagram, where UDP replies go. It stays null until the app sends
     * one.
     */
    private volatile SocketAddress udpSender;
    private int datagrams;

    public RobotPeer(ConnectionProtocol protocol) throws Exception {
        this.protocol = protocol;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (protocol == ConnectionProtocol.TCP) {
            // Port 0 takes a free port, which port() reads back. A backlog of 1 fits the single
            // app connection.
            server = new ServerSocket(0, 1, loopback);
        } else {
            udp = new DatagramSocket(0, loopback);
        }
        Thread reader = new Thread(this::read);
        // As a daemon, the reader cannot keep the JVM alive if a socket is never closed.
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        byte[] buffer = new byte[2048];
        try {
            if (server != null) {
                // Only one connection is accepted. The loop then reads until the end of the
                // stream, when read returns -1.
                client = server.accept();
                InputStream in = client.getInputStream();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } else {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    // Recorded before the bytes, so send() replies to whoever sent last.
                    udpSender = packet.getSocketAddress();
                    synchronized (received) {
                        received.write(packet.getData(), 0, packet.getLength());
                        datagrams++;
                    }
                }
            }
        } catch (Exception closed) {
            // the test closed the peer
        }
    }

    public boolean accepted() {
        return client != null;
    }

    public int port() {
        return server != null ? server.getLocalPort() : udp.getLocalPort();
    }

    public ConnectionListAdapter.Item item() {
        return new ConnectionListAdapter.Item("robot", "127.0.0.1", port(), protocol);
    }

    public byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public String text() {
        // Decodes with the platform default charset, and the tests compare only ASCII texts.
        return new String(bytes());
    }

    public int datagrams() {
        synchronized (received) {
            return datagrams;
        }
    }

    /**
     * Lets a test ignore whatever the app sent before a given step.
     */
    public void clear() {
        synchronized (received) {
            received.reset();
            datagrams = 0;
        }
    }

    /** Sends bytes to the app: over the accepted socket, or to the address of the last datagram. */
    public void send(byte[] data) throws Exception {
        if (client != null) {
            client.getOutputStream().write(data);
            client.getOutputStream().flush();
        } else {
            // UDP has no connection, so a reply requires the app to have sent a datagram first.
            udp.send(new DatagramPacket(data, data.length, udpSender));
        }
    }

    /** Connects the control screen to this robot the way the menu does: connect, then the list's result. */
    public void connect(MainActivity activity) throws Exception {
        // The click starts the connection list for a result. The shadow then hands back RESULT_OK
        // with this peer's item under extra_connection, as the list would.
        activity.onConnectOrDisconnectClicked();
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("extra_connection", item()));
        // For UDP the socket always exists, so only the menu item decides. For TCP, the app's
        // connection must also have been accepted.
        waitFor(() -> (udp != null || client != null) && menuItemOn(activity, R.id.menu_connect));
    }

    /** The control screen's own on/off state of a menu item: its icon drawn in orange. */
    public static boolean menuItemOn(Activity activity, int menuId) {
        // Expects the menu item's view to be a ViewGroup whose first child is the TextView icon.
        TextView icon = (TextView) ((ViewGroup) activity.findViewById(menuId)).getChildAt(0);
        return icon.getCurrentTextColor() == activity.getColor(R.color.orange);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Idles the looper to run posted app work, then sleeps 10 ms of real time so the reader
        // thread and the app's background threads can make progress.
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle and check, so a condition met right at the deadline still passes, and one
        // never met fails with this message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.call());
    }

    @Override
    public void close() throws Exception {
        // Closing makes the blocked accept, read or receive throw, which ends read().
        if (client != null) client.close();
        if (server != null) server.close();
        if (udp != null) udp.close();
    }
}
