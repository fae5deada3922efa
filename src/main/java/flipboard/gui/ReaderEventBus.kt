package flipboard.gui

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/** A link the user tapped in the reader view; the article screen opens it. */
class ReaderLinkEvent(val url: String)

/** Carries taps on links in the reader view to the article screen that opened it. */
class ReaderEventBus private constructor() {
    private val relay = PublishRelay.create<ReaderLinkEvent>()

    val events: Observable<ReaderLinkEvent>
        get() = relay.hide()

    fun post(event: ReaderLinkEvent) = relay.accept(event)

    companion object {
        @JvmStatic
        val instance: ReaderEventBus by lazy { ReaderEventBus() }
    }
}
