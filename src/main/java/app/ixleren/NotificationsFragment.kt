/*
 * Hosts a NotificationsView presenter as this fragment's content. onCreateView builds the
 * presenter, enters it with null arguments and returns its view on the background color, and
 * onDestroyView disposes its subscription before the base teardown.
 */
package app.ixleren

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.notifications.NotificationsView
import flipboard.activities.FlipboardActivity
import fragments.BaseFragment
import res.ColorRes
import utils.resolveColor
import utils.unwrapContext

class NotificationsFragment : BaseFragment() {

    /**
     * Assigned in onCreateView, so onDestroyView depends on onCreateView having run first.
     */
    lateinit var presenter: NotificationsView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context.unwrapContext()
        presenter = NotificationsView(context as FlipboardActivity)
        presenter.onEnter(null, null)
        return presenter.view.apply {
            setBackgroundColor(context.resolveColor(ColorRes.background))
        }
    }

    override fun onDestroyView() {
        presenter.disposeSubscription()
        super.onDestroyView()
    }
}
