/*
 * Shows the first-launch cover and logs usage events: an enter event on each resume and an exit
 * event when continue is tapped. It counts, in a preference, how often this activity becomes the
 * current activity, and reports that count on resume. The reminder notification is cancelled while
 * the cover is resumed, and scheduled again on destroy if the app is still in first launch. When
 * asked, it waits for a lengthened Play Store referral link and hands it to the referral handler
 * if it arrives within two seconds. Both streams are bound to this activity's lifecycle.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import flipboard.gui.OnboardingLayout
import flipboard.model.LengthenURLResponse
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import ads.nativead.FirstLaunchHelper
import support.ReferralHelper
import extensions.bindTo as autoDispose
import referral.lengthenedSubject
import toolbox.AppStateHelper
import extensions.observeOnMain
import toolbox.toObservable

class FirstLaunchCoverActivity : FlipboardActivity() {
    override val pageName: String get() = "firstlaunch_cover"

    private var navFrom: String? = null
    private var partnerId: String? = null

    private fun onContinueClick(view: View) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.type, "cover")
        event.set(UsageEvent.CommonEventData.success, 1)
        event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.partner_id, partnerId)
        event.submit()
        TopicPickerActivity.start(this)
    }

    /**
     * Matches only ActivityChanged events that name this same instance, so the count grows once
     * each time the cover becomes the current activity.
     */
    private val isOwnActivityEvent = { event: AppStateHelper.Event ->
        event is AppStateHelper.Event.ActivityChanged && event.activity == this
    }

    /**
     * Adds one to app_view_count through the shared preferences editor. onResume reads the same
     * key for its enter event and analytics bundle.
     */
    private val incrementAppViewCount = { _: AppStateHelper.Event ->
        val count = PreferenceStore.main().getInt("app_view_count", 0)
        PreferenceStore.main().edit()
            .putInt("app_view_count", count + 1)
            .apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        skipSplash = false
        setContentView(OnboardingLayout(this).apply {
            // Continue logs the exit event and starts the topic picker without finishing the
            // cover.
            continueButton.setOnClickListener(::onContinueClick)
        })
        AppStateHelper.events
            .filter(isOwnActivityEvent)
            .doOnNext(incrementAppViewCount)
            .autoDispose(this)
            .subscribe()
        intent.run {
            // When opened from the reminder notification, that notification is dismissed. The
            // extra is then removed, so later reads of this intent do not repeat the dismissal.
            if (getBooleanExtra("extra_from_reminder_notification", false)) {
                FirstLaunchReminderReceiver.dismiss()
                removeExtra("extra_from_reminder_notification")
            }
            navFrom = getStringExtra("flipboard_nav_from")
            partnerId = getStringExtra("usage_partner_id")
            if (getBooleanExtra("subscribe_to_play_store_referral", false)) {
                // Measured on the monotonic clock, so wall-clock changes cannot affect the
                // two-second cutoff.
                val startTime = SystemClock.elapsedRealtime()
                lengthenedSubject.toObservable()
                    .observeOnMain()
                    .doOnNext { onLengthenedUrlReceived(startTime, it) }
                    .doOnError(::ignoreError)
                    .autoDispose(this@FirstLaunchCoverActivity)
                    .subscribe()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Scheduling here, paired with the cancel in onResume, keeps a reminder pending only while
        // the cover is not showing and first launch is unfinished.
        if (FlipboardManager.instance.isFirstLaunch()) {
            FirstLaunchReminderReceiver.schedule(this)
        }
    }

    override fun onResume() {
        super.onResume()
        FirstLaunchHelper.showStartupDialogs(this)
        FirstLaunchReminderReceiver.cancel(this)

        val viewCount = PreferenceStore.main().getInt("app_view_count", 0)
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.type, "cover")
        event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.partner_id, partnerId)
        event.set(UsageEvent.CommonEventData.view_count, viewCount)
        event.submit()

        // The same source and view count also go to the analytics logger under first_launch_cover.
        Bundle().apply {
            putString("source", navFrom)
            putInt("quantity", viewCount)
            FlipboardManager.instance.firebaseAnalytics.logEvent("first_launch_cover", this)
        }
    }

    private fun onLengthenedUrlReceived(startTime: Long, response: LengthenURLResponse) {
        // A response arriving 2500 ms after subscribing is logged and ignored, leaving the cover
        // open. One arriving at 1500 ms is handed to the referral handler, and the cover finishes.
        if (SystemClock.elapsedRealtime() - startTime > 2000L) {
            if (Logger.main.isEnabled()) {
                Log.i(Logger.tag, "FirstLaunchCoverActivity handle timeout")
            }
            return
        }
        ReferralHelper.handle(this, response.result, "firstlaunch", null)
        finish()
    }

    private fun ignoreError(@Suppress("UNUSED_PARAMETER") throwable: Throwable) {
    }
}
