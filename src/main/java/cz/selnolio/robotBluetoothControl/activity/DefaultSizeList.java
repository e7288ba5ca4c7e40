package cz.selnolio.robotBluetoothControl.activity;

/**
 * Seznam ID zdroju spolu s minimalnimi rozmery.
 */
public class DefaultSizeList {
    /**
     * Seznam ID zdroju.
     */
    public final int[] resIdsList;
    /**
     * Minimalni sirka a vyska.
     */
    public final int minWidth, minHeight;

    public DefaultSizeList(int[] resIdsList, int minWidth, int minHeight) {
        this.resIdsList = resIdsList;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }
}
