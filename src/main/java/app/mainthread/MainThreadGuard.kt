package app.mainthread

import ak.b_2
import android.os.Looper
import zj.r_2

object MainThreadGuard {
    @JvmStatic
    fun checkMainThread(observer: r_2<*>): Boolean {
        // Returns false without throwing; the exception goes to the observer instead of
        // propagating.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val exception = IllegalStateException(
                "Expected to be called on the main thread but was " + Thread.currentThread().name)
            observer.e(b_2.b())
            observer.b(exception)
            return false
        }
        return true
    }
}
