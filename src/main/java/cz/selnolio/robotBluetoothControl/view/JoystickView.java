/*
 * Draws a base circle and a knob, and turns finger positions into joystick readings. A touch-down
 * posts a sampler that reschedules itself and reports the current knob offset to the listener
 * every sampleInterval ms until the finger lifts or the gesture is cancelled. moveKnob only
 * updates the offset and redraws, so listener calls come from the sampler, plus one final centred
 * report on release when returnToCenter is set. The knob offset fields are shared by onDraw,
 * moveKnob and report.
 */
package cz.selnolio.robotBluetoothControl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.selnolio.robotBluetoothControl.activity.SwJoystickConf;

/**
 * On-screen joystick: a base circle and a knob that follows the finger within the movement
 * radius (SwJoystickConf.getRealRadiusFromWeight of the smaller side). While touched it reports
 * every sample interval; the angle is in degrees clockwise from up (-180..180), power 0..100 and
 * xx, yy are the centre minus the knob position in pixels.
 */
public class JoystickView extends View {

    public interface OnJoystickMoveListener {
        void onValueChanged(int angle, int power, int xx, int yy);
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnJoystickMoveListener listener = null;
    private int sampleInterval = 20;
    private boolean returnToCenter = true;
    // knob offset from the centre, right and down positive
    private float knobX = 0;
    private float knobY = 0;

    /**
     * Reschedules itself after each report, so a single post on touch-down keeps it running until
     * removeCallbacks on up or cancel. sampleInterval is read on every run, so a change takes
     * effect at the next sample.
     */
    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            report();
            postDelayed(this, sampleInterval);
        }
    };

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.GRAY);
        knobPaint.setColor(Color.DKGRAY);
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener) {
        this.listener = listener;
    }

    public void setSampleInterval(int sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    public void setReturnToCenter(boolean returnToCenter) {
        this.returnToCenter = returnToCenter;
    }

    private float getMoveRadius() {
        return SwJoystickConf.getRealRadiusFromWeight(Math.min(getWidth(), getHeight()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base radius is half the smaller side and the knob radius is 30% of that: a 400x300
        // view gives 150 and 45.
        float half = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, half, basePaint);
        canvas.drawCircle(getWidth() / 2f + knobX, getHeight() / 2f + knobY, half * 0.3f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag once the finger starts
                // moving.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveKnob(event);
                post(sampler);
                break;
            case MotionEvent.ACTION_MOVE:
                moveKnob(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(sampler);
                // Without returnToCenter the knob stays where it was let go, and no final report
                // is sent.
                if (returnToCenter) {
                    knobX = 0;
                    knobY = 0;
                    invalidate();
                    report();
                }
                break;
        }
        // Returning true for every action, down included, is what makes the view receive the rest
        // of the gesture.
        return true;
    }

    private void moveKnob(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float distance = (float) Math.hypot(dx, dy);
        float radius = getMoveRadius();
        // Clamps the knob to the movement circle by scaling the offset: with radius 100, a touch
        // at (120, 160) from the centre is at distance 200 and becomes (60, 80).
        if (distance > radius) {
            dx = dx * radius / distance;
            dy = dy * radius / distance;
        }
        knobX = dx;
        knobY = dy;
        invalidate();
    }

    private void report() {
        if (listener == null) {
            return;
        }
        float radius = getMoveRadius();
        // Power is the distance as a percentage of the radius: a knob at (30, -30) with radius 60
        // gives 42.4/60, so 71. A zero radius yields 0 instead of dividing by it.
        int power = radius > 0 ? Math.round((float) Math.hypot(knobX, knobY) * 100 / radius) : 0;
        // atan2 with x first and -y second measures clockwise from straight up: (30, -30) gives
        // 45, (30, 0) gives 90 and straight down gives 180. A centred knob reports 0.
        int angle = power == 0 ? 0 : (int) Math.round(Math.toDegrees(Math.atan2(knobX, -knobY)));
        // The offsets are negated, so a knob at (30, -30) is reported as xx -30 and yy 30.
        listener.onValueChanged(angle, power, Math.round(-knobX), Math.round(-knobY));
    }
}
