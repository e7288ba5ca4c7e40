package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private static final String MAC = "00:11:22:33:44:55";

    /** What the service reported last, by message code. */
    private final SparseArray<Object> reported = new SparseArray<>();
    private final BluetoothService service = new BluetoothService(new Handler(Looper.getMainLooper(), msg -> {
        reported.put(msg.what, msg.obj == null ? "" : msg.obj);
        return true;
    }), RuntimeEnvironment.getApplication());
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);

    private BluetoothSocket socketOfDevice() throws IOException {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        service.refreshConfig(null);
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void bondedDeviceGetsWrittenBytesAndReportsReceivedOnes() throws Exception {
        BluetoothSocket socket = socketOfDevice();
        service.connect(MAC);
        RobotPeer.waitFor(service::isConnected);
        assertEquals("", reported.get(2));

        service.write("go\n".getBytes());
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        RobotPeer.waitFor(() -> sent.available() == 3);
        byte[] bytes = new byte[3];
        sent.read(bytes);
        assertArrayEquals("go\n".getBytes(), bytes);

        shadowOf(socket).getInputStreamFeeder().write("ok".getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
        RobotPeer.waitFor(() -> reported.get(1) != null);
        assertEquals("ok", reported.get(1));
        assertArrayEquals("ok".getBytes(), (byte[]) reported.get(9));
        service.disconnect();
        shadowOf(socket).getInputStreamFeeder().close();
    }

    @Test
    public void failedConnectReportsCantConnectAndWriteReportsNotConnected() throws Exception {
        socketOfDevice().close(); // the device refuses: connect throws
        service.connect(MAC);
        RobotPeer.waitFor(() -> reported.get(5) != null);

        assertEquals("", reported.get(6));
        assertFalse(service.isConnected());
        service.write("go".getBytes());
        RobotPeer.waitFor(() -> reported.get(7) != null);
    }
}
