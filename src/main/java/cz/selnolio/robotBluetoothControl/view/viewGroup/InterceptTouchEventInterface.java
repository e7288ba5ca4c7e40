package cz.selnolio.robotBluetoothControl.view.viewGroup;

/**
 * Získavá implementaciu metódy onInterceptTouchEvent(MotionEventev)
 */
public interface InterceptTouchEventInterface {
    /**
     * Nastavi source/listener na onInterceptTouchEvent
     * @param onInterceptTouchEventListener listener
     */
    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener onInterceptTouchEventListener);
}
