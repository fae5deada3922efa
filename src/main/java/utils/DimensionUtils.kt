package utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import androidx.core.graphics.ColorUtils
import toolbox.AndroidUtil
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Screen sizes, unit conversions and small view helpers. Sizes come from the app's display
 * metrics ([AndroidUtil.displayMetrics]).
 */
object DimensionUtils {

    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = AndroidUtil.displayMetrics

    @JvmStatic
    val screenWidth: Int
        @JvmName("screenWidthPx") get() = displayMetrics.widthPixels

    @JvmStatic
    val screenHeight: Int
        @JvmName("screenHeightPx") get() = displayMetrics.heightPixels

    @JvmStatic
    fun screenWidth(): Int = screenWidth

    @JvmStatic
    fun getScreenWidth(): Int = screenWidth

    @JvmStatic
    fun getScreenHeight(): Int = screenHeight

    /** The width a full-bleed page gets: the whole width of the app's display. */
    @JvmStatic
    fun fullWidth(): Int = screenWidth

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).roundToInt()

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = dpToPx(context, dp)

    @JvmStatic
    fun dpToPixels(dp: Int, context: Context): Int = dpToPx(context, dp.toFloat())

    @JvmStatic
    fun pixelsToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun roundToPx(value: Float): Int = value.roundToInt()

    @JvmStatic
    fun ceilToPx(value: Float): Int = ceil(value).toInt()

    /** [value] in whole pixels, at most [max]. */
    @JvmStatic
    fun clampToMax(value: Float, max: Int): Int = min(value.roundToInt(), max)

    /** [value] rounded up to whole pixels, at most [max]. */
    @JvmStatic
    fun clampToMaxOrSize(value: Float, max: Int): Int = min(ceil(value).toInt(), max)

    /**
     * The scale that makes an image of [width] x [height] fit on the screen, at most 1 so the
     * image is never enlarged. 1 when a size is unknown.
     */
    @JvmStatic
    fun fitScale(width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) {
            return 1f
        }
        return minOf(1f, screenWidth.toFloat() / width, screenHeight.toFloat() / height)
    }

    /** The two colors mixed half and half. */
    @JvmStatic
    fun mixColors(first: Int, second: Int): Int = ColorUtils.blendARGB(first, second, 0.5f)

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity?) {
        if (activity == null) {
            return
        }
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Focuses [view] and shows the keyboard for it; [flags] are InputMethodManager.SHOW_ flags. */
    @JvmStatic
    fun showSoftKeyboard(activity: Activity, view: View, flags: Int) {
        view.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, flags)
    }

    /** The nearest ancestor of [view] of the given type, or null. */
    @JvmStatic
    fun <T> findAncestor(view: View, type: Class<T>): T? {
        var parent = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) {
                return type.cast(parent)
            }
            parent = parent.parent
        }
        return null
    }

    /** True when [view] is shown and at least part of it is inside the screen. */
    @JvmStatic
    fun isOnScreen(view: View): Boolean {
        if (!view.isShown) {
            return false
        }
        val visible = Rect()
        if (!view.getGlobalVisibleRect(visible)) {
            return false
        }
        return visible.intersect(0, 0, screenWidth, screenHeight)
    }

    /** Opens [uri] in another app; false when no app can take it. */
    @JvmStatic
    fun openUri(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun canResolve(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    /** Sets a paint up for text drawn on a canvas: smoothed edges and the display's density. */
    @JvmStatic
    fun setupPaint(context: Context, paint: Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
        paint.isLinearText = true
        paint.textLocale = context.resources.configuration.locales[0]
    }

    /** [text] with [prefix] in front, unless it already starts with it. */
    @JvmStatic
    fun prefixed(prefix: String, text: String?): String {
        val value = text.orEmpty()
        return if (value.startsWith(prefix)) value else prefix + value
    }

    /** How far a bottom sheet is raised when it first peeks up: 60% of the screen height. */
    @JvmStatic
    fun getPeekSheetTranslation(): Float = screenHeight * 0.6f

    /**
     * The platform's default user agent and whether it came from the WebView (false means the
     * system's http.agent property was used). The agent is null when neither is available.
     */
    @JvmStatic
    fun userAgent(context: Context): Pair<String?, Boolean> {
        val fromWebView = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: RuntimeException) {
            null
        }
        if (!fromWebView.isNullOrBlank()) {
            return Pair(fromWebView, true)
        }
        return Pair(System.getProperty("http.agent"), false)
    }
}
