package cz.selnolio.robotBluetoothControl.view.viewGroup;

import android.view.MotionEvent;

/**
 * Zadefinuje source/listener na onInterceptTouchEvent()
 * Ak implementovana metoda onInterceptTouchEvent()
 * vrati hodnotu, ktora je predana v TouchEventInterface.onInterceptTouchEvent()
 * a nemusi sa spat interceptTouchEvent vyvolat.
 */
public interface OnInterceptTouchEventListener {
    /**
     * Vytvoreny dispatchTouchEvent pre spracovanie udalosti
     * v view, ktoreho parentom je predana metoda TouchEventInterface
     * alebo inak vyvolana metoda TouchEventInterface.onInterceptTouchEvent
     * @param ev udalost dotyku
     * @return true - spracovany, inak spracuj interceptTouchEvent
     */
    public boolean onInterceptTouchEvent(MotionEvent ev);
}
