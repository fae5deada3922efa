/*
 * Adapts an Image to LayoutSpec, copying its largest URL, original dimensions, dominant colours,
 * focus point and still flag once at construction, while formatLabel asks the image for a best-fit
 * URL on each call.
 */
package ads.nativead

import android.graphics.PointF
import flipboard.model.Image

class ImageAsset(private val image: Image) : LayoutSpec() {
    private val url: String = image.getLargestAvailableUrl()
    private val originalWidth: Int = image.original_width
    private val originalHeight: Int = image.original_height
    private val dominantColors: IntArray = image.dominantColors
    private val focus: PointF = image.getFocus()
    private val still: Boolean = image.isStill

    override val title get() = url
    override val width get() = originalHeight
    override val height get() = originalWidth
    override fun formatLabel(maxWidth: Int, maxHeight: Int) = image.getBestFitUrl(maxWidth, maxHeight)

    override val colors: IntArray get() = dominantColors
    override val offset: PointF get() = focus
    override val isEnabled: Boolean get() = still
}
