package events

import rx.ObserverAdapter

/**
 * An observer that ignores what it receives unless a subclass says otherwise. Each value goes to
 * [onEvent] and to [onSuccess], which do nothing here; a subclass overrides whichever suits it,
 * or [onNext] itself.
 */
open class EditionChangedEvent<T> : ObserverAdapter<T>() {

    override fun onNext(t: T & Any) {
        onEvent(t)
        onSuccess(t)
    }

    open fun onEvent(value: T) {}

    open fun onSuccess(value: T) {}
}
