/*
 * Lifecycle callbacks an activity passes on to its banner implementation.
 */
package cz.selnolio.robotBluetoothControl;

import android.app.Activity;

public interface BannerInterface
{
	void onCreate(Activity activity);
	void onPause();
	void onResume();
	void onDestroy();
}
