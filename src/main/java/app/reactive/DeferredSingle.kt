package app.reactive

import zj.m_2
import zj.r_2

/**
 * Hands each observer to [prepareObserver], then emits the value from [computeValue] to it.
 */
abstract class DeferredSingle<T : Any> : m_2<T>() {
    protected override fun u0(observer: r_2<in T>) {
        // Runs before computeValue, so each observer is prepared before any value is computed and
        // handed to it.
        prepareObserver(observer)
        observer.g(computeValue())
    }

    protected abstract fun computeValue(): T?
    protected abstract fun prepareObserver(observer: r_2<in T>)
}
