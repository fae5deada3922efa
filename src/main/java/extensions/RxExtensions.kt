@file:JvmName("RxExtensions")

package extensions

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import rxsupport.ViewLifecycle

fun <T> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

@JvmName("subscribeOnIoFor")
fun <T> subscribeOnIo(source: Observable<T>): Observable<T> = source.subscribeOnIo()

/** Subscribes on the IO scheduler and delivers on the main thread. */
fun <T> Observable<T>.applySchedulers(): Observable<T> = subscribeOnIo().observeOnMain()

@JvmName("applySchedulersFor")
fun <T> applySchedulers(source: Observable<T>): Observable<T> = source.applySchedulers()

/** Ends the stream, and disposes its upstream, when [view] is next detached from its window. */
fun <T> Observable<T>.bindTo(view: View): Observable<T> = takeUntil(ViewLifecycle.detaches(view))

/** Ends the stream, and disposes its upstream, when [owner] (an activity or fragment) is destroyed. */
fun <T> Observable<T>.bindTo(owner: LifecycleOwner): Observable<T> = takeUntil(destroyOf(owner))

fun <T> Observable<T>.bindToActivity(activity: LifecycleOwner): Observable<T> = bindTo(activity)

/** Emits once and completes when [owner] reaches ON_DESTROY, at once if it already has. */
internal fun destroyOf(owner: LifecycleOwner): Observable<Unit> = Observable.create { emitter ->
    val lifecycle = owner.lifecycle
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY && !emitter.isDisposed) {
            emitter.onNext(Unit)
            emitter.onComplete()
        }
    }
    runOnMainThread {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            emitter.onNext(Unit)
            emitter.onComplete()
        } else if (!emitter.isDisposed) {
            lifecycle.addObserver(observer)
        }
    }
    emitter.setCancellable { runOnMainThread { lifecycle.removeObserver(observer) } }
}

private fun runOnMainThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
    } else {
        Handler(Looper.getMainLooper()).post(action)
    }
}
