package subscribers

import rx.ObserverAdapter

/** A subscriber with empty callbacks; Java callers override what they need and may call super. */
open class Subscriber<T> : ObserverAdapter<T>()
