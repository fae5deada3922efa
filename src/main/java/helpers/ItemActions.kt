package helpers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import extensions.bindTo
import extensions.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.LinkOpener
import rx.ObserverAdapter

/** The actions of an item's menu: share, like, comment, social card and view on web. */
object ItemActions {

    /** Shares the item's title and link through the app the user picks. */
    @JvmStatic
    fun shareItem(activity: FlipboardActivity, section: Section?, item: FeedItem, navFrom: String) {
        val text = listOfNotNull(item.title?.takeIf { it.isNotBlank() }, item.sourceURL).joinToString("\n")
        share(activity, item.title, text, section, item, navFrom, "item")
    }

    /** Shares only the item's link. Does nothing for an item without a link. */
    @JvmStatic
    fun shareLink(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String) {
        val url = item.sourceURL?.takeIf { it.isNotBlank() } ?: return
        share(activity, item.title, url, section, item, navFrom, "link")
    }

    /**
     * Likes [likeItem], or takes the like back when it is liked already. The item shows the new
     * state at once and goes back if the server refuses. [view] is the control that was tapped; it
     * stays disabled until the server answers.
     */
    @JvmStatic
    fun toggleLike(activity: FlipboardActivity, section: Section, rootItem: FeedItem, likeItem: FeedItem, navFrom: String, view: View?) {
        val socialId = likeItem.feedItemSocialId ?: likeItem.id
        view?.isEnabled = false
        FlipboardManager.instance.flapClient.likeItem(rootItem, likeItem, section, socialId, !likeItem.isLiked, navFrom, false, null)
            .observeOnMain()
            .doOnError { activity.toaster.showError(activity.getString(R.string.helpers_like_failed)) }
            .doFinally { view?.isEnabled = true }
            .bindTo(activity)
            .subscribe(ObserverAdapter())
    }

    /** Opens the item's detail screen at its comments; [showKeyboard] starts writing a reply. */
    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, showKeyboard: Boolean) {
        LinkOpener.openReferredItem(activity, section, item, navFrom, showKeyboard, false, null)
    }

    /**
     * Shares the item as a card: its [title] (else the item's title) over the item's text and
     * link. [type] says where the card was made, for usage.
     */
    @JvmStatic
    fun createSocialCard(activity: FlipboardActivity, usageOrigin: String, section: Section?, item: FeedItem, type: String, title: String?) {
        val heading = title?.takeIf { it.isNotBlank() } ?: item.title
        val text = listOfNotNull(heading, item.strippedExcerptText, item.sourceURL).filter { it.isNotBlank() }.joinToString("\n\n")
        share(activity, heading, text, section, item, usageOrigin, "social_card_$type")
    }

    /** Shares the web page at [url] as a card. Does nothing without a url. */
    @JvmStatic
    fun createSocialCardFromUrl(activity: FlipboardActivity, url: String?, section: Section?, navFrom: String) {
        if (url.isNullOrBlank()) {
            return
        }
        val item = FeedItem().apply { sourceURL = url }
        share(activity, null, url, section, item, navFrom, "social_card_web")
    }

    /** Opens the item's web page in the browser. */
    @JvmStatic
    fun viewOnWeb(activity: FlipboardActivity, item: FeedItem) {
        val url = item.sourceURL?.takeIf { it.isNotBlank() } ?: return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            activity.toaster.showError(activity.getString(R.string.helpers_no_app_for_link))
        }
    }

    private fun share(activity: FlipboardActivity, subject: String?, text: String, section: Section?, item: FeedItem, navFrom: String, type: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            this.type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            if (!subject.isNullOrBlank()) {
                putExtra(Intent.EXTRA_SUBJECT, subject)
            }
        }
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.helpers_share_title)))
        UsageEvent.create("share", UsageEvent.EventCategory.item.name, null)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.section_id, section?.remoteId)
            .set(UsageEvent.CommonEventData.url, item.sourceURL)
            .submit()
    }
}
