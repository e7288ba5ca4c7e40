/*
 * Turns sideways drags on list rows into slide-out dismissals. Down picks the touched row if it
 * may be dismissed. Move decides between swipe and scroll once the drag passes the touch slop. Up
 * either starts the slide-out or animates the row back. dismiss collects rows and positions in
 * shared lists and hands them to onDismiss as one batch when the last running slide ends. The
 * listener from makeScrollListener sets paused, which blocks new swipes while the list is dragged.
 */
package cz.selnolio.robotBluetoothControl.widget.ListView;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Touch listener of a ListView: a row swiped sideways past half the list width, or flung
 * sideways, slides out and is handed to DismissCallbacks.onDismiss once every running slide has
 * ended. Rows whose position canDismiss refuses do not move.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int flingVelocity;
    private final long animationTime;
    private boolean paused = false;
    private View downView = null;
    private int downPosition;
    private float downX;
    private float downY;
    private boolean swiping = false;
    private VelocityTracker velocityTracker = null;
    private final ArrayList<View> dismissingViews = new ArrayList<>();
    private final ArrayList<Integer> dismissingPositions = new ArrayList<>();
    private int endedDismisses = 0;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // A fling must beat an eighth of the platform's maximum fling speed in pixels per second,
        // the unit that computeCurrentVelocity(1000) gives below.
        flingVelocity = vc.getScaledMaximumFlingVelocity() / 8;
        animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * The list's scroll listener: no swipe starts while the list is being dragged.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        // Has an effect only once the caller registers it on the list; until then paused stays
        // false.
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A paused list, an empty spot or a row that is already sliding out leaves
                // downView null, and the rest of the gesture is then ignored.
                downView = paused ? null : findRow((int) event.getX(), (int) event.getY());
                if (downView != null) {
                    downPosition = listView.getPositionForView(downView);
                    if (callbacks.canDismiss(downPosition)) {
                        downX = event.getX();
                        downY = event.getY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // Down is never consumed, so the list still handles presses and scrolling until a
                // swipe is recognised.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downView == null || paused) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getX() - downX;
                // A swipe starts only when the horizontal travel exceeds both the slop and the
                // vertical travel, so mostly vertical drags stay list scrolls.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // the list stops its own press and scroll handling of this gesture
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // The row fades with distance: a drag of half the list width gives alpha 0.5,
                    // and a full width or more gives 0.
                    downView.setAlpha(1 - Math.min(1f, Math.abs(deltaX) / listView.getWidth()));
                }
                // Moves are consumed only while swiping; earlier moves are left to the list.
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downView == null) {
                    return false;
                }
                boolean wasSwiping = swiping;
                if (swiping) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    float dx = event.getX() - downX;
                    // A fling needs speed above flingVelocity, more horizontal than vertical
                    // speed, and the same direction as the drag. vx * dx > 0 rejects a flick back
                    // toward the start.
                    boolean fling = Math.abs(vx) > flingVelocity && Math.abs(vx) > Math.abs(velocityTracker.getYVelocity())
                            && vx * dx > 0;
                    // Cancel always returns the row. On up, a list 1000 px wide dismisses the row
                    // on a drag over 500 px or on a fling; otherwise the row animates back.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && (fling || Math.abs(dx) > listView.getWidth() / 2f)) {
                        dismiss(downView, downPosition, dx > 0);
                    } else {
                        downView.animate().translationX(0).alpha(1).setDuration(animationTime);
                    }
                }
                // Releases the tracker and resets the gesture state, so the next down starts
                // fresh.
                velocityTracker.recycle();
                velocityTracker = null;
                downView = null;
                swiping = false;
                // The list sees the up or cancel unless a swipe was in progress.
                return wasSwiping;
        }
        return false;
    }

    private View findRow(int x, int y) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            // The bounds test is half-open, so a point on an edge shared by two rows belongs to
            // the lower one.
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                // a row already sliding out can not be touched again
                return dismissingViews.contains(child) ? null : child;
            }
        }
        return null;
    }

    private void dismiss(final View row, int position, boolean toRight) {
        dismissingViews.add(row);
        dismissingPositions.add(position);
        row.animate().translationX(toRight ? listView.getWidth() : -listView.getWidth()).alpha(0)
                .setDuration(animationTime).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Each ending slide counts itself, and only the one that brings the count
                        // up to the number of collected rows delivers. With two rows, the first
                        // end gives 1 < 2 and returns. A row added while others still slide raises
                        // the target, so the batch waits for it too.
                        if (++endedDismisses < dismissingViews.size()) {
                            return;
                        }
                        // Positions go out highest first, so [2, 5] becomes [5, 2], and removing
                        // them in that order does not shift the ones still to be removed.
                        Collections.sort(dismissingPositions, Collections.reverseOrder());
                        int[] positions = new int[dismissingPositions.size()];
                        for (int i = 0; i < positions.length; i++) {
                            positions[i] = dismissingPositions.get(i);
                        }
                        // the rows are reused by the list, so they are put back in place
                        for (View view : dismissingViews) {
                            view.setTranslationX(0);
                            view.setAlpha(1);
                        }
                        // The lists and the counter are reset before onDismiss runs, so the next
                        // batch starts empty.
                        dismissingViews.clear();
                        dismissingPositions.clear();
                        endedDismisses = 0;
                        callbacks.onDismiss(listView, positions);
                    }
                });
    }
}
