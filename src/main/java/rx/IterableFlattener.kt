package rx

import io.reactivex.Observable
import io.reactivex.functions.Function

/** For flatMap: turns each emitted collection into its elements, in order. */
class IterableFlattener<T> : Function<Iterable<T>, Observable<T>> {
    override fun apply(items: Iterable<T>): Observable<T> = Observable.fromIterable(items)
}
