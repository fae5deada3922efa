package toolbox

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.Subject

/** Subscribes and delivers on the IO scheduler, for chains that stay off the main thread. */
fun <T> Observable<T>.applyIoSchedulers(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(Schedulers.io())

fun <T> Observable<T>.observeOnIo(): Observable<T> = observeOn(Schedulers.io())

fun <T> Observable<T>.observeOnComputation(): Observable<T> = observeOn(Schedulers.computation())

/** This source as an Observable; an Observable is returned as is, a subject without its subject side. */
fun <T> ObservableSource<T>.toObservable(): Observable<T> {
    val observable = Observable.wrap(this)
    return if (this is Subject<*>) observable.hide() else observable
}
