/*
 * Turns a VAST XML string into a read-only tree of VAST, Ad, Creative and Linear holders that
 * callers read through getters. parse sets up an Android pull parser and hands it to readDocument,
 * which walks the events once. The fields of the Linear being read sit in local accumulators: each
 * opening Linear tag resets them and each closing Linear tag wraps them into a new Creative.
 * Malformed XML, or a document with no Ad element, gives null rather than a partial result.
 */
package flipboard.model

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/**
 * A VAST (video ad) document: one ad whose linear creative lists the video files, the tracking
 * URLs fired at playback events, and where a click goes. Only what the player needs is read.
 */
class VAST(private val ad: Ad?) {
    fun getAd(): Ad? = ad

    /**
     * Holds one creative per closed Linear element, in document order; parse never builds a
     * creative with a null linear.
     */
    class Ad(private val creatives: List<Creative>) {
        fun getCreatives(): List<Creative> = creatives
    }

    class Creative(private val linear: Linear?) {
        fun getLinear(): Linear? = linear
    }

    class Linear(
        private val duration: String?,
        private val mediaFiles: List<MediaFile>,
        private val trackingEvents: List<TrackingEvent>,
        private val videoClicks: VideoClicks?,
    ) {
        /** The duration as written, "hh:mm:ss" or "hh:mm:ss.mmm". */
        fun getDuration(): String? = duration
        fun getMediaFiles(): List<MediaFile> = mediaFiles
        fun getTrackingEvents(): List<TrackingEvent> = trackingEvents
        fun getVideoClicks(): VideoClicks? = videoClicks
    }

    /** A URL to call when playback reaches [event] ("start", "firstQuartile", "complete", ...). */
    class TrackingEvent(private val event: String?, private val url: String) {
        fun getEvent(): String? = event
        fun getUrl(): String = url
    }

    class VideoClicks(private val clickThrough: String?, private val clickTracking: List<String>) {
        fun getClickThrough(): String? = clickThrough
        fun getClickTracking(): List<String> = clickTracking
    }

    companion object {
        /** Reads a VAST document; null when the XML cannot be parsed or holds no ad. */
        @JvmStatic
        fun parse(xml: String): VAST? = try {
            val parser = Xml.newPullParser()
            // With namespace processing off, tags are matched on their raw names, so a prefixed
            // element such as vast:Ad would match no case below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(StringReader(xml))
            readDocument(parser)
        } catch (e: Exception) {
            null
        }

        private fun readDocument(parser: XmlPullParser): VAST? {
            val creatives = ArrayList<Creative>()
            // Set by the first Ad tag and never cleared, so it only records that some Ad appeared;
            // Linear elements from several Ads all end up in one Ad.
            var inAd = false
            var inLinear = false
            var duration: String? = null
            // Reassigned, not cleared, when a Linear starts, so the lists already handed to a
            // finished Linear stay as they were.
            var mediaFiles = ArrayList<MediaFile>()
            var tracking = ArrayList<TrackingEvent>()
            var clickThrough: String? = null
            var clickTracking = ArrayList<String>()
            var hasClicks = false
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "Ad" -> inAd = true
                        "Linear" -> {
                            inLinear = true
                            duration = null
                            mediaFiles = ArrayList()
                            tracking = ArrayList()
                            clickThrough = null
                            clickTracking = ArrayList()
                            hasClicks = false
                        }
                        "Duration" -> if (inLinear) duration = parser.textOrNull()
                        "MediaFile" -> if (inLinear) {
                            // A missing or non-numeric attribute becomes 0, e.g. width="auto"
                            // gives 0.
                            val width = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
                            val height = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
                            val type = parser.getAttributeValue(null, "type")
                            val bitrate = parser.getAttributeValue(null, "bitrate")?.toIntOrNull() ?: 0
                            // nextText moves the parser to this element's END_TAG, so the loop's
                            // next() continues after it; a MediaFile with blank text is dropped.
                            parser.textOrNull()?.let { mediaFiles.add(MediaFile(it, width, height, type, bitrate)) }
                        }
                        "Tracking" -> if (inLinear) {
                            val name = parser.getAttributeValue(null, "event")
                            // A Tracking element without URL text is dropped; one without an event
                            // attribute is kept with a null event.
                            parser.textOrNull()?.let { tracking.add(TrackingEvent(name, it)) }
                        }
                        "VideoClicks" -> hasClicks = true
                        "ClickThrough" -> if (inLinear) clickThrough = parser.textOrNull()
                        "ClickTracking" -> if (inLinear) parser.textOrNull()?.let { clickTracking.add(it) }
                    }
                } else if (event == XmlPullParser.END_TAG && parser.name == "Linear") {
                    inLinear = false
                    // Clicks stay null unless a VideoClicks tag started after this Linear began.
                    val clicks = if (hasClicks) VideoClicks(clickThrough, clickTracking) else null
                    creatives.add(Creative(Linear(duration, mediaFiles, tracking, clicks)))
                }
                event = parser.next()
            }
            // A Linear read without any Ad tag still yields null, e.g. a document holding only a
            // Linear element.
            return if (inAd) VAST(Ad(creatives)) else null
        }

        /** The trimmed text of the current element (CDATA included), or null when blank. */
        private fun XmlPullParser.textOrNull(): String? = nextText()?.trim()?.takeIf { it.isNotEmpty() }
    }
}

/** One encoding of a VAST video: its URL, size, MIME type and bitrate in kbit/s. */
class MediaFile(
    private val uri: String,
    private val width: Int,
    private val height: Int,
    private val type: String?,
    private val bitrate: Int,
) {
    /**
     * Width, height and bitrate are 0 when the attribute was missing or not an integer; type is
     * null when absent.
     */
    fun getUri(): String = uri
    fun getWidth(): Int = width
    fun getHeight(): Int = height
    fun getType(): String? = type
    fun getBitrate(): Int = bitrate
}
