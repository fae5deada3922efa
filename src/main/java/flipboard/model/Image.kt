package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import com.google.gson.annotations.SerializedName

/**
 * An image as the server describes it: the same picture at up to four widths (about 240, 640,
 * 1280 and 2048 px), its original size, and hints such as "nocrop" or the focus point. An image
 * built on the device (from an ad) may carry only [original_url] and a [drawable].
 */
class Image(var original_url: String? = null) {
    var smallURL: String? = null

    @SerializedName("mediumURL")
    private var mediumUrl: String? = null
    var largeURL: String? = null
    var xlargeURL: String? = null
    var original_width: Int = 0
    var original_height: Int = 0

    /** Comma-separated hints such as "nocrop", "still" or "focus(0.5,0.3)". */
    var original_hints: String? = null
    var attribution: String? = null

    /** Dominant colors as "#rrggbb" strings, strongest first. */
    var dominant_colors: List<String>? = null

    /** Background color the image sits best on, as "#rrggbb". */
    var background_color: String? = null

    @SerializedName("videoURL")
    private var videoUrl: String? = null
    var canSaveImage: Boolean = true

    @Transient
    var drawable: Drawable? = null

    /** The widest URL the server offers, or the original one. */
    fun getLargestAvailableUrl(): String = xlargeURL ?: largeURL ?: mediumUrl ?: smallURL ?: original_url ?: ""

    fun getMediumURL(): String? = mediumUrl ?: largeURL ?: xlargeURL ?: smallURL ?: original_url

    fun getVideoURL(): String? = videoUrl

    fun hasValidUrl(): Boolean = getLargestAvailableUrl().isNotBlank()

    /**
     * The smallest URL whose width still covers the larger of [width] and [height] (a 300x300
     * view gets the 640 px URL); the largest one when none does.
     */
    fun getBestFitUrl(width: Int, height: Int): String {
        val wanted = maxOf(width, height)
        val sizes = listOf(SMALL_WIDTH to smallURL, MEDIUM_WIDTH to mediumUrl, LARGE_WIDTH to largeURL, XLARGE_WIDTH to xlargeURL)
        return sizes.firstOrNull { (w, url) -> url != null && w >= wanted }?.second ?: getLargestAvailableUrl()
    }

    /** Parsed [dominant_colors]; entries that are not colors are skipped. */
    val dominantColors: IntArray
        get() = dominant_colors.orEmpty().mapNotNull { parseColor(it) }.toIntArray()

    val backgroundColorHint: Int?
        get() = background_color?.let { parseColor(it) }

    /** Still images are never animated, even when their URL points at a GIF. */
    val isStill: Boolean
        get() = hasHint("still")

    /** The point the crop should keep in view, as fractions of width and height; the center when not given. */
    fun getFocus(): PointF {
        val hint = Regex("""(?:^|,)\s*(focus\([^)]*\))""").find(original_hints.orEmpty())?.groupValues?.get(1)
        val parts = hint?.removePrefix("focus(")?.removeSuffix(")")?.split(',', ':', ';', ' ')?.mapNotNull { it.toFloatOrNull() }
        return if (parts != null && parts.size == 2) PointF(parts[0], parts[1]) else PointF(0.5f, 0.5f)
    }

    /** True when the image must be shown whole rather than cropped to fill. */
    fun noCrop(): Boolean = hasHint("nocrop")

    /** Width divided by height; 0 when the size is unknown. */
    fun aspectRatio(): Float = if (original_width > 0 && original_height > 0) original_width.toFloat() / original_height else 0f

    private fun hints(): List<String> = original_hints?.split(',')?.map { it.trim() }.orEmpty()

    private fun hasHint(hint: String) = hints().any { it.equals(hint, ignoreCase = true) }

    override fun equals(other: Any?): Boolean =
        other is Image && getLargestAvailableUrl() == other.getLargestAvailableUrl() && original_width == other.original_width && original_height == other.original_height

    override fun hashCode(): Int = getLargestAvailableUrl().hashCode()

    companion object {
        const val SMALL_WIDTH = 240
        const val MEDIUM_WIDTH = 640
        const val LARGE_WIDTH = 1280
        const val XLARGE_WIDTH = 2048

        internal fun parseColor(value: String): Int? = try {
            Color.parseColor(if (value.startsWith("#")) value else "#$value")
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
