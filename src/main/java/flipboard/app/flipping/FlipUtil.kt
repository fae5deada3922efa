package flipboard.app.flipping

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/**
 * The app-wide stream of page flips: flip views report when a flip starts and ends, and views that
 * must pause during flips (panning images, videos) listen. [handler] is told of every flip as well.
 */
object FlipUtil {

    enum class Message { FLIP_STARTED, FLIP_FINISHED }

    /** One flip event: what happened and the page the flip started from or ended on. */
    class FlipEvent(val type: Message, val pageIndex: Int)

    /** Reacts to flips on behalf of the whole app. */
    interface Handler {
        fun onFlipStarted(pageIndex: Int) {}

        fun onFlipFinished(pageIndex: Int) {}
    }

    @JvmStatic
    var handler: Handler? = null

    private val relay = PublishRelay.create<FlipEvent>()

    @JvmStatic
    fun events(): Observable<FlipEvent> = relay.hide()

    @JvmStatic
    fun post(type: Message, pageIndex: Int) {
        when (type) {
            Message.FLIP_STARTED -> handler?.onFlipStarted(pageIndex)
            Message.FLIP_FINISHED -> handler?.onFlipFinished(pageIndex)
        }
        relay.accept(FlipEvent(type, pageIndex))
    }
}
