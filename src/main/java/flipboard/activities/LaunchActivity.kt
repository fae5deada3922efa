/*
 * Initializes core services, decides whether to go on, starts the first real screen and finishes
 * itself at once. onCreate continues only when this activity is the task root or was started from
 * a custom shortcut. Otherwise a launch into a task that is already running just closes. On a
 * first launch it either handles a stored referral redirect or starts the LaunchIntents page
 * flagged to subscribe to the referral. Later launches start the home intent, whose target
 * createHomeIntent picks from the manager's homeScreen setting.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.core.content.edit
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.json.JsonUtils
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.LaunchIntents
import flipboard.util.Logger
import support.NativeAdsLauncher
import support.ReferralHelper
import widget.WidgetIntentHandler

/**
 * Very quick activity used for launching the app;
 * never intended to be shown.
 */
class LaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before anything below calls FlipboardManager.instance.
        CoreInitializer.initialize(this)
        val intent = intent
        val fromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)
        // When this is not the root, other activities of the app already sit below it, so
        // finishing returns the user to them.
        if (isTaskRoot || fromCustomShortcut) {
            // A custom shortcut may start this activity even when it is not the task root.
            if (fromCustomShortcut) {
                // Records "app_icon" as the navigation source on the shared manager before any
                // screen is opened.
                FlipboardManager.instance.navFrom = "app_icon"
            }
        } else {
            finish()
            return
        }
        // Large layouts may rotate freely; every other layout is locked to portrait.
        requestedOrientation = if (FlipboardManager.instance.isLargeLayout()) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if ("widget" == this.intent.getStringExtra("launch_from")) {
            // Only the intent is passed here; the other three arguments are null.
            WidgetIntentHandler.handle(this.intent, null, null, null)
        }

        if (FlipboardManager.instance.isFirstLaunch()) {
            // check if the app was installed using Flipit referral and handle that
            val lengthenUrl: String? = FlipboardManager.instance.prefs.getString("key_playstore_flipit_redirect", null)
            // A null or blank stored value gives a null response, which is still handed to
            // ReferralHelper.isValid below.
            val lengthenURLResponse = if (lengthenUrl.isNullOrBlank()) null else {
                if (Logger.shared.isEnabled()) Log.i(Logger.tag(), "LaunchActivity has a playstore referral")
                JsonUtils.fromJson(lengthenUrl, LengthenURLResponse::class.java)
            }

            if (ReferralHelper.isValid(lengthenURLResponse)) {
                if (Logger.shared.isEnabled()) Log.i(Logger.tag(), "LaunchActivity handling flipit referral")
                ReferralHelper.handle(this, lengthenURLResponse!!.result, "firstlaunch", null)
                // The stored redirect is removed once handled, so it is not read and handled
                // again.
                FlipboardManager.instance.prefs.edit {
                    this.remove("key_playstore_flipit_redirect")
                }
            } else {
                if (Logger.shared.isEnabled()) Log.i(Logger.tag(), "LaunchActivity - either no or not a valid lengthenURLResponse")
                // This path is taken when there is no stored redirect or the parsed response fails
                // the check.
                val startPage = LaunchIntents.createIntent(this)
                startPage.putExtra("subscribe_to_play_store_referral", true)
                startActivity(startPage)
            }
        } else {
            startActivity(createHomeIntent(this, "startup"))
            // Passing 0 for both animations makes the switch to the home screen happen without a
            // transition.
            overridePendingTransition(0, 0)
        }
        // Pending native-ad work is flushed on every path that reaches this point, just before the
        // activity closes.
        NativeAdsLauncher.instance.flush()
        finish()
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context, navFrom: String): Intent = createHomeIntent(context, navFrom)

        @JvmStatic
        fun createHomeIntent(context: Context, navFrom: String): Intent {
            // Any home screen other than HOME_CAROUSEL opens TabletTocActivity, which is not given
            // navFrom.
            if (FlipboardManager.instance.homeScreen() === FlipboardManager.HomeScreen.HOME_CAROUSEL) {
                return HomeCarouselActivity.createIntent(context, navFrom)
            }
            return TabletTocActivity.createIntent(context)
        }
    }

}
