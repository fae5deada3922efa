/*
 * Decides whether NGL is enabled and drives the opt-in prompts that let a user switch it on. An
 * explicit toggle in the secondary preference store always wins. Without one, Samsung Fold devices
 * get NGL, and other devices use an internal-build override group or bucketing by udid across
 * experiments 447, 486 and 725. The opt-in and welcome prompts come either from local Franchisable
 * dialogs or from the user-comms API, depending on AppConfig. Accepting either prompt writes the
 * toggle through setNglToggle.
 */
package app.experiments2

import ads.nativead.UserCommsUtil
import ads.nativead.ValueListener
import android.app.Activity
import android.content.DialogInterface
import events.EditionChangedEvent
import app.experiments.AdPacing
import app.experiments.ExperimentBuckets
import app.experiments.Experiments
import app.resources.R
import utils.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.gui.Franchisable
import flipboard.io.FavoritesRepository
import flipboard.model.UserCommsItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.ItemType

object NglExperiment {
    private val overrideLabels get() = linkedMapOf(
            "$OVERRIDE_DISABLED" to "(No override)",
            "$OVERRIDE_CONTROL" to "Control (new users start with flipping)",
            "$OVERRIDE_NGL" to "New users start with NGL",
    )

    /**
     * Three states: null means the user never chose, which leaves the decision to the experiment
     * groups, while true or false is an explicit choice.
     */
    @JvmStatic
    fun getNglToggle(): Boolean? {
        return if (PreferenceStore.secondary().contains(PREF_KEY_NGL_TOGGLE)) {
            PreferenceStore.secondary().getBoolean(PREF_KEY_NGL_TOGGLE, false)
        } else {
            null
        }
    }

    private fun finishActivity(activity: SectionActivity) {
        activity.finish()
    }

    /**
     * Only non-Boxer phones flagged eligible whose udid falls in buckets 1 to 10 qualify. Unlike
     * the 725 path, this reports no client experiment.
     */
    private fun isInExperiment447(): Boolean {
        val eligible = !FlipboardManager.instance.isBoxer
                && !FlipboardManager.instance.isTablet
                && isEligibleForNglExperiment()
        val inRange = ExperimentBuckets.inRange(EXPERIMENT_KEY_447, FlipboardManager.instance.udid,
                100, 1, 10)
        return eligible && inRange
    }

    private fun assignGroup(): NglGroup? {
        if (FlipboardManager.traceEnabled || FlipboardManager.instance.isBoxer || FlipboardManager.instance.isTablet) {
            return null
        }
        // The older experiments are checked first and map straight to the NGL group. Experiment
        // 725 is used only when neither matches and the device is eligible for it, and it is the
        // only path that records the assigned group.
        return when {
            isInExperiment447() || isInExperiment486() -> NglGroup.NGL
            isEligibleForExperiment725() -> {
                // A null udid skips bucketing and yields null, which isNglEnabled treats as
                // disabled.
                FlipboardManager.instance.udid?.let {
                    for (group in NglGroup.values()) {
                        if (ExperimentBuckets.inRange(EXPERIMENT_KEY_725, it, 100, group.lowerBound, group.upperBound)) {
                            Experiments.setClientExperiment(EXPERIMENT_KEY_725.toString(), group.groupId.toString())
                            return group
                        }
                    }
                }
                null
            }
            else -> null
        }
    }

    // Only internal builds honour the override preference
    private fun overrideGroup(): NglGroup? {
        if (FlipboardManager.instance.isInternalBuildInstalled) {
            val overridePref = ViewUtils.getPreferenceString(PreferenceStore.main(), PREF_KEY_NGL_EXPERIMENT_725_OVERRIDE)

            // The stored value must be numeric, since toInt throws otherwise. The labels expose 1
            // (CONTROL_1) and 3 (NGL); 0 disables the override.
            val groupId = (overridePref ?: "$OVERRIDE_DISABLED").toInt()
            if (groupId != OVERRIDE_DISABLED) {
                for (group in NglGroup.values()) {
                    if (group.groupId == groupId) {
                        return group
                    }
                }
            }
        }
        return null
    }

    private fun isEligibleForNglExperiment(): Boolean {
        return PreferenceStore.main().getBoolean(PREF_KEY_ELIGIBLE_FOR_NGL_EXP, false)
    }

    private fun isEligibleForNglExperiment486(): Boolean {
        return PreferenceStore.main().getBoolean(PREF_KEY_ELIGIBLE_FOR_NGL_EXP_486, false)
    }

