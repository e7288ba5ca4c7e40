/*
 * Checks where three controls send the user: the help menu item, the settings' pro-version button,
 * and the connection list's offline banner. Each destination is read from the data of the next
 * started activity. Robolectric records a started intent even when nothing handles it. After
 * checkActivities(true), an intent that no activity resolves makes the start fail, and that is how
 * the tests reach the fallbacks: a dialog instead of help, and a web page instead of the store.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.activity.ConnectionListActivity;
import cz.selnolio.robotBluetoothControl.activity.FragmentSettingsActivity;
import cz.selnolio.robotBluetoothControl.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class HelpProBannerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** From here on only the https browser resolves a VIEW intent, nothing else. */
    private void onlyBrowserInstalled() {
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("browser", "browser.Main");
        pm.addActivityIfNotPresent(browser);
        // The filter accepts only VIEW with the default category and the https scheme, so a
        // market: intent still finds no activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }

    private static String opened(Activity activity) {
        // Takes the next started intent off the shadow's queue, so repeated calls on one activity
        // return successive starts.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void helpOpensTheHelpAddress() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.menu_help).performClick();
        assertEquals(main.getString(R.string.help_url), opened(main));
    }

    @Test
    public void withoutABrowserHelpShowsTheDialog() {
        // Enabled before the activity starts and with no activity registered, so the help's intent
        // cannot resolve and nothing is started.
        shadowOf(app).checkActivities(true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.menu_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        // The dialog shows the HTML-rendered help_no_browser text, compared here as plain text.
        assertEquals(Html.fromHtml(main.getString(R.string.help_no_browser)).toString(), message.getText().toString());
    }

    @Test
    public void proButtonOpensTheStoreThenTheWebPage() {
        FragmentSettingsActivity settings = Robolectric.setupActivity(FragmentSettingsActivity.class);
        String id = settings.getString(R.string.proVersionPackage);
        TestDeviceTest.click(settings, R.string.install_pro);
        // Without resolution checks, the first click's market address is recorded as it is.
        assertEquals("market://details?id=" + id, opened(settings));
        onlyBrowserInstalled();
        // Now only the browser resolves, so the market attempt fails. The same click falls back to
        // the store's https page for the same package id.
        TestDeviceTest.click(settings, R.string.install_pro);
        assertEquals("https://play.google.com/store/apps/details?id=" + id, opened(settings));
    }

    @Test
    public void connectionListShowsTheBannersInTurn() {
        // Each new connection list shows the next banner in the order 0, 1, 0, so the turn carries
        // over between activity instances. Banner 0 opens a market address built from its id
        // string, and banner 1 opens its address string unchanged.
        int[] images = {R.drawable.offline_banner_0, R.drawable.offline_banner_1, R.drawable.offline_banner_0};
        String[] addresses = {"market://details?id=" + app.getString(R.string.offline_banner_0_url),
                app.getString(R.string.offline_banner_1_url), "market://details?id=" + app.getString(R.string.offline_banner_0_url)};
        for (int i = 0; i < images.length; i++) {
            ConnectionListActivity list = Robolectric.setupActivity(ConnectionListActivity.class);
            ImageView banner = list.findViewById(R.id.offlineBanner);
            assertEquals(images[i], shadowOf(banner.getDrawable()).getCreatedFromResId());
            banner.performClick();
            assertEquals(addresses[i], opened(list));
        }
    }
}
