/*
 * Registers with the accelerometer, turns each reading into a total acceleration in multiples of
 * gravity, and calls the OnShakeListener when that total exceeds the threshold. The constructor
 * calls start, stop unregisters, and a later start registers again. Each reading above the
 * threshold makes one call, so one shake can produce several.
 */
package com.hp.eos.android.event;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects a shake of the device from the accelerometer. Sensing starts when the listener is
 * created.
 */
public class ShakeListener implements SensorEventListener {

    /**
     * Acceleration, in multiples of gravity, above which a reading counts as a shake.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;

    private final SensorManager sensorManager;
    private OnShakeListener onShakeListener;

    public ShakeListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        start();
    }

    /**
     * A listener may be set after construction; readings that arrive before it is set are dropped.
     */
    public void setOnShakeListener(OnShakeListener listener) {
        this.onShakeListener = listener;
    }

    public void start() {
        // Without a sensor service or an accelerometer, start does nothing and no shake is ever
        // reported.
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The raw values include gravity, so a device at rest, reading (0, 0, 9.81), gives about
        // 1.0. A reading of (20, 15, 9.81) gives about 2.04, 1.53 and 1.0, for a total near 2.74,
        // which fires.
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce > SHAKE_THRESHOLD_GRAVITY && onShakeListener != null) {
            onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
