package lifecycle

import io.reactivex.Observable

/** A component that publishes its lifecycle steps, so work can be tied to them. */
interface LifecycleProvider<E> {
    fun lifecycle(): Observable<E>
}
