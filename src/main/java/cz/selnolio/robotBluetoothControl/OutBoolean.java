/*
 * Holds one mutable boolean, set at construction or through set and read through get.
 */
package cz.selnolio.robotBluetoothControl;

public class OutBoolean
{
	public OutBoolean(boolean state)
	{
		set(state);
	}

	public void set(boolean state)
	{
		this.state = state;
	}

	public boolean get()
	{
		return state;
	}

	private boolean state;
}
