/*
 * Opens a tapped feed item in the screen that suits its type. openItem first records the item in
 * view history, then hands eligible post items to PostItemOpener and sends everything else to
 * dispatchItemClick. dispatchItemClick unwraps native ads, tracking the click and possibly
 * deep-linking out, then picks a target: a section, an album, a status, the tablet item view, the
 * video player, the in-app browser, or the item activity. startItemActivity and
 * launchWithTransition build the item intent, add ad-pacing and promotion extras, make sure the
 * section contains the item, and start it with one fixed request code.
 */
@file:JvmName("SectionItemOpener")

package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import anim.ItemAnimations
import browser.BrowserLauncher
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.NativeAdItem
import flipboard.model.PostItem
import flipboard.model.RoundupItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.AdTracker
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.LinkOpener
import ads.nativead.VideoIntents
import navigation.openAlbum
import navigation.openStatus
import tracking.ItemTracker

/**
 * Delegates with no filter, so the usage filter is always null on this path.
 */
fun openItemWithoutFilter(item: ValidItem<FeedItem>, section: Section, pagesSinceLastAd: Int, positionInRoundupItemCarousel: Int?, activity: FlipboardActivity, launchedByFlipboardActivity: Boolean, view: View?, navFrom: String, itemPromoted: Boolean) {
    openItem(item, section, pagesSinceLastAd, positionInRoundupItemCarousel, activity, launchedByFlipboardActivity, view, navFrom, itemPromoted)
}

/**
 * Java callers get overloads that drop trailing defaulted arguments: filter first, then
 * itemPromoted, then positionInRoundupItemCarousel.
 */
@JvmOverloads
fun openItem(item: ValidItem<FeedItem>, section: Section, pagesSinceLastAd: Int, positionInRoundupItemCarousel: Int? = null, activity: FlipboardActivity, launchedByFlipboardActivity: Boolean, view: View?, navFrom: String, itemPromoted: Boolean = false, filter: UsageEvent.Filter? = null) {
    // History is written before any branching, so section covers and deep-linked ads are recorded
    // even though they open nothing in the app.
    app.viewhistory.ViewHistoryHelper.createAndInsertViewHistoryItem(item.legacyItem)
    // Flipmag posts are excluded and take the generic dispatch path even when PostItemOpener is
    // enabled.
    if (item is PostItem && !item.legacyItem.isFlipmagItem && PostItemOpener.isEnabled()) {
        PostItemOpener.openPostItem(item, section, pagesSinceLastAd, activity, launchedByFlipboardActivity, view, navFrom, filter)
    } else {
        dispatchItemClick(item, section, pagesSinceLastAd, positionInRoundupItemCarousel, activity, launchedByFlipboardActivity, view, navFrom, itemPromoted, filter)
    }
}

private fun dispatchItemClick(item: ValidItem<FeedItem>, section: Section, pagesSinceLastAd: Int, positionInRoundupItemCarousel: Int?, activity: FlipboardActivity, launchedByFlipboardActivity: Boolean, view: View?, navFrom: String, itemPromoted: Boolean, filter: UsageEvent.Filter?) {
    // Type checks use the item wrapped by a native ad; ids and legacy items are read from the item as passed in.
    var itemToOpen: ValidItem<*> = item
    var ad: Ad? = null
    // A native ad whose flintAd is not an Ad is not unwrapped, so the NativeAdItem itself is
    // matched against the branches below.
    if (item is NativeAdItem && item.flintAd is Ad) {
        AdTracker.trackAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd as Ad, false)
        // Deep-link ads open their sourceUrl through an ACTION_VIEW intent and skip all further
        // handling; the click has already been tracked above.
        if ((item.flintAd as Ad).deeplink_clicks) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceUrl)))
            return
        }
        // The ad is kept so that section links and image expand tracking below can attribute to
        // it.
        ad = item.flintAd as Ad
        itemToOpen = item.item
    }
    if (itemToOpen is SectionCoverItem) {
        return
    }
    if (itemToOpen is SectionLinkItem) {
        // A navFrom of "layout" is reported as "section_item", and any other value passes through.
        // The current section is given as the referrer for the ad attribution.
        SectionLauncher.fromValidLink(itemToOpen.sectionLink, ad, section).startSection(activity, if (navFrom == "layout") "section_item" else navFrom, section.remoteId, itemToOpen.id, false, filter)
    } else if (itemToOpen is AlbumItem) {
        openAlbum(item.legacyItem, activity, "item-album")
    } else if (itemToOpen is StatusItem) {
        openStatus(item.legacyItem, section, activity, "layout_item", false, filter)
    } else if (FlipboardManager.instance.isTablet && itemToOpen !is VideoItem) {
        val intent = LinkOpener.createItemIntent(activity, item.id, section.remoteId, false, navFrom, filter)
        launchWithTransition(intent, item, ad, section, pagesSinceLastAd, positionInRoundupItemCarousel, activity, view, itemPromoted)
    } else if (itemToOpen is VideoItem) {
        // targetId is set to the more-stories link's remote id only when that id exists and the
        // section's meta has videoIcon false; otherwise it stays null.
        var targetId: String? = null
        val sectionId = section.remoteId
        val link = item.moreStoriesSectionLink
        if (link != null) {
            val remoteId = link.remoteId
            if (remoteId != null && !section.meta.videoIcon) {
                targetId = remoteId
            }
        }
        VideoIntents.startVideo(activity, sectionId, targetId, item.legacyItem.idString, item.legacyItem, item.legacyItem.videoUrl, navFrom, true, false, filter = filter)
    } else {
        if (itemToOpen is RoundupItem) {
            // The roundup is tracked as opened before it launches, and this is the only branch
            // that tracks an open here.
            ItemTracker.trackItemOpened(section, item.legacyItem, 0)
        }
        // The browser is used when openLayoutLinksInButton is on and either the wifi-only flag is
        // off or wifi is connected. For example, with both flags on and no wifi, the item activity
        // at the else branch is used instead.
        if (AppConfig.current().openLayoutLinksInButton && (!AppConfig.current().openLayoutLinksInButtonOnWifiOnly || FlipboardManager.instance.networkManager.isWifiConnected())) {
            val sourceURL = item.legacyItem.sourceURL
            val legacyItem = item.legacyItem
            // An item counts as grouped if either the wrapper says so or the legacy item has a
            // parent group.
            val fromGroup = item.isInGroup || item.legacyItem.parentGroup != null
            BrowserLauncher.openLayoutLink(sourceURL, activity, section, legacyItem, navFrom, true, fromGroup, section.title, section.contentType, itemPromoted, filter) {
                // If BrowserLauncher runs this block, the item activity starts with a null filter,
                // because the filter was already passed to openLayoutLink.
                startItemActivity(activity, section, item, ad, pagesSinceLastAd, positionInRoundupItemCarousel, launchedByFlipboardActivity, view, navFrom, itemPromoted, null)
            }
        } else {
            startItemActivity(activity, section, item, ad, pagesSinceLastAd, positionInRoundupItemCarousel, launchedByFlipboardActivity, view, navFrom, itemPromoted, filter)
        }
    }
}