    private fun isInExperiment486(): Boolean {
        val eligible = !FlipboardManager.instance.isBoxer
                && !FlipboardManager.instance.isTablet
                && isEligibleForNglExperiment486()
        val inRange = ExperimentBuckets.inRange(EXPERIMENT_KEY_486, FlipboardManager.instance.udid,
                100, 41, 60)
        return eligible && inRange
    }

    fun isEligibleForExperiment725(): Boolean {
        // Eligibility for 725 lapses as soon as the user sets an explicit toggle.
        return getNglToggle() == null && PreferenceStore.main().getBoolean(PREF_KEY_ELIGIBLE_FOR_NGL_EXP_725, false)
    }

    fun isEduPromptDisplayed(): Boolean {
        return PreferenceStore.main().getBoolean(PREF_KEY_NGL_EDU_PROMPT_DISPLAYED, false)
    }

    val overrideLabelMap: LinkedHashMap<String, String>
        get() = overrideLabels

    fun isNglEnabled(): Boolean {
        val toggle = getNglToggle()
        // Example: with toggle false, NGL is off. With no toggle on a non-Fold phone whose udid
        // falls in 725 buckets 7 to 12, the result is CONTROL_2, which is off. With no toggle on a
        // Fold, NGL is on without consulting any group.
        var enabled = toggle ?: false

        if (toggle == null) {
            if (!FlipboardManager.instance.isSamsungFold) {
                enabled = (overrideGroup() ?: assignGroup())?.newUsersStartInNgl ?: false
                if (!enabled) {
                    return false
                }
            } else {
                enabled = true
            }
        }
        return enabled
    }

    fun setEligibleForExperiment725(eligibleForExperiment: Boolean) {
        PreferenceStore.main().edit().putBoolean(PREF_KEY_ELIGIBLE_FOR_NGL_EXP_725, eligibleForExperiment).apply()
    }

    fun setEduPromptDisplayed(b: Boolean) {
        PreferenceStore.main().edit().putBoolean(PREF_KEY_NGL_EDU_PROMPT_DISPLAYED, b).apply()
    }

    @JvmStatic
    fun setNglToggle(b: Boolean?) {
        val editor = PreferenceStore.secondary().edit()
        // Passing null removes the key, returning the user to experiment-driven behaviour. A
        // non-null choice also refreshes favorites and finishes every open SectionActivity.
        b?.also { editor.putBoolean(PREF_KEY_NGL_TOGGLE, it) } ?: editor.remove(PREF_KEY_NGL_TOGGLE)
        editor.apply()

        if (b != null) {
            FavoritesRepository.refresh()
            FlipboardActivity.forEachInstance(SectionActivity::class.java) { finishActivity(it) }
        }
    }

