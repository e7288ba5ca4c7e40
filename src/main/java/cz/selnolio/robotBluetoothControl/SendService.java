package cz.selnolio.robotBluetoothControl;

import android.content.SharedPreferences;

import cz.selnolio.robotBluetoothControl.adapter.ConnectionListAdapter;

public interface SendService
{
	/**
	 * Queue sizes for read and send buffers, in bytes.
	 */
	public final static int READ_QUEUE_SIZE = 2048;
	public final static int SEND_QUEUE_SIZE = 2048;

	/**
	 * READ_FROM_INPUT - Zprávy z tohoto kanálu se vyhodnoti a ostatní zúčastněné patřičně
	 * informují.
	 * READ_FROM_INPUT_RAW - Zprávy z tohoto kanálu se nevyhodnotí, předají se dále tak jak
	 * jsou.
	 */

	public final static int
			READ_FROM_INPUT = 1,
			STATE_CHANGED_TO_CONNECTED = 2,
			STATE_CHANGED_TO_DISCONNECTED = 3,
			START_CONNECTING = 4,
			END_CONNECTING = 5,
			CANT_CONNECT = 6,
			NOTHING_CONNECTED = 7,
			CANT_WRITE = 8,
			READ_FROM_INPUT_RAW = 9;

	public final static String DEFAULT_INPUT_ENCODING = "UTF8";

	public final static boolean DEFAULT_CONVERT_INPUT_TO_HEX = false;

	/**
	 * Pokud data odesílám pouze na jedno místo nevadí mi výjimky a chci pouze udržet spojení,
	 * pokud je to možné.
	 */

	public void writeSilent(byte[] data);

	/**
	 * Unlike writeSilent, this is meant to report write failures, for example by CANT_WRITE.
	 */
	public void write(byte[] data);

	public void connect(String address);

	public void connect(ConnectionListAdapter.Item connectionListItem);

	public void disconnect();

	public void onCreate();

	public void onDestroy();

	public void refreshConfig(SharedPreferences p);

	public boolean isConnected();
}
