/*
 * Wraps a Section and starts the screen that shows it. Companion factories resolve or build the
 * Section from a drawer item, search result, TOC entry, feed link or section id. Most of them
 * register it with the user's sections, and some also stamp ad attribution through applyAd.
 * buildIntent sends known services without an account to the login screen and everything else to
 * SectionActivity. startSection builds and starts that intent, and openSection and
 * openSectionWithTarget are shorthands for it.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.SectionActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import tracking.ItemTracker

/**
 * The constructor is private, so instances come only from the companion factories.
 */
class SectionLauncher private constructor(private val section: Section) {
    fun buildIntent(context: Context, navFrom: String, targetId: String? = null, targetType: String? = null, tabsHidden: Boolean = false, filter: UsageEvent.Filter? = null, configure: ((Intent) -> Unit)? = null): Intent {
        val sectionId = section.remoteId
        val intent: Intent
        // A service section the user has no account for opens the login screen instead.
        if (FlipboardManager.instance.isKnownService(sectionId) && !FlipboardManager.instance.user.hasServiceAccount(sectionId)) {
            intent = Intent(context, ServiceLoginActivity::class.java)
            intent.putExtra("service", sectionId)
            intent.putExtra("extra_usage_login_opened_from", navFrom)
        } else {
            intent = SectionActivity.newIntent(context, sectionId, navFrom, targetId, targetType, tabsHidden, filter)
            // The extra is only set, to false, when the context is a FlipboardActivity not
            // launched by Flipboard; otherwise it is absent.
            if (context is FlipboardActivity && !context.launchedByFlipboard) {
                intent.putExtra("launched_by_flipboard_activity", false)
            }
            // configure runs only on the section branch, so callers' changes never reach the login
            // intent.
            configure?.invoke(intent)
        }
        return intent
    }

    fun startSection(context: Context, navFrom: String, targetId: String? = null, targetType: String? = null, tabsHidden: Boolean = false, filter: UsageEvent.Filter? = null, configure: ((Intent) -> Unit)? = null) {
        context.startActivity(buildIntent(context, navFrom, targetId, targetType, tabsHidden, filter, configure))
    }

    fun openSection(context: Context, navFrom: String) {
        startSection(context, navFrom)
    }

    fun openSectionWithTarget(context: Context, navFrom: String, targetId: String?, targetType: String?) {
        startSection(context, navFrom, targetId, targetType)
    }

    /**
     * Exposes the companion object itself as a property named factory.
     */
    companion object { val factory: Companion get() = this

        @JvmStatic
        fun fromDrawerItem(sectionItem: ContentDrawerListItemSection): SectionLauncher {
            val user = FlipboardManager.instance.user
            // An existing user section with this id is reused; otherwise one is built from the
            // drawer item and registered, so the next lookup finds the same instance.
            var section = user.findSection(sectionItem.remoteid.toString())
            if (section == null) {
                section = Section(sectionItem)
                user.addSection(section)
            }
            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromLinkOnly(sectionLink: FeedSectionLink): SectionLauncher {
            return fromLink(sectionLink)
        }

        @JvmStatic
        fun fromLink(sectionLink: FeedSectionLink, ad: Ad? = null, linkSection: Section? = null): SectionLauncher {
            // Throws a NullPointerException if the link cannot be turned into a valid section
            // link.
            val validLink = sectionLink.toValidSectionLink()!!
            return fromValidLink(validLink, ad, linkSection)
        }

        fun fromSearchResult(searchResultItem: SearchResultItem): SectionLauncher {
            val user = FlipboardManager.instance.user
            val remoteId = searchResultItem.remoteid.toString()
            var section = user.findSection(remoteId)
            if (section == null) {
                section = Section(searchResultItem)
                user.addSection(section)
            }
            return SectionLauncher(section)
        }

        fun fromToc(tocSection: TocSection): SectionLauncher {
            val user = FlipboardManager.instance.user
            var section = user.findSection(tocSection.remoteid)
            if (section == null) {
                section = Section(tocSection)
                user.addSection(section)
            }
            return SectionLauncher(section)
        }

        fun fromValidLink(sectionLink: ValidSectionLink, ad: Ad? = null, linkSection: Section? = null): SectionLauncher {
            // Unlike the other factories, this one does not call user.addSection itself.
            val section = Section.fromValidSectionLink(sectionLink)
            section.applyAd(ad, linkSection)
            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromSection(section: Section): SectionLauncher {
            val user = FlipboardManager.instance.user
            // The passed-in section is registered only if no section with its remote id exists. If
            // one does, that one stays registered, but the launcher still uses the instance passed
            // in.
            if (user.findSection(section.remoteId) == null) {
                user.addSection(section)
            }
            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromSectionIdOnly(sectionId: String): SectionLauncher {
            // All optional fields take their defaults, including service "flipboard".
            return fromSectionIdWithMap(sectionId)
        }

        @JvmStatic
        fun fromSectionIds(sectionId: String, sourceRemoteId: String?, sourceURL: String?, service: String?, imageUrl: String?): SectionLauncher {
            return fromSectionIdWithMap(sectionId, sourceRemoteId, sourceURL, service, imageUrl)
        }

        @JvmStatic
        fun fromSectionWithAd(sectionId: String, sourceRemoteId: String?, sourceURL: String?, service: String?, imageUrl: String?, ad: Ad?, linkSection: Section?): SectionLauncher {
            return fromSectionIdWithMap(sectionId, sourceRemoteId, sourceURL, service, imageUrl, ad, linkSection, null)
        }

        @JvmStatic
        fun fromSectionIdWithMap(sectionId: String, sourceRemoteId: String? = null, sourceURL: String? = null, service: String? = "flipboard", imageUrl: String? = null, ad: Ad? = null, linkSection: Section? = null, description: Map<String, Any>? = null): SectionLauncher {
            val user = FlipboardManager.instance.user
            val section = user.getOrCreateSection(sectionId, sourceRemoteId, sourceURL, service, imageUrl, false)
            section.applyAd(ad, linkSection)
            // setExtraParams is called even when description is null.
            section.setExtraParams(description)
            return SectionLauncher(section)
        }

        /**
         * Does nothing without an ad. With one, it sets the ad id, tracking value and metric
         * values, and sets the referring section id only when linkSection is given.
         */
        private fun Section.applyAd(ad: Ad?, linkSection: Section?) {
            ad?.let { flintAd ->
                setAdId(flintAd.ad_id)
                setAdTrackingValue(ItemTracker.adTrackingValue(flintAd))
                linkSection?.let { setReferringSectionId(it.remoteId) }
                setAdMetricValues(flintAd.metricValues)
            }
        }
    }
}
