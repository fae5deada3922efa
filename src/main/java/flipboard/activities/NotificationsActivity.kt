/*
 * Shows notifications through a NotificationsView whose view becomes the whole content. The
 * activity forwards its lifecycle to it: each resume calls onEnter, each pause marks the latest
 * notification seen, and destroy disposes the view's subscription.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.notifications.NotificationsView

/**
 * Activity displaying notifications.
 */
class NotificationsActivity : FlipboardActivity() {
    override val pageName: String
        get() = "notifications"
    private lateinit var notificationsPresenter: NotificationsView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isReady = false
        // Built in onCreate and used by every later callback, which relies on lateinit having been
        // set by then.
        notificationsPresenter = NotificationsView(this)
        setContentView(notificationsPresenter.view)
    }

    override fun onDestroy() {
        notificationsPresenter.disposeSubscription()
        super.onDestroy()
    }

    override fun onPause() {
        notificationsPresenter.markLatestSeen()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        notificationsPresenter.onEnter(null, null)
    }

    companion object {

        @JvmStatic
        fun createIntent(context: Context) = Intent(context, NotificationsActivity::class.java)
    }
}
