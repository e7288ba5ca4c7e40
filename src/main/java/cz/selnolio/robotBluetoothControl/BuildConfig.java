package cz.selnolio.robotBluetoothControl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.codetory.wifiDeviceControl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rwc";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.6";
  // Fields from product flavor: rwc
  public static final boolean HAS_BANNER = true;
  public static final boolean USE_BT = false;
}
