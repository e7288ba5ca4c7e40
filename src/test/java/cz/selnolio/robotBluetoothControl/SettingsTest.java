/*
 * Tests the settings screen and its effect on the main screen. open() clicks a header and returns
 * the page fragment it shows. enter() edits one preference on that page the way a user would.
 * accepted() and refused() check the two outcomes of a validator: a stored value with a matching
 * summary, or an error dialog that leaves the old value and summary unchanged. The tests cover
 * defaults written on first start, the order of the headers, a sample of validators per page, and
 * a changed command reaching a loopback TCP robot once the main screen resumes.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.activity.FragmentSettingsActivity;
import cz.selnolio.robotBluetoothControl.activity.FragmentSettingsActivity.*;
import cz.selnolio.robotBluetoothControl.activity.MainActivity;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Clicks the header at the position in the settings' list and returns the page it shows. */
    private static PreferenceFragment open(FragmentSettingsActivity settings, int position) {
        ListView headers = settings.getListView();
        headers.performItemClick(null, position, headers.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the shown page is the only fragment, at index 0, so callers go back before
        // opening another page.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Clicks the preference's row on its page, then types the text and presses OK, or picks the list entry. */
    private static Preference enter(PreferenceFragment page, String key, String text) {
        ListView rows = page.getView().findViewById(android.R.id.list);
        Preference pref = page.findPreference(key);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Finds the row whose adapter item is this very Preference object, and clicking it
            // opens the preference's dialog.
            if (rows.getAdapter().getItem(i) == pref) rows.performItemClick(null, i, i);
        }
        if (pref instanceof EditTextPreference) {
            ((EditTextPreference) pref).getEditText().setText(text);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (pref instanceof ListPreference) {
            ListView choices = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
            // Picks the entry by its stored value rather than its label.
            int index = ((ListPreference) pref).findIndexOfValue(text);
            choices.performItemClick(null, index, index);
        }
        // Idles so the validator's dialog or the new summary is in place before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return pref;
    }

    private static void accepted(PreferenceFragment page, String key, String text) {
        Preference pref = enter(page, key, text);
        // Both the summary and the stored string must equal the entered text.
        assertEquals(text, pref.getSummary());
        assertEquals(text, pref.getSharedPreferences().getString(key, null));
    }

    /** Enters the text and expects the validator's dialog with the message, the old value and summary kept. */
    private static void refused(PreferenceFragment page, String key, String text, int message) {
        Preference pref = page.findPreference(key);
        CharSequence summary = pref.getSummary();
        // getAll() gives the raw stored object, so a non-string value or a missing key (null)
        // compares without a typed getter.
        Object old = pref.getSharedPreferences().getAll().get(key);
        enter(page, key, text);
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(page.getString(message), shown.getText().toString());
        assertEquals(old, pref.getSharedPreferences().getAll().get(key));
        assertEquals(summary, pref.getSummary());
    }

    @Test
    public void firstStartStoresTheDefaultsOfEveryPageButKeepsSetValues() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A value set before the first start. The default from another page, joystick radius 128,
        // is expected to be written while 300 is kept.
        prefs.edit().putString("pref_heartbeat_period", "300").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("128", prefs.getString("pref_swjoystick_radius", null));
        assertEquals("300", prefs.getString("pref_heartbeat_period", null));
    }

    @Test
    public void eachHeaderOpensItsPage() {
        // The nine headers in list order, each paired with the fragment class it should show.
        Class<?>[] pages = {CommandsPreference.class, HeartbeatPreference.class, ConnectionPreference.class,
                GuiPreference.class, AccPreference.class, GpsPreference.class, SwJoystickPreference.class,
                GamepadPreference.class, ImportExportPreference.class};
        FragmentSettingsActivity settings = Robolectric.setupActivity(FragmentSettingsActivity.class);
        for (int i = 0; i < pages.length; i++) {
            Fragment shown = open(settings, i);
            assertEquals(pages[i], shown.getClass());
            assertTrue(shown.isResumed());
            // Back returns to the header list, so the next click makes a fresh page the only
            // fragment.
            settings.onBackPressed();
        }
    }

    @Test
    public void validatorsRefuseBadInputAndAcceptGood() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // With no vibrator on the device, turning vibration on is refused with
        // vibrate_not_available_error.
        shadowOf(vibrator).setHasVibrator(false);
        FragmentSettingsActivity settings = Robolectric.setupActivity(FragmentSettingsActivity.class);
        PreferenceFragment commands = open(settings, 0);
        // "0a1F", with mixed case, is accepted, while "ABC" is refused even though each of its
        // characters is a hex digit.
        accepted(commands, "pref_up_value", "0a1F");
        refused(commands, "pref_up_value", "ABC", R.string.hex_desc_error);
        refused(commands, "pref_f1_text", "", R.string.empty_desc_error);
        settings.onBackPressed();
        PreferenceFragment connection = open(settings, 2);
        // 65535 is accepted and 70000 is refused with the port range message.
        accepted(connection, "pref_udp_listen_on_port", "65535");
        refused(connection, "pref_udp_listen_on_port", "70000", R.string.tcp_udp_port_range_error);
        settings.onBackPressed();
        PreferenceFragment gui = open(settings, 3);
        accepted(gui, "pref_input_encoding", "US-ASCII");
        // A repeat period of 10 is refused with period_desc_error.
        refused(gui, "pref_repeat_period", "10", R.string.period_desc_error);
        refused(gui, "pref_vibrate_on", null, R.string.vibrate_not_available_error);
    }

    @Test
    public void changedCommandIsSentAfterResume() throws Exception {
        try (RobotPeer robot = new RobotPeer(ConnectionProtocol.TCP)) {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            robot.connect(main.get());
            main.get().findViewById(R.id.menu_config).performClick();
            Intent config = shadowOf(main.get()).getNextStartedActivity();
            // The main screen is paused while the settings run, and the settings are started from
            // the intent that the config menu item produced.
            main.pause();
            FragmentSettingsActivity settings = Robolectric.buildActivity(FragmentSettingsActivity.class, config).setup().get();
            accepted(open(settings, 0), "pref_up_value", "0A1F");
            // The bytes sent after resuming show the main screen using the changed value.
            main.resume();
            // Drops whatever was sent while connecting or resuming, so only the button's bytes are
            // compared.
            robot.clear();
            // A single ACTION_DOWN on the up button sends its command. The hex "0A1F" arrives as
            // the two bytes 0x0A and 0x1F, and nothing else.
            main.get().findViewById(R.id.imageButton5).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            RobotPeer.waitFor(() -> robot.bytes().length >= 2);
            assertArrayEquals(new byte[]{0x0A, 0x1F}, robot.bytes());
        }
    }
}
