/*
 * Static helpers that wrap a View in reactive sources, each delegating to its own factory: long
 * presses, scroll events and page clicks come back as Observables, and attached state as a
 * DeferredSingle of Boolean.
 */
package app.viewbind;

import kotlin.Unit;

import android.view.View;

import app.reactive.DeferredSingle;

import io.reactivex.Observable;

public final class ViewBinders {

    public static final Observable<Unit> longPresses(View $this$_get_longPresses_) {
        return LongPressObservable.create($this$_get_longPresses_);
    }

    public static final Observable<ScrollEvent> scrollEvents(View $this$_get_scrollEvents_) {
        return ScrollEventObservable.create($this$_get_scrollEvents_);
    }

    public static final DeferredSingle<Boolean> attachedState(View $this$_get_attachedState_) {
        return AttachedStateObservable.create($this$_get_attachedState_);
    }

    public static final Observable<Unit> pageClicks(View $this$_get_pageClicks_) {
        return PageClickObservable.create($this$_get_pageClicks_);
    }

}
