package flipboard.model

import android.graphics.PointF
import kotlin.math.max

/**
 * A checked image: at least one URL is known. Sizes are 0 when the server did not send them.
 * [focus] is the point to keep in view when cropping, as fractions of width and height.
 */
class ValidImage(
    val smallURL: String?,
    val mediumURL: String?,
    val largeURL: String?,
    val xlargeURL: String?,
    val originalURL: String?,
    val originalWidth: Int,
    val originalHeight: Int,
    val noCrop: Boolean,
    val isStill: Boolean,
    val attribution: String?,
    val dominantColors: IntArray,
    val focus: PointF?,
    val backgroundColorHint: Int?,
) {
    val largestAvailableUrl: String
        get() = xlargeURL ?: largeURL ?: mediumURL ?: smallURL ?: originalURL ?: ""

    /** Width divided by height; 0 when the size is unknown. */
    fun aspectRatio(): Float = if (originalWidth > 0 && originalHeight > 0) originalWidth.toFloat() / originalHeight else 0f

    /** An image may fill a page when it may be cropped and its size is known. */
    val isSuitableForFullPage: Boolean
        get() = !noCrop && originalWidth > 0 && originalHeight > 0

    /**
     * The smallest URL whose width covers a view of [width] x [height] px. Screens denser than
     * 320 dpi cannot show the extra detail, so there the wanted size shrinks in proportion.
     */
    fun getBestFitUrl(width: Int, height: Int, xdpi: Float, ydpi: Float): String {
        val dpi = max(xdpi, ydpi)
        val factor = if (dpi > MAX_USEFUL_DPI) MAX_USEFUL_DPI / dpi else 1f
        val wanted = (max(width, height) * factor).toInt()
        val sizes = listOf(
            Image.SMALL_WIDTH to smallURL,
            Image.MEDIUM_WIDTH to mediumURL,
            Image.LARGE_WIDTH to largeURL,
            Image.XLARGE_WIDTH to xlargeURL
        )
        return sizes.firstOrNull { (w, url) -> url != null && w >= wanted }?.second ?: largestAvailableUrl
    }

    override fun equals(other: Any?): Boolean = other is ValidImage && largestAvailableUrl == other.largestAvailableUrl

    override fun hashCode(): Int = largestAvailableUrl.hashCode()

    companion object {
        private const val MAX_USEFUL_DPI = 320f

        /** Builds an image from known URLs, as for headers configured by URL. */
        @JvmStatic
        fun create(
            smallURL: String? = null,
            mediumURL: String? = null,
            largeURL: String? = null,
            xlargeURL: String? = null,
            originalURL: String? = null,
            width: Int = 0,
            height: Int = 0,
        ): ValidImage = ValidImage(
            smallURL, mediumURL, largeURL, xlargeURL, originalURL, width, height,
            noCrop = false, isStill = false, attribution = null, dominantColors = IntArray(0), focus = null,
            backgroundColorHint = null
        )
    }
}

/** Null when the image has no URL at all. */
fun Image.toValidImage(): ValidImage? {
    if (!hasValidUrl()) return null
    return ValidImage(
        smallURL, getMediumURL(), largeURL, xlargeURL, original_url ?: getLargestAvailableUrl(),
        original_width, original_height, noCrop(), isStill, attribution, dominantColors,
        original_hints?.contains("focus(")?.takeIf { it }?.let { getFocus() }, backgroundColorHint
    )
}
