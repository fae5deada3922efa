/*
 * Holds ad pacing numbers and two ad flags that Experiments sets from server client tests, and
 * returns them to callers. On internal builds each getter except isAdPacingActive first reads a
 * numeric override preference that can replace the stored value. On other builds the stored value
 * is returned unchanged. Nothing is persisted, so values last only until the next setter call.
 */
package app.experiments

import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import utils.ViewUtils

object AdPacing {
    /**
     * Null means no pacing, which is what Experiments sets for groups 1, 2, unknown groups and
     * isBoxer or tablet devices.
     */
    private var pacingA: Int? = null
    private var pacingB: Int? = null
    private var promptAddLocalFallback = false
    private var adPacingOverridden = false

    /**
     * Pacing values that you might set from [Experiments]
     */
    fun getPacingA(): Int? {
        val manager = FlipboardManager.instance
        if (manager.isInternalBuildInstalled) {
            // A missing preference counts as 0. For example, override 4 gives 1 here and 6 in
            // getPacingB, the same pair applyPacingExperiment sets for group 4. Values 0, 2 and
            // anything else fall through to the stored value.
            return when (ViewUtils.getPreferenceString(
                PreferenceStore.main(),
                Experiments.KEY_PREF_AD_PACING_OVERRIDE
            )?.toInt() ?: 0) {
                1 -> null
                3 -> 1
                4 -> 1
                5 -> 2
                else -> pacingA
            }
        } else {
            return pacingA
        }
    }

    fun getPacingB(): Int? {
        val manager = FlipboardManager.instance
        if (manager.isInternalBuildInstalled) {
            return when (ViewUtils.getPreferenceString(
                PreferenceStore.main(),
                Experiments.KEY_PREF_AD_PACING_OVERRIDE
            )?.toInt() ?: 0) {
                // Override 1 forces no pacing even when an experiment group stored a value.
                1 -> null
                3 -> 4
                4 -> 6
                5 -> 5
                else -> pacingB
            }
        } else {
            return pacingB
        }
    }

    /**
     * Ad Partner experiments that might prompt migration from local to home
     */
    fun isPromptAddLocalToHome(): Boolean {
        val manager = FlipboardManager.instance
        return if (manager.isInternalBuildInstalled) {
            // Unlike the pacing getters, only 0 falls back to the stored flag. Value 3 forces true
            // and every other value forces false.
            when (ViewUtils.getPreferenceString(
                PreferenceStore.main(),
                Experiments.KEY_PREF_PROMPT_ADD_LOCAL_TO_HOME
            )?.toInt() ?: 0) {
                0 -> promptAddLocalFallback
                3 -> true
                else -> false
            }
        } else {
            promptAddLocalFallback
        }
    }

    fun isAdPacingActive(): Boolean {
        val manager = FlipboardManager.instance
        return if (manager.isInternalBuildInstalled) {
            // Internal builds always report pacing as active, whatever the override experiment
            // set.
            true
        } else {
            adPacingOverridden
        }
    }

    /**
     * Set experiments/preferences
     */
    fun setPacingA(value: Int?) {
        pacingA = value
    }

    fun setPacingB(value: Int?) {
        pacingB = value
    }

    fun setPromptAddLocalToHome(value: Boolean) {
        promptAddLocalFallback = value
    }

    fun setAdPacingOverridden(value: Boolean) {
        adPacingOverridden = value
    }
}
