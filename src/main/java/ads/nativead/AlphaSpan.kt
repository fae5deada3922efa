package ads.nativead

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

import math.MathUtils

/**
 * A span that allows alpha to be applied to the color of text.
 */
class AlphaSpan(private val alphaScale: Float): CharacterStyle(), UpdateAppearance {
    /**
     * Only the alpha channel is scaled; RGB is kept. For example, an opaque colour with alphaScale
     * 0.4 gets alpha 102 (0.4 × 255).
     */
    override fun updateDrawState(ds: TextPaint) {
        val color = ds.color
        ds.color = Color.argb(
                MathUtils.round(alphaScale * (color shr 24 and 0xFF)),
                (color shr 16) and 0xFF,
                (color shr 8) and 0xFF,
                color and 0xFF)
    }
}
