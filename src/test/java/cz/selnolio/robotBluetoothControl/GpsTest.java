/*
 * Checks the main screen's GPS menu item, with Robolectric's shadow location manager supplying the
 * provider state and the positions. The fine location permission is granted on the application
 * before start(), and the provider is switched on or off right after the activity is built. With
 * both in place, each changed position is filled into the message template and sent to a loopback
 * TCP robot. Without the permission a dialog leads to the system permission request, and with the
 * provider off a toast reports that there is no GPS. The menu item's orange icon, read through
 * RobotPeer.menuItemOn, is the on/off signal throughout.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.activity.MainActivity;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ShadowLocationManager gps;

    private void start(boolean providerOn) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The provider flag is set on the activity's own location manager, the one the menu click
        // consults.
        gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, providerOn);
    }

    /**
     * Idles the main looper after the click, so the toast, dialog or icon colour it posts is in
     * place before the caller checks it.
     */
    private void clickGps() {
        activity.findViewById(R.id.menu_gps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location location(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        return location;
    }

    @Test
    public void menuStartsGpsThatSendsTemplatePerNewPosition() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_gps_msg_template", "@lat,@long,@t;").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(true);
        try (RobotPeer robot = new RobotPeer(ConnectionProtocol.TCP)) {
            robot.connect(activity);
            clickGps();
            assertTrue(RobotPeer.menuItemOn(activity, R.id.menu_gps));
            assertEquals(app.getString(R.string.GPSOn), ShadowToast.getTextOfLatestToast());
            gps.simulateLocation(location(50.25, 14.5, 1000));
            // This fix has the same position as the first but a later time. The expected text has
            // no entry for 2000, so only a changed position is sent.
            gps.simulateLocation(location(50.25, 14.5, 2000));
            gps.simulateLocation(location(50.5, 14.5, 3000));
            RobotPeer.waitFor(() -> robot.text().equals("50.25,14.5,1000;50.5,14.5,3000;"));

            // Turning the provider off while GPS runs is expected to switch the menu item off with
            // no further click.
            gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(RobotPeer.menuItemOn(activity, R.id.menu_gps));
        }
    }

    @Test
    public void withoutPermissionMenuOpensPermissionDialog() {
        start(true);
        clickGps();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title is the button_scan string. Its positive button leads to the request
        // checked below, and GPS stays off until then.
        assertEquals(app.getString(R.string.button_scan),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertFalse(RobotPeer.menuItemOn(activity, R.id.menu_gps));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code SensorService.GPS_PERMISSION_ON and asks for fine, then coarse
        // location.
        assertEquals(SensorService.GPS_PERMISSION_ON, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void providerOffGivesNoGps() {
        // The permission is granted here, so the provider being off is the only thing missing,
        // which produces the noGPS toast.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(false);
        clickGps();
        assertEquals(app.getString(R.string.noGPS), ShadowToast.getTextOfLatestToast());
        assertFalse(RobotPeer.menuItemOn(activity, R.id.menu_gps));
    }
}
