/*
 * Decides whether the FTV Home tab is shown. An internal-build override preference is checked
 * first; otherwise the device udid is bucketed into one of three enum groups. If neither yields a
 * group, the tab is shown. The result is recomputed on every read of shouldShowFtvHomeTab, and
 * each successful bucket assignment reports the group id as a client experiment. Bucketing happens
 * only after other code sets isEligibleForExperiment to true.
 */
package app.experiments2

import app.experiments.ExperimentBuckets
import app.experiments.Experiments
import utils.ViewUtils
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import java.util.Locale

object FtvHomeExperiment {

    /**
     * Keys are group ids as strings: "1" selects CONTROL_1 (tab shown), "3" selects TOPIC_LIST_3
     * (tab hidden) and "0" means no override.
     */
    private val overrideLabels get() = linkedMapOf(
            "$OVERRIDE_DISABLED" to "(No override)",
            "$OVERRIDE_FTV" to "Show FTV Home as tab",
            "$OVERRIDE_NOTIFICATIONS" to "Show Notifications as tab"
    )

    // Bucket bounds are out of 100, picked by the udid
    private enum class FtvHomeGroup(val lowerBound: Int, val upperBound: Int, val groupId: Int, val showFtvHomeTab: Boolean) {
        CONTROL_1(1, 30, 1, true),
        CONTROL_2(31, 60, 2, true),
        TOPIC_LIST_3(61, 90, 3, false)
    }

    val shouldShowFtvHomeTab: Boolean
        get() {
            return (overrideGroup() ?: assignGroup())?.showFtvHomeTab ?: true
        }

    val overrideLabelMap: LinkedHashMap<String, String>
        get() = overrideLabels

    // Only internal builds honour the override preference
    private fun overrideGroup(): FtvHomeGroup? {
        if (FlipboardManager.instance.isInternalBuildInstalled) {
            val overridePref = ViewUtils.getPreferenceString(PreferenceStore.main(), FTV_HOME_REPLACE_EXPERIMENT_OVERRIDE)
            // The stored value must be numeric, since toInt throws otherwise. An id that matches
            // no groupId, such as 5, falls through to null.
            val groupId = (overridePref ?: "$OVERRIDE_DISABLED").toInt()
            if (groupId != OVERRIDE_DISABLED) {
                for (group in FtvHomeGroup.values()) {
                    if (group.groupId == groupId) {
                        return group
                    }
                }
            }
        }
        return null
    }

    private fun assignGroup(): FtvHomeGroup? {
        // Trace mode, tablets, locales whose language differs from Locale.US's, and devices not
        // flagged eligible are never bucketed, so the getter falls back to showing the tab.
        if (FlipboardManager.traceEnabled
                || FlipboardManager.instance.isTablet
                || Locale.getDefault().language != Locale.US.language
                || !isEligibleForExperiment) {
            return null
        }
        val udid: String = FlipboardManager.instance.udid ?: return null
        for (group in FtvHomeGroup.values()) {
            // A udid that lands in no group's range, such as a bucket above 90, returns null and
            // keeps the default of showing the tab.
            if (ExperimentBuckets.inRange(EXPERIMENT_KEY, udid, 100, group.lowerBound, group.upperBound)) {
                Experiments.setClientExperiment(EXPERIMENT_KEY.toString(), group.groupId.toString())
                return group
            }
        }
        return null
    }

    var isEligibleForExperiment: Boolean
        get() {
            return PreferenceStore.main().getBoolean(ELIGIBLE_FOR_FTV_HOME_REPLACE_EXPERIMENT_PREF, false)
        }
        set(eligibleForExperiment) {
            PreferenceStore.main().edit().putBoolean(ELIGIBLE_FOR_FTV_HOME_REPLACE_EXPERIMENT_PREF, eligibleForExperiment).apply()
        }

    const val EXPERIMENT_KEY = 689
    private const val ELIGIBLE_FOR_FTV_HOME_REPLACE_EXPERIMENT_PREF = "pref_key_eligible_for_ftv_home_replace_experiment"
    private const val FTV_HOME_REPLACE_EXPERIMENT_OVERRIDE = "pref_key_ftv_home_replace_experiment_override"
    const val OVERRIDE_DISABLED = 0
    const val OVERRIDE_FTV = 1
    const val OVERRIDE_NOTIFICATIONS = 3
}
