package rxsupport

import android.view.View
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.MaybeTransformer
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

/** Ties streams to the time a view stays attached to its window. */
object ViewLifecycle {

    /**
     * The end of [view]'s attachment: emits once, then completes, when the view is next detached
     * from its window. As a transformer it ends a Maybe at that point.
     */
    @JvmStatic
    fun <T> forView(view: View): Binding<T> = Binding(view)

    /** Emits once and completes when [view] is next detached from its window. */
    @JvmStatic
    fun detaches(view: View): Observable<Unit> = Binding<Unit>(view)

    class Binding<T> internal constructor(private val view: View) : Observable<Unit>(), MaybeTransformer<T, T> {

        override fun subscribeActual(observer: Observer<in Unit>) {
            val listener = DetachListener(view, observer)
            observer.onSubscribe(listener)
            view.addOnAttachStateChangeListener(listener)
        }

        override fun apply(upstream: Maybe<T>): MaybeSource<T> = upstream.takeUntil(firstElement())
    }

    private class DetachListener(
        private val view: View,
        private val observer: Observer<in Unit>
    ) : MainThreadDisposable(), View.OnAttachStateChangeListener {

        override fun onViewAttachedToWindow(v: View) {}

        override fun onViewDetachedFromWindow(v: View) {
            if (!isDisposed) {
                observer.onNext(Unit)
                observer.onComplete()
                dispose()
            }
        }

        override fun onDispose() {
            view.removeOnAttachStateChangeListener(this)
        }
    }
}
