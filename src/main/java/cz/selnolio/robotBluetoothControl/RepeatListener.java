/*
 * Turns a held press into repeated clicks. On touch down it calls onClick with fromTouch true at
 * once. When repeat is on, it also schedules a runnable that calls onClick with fromTouch false
 * after initialInterval and then every normalInterval, until up or cancel removes it.
 */
package cz.selnolio.robotBluetoothControl;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public abstract class RepeatListener implements View.OnTouchListener
{
	private Runnable handlerRunnable = new Runnable()
	{
		public void run()
		{
			// Reposting before onClick means the time spent in onClick is not added to the period.
			handler.postDelayed(this, normalInterval);
			onClick(downView, false);
		}
	};

	private boolean repeat = true;

	private int initialInterval = 0;

	private int normalInterval = 50;

	private Handler handler = new Handler();

	private View downView = null;

	public RepeatListener()
	{

	}

	public boolean onTouch(View view, MotionEvent event)
	{
		int action = event.getAction();

		switch(action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				if(repeat)
				{
					// Removing first keeps a second down from starting a second chain. With the
					// defaults of 0 and 50 ms, the first repeat follows the down almost at once,
					// then one comes every 50 ms.
					handler.removeCallbacks(handlerRunnable);
					downView = view;
					handler.postDelayed(handlerRunnable, initialInterval);
				}

				onClick(view, true);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				if(repeat)
				{
					handler.removeCallbacks(handlerRunnable);
					downView = null;
				}

				break;
			}
		}

		// Returning false leaves the event unconsumed, so the view still handles it.
		return false;
	}

	public abstract void onClick(View view, boolean fromTouch);

	public void setInitialInterval(int interval)
	{
		if(interval < 0)
			throw new IllegalArgumentException("negative interval");

		this.initialInterval = interval;
	}

	public void setNormalInterval(int interval)
	{
		if(interval < 0)
			throw new IllegalArgumentException("negative interval");

		this.normalInterval = interval;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public int getInitialInterval()
	{
		return this.initialInterval;
	}

	public int getNormalInterval()
	{
		return this.normalInterval;
	}

	public boolean isRepeat()
	{
		return this.repeat;
	}
}
