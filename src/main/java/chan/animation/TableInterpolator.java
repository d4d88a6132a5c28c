/*
 * Inputs outside 0 to 1 clamp to the ends; any other input falls between two table entries and
 * blends them linearly.
 */
package chan.animation;

import android.view.animation.Interpolator;

/**
 * Interpolator that linearly interpolates between evenly spaced table values.
 */
abstract class TableInterpolator implements Interpolator {
    private final float[] values;
    private final float step;

    public TableInterpolator(float[] values) {
        this.values = values;
        this.step = 1f / (this.values.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1f) {
            return 1f;
        }
        if (input <= 0f) {
            return 0f;
        }
        int index = (int) (input * (values.length - 1));
        index = Math.min(index, values.length - 2);
        // With five values, step is 0.25; input 0.6 gives index 2 and u 0.4, a point 40% of the
        // way from values[2] to values[3].
        float u = (input - index * step) / step;
        return values[index] + u * (values[index + 1] - values[index]);
    }
}
