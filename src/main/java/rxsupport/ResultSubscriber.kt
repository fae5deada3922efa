package rxsupport

import android.util.Log
import io.reactivex.observers.DisposableMaybeObserver

/** Subscribes to a Maybe whose work happens in its operators; the result itself is dropped. */
class ResultSubscriber<T> : DisposableMaybeObserver<T>() {

    override fun onSuccess(t: T & Any) {}

    override fun onError(e: Throwable) {
        Log.w("ResultSubscriber", "stream failed", e)
    }

    override fun onComplete() {}
}
