/*
 * Robolectric tests of the accelerometer menu item. They set preferences, start MainActivity
 * connected to a RobotPeer over TCP, switch the accelerometer on, inject sensor events through the
 * shadow sensor manager, and wait for the exact text the robot receives. tearDown closes the
 * shared robot after every test.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import cz.selnolio.robotBluetoothControl.activity.MainActivity;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final RobotPeer robot = new RobotPeer(ConnectionProtocol.TCP);

    /**
     * Field initializers run inside this constructor, so its throws clause covers any checked
     * exception they raise.
     */
    public AccelerometerTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        robot.close();
    }

    private SharedPreferences.Editor settings() {
        // Every test builds its preference edits on this editor, which also sets one boolean flag
        // before commit.
        return PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("templateSuffixUpdateFix", true);
    }

    private MainActivity startAccelerometer() throws Exception {
        // The sensor is registered before the activity is built. The no-sensor test skips this
        // step and gets the noACC toast instead.
        sensors.addSensor(accelerometer);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        robot.connect(activity);
        activity.findViewById(R.id.menu_acc).performClick();
        RobotPeer.waitFor(() -> RobotPeer.menuItemOn(activity, R.id.menu_acc));
        // Clicking the item must both switch it on and show the ACCOn toast before any events are
        // sent.
        assertEquals(app.getString(R.string.ACCOn), ShadowToast.getTextOfLatestToast());
        return activity;
    }

    private void move(float x, float y, float z, long time) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, z}).setTimestamp(time).build());
    }

    @Test
    public void menuStartsAccelerometerThatSendsScaledRoundedTemplate() throws Exception {
        settings()
                .putString("pref_acc_msg_template", "@x;@y;@z;@t")
                .putString("pref_acc_msg_template_multiplier", "10")
                .putString("pref_acc_msg_template_decimal_places", "1")
                .putString("pref_acc_msg_template_suffix", "\\n").commit();
        MainActivity activity = startAccelerometer();
        move(0.123f, -1.25f, 9.81f, 42);
        // Each value is multiplied by 10 and rounded to one place: 0.123 gives 1.2, -1.25 gives
        // -12.5 and 9.81 gives 98.1. @t is the event timestamp 42, and the stored two-character
        // suffix \n arrives as a real newline.
        RobotPeer.waitFor(() -> robot.text().equals("1.2;-12.5;98.1;42\n"));

        activity.findViewById(R.id.menu_acc).performClick();
        RobotPeer.waitFor(() -> !RobotPeer.menuItemOn(activity, R.id.menu_acc));
        // A second click turns the item off and must unregister every sensor listener.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void zeroDecimalPlacesGiveIntegersInDefaultTemplate() throws Exception {
        settings()
                .putString("pref_acc_msg_template_multiplier", "100")
                .putString("pref_acc_msg_template_decimal_places", "0")
                .putString("pref_acc_msg_template_suffix", "\\r\\n").commit();
        startAccelerometer();
        move(0.1234f, -0.026f, 1f, 7);
        // With no template set, the output is JSON. Multiplier 100 with zero places rounds 12.34
        // to 12 and -2.6 to -3, leaves 100 as 100 without a decimal point, and ends with CR LF.
        RobotPeer.waitFor(() -> robot.text().equals("{\"x\":12,\"y\":-3,\"z\":100,\"t\":7}\r\n"));
    }

    @Test
    public void withoutSensorMenuShowsNoAcc() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu_acc).performClick();
        assertEquals(app.getString(R.string.noACC), ShadowToast.getTextOfLatestToast());
        assertFalse(RobotPeer.menuItemOn(activity, R.id.menu_acc));
    }
}
