package flipboard.util

import ads.nativead.ExternalLinks
import ads.nativead.VideoIntents
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import flipboard.activities.AccountLoginActivity
import flipboard.activities.DetailActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.NotificationsActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.SectionLauncher
import flipboard.home.TabletTocActivity
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens the app's places from links, notifications and menus: the home screen and its pages,
 * items and sections, web pages, and the account screens.
 */
object LinkOpener {

    private val log = Logger.create("linkopener")

    private val isPhone: Boolean
        get() = !FlipboardManager.instance.isTablet

    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            log.warn("nothing can open %s", intent)
        }
    }

    // ----- Home and its pages

    /** The home screen (home carousel on phones, the table of contents on tablets). */
    @JvmStatic
    @JvmOverloads
    fun buildHomeIntent(context: Context, navFrom: String = "app_link"): Intent =
        LaunchActivity.createHomeIntent(context, navFrom)

    @JvmStatic
    fun openHome(context: Context, navFrom: String?) {
        start(context, buildHomeIntent(context, navFrom ?: "app_link"))
    }

    /** Opens the home screen for a link that names no particular page. */
    @JvmStatic
    fun openLink(context: Context, navFrom: String?) = openHome(context, navFrom)

    /** The table of contents: its tiles page on tablets, the home carousel on phones. */
    @JvmStatic
    fun openPage(activity: Activity, navFrom: String?) {
        val intent = if (isPhone) {
            HomeCarouselActivity.createIntent(activity, navFrom ?: "app_link", null)
        } else {
            TabletTocActivity.createIntent(activity, TabletTocActivity.Action.OPEN_TILES_PAGE)
        }
        start(activity, intent)
    }

    @JvmStatic
    fun showContentGuide(activity: Activity, navFrom: String?) {
        val intent = if (isPhone) {
            HomeCarouselActivity.createIntent(activity, navFrom ?: "app_link", HomeCarouselActivity.NavTarget.ContentGuideTarget())
        } else {
            TabletTocActivity.createIntent(activity, TabletTocActivity.Action.OPEN_EXPLORE)
        }
        start(activity, intent)
    }

    /** The notifications list, on its own screen (the home tab may show something else). */
    @JvmStatic
    fun openNotifications(context: Context, navFrom: String) {
        log.debug("open notifications from %s", navFrom)
        start(context, NotificationsActivity.createIntent(context))
    }

    @JvmStatic
    fun openNotificationSettings(activity: Activity, userId: String?, navFrom: String) {
        log.debug("open notification settings of %s from %s", userId, navFrom)
        FLPreferenceActivity.launchTo(activity, FLPreferenceActivity.TargetScreen.PushNotifications)
    }

    /**
     * Brings the app to the front after a link was handled by the launching activity, which is
     * finished.
     */
    @JvmStatic
    fun openFromActivity(activity: Activity, navFrom: String?) {
        FlipboardManager.instance.navFrom = navFrom
        if (!activity.isFinishing) {
            activity.finish()
            activity.overridePendingTransition(0, 0)
        }
    }

    // ----- Sections and items

    /** A section screen opened at the item [itemId] (null for the top) of section [sectionId]. */
    @JvmStatic
    fun buildSectionIntent(context: Context, itemId: String?, sectionId: String, shouldFinishOtherSectionActivities: Boolean, navFrom: String): Intent =
        SectionActivity.newIntent(context, sectionId, navFrom, null, itemId, shouldFinishOtherSectionActivities, null)

    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) {
        SectionLauncher.fromSectionIdWithMap(magazine.remoteid, service = magazine.service ?: "flipboard", imageUrl = magazine.imageURL)
            .startSection(context, navFrom)
    }

    /** The list of items the user liked. */
    @JvmStatic
    fun openLikes(context: Context, userId: String, navFrom: String) {
        SectionLauncher.fromSectionIdWithMap("flipboard/list%2Flikes%2F$userId").startSection(context, navFrom)
    }

    @JvmStatic
    fun showLikes(context: Context, userId: String, navFrom: String) = openLikes(context, userId, navFrom)

    /**
     * The item screen for item [itemId] of section [sectionId]; with [openExternally], the item's
     * own link in whatever app handles it.
     */
    @JvmStatic
    fun createItemIntent(context: Context, itemId: String, sectionId: String, openExternally: Boolean, navFrom: String, filter: UsageEvent.Filter?): Intent {
        if (openExternally) {
            val url = FlipboardManager.instance.user.getSection(sectionId)?.findItemById(itemId)?.sourceURL
            if (url != null) return Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        val intent = DetailActivity.createIntent(context, itemId, sectionId, navFrom)
        filter?.let { intent.putExtra("flipboard_filter", it) }
        return intent
    }

    /** Items whose link is not a web page (an app link, a store page, mail) open in other apps. */
    @JvmStatic
    fun shouldOpenExternally(context: Context, item: FeedItem): Boolean {
        val scheme = item.sourceURL?.let { Uri.parse(it).scheme?.lowercase() } ?: return false
        return scheme != "http" && scheme != "https" && scheme != "flipboard"
    }

    @JvmStatic
    fun launchItem(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int) =
        launchItemWithOptions(activity, item, section, intent, requestCode, null)

    @JvmStatic
    fun launchItemWithOptions(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int, options: Bundle?) {
        log.debug("open item %s of %s", item.id, section.remoteId)
        try {
            activity.startActivityForResult(intent, requestCode, options)
        } catch (e: ActivityNotFoundException) {
            log.warn("nothing can open item %s", item.id)
        }
    }

    /**
     * Opens the item a notification refers to, from the notification's section. With [showReply]
     * the item opens for replying to [replyToName].
     */
    @JvmStatic
    fun openReferredItem(activity: Activity, section: Section?, item: FeedItem?, navFrom: String, showReply: Boolean, markRead: Boolean, replyToName: String?) {
        if (item == null || section == null) return
        if (section.findItemById(item.id) == null) {
            section.addItems(listOf(item))
        }
        if (markRead) {
            FlipboardManager.instance.markItemRead(section, item)
        }
        val intent = DetailActivity.createIntent(activity, item.id, section.remoteId, navFrom)
        if (showReply) {
            intent.putExtra("extra_show_reply", true)
            intent.putExtra("extra_reply_to_name", replyToName)
        }
        start(activity, intent)
    }

    @JvmStatic
    fun openReply(activity: Activity, section: Section?, item: FeedItem?, navFrom: String, showReply: Boolean, markRead: Boolean, replyToName: String?) =
        openReferredItem(activity, section, item, navFrom, showReply, markRead, replyToName)

    @JvmStatic
    fun openVideoItem(activity: Activity, video: FeedItem, navFrom: String) {
        VideoIntents.startVideo(activity, null, video.title, null, video, video.sourceURL, navFrom, true, false)
    }

    // ----- Web pages

    /** Shows a web page inside the app, under [title] (no title when null). */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String) {
        if (url.isNullOrBlank()) return
        val intent = GenericFragmentActivity.createIntent(context, title ?: "", GenericFragmentActivity.TYPE_WEB_PAGE, navFrom)
            .putExtra(GenericFragmentActivity.EXTRA_URL, url)
        start(context, intent)
    }

    @JvmStatic
    fun openLink(context: Context, title: String?, url: String?, navFrom: String) = openUrl(context, title, url, navFrom)

    /** A service account's page (from `flipboard://showaccount`). */
    @JvmStatic
    fun openAccount(context: Context, title: String?, url: String?, navFrom: String) = openUrl(context, title, url, navFrom)

    /** The help center. */
    @JvmStatic
    fun openSupport(activity: Activity, navFrom: String) = ExternalLinks.openHelp(activity, navFrom)

    /**
     * Opens a link the way a tap on it would (app links in the app, other pages in the browser).
     * Without a [url] the user is asked to type one.
     */
    @JvmStatic
    fun open(context: Context, url: String?, navFrom: String) {
        if (url != null) {
            val uri = Uri.parse(url)
            if (!FlipboardUrlHandler.handleUrl(context, uri, navFrom, null)) {
                start(context, Intent(Intent.ACTION_VIEW, uri))
            }
            return
        }
        val input = EditText(context).apply { hint = "https://" }
        AlertDialog.Builder(context)
            .setTitle(R.string.open_link_title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val typed = input.text.toString().trim()
                if (typed.isNotEmpty()) open(context, typed, navFrom)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ----- Account

    /** The first-launch start page, which shows the "link opened" message on top. */
    @JvmStatic
    fun createSmartLinkIntent(activity: Activity): Intent = LaunchIntent.create(activity)

    /**
     * Where a signed-out user is sent to get an account: the first-launch start page while
     * onboarding is pending (it explains that an account is needed), else the login screen.
     */
    @JvmStatic
    fun createLoginIntent(activity: Activity): Intent =
        if (FlipboardManager.instance.isFirstLaunch()) {
            LaunchIntent.create(activity)
        } else {
            AccountLoginActivity.createIntent(activity, false, false, "invite")
        }

    /** The sign-up screen, or home for a user who has an account already. */
    @JvmStatic
    fun showSignUp(context: Context, navFrom: String?) {
        if (SignInUtil.isSignedIn()) {
            openHome(context, navFrom)
        } else {
            start(context, AccountLoginActivity.createIntent(context, false, false, navFrom))
        }
    }

    @JvmStatic
    fun openFindFriends(activity: Activity, userId: String?, navFrom: String) = showFriendFinder(activity, userId, navFrom)

    @JvmStatic
    fun showFriendFinder(context: Context, userId: String?, navFrom: String) {
        val intent = GenericFragmentActivity.createIntent(context, context.getString(R.string.find_friends_title), GenericFragmentActivity.TYPE_FIND_FRIENDS, navFrom)
            .putExtra(GenericFragmentActivity.EXTRA_USER_ID, userId)
        start(context, intent)
    }

    /** Handles `flipboard://authorize?token=`: lets the user authorize a sign-in on another device. */
    @JvmStatic
    fun authorize(context: Context, uri: Uri, navFrom: String) {
        val intent = GenericFragmentActivity.createIntent(context, "", GenericFragmentActivity.TYPE_AUTHORIZE_TOKEN, navFrom)
            .putExtra(GenericFragmentActivity.EXTRA_TOKEN_URI, uri)
        start(context, intent)
    }
}
