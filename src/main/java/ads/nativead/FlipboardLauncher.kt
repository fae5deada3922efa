/*
 * Sends the user toward Flipboard: into the installed Flipboard app, to its Play Store listing, or
 * to an in-app section page or share menu. Each public entry point picks the route from login
 * state and whether the "flipboard.app" package is installed, then starts the activity. The app
 * and Play Store routes also submit an open_flipboard usage event naming the target and nav
 * source. buildPlayStoreIntent is the shared not-installed fallback.
 */
package ads.nativead

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import utils.isPackageInstalled

/** Builds the Play Store deep-link with campaign attribution and dispatches the
 *  launches into the Flipboard app (open app / Flipboard section / share item). */
object FlipboardLauncher {

    /**
     * For campaign "c" the referrer is
     * "utm_source=briefing&utm_medium=briefing_plus&utm_campaign=c", which appendQueryParameter
     * percent-encodes as one value so its & and = don't split the outer URI.
     */
    private fun buildPlayStoreIntent(campaign: String): Intent {
        return Intent(Intent.ACTION_VIEW).run {
            data = Uri.parse("https://play.google.com/store/apps/details").buildUpon().apply {
                appendQueryParameter("id", "flipboard.app")
                appendQueryParameter("referrer", mapOf(
                        "utm_source" to "briefing",
                        "utm_medium" to "briefing_plus",
                        "utm_campaign" to campaign
                ).map { "${it.key}=${it.value}" }.joinToString("&"))
            }.build()
            // Restricting resolution to the Play Store app opens the details page there rather
            // than in a browser.
            `package` = "com.android.vending"
            // NEW_TASK lets this start from a non-Activity context; CLEAR_TASK clears the task the
            // target lands in before it starts.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            this
        }
    }

    @JvmStatic
    fun openBriefing(context: Context, navFrom: String, campaign: String) {
        val intent: Intent
        val usageId: UsageEvent.TargetId
        // Signed-out users get this app's launch screen; signed-in users get Flipboard when
        // installed, else the Play Store, and the chosen target is logged after the start.
        if (!FlipboardManager.instance.user.isLoggedIn) {
            intent = LaunchActivity.newIntent(context, navFrom)
            usageId = UsageEvent.TargetId.briefing
        } else if (context.packageManager.isPackageInstalled("flipboard.app")) {
            intent = Intent().apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                // Explicit component in the other package targets its launcher alias, so no
                // deep-link URI is needed.
                setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
            }
            usageId = UsageEvent.TargetId.flipboard
        } else {
            intent = buildPlayStoreIntent(campaign)
            usageId = UsageEvent.TargetId.play_store
        }
        context.startActivity(intent)

        UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.target_id, usageId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    @JvmStatic
    fun openFlipboardSection(
        activity: Activity,
        sectionLink: ValidSectionLink,
        // for a logged-in user without Flipboard installed, true shows the section page,
        // otherwise goes to the Play Store
        openSectionPage: Boolean,
        navFrom: String, itemWhy: String? = null,
        itemWhyDescription: String? = null,
        ad: Ad? = null,
        section: Section? = null,
        campaign: String = "briefing_plus_unknown"
    ) {
        val openFlipboard = {
            if (FlipboardManager.instance.user.isLoggedIn) {
                if (activity.packageManager.isPackageInstalled("flipboard.app")) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        data = Uri.parse("flipboard://showSection/${sectionLink.remoteId}")
                        `package` = "flipboard.app"
                    })
                    UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general).apply {
                        set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.flipboard)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                        submit()
                    }
                } else {
                    if (openSectionPage) {
                        openSectionPage(
                            sectionLink, ad, section, activity, navFrom, itemWhy,
                            itemWhyDescription
                        )
                    } else {
                        activity.startActivity(buildPlayStoreIntent(campaign))
                        UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general).apply {
                            set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.play_store)
                            set(UsageEvent.CommonEventData.nav_from, navFrom)
                            submit()
                        }
                    }
                }
            } else {
                openSectionPage(
                    sectionLink, ad, section, activity, navFrom, itemWhy,
                    itemWhyDescription
                )
            }
        }

        openFlipboard()
    }

    private fun openSectionPage(
        sectionLink: ValidSectionLink,
        ad: Ad?,
        section: Section?,
        activity: Activity,
        navFrom: String,
        itemWhy: String?,
        itemWhyDescription: String?
    ) {
        // The launcher comes from the link plus optional ad and section context, and the configure
        // hook tags the outgoing intent with extra_launched_from_samsung.
        SectionLauncher.fromValidLink(sectionLink, ad, section).startSection(
            activity,
            navFrom,
            // A section intent has no extra for itemWhy or itemWhyDescription.
            configure = { it.putExtra("extra_launched_from_samsung", true) }
        )
        // Swaps the default transition for the app's enter and hold animations right after the
        // start.
        activity.overridePendingTransition(R.anim.anim_1ms, R.anim.hold)
    }

    fun shareItem(
        activity: FlipboardActivity,
        item: FeedItem,
        view1: View?,
        view2: View?,
        navFrom: String,
        campaign: String
    ) {
        // Signed-in users share the item's source URL as plain text to Flipboard's share alias, or
        // go to the Play Store when Flipboard is absent, and that target is logged; signed-out
        // users get this app's share menu anchored on view1 and view2, with no usage event here.
        val shareInFlipboard = {
            if (FlipboardManager.instance.user.isLoggedIn) {
                val intent: Intent
                val usageId: UsageEvent.TargetId
                if (activity.packageManager.isPackageInstalled("flipboard.app")) {
                    intent = Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                        type = "text/plain"
                        setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                    }
                    usageId = UsageEvent.TargetId.flipboard
                } else {
                    intent = buildPlayStoreIntent(campaign)
                    usageId = UsageEvent.TargetId.play_store
                }
                activity.startActivity(intent)

                UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.target_id, usageId)
                    set(UsageEvent.CommonEventData.nav_from, navFrom)
                    submit()
                }
            } else {
                ShareHelper.openShareMenu(
                    activity, view1, null, item, navFrom, null,
                    view2
                )
            }
        }

        shareInFlipboard()
    }
}
