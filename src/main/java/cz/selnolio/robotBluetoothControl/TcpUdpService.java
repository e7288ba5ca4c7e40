/*
 * Sends bytes to one host and port over TCP or UDP and reports connection state and incoming data
 * to an Android Handler as messages. connect(Item) starts a PrepareConnectionArgs thread that
 * calls doConnect, which resolves the host and starts a TCP or UDP connect thread. That thread
 * opens the socket and starts one receive thread and one send thread, then waits on the shared
 * started latch before marking the link connected. write and writeSilent put messages into a
 * bounded queue that the active send thread drains. Receive threads post each chunk as text,
 * either hex or decoded with the input encoding, and also as a raw copy. disconnect closes the
 * sockets, stops the threads and clears the queue; refreshConfig supplies the settings read at
 * connect time and per message.
 */
package cz.selnolio.robotBluetoothControl;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import cz.selnolio.robotBluetoothControl.adapter.ConnectionListAdapter.Item;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TcpUdpService implements SendService {
	private final static String TAG = TcpUdpService.class.getName();
	public static final String INTENT_EXTRA_IP = "ip";
	public static final String INTENT_EXTRA_PORT = "port";
	/**
	 * Message code posted with the unresolved host string as its obj when doConnect cannot resolve
	 * the host.
	 */
	public static final int STATE_UNKNOW_HOST = 100;

	private static final int DEFAULT_UDP_DATAGRAM_REPEAT_NUM = 3;
	private static final int DEFAULT_UDP_LISTEN_ON_PORT = 50000;
	private static final int DEFAULT_TCP_LISTEN_ON_PORT = 50001;
	private static final boolean DEFAULT_TCP_LISTEN_ON_STATIC_PORT = false;
	private static final boolean DEFAULT_UDP_DATAGRAM_REPEAT = true;
	private static final boolean DEFAULT_UDP_LISTEN_ON_STATIC_PORT = false;

	/**
	 * Milliseconds, so Socket.connect gives up after 20 seconds and the TCP attempt ends with
	 * CANT_CONNECT.
	 */
	private static final int CONNECTION_TIMEOUT = 1000*20;

	/**
	 * Changed only through setConnected, which posts a state message on each real change.
	 */
	private boolean connected = false;
	private boolean useTcp;
	private boolean convertIncommingMsgToHex = false;
	/**
	 * Charset name used to decode incoming bytes when hex conversion is off.
	 */
	private String inputEncoding;
	private Thread connectThread = null;
	/**
	 * Set by doConnect and read by the connect threads and by UdpSendThread for every datagram.
	 */
	private InetAddress serverAddress = null;
	private int serverPort = 0;
	private Handler handler;
	/**
	 * The last thread started by connect(Item); a newer call interrupts it before starting its
	 * own.
	 */
	private Thread prepareConnectionArgs = null;

	private Socket tcpSocket = null;
	private InputStream tcpReadStream = null;
	private OutputStream tcpWriteStream = null;
	private TcpReceiveThread tcpReceiveThread = null;
	/**
	 * When true, the TCP socket binds to tcpListenOnPort before connecting; otherwise the system
	 * picks the local port.
	 */
	private boolean tcpListenOnStaticPort = false;
	private int tcpListenOnPort = 0;

	private DatagramSocket udpSocket = null;
	private UdpReceiveThread udpReceiveThread = null;
	private boolean useUdpDatagramRepeat = false;
	private int udpDatagramRepeats = 0;
	private boolean udpListenOnStaticPort = false;
	private int udpListenOnPort = 0;

	/**
	 * One queue shared by whichever send thread is running; disconnect clears it so queued bytes
	 * are not sent over a later link.
	 */
	private ArrayBlockingQueue<byte[]> sendQueue = new ArrayBlockingQueue<byte[]>(SEND_QUEUE_SIZE);
	/**
	 * Counted down once by the receive thread and once by the send thread. A CountDownLatch cannot
	 * be reset, so each connect thread replaces it with a fresh one in its finally block.
	 */
	private CountDownLatch started = new CountDownLatch(2);

	private TcpSendThread tcpSendThread = null;
	private UdpSendThread udpSendThread = null;

	/**
	 * Returns null when not connected. For TCP the socket's bound local address is used. The UDP
	 * socket is never connected to a peer, so the address comes from scanning interfaces with
	 * getIpAddress. The catch covers a socket nulled by a concurrent disconnect.
	 */
	public String getLocalIp(){
		String resp = null;
		try {
			if(isConnected()){
				if(useTcp) resp = tcpSocket.getLocalAddress().getHostAddress();
				else resp = getIpAddress();
			}
		} catch (NullPointerException e) {
			Log.w(TAG, e);
		}
		return resp;
	}

	/**
	 * Returns null when not connected; the local port of the UDP or TCP socket otherwise, with the
	 * same null guard as getLocalIp.
	 */
	public String getLocalPort(){
		String resp = null;
		try {
			if(isConnected()){
				if(!useTcp) resp = String.valueOf(udpSocket.getLocalPort());
				else if(tcpSocket != null) resp = String.valueOf(tcpSocket.getLocalPort());
			}
		} catch (NullPointerException e) {
			Log.w(TAG, e);
		}
		return resp;
	}

	/**
	 * Each close helper nulls its field only after a successful close, so a second call does
	 * nothing; a failed close is logged and leaves the field set.
	 */
	private synchronized void closeTcpWriteStream(){
		try {
			if(tcpWriteStream != null){
				tcpWriteStream.close();
				tcpWriteStream = null;
			}
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	private synchronized void closeTcpReadStream(){
		try {
			if(tcpReadStream != null){
				tcpReadStream.close();
				tcpReadStream = null;
			}
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	private synchronized void closeTcpSocket(){
		try {
			if(tcpSocket != null){
				tcpSocket.close();
				tcpSocket = null;
			}
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Interrupt stops the thread only once it checks its state; a receive thread blocked in read()
	 * ends when its socket is closed instead.
	 */
	private synchronized void closeTcpReceiveThread(){
		if(tcpReceiveThread != null){
			tcpReceiveThread.interrupt();
			tcpReceiveThread = null;
		}
	}

	private synchronized void closeTcpSendThread(){
		if(tcpSendThread != null){
			tcpSendThread.interrupt();
			tcpSendThread = null;
		}
	}

	public TcpUdpService(Handler handler) {
		super();
		this.handler = handler;
	}

	public synchronized String getInputEncoding() {
		return inputEncoding;
	}

	public synchronized boolean isConvertIncommingMsgToHex() {
		return convertIncommingMsgToHex;
	}

	public synchronized boolean isUseUdpDatagramRepeat() {
		return useUdpDatagramRepeat;
	}

	public synchronized int getUdpDatagramRepeats() {
		return udpDatagramRepeats;
	}

	public synchronized int getUdpListenOnPort() {
		return udpListenOnPort;
	}

	synchronized boolean isUdpListenOnStaticPort() {
		return udpListenOnStaticPort;
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null if there
	 * is none or enumeration throws SocketException.
	 */
	public static String getIpAddress(){
		try {
			Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = netInterfaces.nextElement();
				Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && (address instanceof Inet4Address)) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
		}
		return null;
	}

	@Override
	public synchronized void refreshConfig(SharedPreferences prefs) {
		if(prefs == null){
			this.convertIncommingMsgToHex = DEFAULT_CONVERT_INPUT_TO_HEX;
			this.inputEncoding = DEFAULT_INPUT_ENCODING;
			useUdpDatagramRepeat = DEFAULT_UDP_DATAGRAM_REPEAT;
			udpDatagramRepeats = DEFAULT_UDP_DATAGRAM_REPEAT_NUM;
			udpListenOnStaticPort = DEFAULT_UDP_LISTEN_ON_STATIC_PORT;
			udpListenOnPort = DEFAULT_UDP_LISTEN_ON_PORT;
			tcpListenOnStaticPort = DEFAULT_TCP_LISTEN_ON_STATIC_PORT;
			tcpListenOnPort = DEFAULT_TCP_LISTEN_ON_PORT;
		} else {
			this.convertIncommingMsgToHex = prefs.getBoolean("pref_show_incomming_msg_as_hex", DEFAULT_CONVERT_INPUT_TO_HEX);
			this.inputEncoding = prefs.getString("pref_input_encoding", DEFAULT_INPUT_ENCODING);
			this.useUdpDatagramRepeat = prefs.getBoolean("pref_udp_allow_datagram_repeat", DEFAULT_UDP_DATAGRAM_REPEAT);
			this.udpDatagramRepeats = Utils.getIntFromPrefVal(prefs, "pref_udp_datagram_repeat_num", DEFAULT_UDP_DATAGRAM_REPEAT_NUM);
			this.udpListenOnStaticPort = prefs.getBoolean("pref_udp_listen_on_static_port", DEFAULT_UDP_LISTEN_ON_STATIC_PORT);
			this.udpListenOnPort = Utils.getIntFromPrefVal(prefs, "pref_udp_listen_on_port", DEFAULT_UDP_LISTEN_ON_PORT);
			this.tcpListenOnStaticPort = prefs.getBoolean("pref_tcp_listen_on_static_port", DEFAULT_TCP_LISTEN_ON_STATIC_PORT);
			this.tcpListenOnPort = Utils.getIntFromPrefVal(prefs, "pref_tcp_listen_on_port", DEFAULT_TCP_LISTEN_ON_PORT);
		}
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void connect(String macAddr) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public synchronized void connect(Item conn) {
		if(prepareConnectionArgs != null && !prepareConnectionArgs.isInterrupted())
			prepareConnectionArgs.interrupt();
		prepareConnectionArgs = new PrepareConnectionArgs(conn);
		prepareConnectionArgs.start();
	}

	private synchronized void doConnect(Item conn) {
		try {
			// doConnect is synchronized and runs on the PrepareConnectionArgs thread, because
			// InetAddress.getByName may block while it resolves a name. Sending START_CONNECTING first lets
			// the UI react before that wait.
			handler.obtainMessage(START_CONNECTING).sendToTarget();
			// Closes the previous link before useTcp and the server fields are overwritten, while
			// they still describe it.
			if(isConnected()) disconnect();
			// Every protocol other than TCP is handled as UDP.
			useTcp = conn.protocol == ConnectionProtocol.TCP;
			serverAddress = InetAddress.getByName(conn.host);
			serverPort = conn.port;
			if(useTcp){
				connectThread = new TcpConnectThread();
			} else {
				connectThread = new UdpConnectThread();
			}
			connectThread.start();
		} catch (UnknownHostException e) {
			Log.w(TAG, e);
			// END_CONNECTING is sent on every path that ends a connect attempt: here, in the connect
			// threads' finally blocks, and in PrepareConnectionArgs.
			handler.obtainMessage(END_CONNECTING).sendToTarget();
			handler.obtainMessage(STATE_UNKNOW_HOST, conn.host).sendToTarget();
		}
	}

	@Override
	public synchronized void disconnect() {
		try {
			if(tcpSocket != null){
				tcpSocket.close();
				tcpSocket = null;
			}
			if(tcpReceiveThread != null && !tcpReceiveThread.isInterrupted()){
				tcpReceiveThread.interrupt();
				tcpReceiveThread = null;
			}
			closeTcpSendThread();
			if (udpSocket != null) {
				udpSocket.close();
				udpSocket = null;
			}
			if(udpReceiveThread != null && !udpReceiveThread.isInterrupted()) {
				udpReceiveThread.interrupt();
				udpReceiveThread = null;
			}
			if(udpSendThread != null) {
				udpSendThread.interrupt();
				udpSendThread = null;
			}
			if(sendQueue != null) sendQueue.clear();
		} catch (IOException e) {
			Log.w(TAG, e);
		} finally {
			// Runs even if a close fails. setConnected only notifies the handler when the state
			// actually changes, so repeated disconnects send STATE_CHANGED_TO_DISCONNECTED only once.
			setConnected(false);
		}
	}

	/**
	 * Not synchronized itself; it is called only from the synchronized write and writeSilent.
	 */
	private void addMsgToQueue(byte[] msg, boolean silent) {
		try {
			if(isConnected()){
				// add() throws IllegalStateException when all 2048 slots are full. The catch below
				// treats that as a failed link: it disconnects and sends CANT_WRITE.
				sendQueue.add(msg);
			} else {
				// Messages written while disconnected are dropped. NOTHING_CONNECTED is sent only for
				// non-silent writes.
				if(handler != null && !silent)
					handler.obtainMessage(NOTHING_CONNECTED).sendToTarget();
			}
		} catch (IllegalStateException e) {
			Log.w(TAG, e);
			disconnect();
			if(handler != null) handler.obtainMessage(CANT_WRITE).sendToTarget();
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

	/**
	 * Posts STATE_CHANGED_TO_CONNECTED or STATE_CHANGED_TO_DISCONNECTED only when the value flips.
	 */
	private synchronized void setConnected(boolean connected) {
		if(this.connected != connected) {
			this.connected = connected;
			if(connected){
				handler.obtainMessage(STATE_CHANGED_TO_CONNECTED).sendToTarget();
			} else {
				handler.obtainMessage(STATE_CHANGED_TO_DISCONNECTED).sendToTarget();
			}
		}
	}

	@Override
	public synchronized boolean isConnected() {
		return connected;
	}

	/**
	 * Carries the connection item to doConnect off the caller's thread. Any exception that escapes
	 * doConnect ends the attempt with END_CONNECTING.
	 */
	private class PrepareConnectionArgs extends Thread {
		private Item connection = null;

		PrepareConnectionArgs(Item connection) {
			this.connection = connection;
		}

		@Override
		public void run() {
			try {
				doConnect(connection);
			} catch (Exception e) {
				handler.obtainMessage(END_CONNECTING).sendToTarget();
			}
		}
	}

	/**
	 * Opens the TCP link, then starts the receive and send threads. The link is reported connected
	 * only after both have counted down the latch or 30 seconds have passed. On failure, whatever
	 * was opened is closed and CANT_CONNECT is posted; for example, an unreachable host fails
	 * after the 20-second connect timeout.
	 */
	private class TcpConnectThread extends Thread {
		@Override
		public void run() {
			try {
				tcpSocket = new Socket();
				// If the fixed local port is in use, bind throws an IOException and the attempt
				// ends with CANT_CONNECT.
				if(tcpListenOnStaticPort) tcpSocket.bind(new InetSocketAddress(tcpListenOnPort));
				tcpSocket.connect(new InetSocketAddress(serverAddress, serverPort), CONNECTION_TIMEOUT);
				tcpReadStream = tcpSocket.getInputStream();
				tcpWriteStream = tcpSocket.getOutputStream();
				tcpReceiveThread = new TcpReceiveThread();
				tcpReceiveThread.start();
				tcpSendThread = new TcpSendThread();
				tcpSendThread.start();
				// The wait does not check whether both threads have started; setConnected(true)
				// follows either way.
				started.await(30, TimeUnit.SECONDS);
				setConnected(true);
			} catch (IOException | NullPointerException | InterruptedException e) {
				closeTcpWriteStream();
				closeTcpReadStream();
				closeTcpSocket();
				closeTcpReceiveThread();
				closeTcpSendThread();
				Log.w(TAG, e);
				handler.obtainMessage(CANT_CONNECT).sendToTarget();
			} finally {
				handler.obtainMessage(END_CONNECTING).sendToTarget();
				started = new CountDownLatch(2);
			}
		}
	}

	private class UdpConnectThread extends Thread{
		@Override
		public void run() {
			try {
				// UDP has no handshake, so success here means only that a local socket is open,
				// not that the server is reachable.
				udpSocket = isUdpListenOnStaticPort() ? new DatagramSocket(getUdpListenOnPort()) : new DatagramSocket();
				udpReceiveThread = new UdpReceiveThread();
				udpReceiveThread.start();
				udpSendThread = new UdpSendThread();
				udpSendThread.start();
				started.await(30, TimeUnit.SECONDS);
				setConnected(true);
			} catch (IOException | NullPointerException | InterruptedException e) {
				if(udpSocket != null){
					udpSocket.close();
					udpSocket = null;
				}
				if(udpReceiveThread != null){
					udpReceiveThread.interrupt();
					udpReceiveThread = null;
				}
				if(udpSendThread != null){
					udpSendThread.interrupt();
					udpSendThread = null;
				}
				Log.w(TAG, e);
				handler.obtainMessage(CANT_CONNECT).sendToTarget();
			} finally {
				handler.obtainMessage(END_CONNECTING).sendToTarget();
				started = new CountDownLatch(2);
			}
		}
	}

	private class TcpReceiveThread extends Thread {
		@Override
		public void run() {
			try {
				// The buffer holds 1024 bytes, so a longer TCP message is delivered as several
				// READ_FROM_INPUT and READ_FROM_INPUT_RAW messages.
				final byte[] buffer = new byte[1024];
				int bytes;
				started.countDown();
				// Reading 0 bytes never stops this loop; only a read of -1 at end of stream or an
				// exception does. Either way the finally block disconnects this link.
				while ((bytes = tcpReadStream.read(buffer)) > 0) {
					// Copied before the next read() reuses the buffer, so the message sent with
					// READ_FROM_INPUT_RAW always holds exactly this chunk.
					byte[] rawData = Arrays.copyOfRange(buffer, 0, bytes);
					// Checked per chunk, so a refreshConfig during a connection applies to the
					// next chunk.
					if(isConvertIncommingMsgToHex())
						handler.obtainMessage(READ_FROM_INPUT, Utils.byteArrayToHex(buffer, bytes)).sendToTarget();
					else
						handler.obtainMessage(READ_FROM_INPUT, new String(buffer, 0, bytes, getInputEncoding())).sendToTarget();
					handler.obtainMessage(READ_FROM_INPUT_RAW, rawData).sendToTarget();
				}
			} catch (IOException | NullPointerException e) {
				Log.w(TAG, e);
			} finally {
				// Only the current link's thread disconnects. An old one, woken by its socket
				// closed for a reconnect, must not close the new link.
				synchronized (TcpUdpService.this) {
					if (tcpReceiveThread == this) disconnect();
				}
			}
		}
	}

	private class UdpReceiveThread extends Thread {
		@Override
		public void run() {
			try {
				byte[] buffer = new byte[1024];
				DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
				started.countDown();
				while(true){
					// Blocks until a datagram arrives. Closing the socket makes it throw, which
					// ends this thread.
					udpSocket.receive(dp);
					if(dp.getLength() > 0){
						if(isConvertIncommingMsgToHex())
							handler.obtainMessage(READ_FROM_INPUT, Utils.byteArrayToHex(dp.getData(), dp.getLength())).sendToTarget();
						else
							handler.obtainMessage(READ_FROM_INPUT, new String(dp.getData(), 0 , dp.getLength(), getInputEncoding())).sendToTarget();
						handler.obtainMessage(READ_FROM_INPUT_RAW, Arrays.copyOfRange(dp.getData(), 0, dp.getLength())).sendToTarget();
					}
					// receive() shrinks the packet length to the size of the datagram it got.
					// Resetting it, after an empty datagram too, lets the next datagram use the
					// whole 1024-byte buffer again. Without the reset, a 10-byte datagram would
					// cut every later one to 10 bytes.
					dp.setLength(buffer.length);
				}
			} catch (IOException | NullPointerException e) {
				Log.w(TAG, e);
			} finally {
				synchronized (TcpUdpService.this) {
					if (udpReceiveThread == this) disconnect();
				}
			}
		}
	}

	private class TcpSendThread extends Thread{
		/**
		 * Writes queued messages to the TCP stream until interrupted or the stream fails
		 */
		@Override
		public void run() {
			try {
				started.countDown();
				while(true){
					// Blocks until a message is queued. An interrupt makes take() throw
					// InterruptedException, which ends the thread silently.
					byte[] msg = sendQueue.take();
					if(tcpWriteStream != null) {
						// Writes lock on the stream object, not on the service, so a long write
						// does not hold the service monitor.
						synchronized (tcpWriteStream) {
							tcpWriteStream.write(msg);
						}
					}
				}
			} catch (InterruptedException e) {
			} catch (IOException | NullPointerException e) {
				Log.w(TAG, e);
				// The isInterrupted() check keeps a thread that was stopped on purpose from
				// reporting CANT_WRITE or disconnecting again.
				if(handler != null && !isInterrupted()) {
					handler.obtainMessage(CANT_WRITE).sendToTarget();
					disconnect();
				}
			} finally {
				// Only the current link's thread closes the stream. An old one, stopped for a
				// reconnect, must not close the new link's stream and with it its socket.
				synchronized (TcpUdpService.this) {
					if(tcpSendThread == this) closeTcpWriteStream();
				}
			}
		}
	}

	private class UdpSendThread extends Thread{
		@Override
		public void run() {
			try {
				started.countDown();
				while (true) {
					byte[] msg = sendQueue.take();
					// Every datagram goes to the serverAddress and serverPort set by doConnect.
					DatagramPacket dp = new DatagramPacket(msg, msg.length, serverAddress, serverPort);
					if(!isUseUdpDatagramRepeat()){
						udpSocket.send(dp);
					} else {
						// The repeat count is read per message. With 3, each queued message is
						// sent as three identical datagrams; with 0 or less, the loop sends
						// nothing.
						int datagramRepeats = getUdpDatagramRepeats();
						for (int i = 0; i < datagramRepeats; i++) {
							udpSocket.send(dp);
						}
					}
				}
			} catch (InterruptedException e) {
			} catch (IOException | NullPointerException e) {
				Log.w(TAG, e);
				if(handler != null && !isInterrupted()) {
					handler.obtainMessage(CANT_WRITE).sendToTarget();
					disconnect();
				}
			}
		}
	}
}
