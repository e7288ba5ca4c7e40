// Stand-in for the ad service of Google Mobile Ads, not the real SDK: a grey box marked "Ad" that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The real AdView is a ViewGroup that shows loaded ads, not a text label.
 */
public class AdView extends TextView
{
	public AdView(Context context)
	{
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(Color.GRAY);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	/**
	 * Does nothing here. The real call requests an ad over the network.
	 */
	public void loadAd(AdRequest adRequest)
	{
	}

	/**
	 * Lifecycle calls are empty here. The real ones pause, resume or release the ad.
	 */
	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
	}
}
