package flipboard.util

import ads.nativead.HttpCache
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import flipboard.app.R
import flipboard.model.ConfigService
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import java.util.Locale

/** View and presentation helpers used across screens. */
object ViewUtil {

    private const val COLOR_ON_IMAGE = Color.WHITE
    private const val COLOR_DEFAULT = 0xFF777777.toInt()
    private const val COLOR_SELECTED = 0xFFE12828.toInt()

    /**
     * Shows [textResId] in a snackbar on [view] for [duration] (a Snackbar length); without a view,
     * a toast on [context].
     */
    @JvmStatic
    fun showSnackbar(view: View?, context: Context, textResId: Int, duration: Int) {
        if (view == null) {
            Toast.makeText(context, textResId, if (duration == Snackbar.LENGTH_SHORT) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
            return
        }
        Snackbar.make(view, textResId, duration).show()
    }

    /** A snackbar with an action button; [onAction] runs when it is tapped. */
    @JvmStatic
    fun showSnackbarWithAction(view: View?, context: Context, textResId: Int, actionResId: Int, onAction: (View) -> Unit) {
        if (view == null) {
            Toast.makeText(context, textResId, Toast.LENGTH_LONG).show()
            return
        }
        Snackbar.make(view, textResId, Snackbar.LENGTH_LONG).setAction(actionResId) { onAction(it) }.show()
    }

    @JvmStatic
    fun showMessage(view: View, context: Context, textResId: Int, duration: Int) =
        showMessage(view, context.getString(textResId), duration)

    @JvmStatic
    fun showMessage(view: View, message: CharSequence, duration: Int) {
        Snackbar.make(view, message, duration).show()
    }

    /** Shows or hides [view] (GONE when hidden), fading it when [animate] is set. */
    @JvmStatic
    fun setVisible(view: View?, visible: Boolean, animate: Boolean) {
        if (view == null) return
        val visibility = if (visible) View.VISIBLE else View.GONE
        if (view.visibility == visibility) return
        if (!animate) {
            view.visibility = visibility
            return
        }
        view.animate().cancel()
        if (visible) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(200L).start()
        } else {
            view.animate().alpha(0f).setDuration(200L).withEndAction {
                view.visibility = View.GONE
                view.alpha = 1f
            }.start()
        }
    }

    /**
     * Colors an icon button for where it sits: white over an image ([onImage]), the accent color
     * when [selected], else gray.
     */
    @JvmStatic
    fun styleButton(button: ImageView, onImage: Boolean, selected: Boolean) {
        val color = when {
            selected -> COLOR_SELECTED
            onImage -> COLOR_ON_IMAGE
            else -> COLOR_DEFAULT
        }
        button.setColorFilter(color)
    }

    /** Right to left for items written in an RTL language, else left to right. */
    @JvmStatic
    fun layoutDirectionOf(language: String?): Int {
        if (language.isNullOrEmpty()) return View.LAYOUT_DIRECTION_LTR
        return TextUtils.getLayoutDirectionFromLocale(Locale(language))
    }

    @JvmStatic
    fun getShareIcon(service: ConfigService?): Int = android.R.drawable.ic_menu_share

    @JvmStatic
    fun getReplyIcon(service: ConfigService?): Int = android.R.drawable.sym_action_chat

    /** Twitter favorites are stars; everything else is liked with a heart. */
    @JvmStatic
    fun getLikeIconRes(service: ConfigService?, liked: Boolean): Int =
        if (service?.id == "twitter") {
            if (liked) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
        } else {
            if (liked) R.drawable.ic_liked else R.drawable.ic_like
        }

    @JvmStatic
    fun trace(label: String) = Tracing.trace(label)

    /** Where a magazine was created from is not kept: no usage event reads it. */
    @JvmStatic
    fun setMagazineNavFrom(magazine: Magazine, navFrom: String?) {}

    /** A remote id in URL-encoded form, as usage events carry ids. */
    @JvmStatic
    fun encodeId(id: String?): String = if (id == null) "" else Uri.encode(id)

    /**
     * The readable part of a remote id for logs: "flipboard/magazine%2F123" gives "magazine/123".
     */
    @JvmStatic
    fun getLogId(id: String?): String {
        if (id == null) return ""
        val slash = id.indexOf('/')
        return Uri.decode(if (slash >= 0) id.substring(slash + 1) else id)
    }

    @JvmStatic
    fun openUrl(activity: Activity, url: String, navFrom: String?) {
        LinkOpener.open(activity, url, navFrom ?: "unknown")
    }

    /** Empties the image caches and the download cache. */
    @JvmStatic
    fun clearCache() {
        ImageManager.clearMemoryCache()
        FlipboardManager.instance.runInBackground {
            ImageManager.clearDiskCache()
            HttpCache.clearDiskCache()
        }
    }

    @JvmStatic
    fun formatFlipboardAndroidUserAgent(defaultUserAgent: String): String = flipboard.util.formatFlipboardAndroidUserAgent(defaultUserAgent)
}

/**
 * The User-Agent the app sends: the system's default one followed by the app's name, version and
 * build, for example "Mozilla/5.0 (Linux; Android 14; ...) Flipboard/4.2.86/5189".
 */
fun formatFlipboardAndroidUserAgent(defaultUserAgent: String): String {
    val manager = FlipboardManager.instance
    return "$defaultUserAgent Flipboard/${manager.versionName}/${manager.versionCode}"
}
