/*
 * Opens the device test screen through the intent the settings footer button starts, then feeds it
 * gamepad keys and joystick motions. It checks the rows the screen lists, their order and how they
 * survive recreation and the clear button. All input carries the id of one fake gamepad, so the
 * screen sees a single device with known axis ranges.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cz.selnolio.robotBluetoothControl.activity.FragmentSettingsActivity;
import cz.selnolio.robotBluetoothControl.activity.TestDevice;
import cz.selnolio.robotBluetoothControl.adapter.TestDeviceAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestDeviceTest {
    /** A gamepad whose stick reports X and Y with a dead zone of 0.1. */
    private static final InputDevice PAD = new InputDevice.Builder().setId(7)
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
            .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0).build();
    /**
     * Rebuilt before each test from the intent captured in openFromSettings.
     */
    private ActivityController<TestDevice> test;

    /** The settings' footer button opens the test. */
    @Before
    public void openFromSettings() {
        // Set before the settings open, so every expected row list starts with the USB host row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        FragmentSettingsActivity settings = Robolectric.setupActivity(FragmentSettingsActivity.class);
        click(settings, R.string.label_test_device);
        // The test activity is built from the exact intent the button tried to start, so extras on
        // it reach the screen as in real use.
        Intent started = shadowOf(settings).getNextStartedActivity();
        test = Robolectric.buildActivity(TestDevice.class, started).setup();
    }

    /**
     * Clicks the first view whose text matches the string resource; if nothing matches, get(0)
     * throws IndexOutOfBoundsException.
     */
    static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private void key(int code) {
        // Only ACTION_DOWN is sent; the event carries PAD's id and the gamepad source.
        test.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, PAD.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    private void move(int axis, float value) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis, value);
        // A single-pointer move in which only the given axis is set, so every other axis reads 0.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, PAD.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Attaching PAD lets the activity read the axis ranges, including the 0.1 dead zone.
        shadowOf(event).setDevice(PAD);
        test.get().dispatchGenericMotionEvent(event);
    }

    /**
     * Each row becomes "category feature", the form the expected lists use.
     */
    private List<String> rows() {
        ListView result = test.get().findViewById(R.id.result);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            TestDeviceAdapter.Item item = (TestDeviceAdapter.Item) result.getItemAtPosition(i);
            rows.add(item.category + " " + item.feature);
        }
        return rows;
    }

    @Test
    public void eachFeatureIsListedOnceAndSurvivesRecreation() {
        // Every input is sent twice, so a duplicate row would make the list longer than expected.
        for (int twice = 0; twice < 2; twice++) {
            // 0.05 lies inside the 0.1 dead zone, and the expected list indeed has no Y row, while
            // X at 0.5 yields the joystick row.
            move(MotionEvent.AXIS_Y, 0.05f);
            key(KeyEvent.KEYCODE_BUTTON_A);
            key(KeyEvent.KEYCODE_BUTTON_1);
            move(MotionEvent.AXIS_HAT_X, 1);
            move(MotionEvent.AXIS_HAT_X, 0);
            move(MotionEvent.AXIS_X, 0.5f);
        }
        List<String> expected = Arrays.asList("USB OTG host", "Button A", "Button Button 1", "D-pad Right",
                "D-pad Center", "Joystick @x");
        assertEquals(expected, rows());
        // Destroys and rebuilds the activity; the same rows must come back in the same order.
        test.recreate();
        assertEquals(expected, rows());
    }

    @Test
    public void clearLeavesTheUsbRow() {
        key(KeyEvent.KEYCODE_BUTTON_A);
        click(test.get(), R.string.button_clear);
        // Clear drops the button row but keeps the USB row.
        assertEquals(Arrays.asList("USB OTG host"), rows());
    }
}
