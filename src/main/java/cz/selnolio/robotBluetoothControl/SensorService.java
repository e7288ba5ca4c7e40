/*
 * Wraps the device accelerometer and GPS location provider behind start and stop calls, and
 * forwards their readings to abstract callbacks that a subclass implements. The constructor looks
 * up the sensor and location services once. The start methods register this object as listener and
 * set running flags, and the stop methods unregister it and clear them. Readings arrive through
 * the listener methods; location fixes are passed on only when the position has changed.
 */
package cz.selnolio.robotBluetoothControl;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public abstract class SensorService implements SensorEventListener, LocationListener {
        public static final int GPS_PERMISSION_ON = 101;

        /**
         * In milliseconds; it is multiplied by 1000 at registration because the sensor manager
         * takes microseconds, so 20 becomes 20000.
         */
        private static final int DEFAULT_ACC_SAMPLING_INTERVAL = 20;

        private final Context context;
        private final SensorManager sensorManager;
        private final Sensor accelerometer;
        private final LocationManager locationManager;

        private boolean accelerometerOn = false;
        private boolean gpsOn = false;
        /**
         * Both start at 0, so a first fix at exactly 0, 0 counts as unchanged and is not reported.
         */
        private double lastLatitude = 0;
        private double lastLongitude = 0;

        private int accSamplingInterval = DEFAULT_ACC_SAMPLING_INTERVAL;

        public SensorService(Context context) {
            this.context = context;
            sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            // With no sensor manager the accelerometer stays null, and haveAccelerometer then
            // reports false.
            if (sensorManager != null) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            } else
                accelerometer = null;

            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * The onGpsStart hook runs on every call. The method returns false only when neither
         * location permission is granted, and it returns true without registering when GPS is
         * already running or the provider is disabled.
         */
        public  boolean startGps() {
            onGpsStart();
            if(!gpsRunning() && haveGps()){
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // A minimum time and distance of 0 ask for every update the provider produces.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    gpsOn = true;
                } else {
                    return false;
                }
            }
            return true;
        }

        public boolean stopGps() {
            if (gpsRunning()){
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(this);
                    gpsOn = false;
                } else {
                    // Without permission the flag is still cleared even though updates were not
                    // removed, and the call returns false.
                    gpsOn = false;
                    return false;
                }
            }
            return true;
        }

        public void startAccelerometer() {
            onAccelerometerStart();
            // The running check keeps repeated starts from registering the listener twice.
            if (haveAccelerometer() && !accelerometerRunning()) {
                sensorManager.registerListener(this, accelerometer, accSamplingInterval * 1000);
                accelerometerOn = true;
            }
        }

        public void stopAccelerometer() {
            if (haveAccelerometer() && accelerometerRunning()) {
                sensorManager.unregisterListener(this, accelerometer);
                accelerometerOn = false;
            }
        }

        public boolean gpsRunning() { return gpsOn; }

        public boolean accelerometerRunning() { return accelerometerOn; }

        public boolean haveAccelerometer() {
            return accelerometer != null;
        }

        public boolean haveGps() {
            return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        /**
         * Negative values are clamped to 0. A running accelerometer is not re-registered, so a new
         * interval applies only after a stop and start.
         */
        public void refreshConfig(SharedPreferences config) {
            accSamplingInterval = Utils.getIntFromPrefVal(config, "pref_acc_sampling_interval", DEFAULT_ACC_SAMPLING_INTERVAL);
            if (accSamplingInterval < 0) accSamplingInterval = 0;
        }


        protected abstract void onGpsChanged(double latitude, double longitude, long time);

        protected abstract void onAccelerometerChanged(float x, float y, float z, long time);

        protected abstract void onGpsEnabled();

        protected abstract void onGpsDisabled();

        protected void onAccelerometerStart() { }

        protected void onGpsStart() { }

        public void onSensorChanged(SensorEvent event) {
            // Only accelerometer events are forwarded, as x, y and z plus the event timestamp in
            // nanoseconds.
            switch(event.sensor.getType()){
                case Sensor.TYPE_ACCELEROMETER:
                    onAccelerometerChanged(event.values[0], event.values[1], event.values[2], event.timestamp);
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }

        @Override
        public void onLocationChanged(Location location) {
            // Exact double comparison, so any change in either coordinate updates the stored pair
            // before the callback runs.
            if(lastLatitude!=location.getLatitude() || lastLongitude!=location.getLongitude()){
                lastLatitude = location.getLatitude();
                lastLongitude = location.getLongitude();
                onGpsChanged(location.getLatitude(), location.getLongitude(), location.getTime());
            }
        }

        @Override
        public void onProviderDisabled(String s) {
            // Enable and disable events from other providers are ignored.
            if(s.compareTo(LocationManager.GPS_PROVIDER)==0) {
                onGpsDisabled();
            }
        }

        @Override
        public void onProviderEnabled(String s) {
            if(s.compareTo(LocationManager.GPS_PROVIDER)==0) {
                onGpsEnabled();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) { }
}