    private fun logEnterEvent(itemType: ItemType) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.edu)
        usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.slide_up_sheet)
        usageEvent.set(UsageEvent.CommonEventData.item_type, itemType)
        usageEvent.submit()
    }

    private fun handleOptInItem(activity: Activity, userCommsItem: UserCommsItem) {
        UserCommsUtil.showUserComm(userCommsItem, activity, section = null, listener = object : ValueListener {
            // Only the positive button enables NGL and chains the welcome prompt. Any other
            // position, or a null position, does nothing.
            override fun onValue(targetId: String?, position: Int?) = position?.let { pos ->
                if (pos == DialogInterface.BUTTON_POSITIVE) {
                    setNglToggle(true)
                    showWelcomePrompt(activity)
                }
                Unit
            } ?: Unit
        })
        // The prompt is marked displayed as soon as it is requested, so maybeShowOptInPrompt will
        // not offer it again whatever the user answers.
        setEduPromptDisplayed(true)
    }

    private fun showWelcomeItem(activity: Activity, userCommsItem: UserCommsItem) {
        UserCommsUtil.showUserComm(userCommsItem, activity, listener = null)
    }

    private fun logExitEvent(itemType: ItemType, didAccept: Boolean) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.edu)
        usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.slide_up_sheet)
        usageEvent.set(UsageEvent.CommonEventData.item_type, itemType)

        // The accept target is added only for the positive action; a dismissal logs a bare exit.
        if (didAccept) {
            usageEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.accept)
        }
        usageEvent.submit()
    }

    fun maybeShowOptInPrompt(activity: Activity): Boolean {
        // The prompt is offered only while ad pacing is active, the prompt has not been shown
        // before, and the user has no explicit toggle with NGL off. Evaluating isNglEnabled here
        // may bucket the user into 725 as a side effect.
        if (AdPacing.isAdPacingActive()
                && !isEduPromptDisplayed()
                && getNglToggle() == null
                && !isNglEnabled()) {
            // With the API disabled, a local dialog is shown and enter/exit usage events are
            // logged. Otherwise the prompt item is fetched by id, and the displayed flag is set
            // only once that item arrives.
            if (AppConfig.instance.disableUserCommsApi) {
                setEduPromptDisplayed(true)
                logEnterEvent(ItemType.ngl_opt_in_prompt)
                val builder = Franchisable.create(activity,
                                R.string.user_comm_opt_in_edu_title, R.string.user_comm_opt_in_edu_body)
                                .addAction(R.string.user_comm_opt_in_edu_cta_positive) {
                                    logExitEvent(ItemType.ngl_opt_in_prompt,
                                            true)

                                    setNglToggle(true)

                                    logEnterEvent(ItemType.ngl_opt_in_welcome_prompt)
                                    showWelcomePrompt(activity)
                                }
                                .withTitle(R.string.user_comm_opt_in_edu_cta_negative)
                builder.show()
            } else {
                ViewUtils.applySchedulers(FlipboardManager.instance.flapClient.getUserCommsById("ngl_opt_in_prompt"))
                        .doOnNext { userCommsItem -> handleOptInItem(activity, userCommsItem) }
                        .subscribe(EditionChangedEvent())
            }
            // True means a prompt was started. On the API path the item is still being fetched, so
            // this does not confirm it appeared.
            return true
        }
        return false
    }

    fun showWelcomePrompt(activity: Activity) {
        // The local path mirrors the opt-in dialog; its positive action logs an accept exit and
        // opens the preferences screen.
        if (AppConfig.instance.disableUserCommsApi) {
            val builder = Franchisable.create(activity,
                            R.string.user_comm_opt_in_welcome_title, R.string.user_comm_opt_in_welcome_body)
                            .addAction(R.string.user_comm_opt_in_welcome_cta_positive) {
                                logExitEvent(ItemType.ngl_opt_in_welcome_prompt,
                                        true)

                                FLPreferenceActivity.launch(activity)
                            }
                            .withTitle(R.string.user_comm_opt_in_welcome_cta_negative)
            builder.show()
        } else {
            ViewUtils.applySchedulers(FlipboardManager.instance.flapClient.getUserCommsById("ngl_opt_in_welcome_prompt"))
                    .doOnNext { userCommsItem -> showWelcomeItem(activity, userCommsItem) }
                    .subscribe(EditionChangedEvent())
        }
    }

    // Bucket bounds are out of 100, picked by the udid
    private enum class NglGroup(val lowerBound: Int, val upperBound: Int, val groupId: Int, val newUsersStartInNgl: Boolean) {
        /**
         * Buckets 1 to 18 split evenly into three groups of six, and only NGL (13 to 18) starts
         * new users in NGL. Other buckets get no group and stay disabled.
         */
        CONTROL_1(1, 6, 1, false),
        CONTROL_2(7, 12, 2, false),
        NGL(13, 18, 3, true),
    }

    private const val PREF_KEY_NGL_TOGGLE = "pref_key_ngl_toggle"
    private const val PREF_KEY_NGL_EXPERIMENT_725_OVERRIDE = "pref_key_ngl_experiment_725_override"

    private const val PREF_KEY_NGL_EDU_PROMPT_DISPLAYED = "pref_key_ngl_edu_prompt_displayed"
    private const val PREF_KEY_ELIGIBLE_FOR_NGL_EXP = "pref_key_eligible_for_ngl_experiment"

    private const val EXPERIMENT_KEY_447 = 447

    private const val PREF_KEY_ELIGIBLE_FOR_NGL_EXP_486 = "pref_key_eligible_for_ngl_experiment_486"

    private const val EXPERIMENT_KEY_486 = 486

    private const val PREF_KEY_ELIGIBLE_FOR_NGL_EXP_725 = "pref_key_eligible_for_ngl_experiment_725"

    private const val EXPERIMENT_KEY_725 = 725

    private const val OVERRIDE_DISABLED = 0
    private const val OVERRIDE_CONTROL = 1
    private const val OVERRIDE_NGL = 3
}
