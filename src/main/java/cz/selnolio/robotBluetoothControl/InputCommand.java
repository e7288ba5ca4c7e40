package cz.selnolio.robotBluetoothControl;

import android.content.SharedPreferences;

/**
 * Po vytvoření objektu je nutné metodou refreshConf() načíst konfiguraci. Tímto uděláme změny konfigurace
 * aktuální.
 */

public abstract class InputCommand
{
	/**
	 * Nothing is matched until refreshConf() has been called, because enabled starts false and
	 * command starts null.
	 */
	public InputCommand(String confKeyEnabled, String confKeyCommand)
	{
		this.confKeyEnabled = confKeyEnabled;
		this.confKeyCommand = confKeyCommand;
		this.enabled = false;
		this.command = null;
		checkIndex = 0;
	}

	/**
	 * A null SharedPreferences disables matching. The match progress is reset on every refresh so
	 * that a new command never continues an old partial match.
	 */
	public void refreshConf(SharedPreferences p)
	{
		checkIndex = 0;

		if(p == null)
		{
			enabled = false;
			command = null;
			return;
		}

		enabled = p.getBoolean(confKeyEnabled, false);
		command = Utils.HexStringToByteArray(p.getString(confKeyCommand, null));
	}

	/**
	 * Finds the command bytes as a contiguous run, possibly split across several calls. A byte
	 * that breaks the run resets progress to zero, and that byte is not tried as the start of a
	 * new match. Each full match calls onFind() once.
	 */
	public void check(byte[] data)
	{
		if(enabled && data != null && data.length != 0 && command != null && command.length != 0)
		{
			for(byte d : data)
			{
				if(command[checkIndex] == d)
				{
					checkIndex++;

					// Resetting before onFind() means the next byte starts a fresh match.
					if(checkIndex == command.length)
					{
						checkIndex = 0;
						onFind();
					}
				}
				else
				{
					/**
					 * Začneme hledat ještě jednou, protože jsme vyhodnotili, že náš příkaz se v této řadě
					 * nachází na ní (dočasně?) končí. Alternativa: Při nastavení, při zadávání nového příkazu
					 * zkontrolovat zda jeho konec není stejný jako jeho začátek a když bude, tak dát varovnou zprávu.
					 */

					checkIndex = 0;
				}
			}
		}
	}

	protected abstract void onFind();

	private boolean enabled;
	private byte[] command;

	private int checkIndex;
	private String confKeyEnabled, confKeyCommand;
}
