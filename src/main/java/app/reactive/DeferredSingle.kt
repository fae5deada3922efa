package app.reactive

import io.reactivex.Observable
import io.reactivex.Observer

/**
 * Hands each observer to [prepareObserver], then emits the value from [computeValue] to it.
 */
abstract class DeferredSingle<T : Any> : Observable<T>() {
    protected override fun subscribeActual(observer: Observer<in T>) {
        // Runs before computeValue, so each observer is prepared before any value is computed and
        // handed to it.
        prepareObserver(observer)
        observer.onNext(computeValue()!!)
    }

    protected abstract fun computeValue(): T?
    protected abstract fun prepareObserver(observer: Observer<in T>)
}
