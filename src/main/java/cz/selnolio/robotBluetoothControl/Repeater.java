/*
 * Runs the abstract loop method repeatedly on a Handler. start posts a runnable after the start
 * interval; the runnable calls loop and reposts itself after the current interval while the run
 * flag is set. stop removes the pending post and clears the flag. Each of the three values sits
 * behind its own lock.
 */
package cz.selnolio.robotBluetoothControl;

import android.os.Handler;

/**
 * Reapeater opakuje metodu loop(). Změnit intervaly lze za běhu, ale nemusí
 * následně dojít k jejich změně okamžitě, spíše opozdění v řádu jednotek
 * - dvouníc sekund v závislosti na strojovém času intervalů.
 */

public abstract class Repeater
{
	public Repeater(int interval)
	{
		this(null, 0, interval);
	}

	public Repeater(Handler handler, int startInterval, int interval)
	{
		// Without a handler, one is made for the Looper of the constructing thread, so loop runs
		// on that thread.
		if(handler == null)
			this.handler = new Handler();
		else
			this.handler = handler;

		setInterval(interval);
		setStartInterval(startInterval);
		handlerRunnable = createRunnable();
	}

	protected abstract void loop();

	protected Runnable createRunnable()
	{
		return new Runnable()
		{
			public void run()
			{
				// A runnable that reaches this check after stop neither runs loop nor reposts,
				// which ends the chain.
				if(getRun() == true)
				{
					loop();
					// The interval is read again on every repost, so a new value applies only
					// after the delay already scheduled; 0 reposts at once.
					handler.postDelayed(this, getInterval());
				}
			}
		};
	}

	public void start()
	{
		setRun(true);
		// Clearing any pending post first keeps repeated start calls from running two chains.
		handler.removeCallbacks(handlerRunnable);
		handler.postDelayed(handlerRunnable, getStartInterval());
	}

	public void stop()
	{
		handler.removeCallbacks(handlerRunnable);
		setRun(false);
	}

	public int getInterval()
	{
		synchronized(MUTEX_INTERVAL)
		{
			return interval;
		}
	}

	public void setInterval(int interval)
	{
		if(interval < 0)
			throw new IllegalArgumentException("interval < 0");

		synchronized(MUTEX_INTERVAL)
		{
			this.interval = interval;
		}
	}

	public int getStartInterval()
	{
		synchronized(MUTEX_START_INTERVAL)
		{
			return startInterval;
		}
	}

	public void setStartInterval(int startInterval)
	{
		if(startInterval < 0)
			throw new IllegalArgumentException("startInterval < 0");

		synchronized(MUTEX_START_INTERVAL)
		{
			this.startInterval = startInterval;
		}
	}

	public Boolean getRun()
	{
		synchronized(MUTEX_RUN)
		{
			return run;
		}
	}

	protected void setRun(boolean run)
	{
		synchronized(MUTEX_RUN)
		{
			this.run = run;
		}
	}

	private final Object MUTEX_INTERVAL = new Object();
	private final Object MUTEX_START_INTERVAL = new Object();
	private final Object MUTEX_RUN = new Object();

	private Handler handler;
	private Runnable handlerRunnable;

	private Integer interval;
	private Integer startInterval;
	private Boolean run = false;
}
