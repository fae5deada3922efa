@file:JvmName("FlipboardExtensions")

package flipboard.extensions

import android.content.Context
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import utils.DimensionUtils

/** The width of the app's display in pixels. */
fun getDisplayWidth(): Int = DimensionUtils.screenWidth

/**
 * The width in pixels the context's window can use for content, which leaves out system bars
 * and, in split screen, the other app.
 */
fun getUsableWidth(context: Context): Int {
    val configuration = context.resources.configuration
    if (configuration.screenWidthDp > 0) {
        return (configuration.screenWidthDp * context.resources.displayMetrics.density).toInt()
    }
    return DimensionUtils.screenWidth
}

/** [px] pixels in density-independent pixels for the context's display. */
fun pxToDp(px: Int, context: Context): Int = DimensionUtils.pixelsToDp(px, context)

@JvmName("toDp")
fun Int.pxToDp(context: Context): Int = DimensionUtils.pixelsToDp(this, context)

fun <T> Observable<T>.onMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** Delivers the values on the IO scheduler, away from the main thread. */
fun <T> Observable<T>.onBackground(): Observable<T> = observeOn(Schedulers.io())
