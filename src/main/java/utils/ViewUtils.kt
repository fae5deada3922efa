package utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import flipboard.gui.FLTextIntf
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * View, color, text and stream helpers shared by the cards and screens.
 *
 * The color getters accept either a color resource or a theme attribute: an attribute is resolved
 * against the context's theme, a color resource is read directly.
 */
object ViewUtils {

    @JvmStatic
    fun resolveColor(context: Context, id: Int): Int {
        if (!isAttribute(context, id)) {
            return ContextCompat.getColor(context, id)
        }
        val value = TypedValue()
        if (!context.theme.resolveAttribute(id, value, true)) {
            throw IllegalArgumentException("Theme attribute 0x${Integer.toHexString(id)} is not set in the current theme")
        }
        return if (value.resourceId != 0 && value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
            ContextCompat.getColor(context, value.resourceId)
        } else {
            value.data
        }
    }

    @JvmStatic
    fun getBooleanFromAttr(context: Context, @AttrRes attr: Int, defaultValue: Boolean): Boolean {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) {
            return defaultValue
        }
        return if (value.type == TypedValue.TYPE_INT_BOOLEAN) value.data != 0 else defaultValue
    }

    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable {
        var resId = id
        if (isAttribute(context, id)) {
            val value = TypedValue()
            if (context.theme.resolveAttribute(id, value, true)) {
                resId = value.resourceId
            }
        }
        return AppCompatResources.getDrawable(context, resId)
            ?: throw IllegalArgumentException("No drawable for resource 0x${Integer.toHexString(id)}")
    }

    private fun isAttribute(context: Context, id: Int): Boolean =
        try {
            context.resources.getResourceTypeName(id) == "attr"
        } catch (e: android.content.res.Resources.NotFoundException) {
            false
        }

    /**
     * Shows [text] and makes the view visible, or hides the view (GONE) when the text is blank.
     * The view is a TextView or an [FLTextIntf].
     */
    @JvmStatic
    fun setTextOrGone(view: View, text: CharSequence?) {
        if (text.isNullOrBlank()) {
            applyText(view, null)
            view.visibility = View.GONE
        } else {
            applyText(view, text)
            view.visibility = View.VISIBLE
        }
    }

    /** Sets the text as is; a null text clears the view but keeps its visibility. */
    @JvmStatic
    fun setText(view: View, text: CharSequence?) = applyText(view, text ?: "")

    private fun applyText(view: View, text: CharSequence?) {
        when (view) {
            is TextView -> view.text = text
            is FLTextIntf -> view.setText(text)
            else -> throw IllegalArgumentException("${view.javaClass.name} cannot show text")
        }
    }

    @JvmStatic
    fun <T> observeOnMain(source: Observable<T>): Observable<T> = source.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T> subscribeOnIo(source: Observable<T>): Observable<T> = source.subscribeOn(Schedulers.io())

    /** Subscribes on the IO scheduler and delivers on the main thread. */
    @JvmStatic
    fun <T> applySchedulers(source: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(source))

    @JvmStatic
    fun <T> toObservable(source: ObservableSource<T>): Observable<T> = Observable.wrap(source)

    /** Keeps only the first value of [source]. */
    @JvmStatic
    fun <T> singleToObservable(source: ObservableSource<T>): Observable<T> = Observable.wrap(source).take(1)

    @JvmStatic
    fun getStringExtra(intent: Intent?, key: String): String? = intent?.getStringExtra(key)

    @JvmStatic
    fun getIntExtra(intent: Intent?, key: String, defaultValue: Int): Int = intent?.getIntExtra(key, defaultValue) ?: defaultValue

    @JvmStatic
    fun getBundleExtra(intent: Intent?, key: String): Bundle? = intent?.getBundleExtra(key)

    @JvmStatic
    fun getPreferenceString(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)

    @JvmStatic
    fun <T : CharSequence> nullIfBlank(text: T?): T? = if (text.isNullOrBlank()) null else text

    @JvmStatic
    fun <T : CharSequence> nullIfEmpty(text: T?): T? = if (text.isNullOrEmpty()) null else text

    @JvmStatic
    fun isNotNullOrEmpty(collection: Collection<*>?): Boolean = !collection.isNullOrEmpty()

    /** Trims [text] and returns null when nothing is left. */
    @JvmStatic
    fun normalize(text: String?): String? = text?.trim()?.takeIf { it.isNotEmpty() }

    /** Maps [value] from the range [min]..[max] to 0..1, clamped. */
    @JvmStatic
    fun normalize(value: Float, min: Float, max: Float): Float =
        if (max == min) 0f else clamp((value - min) / (max - min), 0f, 1f)

    /** The value [fraction] of the way from [from] to [to]. */
    @JvmStatic
    fun interpolate(fraction: Float, from: Float, to: Float): Float = from + (to - from) * fraction

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /** Collapses runs of whitespace to one space and trims; null when nothing is left. */
    @JvmStatic
    fun cleanText(text: String): String? = text.replace(WHITESPACE, " ").trim().takeIf { it.isNotEmpty() }

    /** A display name without surrounding whitespace or a leading "@"; null when empty. */
    @JvmStatic
    fun formatDisplayName(name: String): String? = cleanText(name)?.removePrefix("@")?.takeIf { it.isNotEmpty() }

    @JvmStatic
    fun hideKeyboard(context: Context, view: View?) {
        val target = view ?: (context as? Activity)?.currentFocus ?: return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(target.windowToken, 0)
    }

    @JvmStatic
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun isNightMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    private val WHITESPACE = Regex("\\s+")
}
