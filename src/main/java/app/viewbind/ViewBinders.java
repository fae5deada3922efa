package app.viewbind;

import al.z_2;

import android.view.View;

import app.reactive.DeferredSingle;

import zj.m_2;

/**
 * Static helpers that expose a view's long presses, scroll events, attach state and page clicks as
 * streams, each built by its matching factory class.
 */
public final class ViewBinders {

    public static final m_2<z_2> longPresses(View $this$_get_longPresses_) {
        return LongPressObservable.create($this$_get_longPresses_);
    }

    public static final m_2<ScrollEvent> scrollEvents(View $this$_get_scrollEvents_) {
        return ScrollEventObservable.create($this$_get_scrollEvents_);
    }

    public static final DeferredSingle<Boolean> attachedState(View $this$_get_attachedState_) {
        return AttachedStateObservable.create($this$_get_attachedState_);
    }

    public static final m_2<z_2> pageClicks(View $this$_get_pageClicks_) {
        return PageClickObservable.create($this$_get_pageClicks_);
    }

}
