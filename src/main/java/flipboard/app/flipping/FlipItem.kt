package flipboard.app.flipping

import android.graphics.Typeface
import android.graphics.drawable.Drawable

/** A card of a flipping carousel: what it shows and how it looks. */
class FlipItem(val title: CharSequence?, val style: Style) {

    /** The shared look of flipping cards: colours, labels, icons and sizes. */
    class Style {
        var accentColor: Int = 0
        var freeText: String? = null
        var sponsoredText: String? = null
        var playIcon: Drawable? = null
        var replayIcon: Drawable? = null
        var videoHeaderText: String? = null
        var playArticleText: String? = null
        var headerHeight: Int = 0
        var typeface: Typeface? = null
        var highlighted: Boolean = false
        var isPortrait: Boolean = true
    }
}
