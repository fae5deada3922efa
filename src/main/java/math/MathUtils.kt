package math

object MathUtils {

    /** Rounds half up to the nearest int, as color channel math needs. */
    @JvmStatic
    fun round(value: Float): Int = Math.round(value)
}
