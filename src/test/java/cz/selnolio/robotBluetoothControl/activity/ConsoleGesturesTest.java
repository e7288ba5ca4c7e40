/*
 * Sends synthetic touch gestures to the main screen's console view and checks their effect on the
 * function panel. A horizontal fling hides or shows the panel, and a two-finger pinch scales the
 * function buttons. Events are built by hand with explicit pointer ids, times and coordinates, and
 * the main looper is idled afterwards so animations and layout complete.
 */
package cz.selnolio.robotBluetoothControl.activity;

import static org.junit.Assert.assertEquals;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cz.selnolio.robotBluetoothControl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConsoleGesturesTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final View console = activity.findViewById(R.id.msgScroll);

    /** Sends one touch event to the console; xy holds x, y of each pointer. */
    private void touch(int action, long time, float... xy) {
        // Pairs of values make one pointer each; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so a second finger keeps id 1 across events.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        console.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Three events 20 ms apart at half height form a quick horizontal stroke; idling a second lets
     * the panel animation finish.
     */
    private void flingOnLeftHalf(long start, float fromX, float toX) {
        float y = console.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, start, fromX, y);
        touch(MotionEvent.ACTION_MOVE, start + 20, (fromX + toX) / 2, y);
        touch(MotionEvent.ACTION_UP, start + 40, toX, y);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void horizontalFlingHidesAndShowsFunctionPanel() {
        View panel = activity.findViewById(R.id.fceSlideBox);
        float half = console.getWidth() / 2f;

        // Moves 130 px leftwards in 40 ms, starting just left of the middle.
        flingOnLeftHalf(0, half - 10, half - 140);
        assertEquals(View.GONE, panel.getVisibility());

        // Starts at time 5000, so this gesture's times do not run into the first one's; it moves
        // 130 px to the right.
        flingOnLeftHalf(5000, 10, 140);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(0f, panel.getTranslationX(), 0f);
    }

    @Test
    public void pinchScalesFunctionButtons() {
        Button button = activity.findViewById(R.id.button1);
        int height = button.getHeight();
        float x = console.getWidth() / 2f, y = console.getHeight() / 2f;

        touch(MotionEvent.ACTION_DOWN, 0, x - 70, y - 70);
        // The action carries pointer index 1 in its index bits, marking the second finger as the
        // one just placed.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10,
                x - 70, y - 70, x + 70, y + 70);
        touch(MotionEvent.ACTION_MOVE, 20, x - 100, y - 100, x + 100, y + 100);
        // The finger span grows from 200 to 250 px per axis between the two moves, and 250/200 =
        // 1.25 is the factor the assertions expect.
        touch(MotionEvent.ACTION_MOVE, 30, x - 125, y - 125, x + 125, y + 125);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // The scale lands in both the minimum height and the laid-out height.
        assertEquals(Math.round(height * 1.25f), button.getMinHeight());
        assertEquals(Math.round(height * 1.25f), button.getHeight());
    }
}
