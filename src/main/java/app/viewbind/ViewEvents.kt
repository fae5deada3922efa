/*
 * Turns view listeners into RxJava sources: long presses, clicks and scroll changes as
 * Observables, and the attached state as a DeferredSingle. Each subscription checks that it runs
 * on the main thread. It then hands the observer a MainThreadDisposable that is also the listener,
 * and only after that installs the listener on the view. Disposing removes the listener from the
 * view. A View keeps one click, one long-click and one scroll listener, so a later subscription of
 * the same kind replaces an earlier one's listener.
 */
package app.viewbind

import android.view.View
import app.mainthread.MainThreadGuard
import app.reactive.DeferredSingle
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

/** One scroll step of a view: its scroll position now and before. */
class ScrollEvent(val view: View, val scrollX: Int, val scrollY: Int, val oldScrollX: Int, val oldScrollY: Int)

/** The long presses of a view; each is consumed. */
class LongPressObservable private constructor(private val view: View) : Observable<Unit>() {
    override fun subscribeActual(observer: Observer<in Unit>) {
        // When the check fails, no listener is installed.
        if (!MainThreadGuard.checkMainThread(observer)) return
        val listener = object : MainThreadDisposable(), View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                // After disposal, returning false tells the view the long press was not handled.
                if (isDisposed) return false
                observer.onNext(Unit)
                // Returning true consumes the press, so the view does not also perform a click for
                // it.
                return true
            }

            // MainThreadDisposable runs onDispose on the main thread, so the view is touched only
            // there.
            override fun onDispose() = view.setOnLongClickListener(null)
        }
        // onSubscribe comes before the listener is set, so the observer can dispose before any
        // event arrives.
        observer.onSubscribe(listener)
        view.setOnLongClickListener(listener)
    }

    companion object {
        @JvmStatic
        fun create(view: View) = LongPressObservable(view)
    }
}

/** The clicks of a view (a page, a card). */
class PageClickObservable private constructor(private val view: View) : Observable<Unit>() {
    override fun subscribeActual(observer: Observer<in Unit>) {
        if (!MainThreadGuard.checkMainThread(observer)) return
        val listener = object : MainThreadDisposable(), View.OnClickListener {
            override fun onClick(v: View) {
                if (!isDisposed) observer.onNext(Unit)
            }

            override fun onDispose() = view.setOnClickListener(null)
        }
        observer.onSubscribe(listener)
        view.setOnClickListener(listener)
    }

    companion object {
        @JvmStatic
        fun create(view: View) = PageClickObservable(view)
    }
}

/** The scroll changes of a view. */
class ScrollEventObservable private constructor(private val view: View) : Observable<ScrollEvent>() {
    override fun subscribeActual(observer: Observer<in ScrollEvent>) {
        if (!MainThreadGuard.checkMainThread(observer)) return
        val listener = object : MainThreadDisposable(), View.OnScrollChangeListener {
            override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // Each callback becomes one ScrollEvent carrying the new and previous offsets.
                if (!isDisposed) observer.onNext(ScrollEvent(v, scrollX, scrollY, oldScrollX, oldScrollY))
            }

            override fun onDispose() = view.setOnScrollChangeListener(null)
        }
        observer.onSubscribe(listener)
        view.setOnScrollChangeListener(listener)
    }

    companion object {
        @JvmStatic
        fun create(view: View) = ScrollEventObservable(view)
    }
}

/** Whether a view is attached to a window: the state at subscription, then each change. */
class AttachedStateObservable private constructor(private val view: View) : DeferredSingle<Boolean>() {
    /**
     * Reads the attached state at the moment of the call.
     */
    override fun computeValue(): Boolean = view.isAttachedToWindow

    override fun prepareObserver(observer: Observer<in Boolean>) {
        if (!MainThreadGuard.checkMainThread(observer)) return
        val listener = object : MainThreadDisposable(), View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (!isDisposed) observer.onNext(true)
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (!isDisposed) observer.onNext(false)
            }

            // Attach listeners are kept in a list on the view, so removing this one leaves other
            // subscribers' listeners in place.
            override fun onDispose() = view.removeOnAttachStateChangeListener(this)
        }
        observer.onSubscribe(listener)
        view.addOnAttachStateChangeListener(listener)
    }

    companion object {
        @JvmStatic
        fun create(view: View) = AttachedStateObservable(view)
    }
}
