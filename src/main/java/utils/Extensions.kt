@file:JvmName("UtilsExtensions")

package utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.view.View
import extensions.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.OverlayCustomizations
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/** The value limited to [min]..[max]. */
fun Float.clip(min: Float, max: Float): Float = coerceIn(min, max)

/** True when the item has at least one overlay to draw over its image. */
fun hasOverlay(overlays: List<OverlayCustomizations>?): Boolean = !overlays.isNullOrEmpty()

/** True when the package is installed on the device. */
fun PackageManager.isPackageInstalled(packageName: String): Boolean =
    try {
        getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

/** The color of a color resource or theme attribute. */
fun Context.resolveColor(id: Int): Int = ViewUtils.resolveColor(this, id)

fun <T> Observable<T>.toMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** The activity behind this context when it wraps one, else the context itself. */
fun Context.unwrapContext(): Context {
    var context: Context = this
    while (context !is Activity && context is ContextWrapper) {
        context = context.baseContext ?: break
    }
    return if (context is Activity) context else this
}
