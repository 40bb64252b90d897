package com.galvero.listeners;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Reduces the device orientation to a quarter turn: 0 upright (315-44 degrees), 1 (45-134), 2
 * upside down (135-224) and 3 (225-314). The value is reported only when it changes. Readings
 * with the device lying flat are ignored.
 */
public abstract class SimpleOrientationListener extends OrientationEventListener {

    private int mLastQuadrant = -1;

    public SimpleOrientationListener(Context context) {
        super(context, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public final void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        int quadrant = ((degrees + 45) / 90) % 4;
        if (quadrant != mLastQuadrant) {
            mLastQuadrant = quadrant;
            onSimpleOrientationChanged(quadrant);
        }
    }

    public abstract void onSimpleOrientationChanged(int orientation);

}
