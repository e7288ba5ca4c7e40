/*
 * Robolectric tests of BluetoothService, driven through shadow devices, sockets and GATT objects.
 * Every message the service posts is captured by a main-looper Handler into reported, keyed by
 * message code. The tests poll that map, the service state and the shadow streams with
 * RobotPeer.waitFor. The classic tests use an RFCOMM socket made from the bonded device; the BLE
 * test builds a GATT service with a writable, notifying characteristic and simulates the
 * connection.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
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
        // A message without an object is stored as an empty string, so get returning null still
        // means the code was never posted.
        reported.put(msg.what, msg.obj == null ? "" : msg.obj);
        return true;
    }), RuntimeEnvironment.getApplication());
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);

    private BluetoothSocket socketOfDevice() throws IOException {
        // The device is bonded and the service configuration refreshed before the socket is made.
        // The first test then reads the service's writes from, and feeds its reads into, this
        // socket's shadow streams.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        service.refreshConfig(null);
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void bondedDeviceGetsWrittenBytesAndReportsReceivedOnes() throws Exception {
        BluetoothSocket socket = socketOfDevice();
        service.connect(MAC);
        RobotPeer.waitFor(service::isConnected);
        // Code 2 must have been posted without an object by the time the link is up.
        assertEquals("", reported.get(2));

        service.write("go\n".getBytes());
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        // Polls the sink until all three written bytes have arrived, then reads them.
        RobotPeer.waitFor(() -> sent.available() == 3);
        byte[] bytes = new byte[3];
        sent.read(bytes);
        assertArrayEquals("go\n".getBytes(), bytes);

        shadowOf(socket).getInputStreamFeeder().write("ok".getBytes());
        // The flush pushes the fed bytes through to the service's reader.
        shadowOf(socket).getInputStreamFeeder().flush();
        RobotPeer.waitFor(() -> reported.get(1) != null);
        assertEquals("ok", reported.get(1));
        // Received data is posted twice: as a string under code 1 and as raw bytes under code 9.
        assertArrayEquals("ok".getBytes(), (byte[]) reported.get(9));
        service.disconnect();
        // Closing the feeder ends the socket's input stream once the service has disconnected.
        shadowOf(socket).getInputStreamFeeder().close();
    }

    @Test
    public void failedConnectReportsCantConnectAndWriteReportsNotConnected() throws Exception {
        socketOfDevice().close(); // the device refuses: connect throws
        service.connect(MAC);
        // After the refused connect, codes 5 and 6 are expected, 6 without an object, and a write
        // on the failed link must post code 7.
        RobotPeer.waitFor(() -> reported.get(5) != null);

        assertEquals("", reported.get(6));
        assertFalse(service.isConnected());
        service.write("go".getBytes());
        RobotPeer.waitFor(() -> reported.get(7) != null);
    }

    @Test
    public void bleDeviceGetsNotificationsEnabledAndLateWriteCallbacksDoNotWait() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGattService uart = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
        serial.addDescriptor(config);
        uart.addCharacteristic(serial);
        // Only bonds the device and refreshes the config; the returned RFCOMM socket is not used
        // for this LE device.
        socketOfDevice();
        service.connect(MAC);
        // The service opens a GATT connection. The test then adds the discoverable service and
        // reports the connection as established.
        RobotPeer.waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        RobotPeer.waitFor(service::isConnected);
        // the characteristic can only notify, so notifications, not indications, are asked for
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

        service.write("go".getBytes());
        RobotPeer.waitFor(() -> "go".equals(new String(shadowOf(gatt).getLatestWrittenBytes())));
        Thread.sleep(100); // the send thread has stopped waiting for the write callback
        // The write callback runs on another thread. If it blocks waiting for a next message, it
        // is still alive after two seconds.
        Thread lateCallback = new Thread(() -> shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, serial, BluetoothGatt.GATT_SUCCESS));
        lateCallback.start();
        lateCallback.join(2000);
        boolean waited = lateCallback.isAlive();
        // Disconnecting before the assertion lets the service stop even if the callback got stuck.
        service.disconnect();
        assertFalse("the late write callback waited for the next message", waited);
    }
}
