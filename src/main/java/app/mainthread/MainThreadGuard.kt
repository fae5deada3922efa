/*
 * Lets RxJava code check for the main thread and, when off it, fails the given observer instead of
 * throwing, returning false.
 */
package app.mainthread

import io.reactivex.disposables.Disposables
import android.os.Looper
import io.reactivex.Observer

object MainThreadGuard {
    @JvmStatic
    fun checkMainThread(observer: Observer<*>): Boolean {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val exception = IllegalStateException(
                "Expected to be called on the main thread but was " + Thread.currentThread().name)
            // The observer contract requires onSubscribe before onError, so an empty disposable is
            // delivered first.
            observer.onSubscribe(Disposables.empty())
            observer.onError(exception)
            return false
        }
        return true
    }
}
