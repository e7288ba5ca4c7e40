package cz.selnolio.robotBluetoothControl.adapter;

/**
 * (Connection) protocol for ConnectionListAdapter.
 */
public enum ConnectionProtocol {
    /**
     * Names are stored in JSON and parcels by toString, so renaming a constant breaks stored data.
     */
    TCP, UDP
}
