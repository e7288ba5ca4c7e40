// Stand-in for the ad service of Google Mobile Ads, not the real SDK: a request that carries nothing.
package com.google.android.gms.ads;

public class AdRequest
{
	public static class Builder
	{
		/**
		 * The real builder also takes keywords and other targeting. This one only builds an empty
		 * request.
		 */
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
