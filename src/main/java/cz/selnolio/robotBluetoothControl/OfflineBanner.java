/*
 * Rotates through a fixed list of house banners. Each show call puts one banner's image and click
 * handler into the ImageView, then stores the next index in default shared preferences, so
 * successive calls step through the list. A click resolves the banner's string resource and opens
 * it either as a Play Store package id or as a plain web address.
 */
package cz.selnolio.robotBluetoothControl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class OfflineBanner
{
	public static void show(ImageView offlineBanner, Context ctx)
	{
		if(banners.isEmpty() || offlineBanner == null || ctx == null)
			return;

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);

		if(p == null)
			return;

		int lastPosition = p.getInt(OFFLINE_BANNER_POSITION, 0);

		if(lastPosition > (banners.size() - 1))
			lastPosition = 0;

		setOfflineBannerView(lastPosition, offlineBanner, ctx);
		// lastPosition is at most size - 1 here, so the stored value is always lastPosition + 1
		// and may be one past the end; the check above turns it back to 0 on the next call. With
		// two banners: stored 0 shows 0 and stores 1, then shows 1 and stores 2, then 2 resets to
		// 0.
		int nextPosition = lastPosition <= (banners.size() - 1) ? lastPosition + 1 : 0;
		p.edit().putInt(OFFLINE_BANNER_POSITION, nextPosition).commit();
	}

	private static void setOfflineBannerView(int position, ImageView offlineBanner, Context ctx)
	{
		final Item showBanner = banners.get(position);

		if(showBanner != null)
		{
			offlineBanner.setImageResource(showBanner.drawableResourceId);

			offlineBanner.setOnClickListener
			(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						String urlStr = ctx.getResources().getString(showBanner.urlStrResourceId);

						if(showBanner.isAndroidApp)
						{
							try
							{
								// Here the string is a package id. If no activity handles the
								// market scheme, the web store page is tried instead, and a second
								// failure is ignored.
								Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + urlStr));
								ctx.startActivity(marketIntent);
							}
							catch(ActivityNotFoundException anfe)
							{
								try
								{
									Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + urlStr));
									ctx.startActivity(webIntent);
								}
								catch(ActivityNotFoundException anfe2)
								{

								}
							}
						}
						else
						{
							try
							{
								Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
								ctx.startActivity(webIntent);
							}
							catch(ActivityNotFoundException anfe2)
							{

							}
						}
					}
				}
			);
		}
	}

	static class Item
	{
		public Item(int drawableResourceId, int urlStrResourceId, boolean isAndroidApp)
		{
			this.drawableResourceId = drawableResourceId;
			this.urlStrResourceId = urlStrResourceId;
			this.isAndroidApp = isAndroidApp;
		}

		public int drawableResourceId, urlStrResourceId;
		public boolean isAndroidApp;
	}

	static final ArrayList<Item> banners;

	private static final String OFFLINE_BANNER_POSITION = "offline_banner_position";

	static
	{
		banners = new ArrayList<Item>();
		banners.add(new Item(R.drawable.offline_banner_0, R.string.offline_banner_0_url, true));
		banners.add(new Item(R.drawable.offline_banner_1, R.string.offline_banner_1_url, false));
	}
}
