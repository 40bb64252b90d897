package com.galvero.utils;

public class MathUtils {

    /**
     * Maps value linearly from [inMin, inMax] to [outMin, outMax]. Either range may be reversed.
     * The result is clamped into the output range; an empty input range gives outMax.
     */
    public static float getScaledValue(float inMin, float inMax, float outMin, float outMax, float value) {
        if (inMax == inMin) {
            return outMax;
        }
        float result = outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
        float low = Math.min(outMin, outMax);
        float high = Math.max(outMin, outMax);
        return Math.max(low, Math.min(high, result));
    }
}
