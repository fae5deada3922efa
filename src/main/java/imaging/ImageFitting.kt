package imaging

import kotlin.math.abs

object ImageFitting {
    /**
     * Whether an image of [width] x [height] drawn at [scale] covers the available area closely
     * enough to be cropped: neither side may miss the area by more than [tolerance] pixels.
     */
    @JvmStatic
    fun fits(width: Int, height: Int, availableWidth: Int, availableHeight: Int, scale: Float, tolerance: Int): Boolean =
        abs(width * scale - availableWidth) <= tolerance && abs(height * scale - availableHeight) <= tolerance
}
