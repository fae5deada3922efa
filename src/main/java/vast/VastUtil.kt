package vast

import flipboard.model.MediaFile
import flipboard.model.VAST

/** What the video ad views read from a VAST document. */
object VastUtil {
    private val PLAYABLE_TYPES = setOf("video/mp4", "video/webm", "video/3gpp", "application/x-mpegurl", "application/vnd.apple.mpegurl")

    /** Above this bitrate (kbit/s) a file is only taken when no lighter one is playable. */
    private const val MAX_PREFERRED_BITRATE = 2500

    @JvmStatic
    fun parse(xml: String?): VAST? = if (xml.isNullOrBlank()) null else VAST.parse(xml)

    private fun linears(vast: VAST?): List<VAST.Linear> =
        vast?.getAd()?.getCreatives()?.mapNotNull { it.getLinear() }.orEmpty()

    /** The playback tracking events of every linear creative, in document order. */
    @JvmStatic
    fun getTrackingEvents(vast: VAST?): List<VAST.TrackingEvent> = linears(vast).flatMap { it.getTrackingEvents() }

    @JvmStatic
    fun getClickTrackingUrls(vast: VAST?): List<String> = linears(vast).flatMap { it.getVideoClicks()?.getClickTracking().orEmpty() }

    @JvmStatic
    fun getClickThroughUrl(vast: VAST?): String? = linears(vast).firstNotNullOfOrNull { it.getVideoClicks()?.getClickThrough() }

    /**
     * The file to play: among the playable types (or all files when none states a playable
     * type), the best bitrate up to [MAX_PREFERRED_BITRATE], else the lightest above it.
     */
    @JvmStatic
    fun pickMediaFile(files: List<MediaFile>?): MediaFile? {
        if (files.isNullOrEmpty()) return null
        val playable = files.filter { it.getType()?.lowercase() in PLAYABLE_TYPES }.ifEmpty { files }
        return playable.filter { it.getBitrate() <= MAX_PREFERRED_BITRATE }.maxByOrNull { it.getBitrate() }
            ?: playable.minByOrNull { it.getBitrate() }
    }
}
