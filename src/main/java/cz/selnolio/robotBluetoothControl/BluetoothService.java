/*
 * Manages one connection to a remote Bluetooth device and reports progress, state and received
 * data to the supplied Handler as message codes. A device whose type is LE-only is opened as a
 * GATT client when the platform supports it; any other device gets a classic RFCOMM socket.
 * connect either starts ConnectThread at once or first starts pairing, and mReceiver picks up
 * after bonding ends. In classic mode ReadThread and SendThread share the socket streams; in BLE
 * mode MyBluetoothGattCallback finds a UART-style service, then SendBleThread and BleReadThread
 * take over. Both send paths drain the shared sendQueue filled by write/writeSilent, and
 * disconnect tears down whatever threads, socket or GATT exist and clears both queues.
 */
package cz.selnolio.robotBluetoothControl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import cz.selnolio.robotBluetoothControl.activity.FragmentSettingsActivity;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionListAdapter;
import cz.selnolio.robotBluetoothControl.widget.MyAlertDialogBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class manage connection to remote bluetooth device for classic device (SPP/Serial Port Profile)
 *   (UUIDs: 00001101-0000-1000-8000-00805F9B34FB)
 * and for BLE (Bluetooth Low Energy)
 *   (UUIDs: UART - 6E400001-B5A3-F393-E0A9-E50E24DCCA9E ; UART_RX - 6E400003-B5A3-F393-E0A9-E50E24DCCA9E ; UART_TX - 6E400002-B5A3-F393-E0A9-E50E24DCCA9E)
 *
 * This just simple implementation over android bluetooth api.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class BluetoothService implements SendService {
	private static final String TAG = BluetoothService.class.getName();

	/**
	 * Default value for using own UUIDs from preferences
	 */
	private static final boolean DEFAULT_USE_OWN_UUID = false;

	/**
	 * SerialPortService ID for SPP
	 */
	private static final String UUID_CONST = "00001101-0000-1000-8000-00805F9B34FB";

	/**
	 * Client Characteristic Config UUID to enable notification in ble mode
	 */
	private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothDevice bluetoothDevice = null;
	private BluetoothSocket bluetoothSocket = null;
	private ReadThread readThread;
	private SendThread sendThread;
	private ConnectThread connectThread;
	private Handler handler;
	private Context context;
	private String useUUId;
	private boolean convertIncommingMsgToHex;
	private boolean secure;
	private String inputEncoding;

	private boolean bleUseOwnUuid;
	private String bleUartServiceUuid;
	private String bleUartRxUuid;
	private String bleUartTxUuid;

	// Changed only through setConnected, which posts a state message on each real change;
	// addMsgToQueue reads it to decide whether a write is queued.
	private boolean connected = false;
	// Shared by the classic and the BLE sender. It is bounded at SEND_QUEUE_SIZE, and add throws
	// IllegalStateException when it is full; addMsgToQueue handles that by disconnecting and
	// posting CANT_WRITE.
	private ArrayBlockingQueue<byte[]> sendQueue = new ArrayBlockingQueue<>(SEND_QUEUE_SIZE, false);

	/**
	 * Used in {@link BluetoothService.ConnectThread} to wait until
	 * {@link BluetoothService.ReadThread} and {@link BluetoothService.SendThread} are started.<br>
	 * Not used in ble mode.
	 */
	private CountDownLatch started = new CountDownLatch(2);

	/**
	 * BLE api (API level 18+).
	 */
	private BluetoothGatt bluetoothGatt;
	// The characteristic that SendBleThread writes outgoing packets to.
	private BluetoothGattCharacteristic rxBluetoothGattCharacteristic;
	// The characteristic whose notifications deliver incoming bytes; its descriptor is written in
	// onServicesDiscovered.
	private BluetoothGattCharacteristic txBluetoothGattCharacteristic;
	/**
	 * {@link BluetoothService.MyBluetoothGattCallback#onCharacteristicWrite(BluetoothGatt, BluetoothGattCharacteristic, int)} can notify
	 * {@link BluetoothService.SendBleThread} when his write comand was complete
	 */
	private Object bleWriteMutex;
	// Compared in onCharacteristicChanged so that only changes on the incoming characteristic are
	// queued; null until a service is matched.
	private UUID txGattCharacteristicUuid;
	// Created lazily by getBluetoothGattCallback and reused for every GATT connection.
	private BluetoothGattCallback bluetoothGattCallback;
	private SendBleThread sendBleThread;
	private BleReadThread bleReadThread;

	/**
	 * Incomming bytes in ble mode, consumed by {@link BluetoothService.BleReadThread}
	 */
	private ArrayBlockingQueue<byte[]> bleReadQueue = new ArrayBlockingQueue<>(READ_QUEUE_SIZE, false);

	// Service, rx and tx triplets that findBleUuid tries in this order after any custom UUIDs from
	// preferences; the first that matches wins. In the second entry rx and tx name the same
	// characteristic, so one characteristic both sends and receives.
	private static final BleUartUuid[] bleUartUuids = {
			new BleUartUuid("6E400001-B5A3-F393-E0A9-E50E24DCCA9E", "6E400003-B5A3-F393-E0A9-E50E24DCCA9E", "6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
			new BleUartUuid("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb")
	};


	/**
	 * Waiting for bond state change after pairing was started (google {@link BluetoothDevice#ACTION_BOND_STATE_CHANGED})
	 */
	private boolean useBondState = false;

	// Shared failure path for pairing and GATT errors. It ends the "connecting" state before
	// reporting the failure, then tears everything down so the next attempt starts from empty
	// fields.
	private synchronized void cantConnectState() {
		if (handler != null) {
			handler.obtainMessage(END_CONNECTING).sendToTarget();// connection complete
			handler.obtainMessage(CANT_CONNECT).sendToTarget();// can't connect
		}
		disconnect();
	}


	/**
	 * Broadcast readed bytes to handler
	 */
	private void broadcastReadedBytes(int readedSize, byte[] readedBuff) throws UnsupportedEncodingException {
		// Sizes of zero or less carry no data and post nothing.
		if (readedSize <= 0 || handler == null) {
			return;
		}
		//if is selected use utf8 as incomming msg encoding problem is, that incomming msg can have no-%%!; SYN/ACK characters or some KEY_DEL
		//then this is set wrong and will be problem, one solution can be set 'two-byte wide' utf16 encoding
		byte[] readed = Arrays.copyOfRange(readedBuff, 0, readedSize);
		// Each chunk posts two messages: a text form (hex or decoded) and then the raw bytes.
		if (getConvertIncommingMsgToHex()) {
			handler.obtainMessage(READ_FROM_INPUT, Utils.byteArrayToHex(readedBuff, readedSize)).sendToTarget();
		} else {
			// An unknown encoding name throws UnsupportedEncodingException here, which the calling
			// thread handles.
			handler.obtainMessage(READ_FROM_INPUT, new String(readedBuff, 0, readedSize, getInputEncoding())).sendToTarget();
		}
		//use also byte array as faster method
		handler.obtainMessage(READ_FROM_INPUT_RAW, readed).sendToTarget();
	}

	/**
	 * Read bytes from {@link BluetoothSocket#getInputStream()}.
	 */
	private class ReadThread extends Thread {
		@Override
		public void run() {
			InputStream tmpIn = null;
			int readedSize;
			// Fixed 1024-byte buffer, so one broadcast carries at most 1024 bytes, and one logical
			// message may arrive split across several reads.
			final byte[] readedBuff = new byte[1024];
			try {
				tmpIn = bluetoothSocket.getInputStream();
				// This is one of the two countdowns ConnectThread waits for. It happens only after
				// the stream was obtained.
				started.countDown();// threads is started, can reset connect synchronization
				while (true) {
					//read stream, blocks until can read data but data can be not complete
					readedSize = tmpIn.read(readedBuff);
					// disconnect interrupts this thread and closes the socket. This check keeps
					// data from a read that returns after the interrupt from being broadcast.
					if (isInterrupted()) {
						break;
					}
					broadcastReadedBytes(readedSize, readedBuff);
				}
			} catch (IOException | NullPointerException e) {
				Log.w(TAG, e);
				// When the thread was interrupted, disconnect is already running or done, so it is
				// called only for unexpected stream errors. IOException here also covers
				// UnsupportedEncodingException from broadcastReadedBytes.
				if (!isInterrupted()) {
					disconnect();
				}
			} finally {
				if (tmpIn != null) {
					try {
						tmpIn.close();
					} catch (IOException e) {
						Log.w(TAG, e);
					}
				}
			}
		}
	}

	/**
	 * Send bytes to {@link BluetoothSocket#getOutputStream()}.
	 */
	private class SendThread extends Thread {
		@Override
		public void run() {
			OutputStream tmpOut = null;
			byte[] sendMsg;
			try {
				tmpOut = bluetoothSocket.getOutputStream();
				// This is the second countdown that releases ConnectThread.
				started.countDown();// threads is started, can reset connect synchronization
				// take blocks until a message is queued. The interrupt from disconnect surfaces as
				// InterruptedException, which ends the thread quietly.
				while ((sendMsg = sendQueue.take()) != null && tmpOut != null && !isInterrupted()) {
					synchronized (tmpOut) {//prevent interference with write
						tmpOut.write(sendMsg);
					}
				}
			} catch (InterruptedException e) {
				// nothing to do
			} catch (IOException | NullPointerException e) {
				Log.w(TAG, e);
				// CANT_WRITE is reported only for a failure the service did not cause itself
				// through an interrupt.
				if (handler != null && !isInterrupted()) {
					handler.obtainMessage(CANT_WRITE).sendToTarget();// can't send data
				}
				disconnect();
			} finally {
				if (tmpOut != null) {
					try {
						tmpOut.close();
					} catch (IOException e) {
						Log.w(TAG, e);
					}
				}
			}
		}
	}

	// Runs one connection attempt off the caller's thread. A classic socket connect blocks until
	// it succeeds or fails.
	@SuppressWarnings("WeakerAccess")
	private class ConnectThread extends Thread {
		private String macAddress;

		public ConnectThread(String macAddress) {
			this.macAddress = macAddress;
		}

		@Override
		public void run() {
			boolean bleMode = false;
			handler.obtainMessage(START_CONNECTING).sendToTarget();// connecting
			try {
				// Tears down any previous socket, GATT or threads before the shared fields are
				// reused for this attempt.
				disconnect();
				bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
				// An ongoing discovery competes with the connection for the radio, so it is
				// stopped first.
				if (bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.cancelDiscovery();
				}
				// BLE is chosen only when the API level is 18 or higher, the system reports the LE
				// feature and the device type is LE; DUAL, CLASSIC and UNKNOWN devices take the
				// socket path.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isBleAvailable(context)
						&& bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					//only LE (BLE) devices use gatt, DUAL devices are connected as classic ones
					bleMode = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						// connectGatt returns at once without autoConnect. The rest of the BLE
						// setup, including setConnected and END_CONNECTING, happens in
						// MyBluetoothGattCallback.
						bluetoothGatt = bluetoothDevice.connectGatt(context, false, getBluetoothGattCallback());
						if (bluetoothGatt == null) {
							throw new NullPointerException("bluetoothGatt is null");
						}
					}
				} else {
					// secure selects an authenticated RFCOMM socket, the other branch an insecure
					// one. useUUId comes from refreshConfig and is parsed here, so a malformed or
					// null value throws and is reported as CANT_CONNECT.
					if (secure) {
						bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(useUUId));
					} else {
						bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(useUUId));
					}
					bluetoothSocket.connect();
					readThread = new ReadThread();
					readThread.start();
					sendThread = new SendThread();
					sendThread.start();
					// Waits up to 30 seconds for both threads to count down, then marks the
					// service connected.
					started.await(30, TimeUnit.SECONDS);
					setConnected(true);
				}
			} catch (IOException | NullPointerException | InterruptedException e) {
				try {
					if (bluetoothSocket != null) {
						bluetoothSocket.close();
					}
				} catch (IOException closeException) {
					Log.w(TAG, closeException);
				}
				Log.w(TAG, e);
				if (handler != null) {
					handler.obtainMessage(CANT_CONNECT).sendToTarget();// can't connect
				}
			} finally {
				// In BLE mode the attempt is not finished when this thread ends;
				// onServicesDiscovered or cantConnectState posts END_CONNECTING instead.
				if (handler != null && !bleMode) {
					handler.obtainMessage(END_CONNECTING).sendToTarget();// connection complete
				}
				started = new CountDownLatch(2);
			}
		}
	}

	// connected already starts false, so the setConnected call below posts no message.
	public BluetoothService(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothDevice = null;
		bleWriteMutex = new Object();
		setConnected(false);
	}

	// Falls back lazily to the SPP UUID when none was set.
	public synchronized String getUseUUId() {
		if (useUUId == null) {
			useUUId = UUID_CONST;
		}
		return useUUId;
	}

	public synchronized void setUseUUId(String useUUId) {
		this.useUUId = useUUId;
	}

	public synchronized boolean isSecure() {
		return secure;
	}

	public synchronized void setSecure(boolean secure) {
		this.secure = secure;
	}

	public synchronized boolean isConvertIncommingMsgToHex() {
		return convertIncommingMsgToHex;
	}

	public synchronized void setConvertIncommingMsgToHex(boolean convertIncommingMsgToHex) {
		this.convertIncommingMsgToHex = convertIncommingMsgToHex;
	}

	public synchronized String getInputEncoding() {
		return inputEncoding;
	}

	public synchronized void setInputEncoding(String inputEncoding) {
		this.inputEncoding = inputEncoding;
	}

	public synchronized boolean getConvertIncommingMsgToHex() {
		return this.convertIncommingMsgToHex;
	}

	/**
	 * Refresh settings
	 */
	@Override
	public void refreshConfig(SharedPreferences sharedPreferences) {
		// Without preferences, defaults are used: the SPP UUID, a secure socket, and no custom BLE
		// UUIDs (empty strings mean unset in findBleUuid).
		if (sharedPreferences == null) {
			setUseUUId(UUID_CONST);
			setSecure(true);
			setConvertIncommingMsgToHex(DEFAULT_CONVERT_INPUT_TO_HEX);
			setInputEncoding(DEFAULT_INPUT_ENCODING);
			bleUseOwnUuid = DEFAULT_USE_OWN_UUID;
			bleUartServiceUuid = "";
			bleUartRxUuid = "";
			bleUartTxUuid = "";
		} else {
			// pref_uuid is honoured only when pref_use_own_uuid is on; otherwise the SPP UUID is
			// forced.
			if (sharedPreferences.getBoolean("pref_use_own_uuid", DEFAULT_USE_OWN_UUID)) {
				setUseUUId(sharedPreferences.getString("pref_uuid", UUID_CONST));
			} else {
				setUseUUId(UUID_CONST);
			}
			setSecure(sharedPreferences.getBoolean("pref_secure", true));
			setConvertIncommingMsgToHex(sharedPreferences.getBoolean("pref_show_incomming_msg_as_hex", DEFAULT_CONVERT_INPUT_TO_HEX));
			setInputEncoding(sharedPreferences.getString("pref_input_encoding", DEFAULT_INPUT_ENCODING));
			// The BLE strings are kept as typed and converted only when findBleUuid builds a
			// BleUartUuid from them.
			bleUseOwnUuid = sharedPreferences.getBoolean("pref_use_own_ble_uuid", DEFAULT_USE_OWN_UUID);
			bleUartServiceUuid = sharedPreferences.getString("pref_ble_uart_service_uuid", "");
			bleUartRxUuid = sharedPreferences.getString("pref_ble_uart_rx_uuid", "");
			bleUartTxUuid = sharedPreferences.getString("pref_ble_uart_tx_uuid", "");
		}
	}

	/**
	 * Start pairing with device. Before KitKat is createBond() called by reflection.
	 */
	private boolean createBond(BluetoothDevice bluetoothDevice) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
		// A null device cannot be paired and reports false. The reflection exceptions propagate to
		// connect.
		if (bluetoothDevice == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return bluetoothDevice.createBond();
		} else {
			Method m = bluetoothDevice.getClass().getMethod("createBond", (Class[]) null);
			return (boolean) m.invoke(bluetoothDevice, (Object[]) null);
		}
	}

	@Override
	public synchronized void connect(String macAddress) {
		BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(macAddress);
		if (remoteDevice == null || remoteDevice.getBondState() != BluetoothDevice.BOND_NONE) {
			startConnect(macAddress);
		} else {
			try {
				// false means pairing did not start, so the attempt ends as a failure.
				if (!createBond(remoteDevice)) {// start pairing, wait for {@link BluetoothDevice#ACTION_BOND_STATE_CHANGED} to continue
					cantConnectState();
				} else {
					// mReceiver acts only while this flag is set.
					useBondState = true;
					handler.obtainMessage(START_CONNECTING).sendToTarget();// connecting
				}
			} catch (Exception e) {//InvocationTargetException, IllegalAccessException, NoSuchMethodException
				Log.w(TAG, e);
				startConnect(macAddress);
			}
		}
	}

	// Each call starts a new attempt; ConnectThread itself disconnects whatever the previous one
	// left.
	synchronized void startConnect(String macAddress) {
		connectThread = new ConnectThread(macAddress);
		connectThread.start();
	}

	@Override
	public void connect(ConnectionListAdapter.Item item) {
		// Connecting by list item is not supported by this service; only MAC addresses are.
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public synchronized void disconnect() {
		if (sendThread != null && !sendThread.isInterrupted()) {
			sendThread.interrupt();
			sendThread = null;
		}
		if (readThread != null && !readThread.isInterrupted()) {
			readThread.interrupt();
			readThread = null;
		}
		if (bluetoothSocket != null) {
			try {
				bluetoothSocket.close();
				bluetoothSocket = null;
			} catch (IOException e) {
				Log.w(TAG, e);
			}
		}

		if (sendBleThread != null && !sendBleThread.isInterrupted()) {
			sendBleThread.interrupt();
			sendBleThread = null;
		}
		if (bleReadThread != null && !bleReadThread.isInterrupted()) {
			bleReadThread.interrupt();
			bleReadThread = null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (bluetoothGatt != null) {
				bluetoothGatt.disconnect();
				bluetoothGatt.close();
				bluetoothGatt = null;
			}
		}

		// Clearing both queues keeps stale bytes from reaching the next connection.
		if (sendQueue != null) {
			sendQueue.clear();
		}
		if (bleReadQueue != null) {
			bleReadQueue.clear();
		}
		// Wakes SendBleThread if it is waiting for a write callback, so it sees the interrupt or
		// the null GATT without waiting out its timeout.
		synchronized (bleWriteMutex) {
			if (bleWriteMutex != null) {
				bleWriteMutex.notifyAll();
			}
		}

		setConnected(false);
	}

	// While disconnected, the message is dropped and NOTHING_CONNECTED is posted unless
	// silientReturn is set. A full queue makes add throw IllegalStateException; that is treated as
	// a broken link.
	private void addMsgToQueue(byte[] msg, boolean silientReturn) {
		try {
			if (isConnected()) {
				sendQueue.add(msg);
			} else {
				if (handler != null && !silientReturn) {
					handler.obtainMessage(NOTHING_CONNECTED).sendToTarget();// not connected
				}
			}
		} catch (IllegalStateException e) {
			Log.w(TAG, e);
			disconnect();
			if (handler != null) {
				handler.obtainMessage(CANT_WRITE).sendToTarget();// can't send data
			}
		}
	}

	@Override
	public synchronized void write(byte[] msg) {
		addMsgToQueue(msg, false);
	}

	@Override
	public synchronized void writeSilent(byte[] msg) {
		addMsgToQueue(msg, true);
	}

	// Posts only on an actual change, so repeated calls with the same value are silent.
	private synchronized void setConnected(boolean connected) {
		if (this.connected != connected) {
			this.connected = connected;
			if (connected) {
				handler.obtainMessage(STATE_CHANGED_TO_CONNECTED).sendToTarget();// connected
			} else {
				handler.obtainMessage(STATE_CHANGED_TO_DISCONNECTED).sendToTarget();// disconnected
			}
		}
	}

	@Override
	public synchronized boolean isConnected() {
		return connected;
	}

	// Its callbacks arrive on a Bluetooth stack thread, not on the thread that called connect.
	private class MyBluetoothGattCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothGatt.STATE_CONNECTED) {
					// The isConnected guard avoids starting service discovery again on an existing
					// link. Discovery completes the connection in onServicesDiscovered; if it
					// cannot even start, the attempt fails.
					if (!isConnected()) {
						//connection is complete after services are discovered
						if (!gatt.discoverServices()) {
							cantConnectState();
						}
					}
				} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					// A drop after a successful setup becomes a normal disconnect, which posts
					// STATE_CHANGED_TO_DISCONNECTED.
					if (isConnected()) {
						disconnect();
					}
				}
			} else {
				// A non-success status together with a disconnect means the connection failed or
				// was lost.
				if(newState == BluetoothGatt.STATE_DISCONNECTED){
					cantConnectState();
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic) {
			// Only notifications from the matched incoming characteristic are queued;
			// BleReadThread broadcasts them.
			if (txGattCharacteristicUuid != null && gattCharacteristic.getUuid().equals(txGattCharacteristicUuid)) {
				byte[] readed = gattCharacteristic.getValue();
				if (readed != null) {
					bleReadQueue.add(readed);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, int status) {
			// Wakes SendBleThread so it can send its next packet. The write status is not
			// inspected.
			synchronized (bleWriteMutex) {
				if (bleWriteMutex != null) {
					bleWriteMutex.notifyAll();
				}
			}
		}

		/**
		 * Check known ble uart connection
		 *
		 * @return inicialze all bluetoothGatt* parameters and return true  in case success or restore all them to null and return false
		 */
		private boolean checkBleService(BluetoothGatt gatt, UUID uartUuid, UUID uartRxUuid, UUID uartTxUuid) {
			// Succeeds only if the service and both characteristics exist. Any miss resets all
			// three fields to null, so a half-matched triplet from an earlier try never remains.
			BluetoothGattService bluetoothGattService = gatt.getService(uartUuid);
			if (bluetoothGattService != null) {
				rxBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(uartRxUuid);
				if (rxBluetoothGattCharacteristic != null) {
					txGattCharacteristicUuid = uartTxUuid;
					txBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(uartTxUuid);
					if (txBluetoothGattCharacteristic != null) {
						return true;
					}
				}
			}
			rxBluetoothGattCharacteristic = null;
			txGattCharacteristicUuid = null;
			txBluetoothGattCharacteristic = null;
			return false;
		}

		/**
		 * Try services selected in prefs, then known services
		 */
		private boolean findBleUuid(BluetoothGatt gatt) {
			// The custom triplet is tried only when enabled and both the service and rx UUIDs are
			// non-empty; if it does not match, the built-in list is still tried.
			if (bleUseOwnUuid && bleUartServiceUuid != null && !bleUartServiceUuid.isEmpty()//find in prefs
					&& bleUartRxUuid != null && !bleUartRxUuid.isEmpty()) {
				BleUartUuid newUuids = new BleUartUuid(bleUartServiceUuid, bleUartRxUuid, bleUartTxUuid);
				if (checkBleService(gatt, newUuids.service, newUuids.rx, newUuids.tx)) {
					return true;
				}
			}
			for (BleUartUuid knownUuid : bleUartUuids) {
				if (checkBleService(gatt, knownUuid.service, knownUuid.rx, knownUuid.tx)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattDescriptor descriptor;
			try {
				// Both failures throw so that the single catch below reports them through
				// cantConnectState.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					throw new RuntimeException("Can't discover device service");
				}
				if (!findBleUuid(gatt)) {
					throw new RuntimeException("Unknown device service");
				}
				// Stops threads left from an earlier discovery on this connection before new ones
				// take over the queues.
				if (sendBleThread != null && !sendBleThread.isInterrupted()) {
					sendBleThread.interrupt();
					sendBleThread = null;
				}
				if (bleReadThread != null && !bleReadThread.isInterrupted()) {
					bleReadThread.interrupt();
					bleReadThread = null;
				}
				// Enabling notification locally is not enough. The Client Characteristic Config
				// descriptor must also be written on the remote device: indications where the
				// characteristic supports them, notifications otherwise.
				gatt.setCharacteristicNotification(txBluetoothGattCharacteristic, true);
				descriptor = txBluetoothGattCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
				// Without the descriptor, notification is enabled only locally.
				if (descriptor != null) {
					descriptor.setValue((txBluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
							? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				}
				// Both threads start before setConnected, so messages queued right after the state
				// change are consumed.
				sendBleThread = new SendBleThread();
				sendBleThread.start();
				bleReadThread = new BleReadThread();
				bleReadThread.start();
				setConnected(true);
				if (handler != null) {
					handler.obtainMessage(END_CONNECTING).sendToTarget();// connection complete
				}
			} catch (Exception e) {
				// Any error, including a NullPointerException from fields nulled by a concurrent
				// disconnect, ends the attempt as a failure.
				Log.e(TAG, e.toString());
				cantConnectState();
			}
		}
	}

	/**
	 * Read incomming packets by bluetoothGatt callback {@link BluetoothService.MyBluetoothGattCallback#onCharacteristicChanged(BluetoothGatt, BluetoothGattCharacteristic)}.
	 */
	private class BleReadThread extends Thread {
		@Override
		public void run() {
			// The GATT path exists only from API 18.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return;
			}
			// Drops bytes queued before this thread started.
			bleReadQueue.clear();//for is sure
			byte[] readBytes;
			try {
				// take blocks until data arrives; the interrupt from disconnect ends the thread
				// through InterruptedException.
				while ((readBytes = bleReadQueue.take()) != null && !isInterrupted()) {
					broadcastReadedBytes(readBytes.length, readBytes);
				}
			} catch (InterruptedException e) {//expected
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, e);
				// An unknown input encoding would fail for every packet, so the connection is
				// dropped.
				disconnect();//unexpected
			}
		}
	}

	/**
	 * Put bytes to bluetoothGatt.writeCharacteristic
	 */
	private class SendBleThread extends Thread {
		@Override
		public void run() {
			// The GATT path exists only from API 18.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return;
			}
			byte[] sendMsg;
			try {
				while (true) {
					// Taken before bleWriteMutex is locked, so a late write callback never waits
					// for the next message.
					sendMsg = sendQueue.take();
					boolean writeFailed = false;
					//messages are split into small packets, each write waits for the callback
					synchronized (bleWriteMutex) {
						byte[] packet;
						int startIndex = 0;
						int endIndex;
						// Example: a 45-byte message becomes the packets 0-20, 20-40 and 40-45.
						// After the last one startIndex is 60 but endIndex equals 45, so the loop
						// stops. An empty message still writes one empty packet, because the loop
						// is a do-while.
						int packetSize = 20;//ble writeCharacteristic allow max 20 bytes
						int totalLength = sendMsg.length;
						do {
							if (startIndex + packetSize > totalLength) {
								endIndex = totalLength;
							} else {
								endIndex = startIndex + packetSize;
							}
							packet = Arrays.copyOfRange(sendMsg, startIndex, endIndex);
							startIndex += packetSize;
							rxBluetoothGattCharacteristic.setValue(packet);
							boolean writeSuccess = bluetoothGatt.writeCharacteristic(rxBluetoothGattCharacteristic);
							int writeTry = 1;
							// A rejected write is retried after sleeping writeTry milliseconds,
							// which grows 1, 2, 3 and so on. The loop gives up after 200 retries,
							// having slept 1 + 2 + ... + 201 = 20301 ms in total.
							while (!writeSuccess) {
								sleep(writeTry);
								if (writeTry > 200) {
									break;
								}
								rxBluetoothGattCharacteristic.setValue(packet);
								writeSuccess = bluetoothGatt.writeCharacteristic(rxBluetoothGattCharacteristic);
								writeTry++;
							}

							// Once the retries are exhausted, the rest of the message is dropped
							// and the connection is torn down.
							if (!writeSuccess) {//gatt is obsolete
								if (handler != null && !isInterrupted()) {
									handler.obtainMessage(CANT_WRITE).sendToTarget();// can't send data
								}
								writeFailed = true;
								break;
							}
							// Releases the mutex until onCharacteristicWrite notifies or 50 ms
							// pass, so a lost callback delays the next packet by at most 50 ms.
							bleWriteMutex.wait(50);
						} while (endIndex < totalLength);
					}
					// disconnect takes the service lock and then bleWriteMutex, so it is called
					// only after bleWriteMutex is released.
					if (writeFailed) disconnect();
				}
			} catch (InterruptedException | NullPointerException e) {
				//expected
			}
		}
	}

	// A single callback instance serves every connection.
	private BluetoothGattCallback getBluetoothGattCallback() {
		if (bluetoothGattCallback == null) {
			bluetoothGattCallback = new MyBluetoothGattCallback();
		}
		return bluetoothGattCallback;
	}

	/**
	 * Handle bond state change ({@link BluetoothDevice#ACTION_BOND_STATE_CHANGED}
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Shown after pairing completes instead of connecting automatically. Connect calls
		// startConnect directly, skipping the bond check in connect.
		private void showMessageAfterPairing(final String macaddress) {
			MyAlertDialogBuilder builder = new MyAlertDialogBuilder(context);
			// Add the buttons
			builder.setPositiveButton(R.string.button_connect, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					startConnect(macaddress);
				}
			});
			builder.setNeutralButton(R.string.action_config, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Opens the settings screen, where UUID and security options can be changed
					// before connecting.
					Intent intent = new Intent(context, FragmentSettingsActivity.class);
					context.startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			// Set other dialog properties
			builder.setTitle(R.string.pairing_complete);
			builder.setMessage(Html.fromHtml(context.getString(R.string.msg_after_pairing)));
			// Create the AlertDialog
			builder.show();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Bond changes that come from unpairing, or from anything other than a connect that
			// started pairing, are ignored.
			if(!useBondState){//when unpairing is here called again
				return;
			}

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
				// A missing extra reads as 0, which matches none of the bond states, so such an
				// intent changes nothing.
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
				final int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);

				// Only the end of a bonding phase matters. Bonded shows the dialog; none reports a
				// pairing failure. Other transitions leave useBondState set.
				if (previousState == BluetoothDevice.BOND_BONDING) {
					if (state == BluetoothDevice.BOND_BONDED) {
						BluetoothDevice bluetoothDeviceWhenBound = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						if (bluetoothDeviceWhenBound != null) {
							showMessageAfterPairing(bluetoothDeviceWhenBound.getAddress().trim());
						} else {
							cantConnectState();
						}
						useBondState = false;
					} else if (state == BluetoothDevice.BOND_NONE) {
						Toast.makeText(context, R.string.cant_pair, Toast.LENGTH_SHORT).show();
						cantConnectState();
						useBondState = false;
					}
				}
			}
		}
	};

	@Override
	public void onCreate() {
		// Must be called for pairing to work; without the registered receiver, a connect that
		// starts pairing never continues.
		if (context != null) {
			IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			context.registerReceiver(mReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		if (context != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver was never
				// registered, for example when onCreate had a null context; that case is only
				// logged.
				context.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * Remove bound
	 */
	public static boolean removeBound(BluetoothDevice bluetoothDevice) {
		// Always goes through reflection; any failure, including a missing method, reports false.
		if (bluetoothDevice == null) {
			return false;
		}
		try {
			Method m = bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
			return (boolean) m.invoke(bluetoothDevice, (Object[]) null);
		} catch (Exception e) {
			Log.w(TAG, e);
			return false;
		}
	}

	/**
	 * Try detect ble availability.
	 */
	public static boolean isBleAvailable(Context context) {
		try {
			// A null context throws NullPointerException here, which is reported as no BLE.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		} catch (NullPointerException e){
			Log.e(TAG, e.toString());
			return false;
		}
	}
}
