package rx

import android.util.Log
import io.reactivex.observers.DisposableObserver

/**
 * An observer whose callbacks do nothing, for subscriptions that run for their side effects.
 * Subclasses override only the callbacks they need. An error that nobody handles is logged.
 * It is a Disposable, so the subscription can be ended through it.
 */
open class ObserverAdapter<T> : DisposableObserver<T>() {

    override fun onNext(t: T & Any) {}

    override fun onError(e: Throwable) {
        Log.w(TAG, "${javaClass.name}: stream failed", e)
    }

    override fun onComplete() {}

    private companion object {
        const val TAG = "ObserverAdapter"
    }
}
