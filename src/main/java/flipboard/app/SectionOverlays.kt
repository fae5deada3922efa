package flipboard.app

import ads.nativead.FirstLaunchHelper
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager

/**
 * Overlays shown over a section screen. A section reached from a link before onboarding has
 * finished gets the first-launch startup prompts (the invite or smart-link message, then the
 * device checks), the same ones the first-launch cover shows.
 */
object SectionOverlays {

    @JvmStatic
    fun show(activity: FlipboardActivity) {
        if (activity.isFinishing || !FlipboardManager.instance.isFirstLaunch()) return
        FirstLaunchHelper.showStartupDialogs(activity)
    }
}
