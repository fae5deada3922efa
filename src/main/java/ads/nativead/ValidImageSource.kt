/*
 * Adapts a ValidImage to LayoutSpec by copying its URL, size, dominant colors, focus point and
 * still flag into fields at construction, while formatLabel asks the image for the best-fit URL at
 * a given size using the display's x and y dpi.
 */
package ads.nativead

import android.graphics.PointF

import flipboard.model.ValidImage

import utils.DimensionUtils

class ImageSource(private val image: ValidImage) : LayoutSpec() {
    private val largestUrl = image.largestAvailableUrl
    private val originalWidth = image.originalWidth
    private val originalHeight = image.originalHeight
    private val dominantColors = image.dominantColors
    /**
     * A missing focus leaves offset null.
     */
    private val focusPoint = image.focus?.let { PointF(it.x, it.y) }
    private val still = image.isStill

    override val colors get() = dominantColors
    override val offset get() = focusPoint
    override val title: String get() = largestUrl
    override val width get() = originalHeight
    override val height get() = originalWidth
    override fun formatLabel(width: Int, height: Int): String {
        val metrics = DimensionUtils.displayMetrics
        return image.getBestFitUrl(width, height, metrics.xdpi, metrics.ydpi)
    }
    override val isEnabled get() = still
}
