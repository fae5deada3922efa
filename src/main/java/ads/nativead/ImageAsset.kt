package ads.nativead

import android.graphics.PointF
import flipboard.model.Image

/**
 * The URL, size, colors, focus and still flag are read once at construction. formatLabel asks the
 * image on every call.
 */
class ImageAsset(private val image: Image) : LayoutSpec() {
    private val url: String = image.getLargestAvailableUrl()
    private val width: Int = image.original_width
    private val height: Int = image.original_height
    private val dominantColors: IntArray = image.getDominantColors()
    private val focus: PointF = image.getFocus()
    private val still: Boolean = image.isStill

    override fun getTitle() = url
    override fun getWidth() = height
    override fun getHeight() = width
    /**
     * Picks the image URL that best fits the given bounds.
     */
    override fun formatLabel(maxWidth: Int, maxHeight: Int) = image.getBestFitUrl(maxWidth, maxHeight)

    override fun getColors(): IntArray = dominantColors
    override fun getOffset(): PointF = focus
    override fun isEnabled(): Boolean = still
}
