/*
 * A LinearLayout that lets an outside listener decide, before the standard rule, whether a touch
 * gesture is taken away from its children. The listener is stored through
 * setOnInterceptTouchEventListener and asked first on every onInterceptTouchEvent call; only when
 * it declines does the normal LinearLayout logic run.
 */
package cz.selnolio.robotBluetoothControl.view.viewGroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class InterceptTouchLinearLayout extends LinearLayout implements InterceptTouchEventInterface {
    private OnInterceptTouchEventListener onInterceptTouchEventListener = null;

    /**
     * All four platform constructors are passed straight through, so the layout can be created in
     * code or inflated from XML with style attributes.
     */
    public InterceptTouchLinearLayout(Context context) {
        super(context);
    }

    public InterceptTouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InterceptTouchLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener onInterceptTouchEventListener) {
        this.onInterceptTouchEventListener=onInterceptTouchEventListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A listener returning true makes the layout intercept, so children stop receiving the
        // gesture. Returning false, or having no listener, falls back to super, so passing null
        // restores stock behaviour.
        if (onInterceptTouchEventListener!=null) {
            if (onInterceptTouchEventListener.onInterceptTouchEvent(ev))
                return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
