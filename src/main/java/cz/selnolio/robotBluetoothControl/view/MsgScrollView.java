package cz.selnolio.robotBluetoothControl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

/**
 * ScrollView that shows every touch to a gesture detector and a scale gesture detector before
 * scrolling as usual, so gestures are seen even when the content consumes the touch.
 */
public class MsgScrollView extends ScrollView {
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleGestureDetector = null;

    public MsgScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setScaleGestureDetector(ScaleGestureDetector scaleGestureDetector) {
        this.scaleGestureDetector = scaleGestureDetector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Both detectors see every event before the ScrollView and its children. Their results are
        // ignored, so they never block scrolling or child touches.
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(ev);
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        // Either detector may be null; a null detector is simply skipped.
        return super.dispatchTouchEvent(ev);
    }
}
