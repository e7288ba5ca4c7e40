/*
 * Shows which input features of a connected gamepad, joystick or keyboard the device reports, and
 * keeps that list across pauses. onCreate binds a TestDeviceAdapter to detectedFeatureList and
 * seeds a USB host entry when the platform supports it. Generic motion events and key-downs go
 * through GamepadConf detectors, which return string resource ids. Those ids become items through
 * processDetectedFeatures and addItemToList, which adds only items that are not already listed.
 * onPause writes the list and the scroll offset as JSON to the default SharedPreferences, and
 * onResume reads them back and merges them into the list.
 */
package cz.selnolio.robotBluetoothControl.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.adapter.TestDeviceAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Test gamepad device
 */
public class TestDevice extends BaseActivity {

    /**
     * Preference keys for the saved JSON list, the first visible row and that row's pixel offset;
     * onPause writes all three and onResume reads them.
     */
    private static final String DETECTED_FEATURE_LIST = "detected_feature_list";
    private static final String DETECTED_FEATURE_LIST_INDEX = "detected_feature_list_index";
    private static final String DETECTED_FEATURE_LIST_POSITION = "detected_feature_list_position";

    /**
     * The same list backs detectedFeatureAdapter, so adapter add/clear change it, and contains()
     * in addItemToList sees what the adapter shows.
     */
    private ArrayList<TestDeviceAdapter.Item> detectedFeatureList;
    private TestDeviceAdapter detectedFeatureAdapter;
    private ListView result;
    /**
     * Instance used only for D-pad detection; joystick and button detection go through static
     * GamepadConf methods.
     */
    private GamepadConf gamepadConf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gamepadConf = new GamepadConf();
        setContentView(R.layout.activity_test_device);

        TextView desc = (TextView)findViewById(R.id.desc);
        desc.setText(Html.fromHtml(getString(R.string.desc_test_devices)));

        detectedFeatureList = new ArrayList<>();
        detectedFeatureAdapter =  new TestDeviceAdapter(this, detectedFeatureList);
        result = (ListView)findViewById(R.id.result);
        result.setAdapter(detectedFeatureAdapter);

        // Adds the USB host entry before onResume restores the saved list; the duplicate check in
        // addItemToList keeps the saved copy from appearing twice.
        checkOTGFeature();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String json = settings.getString(DETECTED_FEATURE_LIST, null);
        int scrollToIndex = settings.getInt(DETECTED_FEATURE_LIST_INDEX, 0);
        // A negative saved index is clamped to the first row.
        if (scrollToIndex < 0) scrollToIndex = 0;
        int scrollToPosition = settings.getInt(DETECTED_FEATURE_LIST_POSITION, 0);

