package cz.selnolio.robotBluetoothControl;

import java.util.UUID;

public class BleUartUuid
{
	/**
	 * A null tx makes the single rx UUID serve both directions.
	 */
	public BleUartUuid(UUID service, UUID rx, UUID tx)
	{
		this.service = service;
		this.rx = rx;

		/**
		 * Pokud je zadáno pouze jedno UUID, použije se jak pro příchozí tak i odchozí data.
		 */

		if(tx == null)
			this.tx = rx;
		else
			this.tx = tx;
	}

	/**
	 * A null or empty tx string falls back to rx, so UUID.fromString is never given an empty
	 * value.
	 */
	public BleUartUuid(String service, String rx, String tx)
	{
		this
		(
			UUID.fromString(service),
			UUID.fromString(rx),
			UUID.fromString((tx == null || tx.isEmpty()) ? rx : tx)
		);
	}

	public UUID service;
	public UUID rx;
	public UUID tx;
}
