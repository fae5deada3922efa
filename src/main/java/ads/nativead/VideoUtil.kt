package ads.nativead

import flipboard.util.Logger

/** Shared state of the video players. */
object VideoUtil {
    /** Logger of video playback, off unless turned on in the debug settings. */
    @JvmField
    val log: Logger = Logger.create("video")
}
