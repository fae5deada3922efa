package ads.nativead

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.detaches
import extensions.bindTo
import extensions.findActivity
import flipboard.activities.FlipboardActivity
import io.reactivex.Observable

/** Ties Rx streams to the life of a view or a screen, and finds the screen of a view. */
object BindingExtensions {
    /** Ends [source] when [view] is detached from its window. */
    @JvmStatic
    fun <T> bindTo(source: Observable<T>, view: View): Observable<T> = source.bindTo(view)

    /** Ends [source] when [activity] is destroyed. */
    @JvmStatic
    fun <T> bindToActivity(source: Observable<T>, activity: FlipboardActivity): Observable<T> = source.bindTo(activity)

    @JvmStatic
    fun findActivity(view: View): FlipboardActivity = view.findActivity()
}

/** Feeds this stream only while [recyclerView] is attached, so scroll tracking stops with the list. */
fun <T> Observable<T>.observeScrolls(recyclerView: RecyclerView): Observable<T> = takeUntil(recyclerView.detaches())
