/*
 * Fills an activity's banner area: onCreate shows the next rotating offline banner and loads an
 * AdMob ad into the adView, and the pause, resume and destroy callbacks are passed straight on to
 * that ad view.
 */
package cz.selnolio.robotBluetoothControl;

import android.app.Activity;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Banner implements BannerInterface
{
	private AdView mAdView = null;

	@Override
	public void onCreate(Activity activity)
	{
		ImageView offlineBanner = activity.findViewById(R.id.offlineBanner);
		OfflineBanner.show(offlineBanner, activity);
		mAdView = activity.findViewById(R.id.adView);
		loadAdMobBanner();
	}

	public void loadAdMobBanner()
	{
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		// mAdView stays null when the layout has no adView, so each ad call is skipped then.
		if(mAdView != null)
			mAdView.loadAd(adRequestBuilder.build());
	}

	@Override
	public void onPause()
	{
		if(mAdView != null)
			mAdView.pause();
	}

	@Override
	public void onResume()
	{
		if(mAdView != null)
			mAdView.resume();
	}

	@Override
	public void onDestroy()
	{
		if(mAdView != null)
			mAdView.destroy();
	}
}
