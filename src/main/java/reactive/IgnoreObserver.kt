package reactive

import rx.ObserverAdapter

/** An observer for fire-and-forget streams: values are dropped, errors only logged. */
class IgnoreObserver<T> : ObserverAdapter<T>()
