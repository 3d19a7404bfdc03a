package com.amazon.edu.dialog.story.controllers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The TiltDetectionController is used for handling tilt detection of the minimum tilt degree.
 */
public class TiltDetectionController implements SensorEventListener
{
    /**
     * Listener for when the device has experienced a tilt beyond the tolerance.
     * It is called at most once per callback interval.
     */
    public interface OnDeviceTiltListener
    {
        /**
         * The device has experienced a tilt.
         */
        void deviceTilted();
    }

    /**
     * The tolerance in radians for tilt detection.  Once pitch or roll surpasses + or - this value the
     * onDeviceTiltListener will be called.
     */
    private static final float TOLERANCE = 1;
    private static final int ACCEL_SENSOR = Sensor.TYPE_ACCELEROMETER;
    private static final int MAG_SENSOR = Sensor.TYPE_MAGNETIC_FIELD;
    private static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_NORMAL;

    private final OnDeviceTiltListener mOnDeviceTiltListener;
    private final long mCallbackMillis;

    private final SensorManager mSensorManager;

    /**
     * Latest three-axis readings. getRotationMatrix needs both an accelerometer and a magnetometer
     * sample.
     */
    private final float[] mLastAccelerometer = new float[3];
    private final float[] mLastMagnetometer = new float[3];
    /**
     * No orientation is computed until each sensor has delivered at least one reading.
     */
    private boolean mAccelerometerSet = false;
    private boolean mMagnetometerSet = false;

    /**
     * Throttles reports. A new report is allowed only after mCallbackMillis has passed since this
     * time.
     */
    private long lastCallbackTimeStamp;

    public TiltDetectionController(Context context, OnDeviceTiltListener listener, int callbackSeconds)
    {
        mOnDeviceTiltListener = listener;

        // Seconds become milliseconds, for example 5 gives 5000.
        mCallbackMillis = callbackSeconds * 1000;

        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Starts the listening for tilt input
     */
    public void startDetection()
    {
        // Both sensors share this listener, and onSensorChanged tells them apart by sensor type.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(ACCEL_SENSOR), SENSOR_DELAY);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(MAG_SENSOR), SENSOR_DELAY);

        // Resetting here means the first tilt report after each start waits a full interval.
        lastCallbackTimeStamp = System.currentTimeMillis();
    }

    /**
     * Stops the listening for tilt input
     */
    public void stopDetection()
    {
        // Unregisters this listener from every sensor it was registered for.
        mSensorManager.unregisterListener(this);
    }


    @Override
    public void onSensorChanged(SensorEvent event)
    {

        if (event.sensor.getType() == ACCEL_SENSOR)
        {
            // The values are copied because the framework may reuse the event object after this
            // call returns.
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mAccelerometerSet = true;
        }
        else if (event.sensor.getType() == MAG_SENSOR)
        {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mMagnetometerSet = true;
        }

        // Strictly later than the interval, so a report can never come sooner than mCallbackMillis
        // after the last one.
        final boolean timeToCallback = System.currentTimeMillis() > lastCallbackTimeStamp + mCallbackMillis;

        if (mAccelerometerSet && mMagnetometerSet && timeToCallback)
        {
            final float[] rotationMatrix = new float[9];

            SensorManager.getRotationMatrix(rotationMatrix, null, mLastAccelerometer, mLastMagnetometer);

            final float[] orientationData = new float[3];

            // Fills in azimuth, pitch and roll, in radians.
            SensorManager.getOrientation(rotationMatrix, orientationData);

            final float azimuth = orientationData[0];
            final float pitch = orientationData[1];
            final float roll = orientationData[2];


            // A TOLERANCE of 1 radian is about 57 degrees in either direction on pitch or roll.
            final boolean hasBeTiltedEnough = Math.abs(pitch) > TOLERANCE || Math.abs(roll) > TOLERANCE;

            if (hasBeTiltedEnough)
            {
                mOnDeviceTiltListener.deviceTilted();

                // The timestamp only moves on a report, so a level device is rechecked on every
                // event once the interval has passed.
                lastCallbackTimeStamp = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // Do nothing
    }

    /**
     * Determines if all required sensors are present on the device that are required for tilt detection
     * @param context The activity context to use when retrieving the Sensor manager from system services
     * @return true if all required sensors were present
     */
    public static boolean canEnableTiltDetection(Context context)
    {
        // Lets callers confirm both sensors exist before constructing a controller and starting
        // detection.
        SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        boolean hasAccelerometer = sensorManager.getDefaultSensor(ACCEL_SENSOR) != null;
        boolean hasMagnetometer = sensorManager.getDefaultSensor(MAG_SENSOR) != null;

        return hasAccelerometer && hasMagnetometer;
    }
}
