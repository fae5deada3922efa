package rx

import androidx.lifecycle.LifecycleOwner
import extensions.bindTo
import io.reactivex.ObservableTransformer

object RxBindings {

    /** Ends a stream when [fragment] (or any lifecycle owner) is destroyed. */
    @JvmStatic
    fun <T> bindToFragment(fragment: LifecycleOwner): ObservableTransformer<T, T> =
        ObservableTransformer { upstream -> upstream.bindTo(fragment) }
}
