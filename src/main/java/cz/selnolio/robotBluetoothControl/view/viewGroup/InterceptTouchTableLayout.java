/*
 * A TableLayout with the same pluggable interception as the LinearLayout variant: a listener set
 * through setOnInterceptTouchEventListener is asked first, and super decides when it returns false
 * or is absent.
 */
package cz.selnolio.robotBluetoothControl.view.viewGroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TableLayout;

public class InterceptTouchTableLayout extends TableLayout implements InterceptTouchEventInterface {
    private OnInterceptTouchEventListener onInterceptTouchEventListener=null;

    /**
     * Only the two constructors that TableLayout itself offers are forwarded.
     */
    public InterceptTouchTableLayout(Context context) {
        super(context);
    }

    public InterceptTouchTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener onInterceptTouchEventListener) {
        this.onInterceptTouchEventListener=onInterceptTouchEventListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // True from the listener steals the gesture from the table's rows; anything else keeps the
        // default TableLayout decision.
        if (onInterceptTouchEventListener!=null) {
            if (onInterceptTouchEventListener.onInterceptTouchEvent(ev))
                return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
