/*
 * Drives the connection list screen through its add and edit dialog, long press, swipe, recreation
 * and tap. Add and edit share one dialog, whose name, host and port fields are filled by submit().
 * JUnit makes a new instance for each test, so each test gets a fresh activity from the controller
 * field.
 */
package cz.selnolio.robotBluetoothControl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionListAdapter.Item;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionListActivityTest {
    /**
     * Built during field initialisation, so the activity is already resumed when a test method
     * starts.
     */
    private final ActivityController<ConnectionListActivity> controller =
            Robolectric.buildActivity(ConnectionListActivity.class).setup();

    private ListView list() {
        return controller.get().findViewById(R.id.connection_list);
    }

    private Item row(int position) {
        return (Item) list().getItemAtPosition(position);
    }

    /** Fills the open connection form and presses OK; returns the form's dialog. */
    private AlertDialog submit(String name, String host, String port) {
        // Works on whichever dialog is newest, so the form must be open before it is called.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.name)).setText(name);
        ((TextView) dialog.findViewById(R.id.host)).setText(host);
        ((TextView) dialog.findViewById(R.id.port)).setText(port);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any posted dismissal or list update run before the caller checks.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private void add(String name, String host, String port) {
        controller.get().findViewById(R.id.addConnectionBtn).performClick();
        ShadowLooper.idleMainLooper();
        submit(name, host, port);
    }

    @Test
    public void formRefusesEmptyFieldsAndBadPortThenAdds() {
        Activity activity = controller.get();
        activity.findViewById(R.id.addConnectionBtn).performClick();
        // An empty name, a whitespace-only host and a port above 65535; each field must show its
        // own error.
        AlertDialog dialog = submit("", " ", "70000");

        // A failed check leaves the dialog open instead of dismissing it.
        assertTrue(dialog.isShowing());
        String required = activity.getString(R.string.required_error);
        assertEquals(required, String.valueOf(((TextView) dialog.findViewById(R.id.name)).getError()));
        assertEquals(required, String.valueOf(((TextView) dialog.findViewById(R.id.host)).getError()));
        assertEquals(activity.getString(R.string.tcp_udp_port_range_error),
                String.valueOf(((TextView) dialog.findViewById(R.id.port)).getError()));

        // 65535 is the highest port accepted; the dialog closes and one row appears.
        submit("robot", "127.0.0.1", "65535");
        assertFalse(dialog.isShowing());
        assertEquals(1, list().getCount());
        assertEquals("robot", row(0).name);
        assertEquals("127.0.0.1", row(0).host);
        assertEquals(65535, (int) row(0).port);
        // The form never picks a protocol, so TCP is the default it saves.
        assertEquals(ConnectionProtocol.TCP, row(0).protocol);
    }

    @Test
    public void longPressEditsRow() {
        add("robot", "host", "80");
        View first = list().getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, 5 px below the first row's top; idling a second lets the
        // long-press timeout fire.
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, first.getTop() + 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.edit_connection), 
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("host", ((TextView) dialog.findViewById(R.id.host)).getText().toString());
        // Editing replaces the row in place, so the count stays at 1.
        submit("rover", "127.0.0.1", "81");
        assertEquals(1, list().getCount());
        assertEquals("rover", row(0).name);
        assertEquals("127.0.0.1", row(0).host);
        assertEquals(81, (int) row(0).port);
    }

    @Test
    public void swipeRemovesRow() {
        add("first", "a", "1");
        add("second", "b", "2");
        ListView list = list();
        float y = list.getChildAt(0).getTop() + 5;
        long now = SystemClock.uptimeMillis();
        // Down at x 10, move to 100, up 10 px from the right edge within 200 ms reads as a swipe
        // across the first row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Only the swiped row is gone; the second one moves up to position 0.
        assertEquals(1, list.getCount());
        assertEquals("second", row(0).name);
    }

    @Test
    public void listIsRestoredAfterRecreate() {
        add("robot", "127.0.0.1", "8080");
        // The added row must come back after the activity is destroyed and rebuilt.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        assertEquals(1, list().getCount());
        assertEquals("robot", row(0).name);
        assertEquals(8080, (int) row(0).port);
    }

    @Test
    public void tapReturnsConnectionToCaller() {
        add("robot", "host", "80");
        ListView list = list();
        // A tap must finish the screen with RESULT_OK and the row as a parcelable extra.
        list.performItemClick(list.getChildAt(0), 0, 0);

        Activity activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Item returned = shadowOf(activity).getResultIntent().getParcelableExtra(ConnectionListActivity.EXTRA_CONNECTION);
        assertEquals("robot", returned.name);
        assertEquals(80, (int) returned.port);
    }
}
