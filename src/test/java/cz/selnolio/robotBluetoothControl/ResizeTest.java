/*
 * Covers the main screen's button sizes and its slide-out panels. One test opens the resize dialog
 * with a long press on the menu button and expects its OK to return every button to the
 * main_button_minsize default. The other changes sizes and panels, destroys the activity, and
 * expects a new instance to show them again. Both tests advance the main looper's clock so posted
 * layout work runs before any size is read.
 */
package cz.selnolio.robotBluetoothControl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ResizeTest {

    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void longPressOnMenuButtonOpensResizeDialogWhoseOkResetsSizes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = activity.findViewById(R.id.button1);
        ImageButton up = activity.findViewById(R.id.imageButton5);
        // Sizes that differ from the default are set on both a text button and an image button, so
        // the reset shows on both kinds.
        button.setMinHeight(150);
        button.setMinWidth(130);
        up.setMinimumHeight(150);
        up.setMinimumWidth(130);
        advance(100);

        activity.findViewById(R.id.showMenu).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.resize_gui),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sizes are read only after 600 ms of looper time, so any posted or delayed work from
        // OK has run.
        advance(600);
        int size = activity.getResources().getDimensionPixelSize(R.dimen.main_button_minsize);
        assertEquals(size, button.getMinHeight());
        assertEquals(size, button.getMinWidth());
        assertEquals(size, up.getMinimumHeight());
        assertEquals(size, up.getMinimumWidth());
    }

    /**
     * Sends a down, a move at the midpoint and an up, 40 ms apart in total and all at y = 50, as
     * one horizontal swipe. From 150 to 20 that is 130 px to the left in 40 ms.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void sizesAndPanelsSavedOnPauseComeBackOnResume() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        Button button = activity.findViewById(R.id.button1);
        button.setMinHeight(150);
        advance(100);
        // Read after 100 ms of idling, so layout has run and this is the measured width.
        int width = button.getWidth();
        View console = activity.findViewById(R.id.msgScroll);
        // One leftward and one rightward swipe on the console. After the restore, both slide boxes
        // are expected to be GONE.
        fling(console, 150, 20);
        fling(console, 200, 310);
        advance(600);
        // Pausing is where the state gets saved. Destroying ends the first instance before a fresh
        // one reads that state back.
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        advance(100);
        Button restored = again.findViewById(R.id.button1);
        assertEquals(150, restored.getMinHeight());
        // The restored minimum width is expected to equal the width the button had on screen,
        // which the test never set as a minimum.
        assertEquals(width, restored.getMinWidth());
        assertEquals(View.GONE, again.findViewById(R.id.fceSlideBox).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.controlSlideBox).getVisibility());
    }
}