        // A null or empty string means onPause found nothing to save, so nothing is restored.
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(json);
                String category;
                String feature;
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject obj = arr.getJSONObject(i);
                    category = obj.getString("category");
                    feature = obj.getString("feature");
                    // Passing false skips the per-item smooth scroll, because the saved scroll
                    // position is applied once after the loop. Items already in the list, such as
                    // the USB entry or items kept from before the pause, are skipped.
                    addItemToList(new TestDeviceAdapter.Item(category, feature), false);
                }
                // Restores the exact saved scroll: setSelectionFromTop puts row scrollToIndex at
                // scrollToPosition pixels from the top. An index beyond the row count jumps to the
                // end instead.
                if (scrollToIndex > result.getCount())
                    result.setSelection(result.getCount());
                else
                    result.setSelectionFromTop(scrollToIndex, scrollToPosition);
            } catch (JSONException | NullPointerException e) {
                //No logging
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        String json = null;
        int index = 0, position = 0;

        // With an empty list, json stays null and index/position stay 0; these are still written,
        // so the next onResume restores nothing.
        if (!detectedFeatureList.isEmpty()) {
            try {
                JSONStringer str = new JSONStringer();
                str.array();
                for(TestDeviceAdapter.Item item: detectedFeatureList) {
                    str.object();
                    // Each item is stored as {"feature":…, "category":…}, the keys onResume reads
                    // back.
                    str.key("feature");
                    str.value(item.feature);
                    str.key("category");
                    str.value(item.category);
                    str.endObject();
                }
                str.endArray();

                json = str.toString();

                if (result != null) {
                    index = result.getFirstVisiblePosition();
                    View firstChild = result.getChildAt(0);
                    if (firstChild != null) {
                        // Pixel offset of the first visible row relative to the list's top
                        // padding. For example, a row top of -24 with padding 0 gives -24, meaning
                        // the row is scrolled 24px above the top edge.
                        position = firstChild.getTop() - result.getPaddingTop();
                    }
                }
            } catch (JSONException e) {
                //No logging
            }
        }
        editor.putString(DETECTED_FEATURE_LIST, json);
        editor.putInt(DETECTED_FEATURE_LIST_INDEX, index);
        editor.putInt(DETECTED_FEATURE_LIST_POSITION, position);
        // commit writes synchronously, so the values are stored before the activity can go on to
        // be stopped.
        editor.commit();
    }

    private void checkOTGFeature() {
        // Adds the USB host entry only when the platform reports FEATURE_USB_HOST; it goes
        // straight to the adapter, without the duplicate check.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))
            detectedFeatureAdapter.add(new TestDeviceAdapter.Item(getString(R.string.test_device_usb), getString(R.string.test_device_feature_otg)));
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Check that the event came from a game controller
        boolean detected = false;
        ArrayList<Integer> joystickFeatures;

        if (event != null) {
            // Hat axes are read for sources that do not report as a D-pad
            if ((event.getSource() & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD) {
                Float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
                Float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

                processDetectedFeatures(gamepadConf.detectDpad(hatX, hatY), R.string.dpad_feature_tag);

                detected = true;
            }

            // Axis values are read only for joystick sources during ACTION_MOVE; other actions
            // from a joystick fall through.
            if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK &&
                    event.getAction() == MotionEvent.ACTION_MOVE) {
                // Check that the event came from a joystick since a generic
                // motion event could be almost anything.

                joystickFeatures = GamepadConf.detectJoysticks(
                        getCenteredAxis(event, MotionEvent.AXIS_X, -1),
                        getCenteredAxis(event, MotionEvent.AXIS_Y, -1),
                        getCenteredAxis(event, MotionEvent.AXIS_Z, -1),
                        getCenteredAxis(event, MotionEvent.AXIS_RZ, -1),
                        getCenteredAxis(event, MotionEvent.AXIS_RTRIGGER, -1),
                        getCenteredAxis(event, MotionEvent.AXIS_LTRIGGER, -1),
                        getCenteredAxis(event, MotionEvent.AXIS_GAS, -1),
                        getCenteredAxis(event, MotionEvent.AXIS_BRAKE, -1),
                        getCenteredAxis(event, MotionEvent.AXIS_THROTTLE, -1)
                );
                processDetectedFeatures(joystickFeatures, R.string.joystick_feature_tag);

                detected = true;
            }
        }
        // The event counts as consumed if either branch ran; otherwise the default handler
        // decides.
        return detected || super.onGenericMotionEvent(event);
    }

    private void processDetectedFeatures(ArrayList<Integer> featureList, int categoryResId) {
        // A null or empty list adds nothing; each id is handed to the single-id overload.
        if (featureList != null && !featureList.isEmpty()) {
            for(Integer feature: featureList) {
                processDetectedFeatures(feature, categoryResId);
            }
        }
    }

    /**
     * detected is a string resource id for the feature name, and categoryResId is the one for the
     * category; both are resolved to text for the item. New items scroll the list, because they
     * come from live input.
     */
    private void processDetectedFeatures(Integer detected, int categoryResId) {
        if (detected != null) {
            addItemToList(new TestDeviceAdapter.Item(getString(categoryResId), getString(detected)), true);
        }
    }

    private void addItemToList(TestDeviceAdapter.Item item, boolean scroll) {
        // Relies on Item.equals, which compares both feature and category, so repeated input for
        // the same feature adds one row only.
        if (!detectedFeatureList.contains(item)) {
            detectedFeatureAdapter.add(item);
            if (scroll) result.smoothScrollToPosition(detectedFeatureAdapter.getCount());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gamepad, joystick and D-pad sources run both button detectors and always consume the
        // key, even when neither detector recognises it.
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
                (event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) {
            processDetectedFeatures(GamepadConf.detectButton(keyCode), R.string.button_feature_tag);
            processDetectedFeatures(GamepadConf.detectGenericButton(keyCode), R.string.button_feature_tag);

            return true;
        } else if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
            Integer detected = GamepadConf.detectGenericButton(keyCode);
            if (detected != null) {
                processDetectedFeatures(detected, R.string.button_feature_tag);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callback Button "Cancel".
     * @param v view
     */
    public void onClickCancelButton(View v) {
        finish();
    }

    /**
     * Callback Button "Clear".
     * @param v view
     */
    public void onClickClearButton(View v) {
        // Empties the list and then re-adds the USB host entry, so the list looks as it did right
        // after onCreate.
        if (detectedFeatureAdapter != null) {
            detectedFeatureAdapter.clear();
            detectedFeatureList.clear();
            checkOTGFeature();
        }
    }

    @Override
    public void onCancelWaitMsg(View v) {
    }
}
