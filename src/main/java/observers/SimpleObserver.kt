package observers

import rx.ObserverAdapter

/** An observer that ignores the values of a stream it keeps alive; errors are logged. */
open class SimpleObserver<T> : ObserverAdapter<T>()