/**
 * External opening is decided per item by LinkOpener.shouldOpenExternally, unlike the tablet path,
 * which always passes false.
 */
private fun startItemActivity(activity: FlipboardActivity, section: Section, item: ValidItem<FeedItem>, ad: Ad?, pagesSinceLastAd: Int, positionInRoundupItemCarousel: Int?, launchedByFlipboardActivity: Boolean, view: View?, navFrom: String, itemPromoted: Boolean, filter: UsageEvent.Filter?) {
    val intent = LinkOpener.createItemIntent(activity, item.id, section.remoteId, LinkOpener.shouldOpenExternally(activity, item.legacyItem), navFrom, filter)
    if (launchedByFlipboardActivity) {
        // This forwards the current activity's own launchedByFlipboard value, not a constant.
        intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
        intent.putExtra("opened_from_seneca", true)
    }
    launchWithTransition(intent, item, ad, section, pagesSinceLastAd, positionInRoundupItemCarousel, activity, view, itemPromoted)
}

/**
 * Shared final step for the tablet branch and startItemActivity. It adds extras, makes sure the
 * item exists in the section, and then launches with an animation that depends on device and item
 * type.
 */
private fun launchWithTransition(intent: Intent, item: ValidItem<FeedItem>, ad: Ad?, section: Section, pagesSinceLastAd: Int, positionInRoundupItemCarousel: Int?, activity: FlipboardActivity, view: View?, itemPromoted: Boolean) {
    intent.putExtra("pages_since_last_ad", pagesSinceLastAd)
    intent.putExtra("extra_item_promoted", itemPromoted)
    // The carousel position extra is only present when a position was given, so the receiver must
    // treat its absence as "not in a carousel".
    positionInRoundupItemCarousel?.let { intent.putExtra("position_in_round_up_item_carousel", it) }
    // The legacy item is appended when the section cannot find the id, so a later lookup by
    // item.id in this section succeeds.
    if (section.findItemById(item.id) == null) {
        section.addItems(listOf(item.legacyItem))
    }
    if (FlipboardManager.instance.isTablet && view != null) {
        // The scale-up starts from the tapped view's full bounds, from (0, 0) to its width and
        // height.
        val bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
        LinkOpener.launchItemWithOptions(activity, item.legacyItem, section, intent, 0x4e42, bundle)
    } else {
        LinkOpener.launchItem(activity, item.legacyItem, section, intent, 0x4e42)
        // Image items get the expand animation and tap-to-expand ad tracking only on the
        // non-tablet path. overridePendingTransition has to follow the launch immediately to take
        // effect.
        if (item is ImageItem) {
            activity.overridePendingTransition(ItemAnimations.expandEnter, 0)
            item.adMetricValues?.tapToExpand?.let { AdTracker.trackAdUrl(it, ad, true, false) }
        }
    }
}
