package flipboard.model

import com.google.gson.annotations.SerializedName

/**
 * How the server wants an item or group rendered. For groups [type] names the layout
 * ("storyboard", "carousel", "recommendedTopics"...); [displaySize] asks for an item size.
 */
class FeedItemRenderHints {
    var type: String? = null
    var style: String? = null
    var numbered: Boolean = false
    var showAsSingleItem: Boolean = false
    var headerImage: Image? = null
    var autoplayWithoutSound: Boolean? = null
    var prefersNeutralBackgroundColor: Boolean? = null

    @SerializedName("displaySize")
    private var size: String? = null

    /** The requested size: "small", "medium", "large" or "fullPage"; null when none is asked. */
    fun displaySize(): ValidItem.Size? = when (size?.lowercase()) {
        "small" -> ValidItem.Size.Small
        "medium" -> ValidItem.Size.Medium
        "large" -> ValidItem.Size.Large
        "fullpage", "full_page" -> ValidItem.Size.FullPage
        null -> null
        else -> ValidItem.Size.Undefined
    }
}

/**
 * An image or text laid over a page of an image item. Insets and maximum sizes are in dp;
 * [targetMultipageIndex] is the page it belongs to.
 */
class OverlayCustomizations {
    val targetMultipageIndex: Int = 0
    val image: Image? = null
    val text: String? = null
    val fontType: String? = null
    val fontWeight: String? = null
    val fontSize: Float = 16f
    val lineHeightMultiple: Float = 1f
    val textColor: String? = null
    val clickOutURL: String? = null
    val verticalAlignment: String? = null
    val horizontalAlignment: String? = null
    val leftInset: Float = 0f
    val rightInset: Float = 0f
    val topInset: Float = 0f
    val bottomInset: Float = 0f
    val imageMaxWidth: Float = 0f
    val imageMaxHeight: Float = 0f
}

/** How a curated feed presents its header and first items. */
class NglFeedConfig {
    var headerImageURL: String? = null
    var headerDescription: String? = null
    var headerAuthorName: String? = null
    var headerAuthorRemoteId: String? = null
    var headerAuthorAvatarURL: String? = null
    var hideHeaderBrackets: Boolean = false
    var numberFirst10Items: Boolean = false
}

/**
 * A page layout of the tablet feed: [areas] place items as fractions of the page, with separate
 * geometry for portrait and landscape.
 */
class SectionPageTemplate {
    var name: String = ""
    var description: String? = null
    var minWidth: Int = 0
    var minHeight: Int = 0
    var maxWidth: Int = Int.MAX_VALUE
    var maxHeight: Int = Int.MAX_VALUE
    var areas: List<Area> = emptyList()

    val numberOfItems: Int get() = areas.size

    fun getAreas(portrait: Boolean): List<Area> = areas

    class Area {
        @SerializedName("portrait")
        private var portraitFrame: Frame = Frame()

        @SerializedName("landscape")
        private var landscapeFrame: Frame? = null

        @SerializedName("fullBleedPortrait")
        private var bleedPortrait: Boolean = false

        @SerializedName("fullBleedLandscape")
        private var bleedLandscape: Boolean = false

        private fun frame(portrait: Boolean) = if (portrait) portraitFrame else landscapeFrame ?: portraitFrame

        fun getX(portrait: Boolean): Float = frame(portrait).x
        fun getY(portrait: Boolean): Float = frame(portrait).y
        fun getWidth(portrait: Boolean): Float = frame(portrait).width
        fun getHeight(portrait: Boolean): Float = frame(portrait).height

        /** The portrait width. */
        fun getWidth(): Float = portraitFrame.width

        fun getFullBleedPortrait(): Boolean = bleedPortrait
        fun getFullBleedLandscape(): Boolean = bleedLandscape
    }

    class Frame {
        var x: Float = 0f
        var y: Float = 0f
        var width: Float = 1f
        var height: Float = 1f
    }
}

/** A web page simplified for the reader view, as the extraction script returns it. */
class ReaderDocument {
    var payload: Payload? = null

    class Payload {
        var url: String? = null
        var document: Document? = null
    }

    class Document {
        var title: String? = null
        var byline: String? = null
        var content: String? = null
        var excerpt: String? = null
        var siteName: String? = null
        var length: Int = 0
    }
}
