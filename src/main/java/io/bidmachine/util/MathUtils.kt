package io.bidmachine.util

/**
 * Object containing maths helper methods.
 */
internal object MathUtils {

    /**
     * Constrains the given int value.
     *
     * @param  value The given int value to be constrained.
     * @return The constrained int.
     */
    @JvmStatic
    fun clamp(value: Int) = value.clampValue()

    /**
     * Linearly interpolates between `start` and `end` by `fraction` and returns the result.
     *
     * @param  start    The first float value.
     * @param  end      The second float value.
     * @param  fraction The interpolation fraction.
     *
     * @return The result of the interpolation.
     */
    @JvmStatic
    fun lerp(start: Float, end: Float, fraction: Float): Float = start + (end - start) * fraction
}
