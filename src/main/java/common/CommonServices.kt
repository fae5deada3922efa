package common

import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.app.R
import flipboard.gui.section.SectionTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher

/** Gives the analytics and crash services the ids of this install and user. */
object AnalyticsIds {

    @JvmStatic
    fun setDeviceId(udid: String) {
        FirebaseCrashlytics.getInstance().setCustomKey("udid", udid)
        FirebaseAnalytics.getInstance(FlipboardManager.instance.appContext).setUserProperty("udid", udid)
    }

    @JvmStatic
    fun setUserId(uid: String) {
        FirebaseCrashlytics.getInstance().setUserId(uid)
        FirebaseAnalytics.getInstance(FlipboardManager.instance.appContext).setUserId(uid)
    }
}

/** The touch the user is making on a feed, as the feed last reported it. */
class TouchInfo(val isDown: Boolean, private val scrolling: Boolean, private val flinging: Boolean) {
    fun isScrolling(): Boolean = scrolling

    fun isFlinging(): Boolean = flinging
}

/** The page layouts sections are drawn with. */
object Layouts {
    val templates: List<SectionPageTemplate>
        get() = SectionTemplates.all()
}

/** Work done each time the app comes to the foreground: cover stories older than the refetch interval are fetched again. */
object ForegroundWork {

    @JvmStatic
    fun run() {
        val manager = FlipboardManager.instance
        val coverStories = manager.user.coverStories
        val updated = coverStories.lastUpdated() ?: 0L
        if (System.currentTimeMillis() - updated > manager.getBackgroundRefetchInterval()) {
            SectionFetcher.refreshSection(coverStories, true, false)
        }
    }
}

/** The launcher shortcuts: search and profile, offered once the first launch is done. */
object HomeShortcuts {

    @JvmStatic
    fun update() {
        val manager = FlipboardManager.instance
        val context = manager.appContext
        if (manager.isFirstLaunch()) {
            ShortcutManagerCompat.removeAllDynamicShortcuts(context)
            return
        }
        val shortcuts = listOf(
                shortcut("search", context.getString(R.string.shortcut_search), "flipboard://showsearch?from=shortcut"),
                shortcut("profile", context.getString(R.string.shortcut_profile), "flipboard://showprofile?from=shortcut"),
        )
        ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
    }

    private fun shortcut(id: String, label: String, uri: String): ShortcutInfoCompat {
        val context = FlipboardManager.instance.appContext
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(context.packageName)
        return ShortcutInfoCompat.Builder(context, id).setShortLabel(label).setIntent(intent).build()
    }
}

/** A local image to send to a URL the server reserved for it. */
class ImageToUpload(val filePath: String, val url: String?)
