/*
 * Hosts a `ProfileView` and calls its `onPageEnter` on every resume notification, whichever value
 * `resuming` has. The source label comes from the `flipboard_nav_from` argument, falling back to
 * `"simple_content_guide"`.
 */
package app.feedui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import app.feed.ui.ProfileView

class ContentGuideFragment : ResumeAwareFragment() {
    private var contentView: ProfileView? = null

    override fun notifyResuming(resuming: Boolean) {
        super.notifyResuming(resuming)
        contentView?.onPageEnter(null, arguments?.getString("flipboard_nav_from") ?: "simple_content_guide")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfileView {
        return ProfileView(inflater.context).also {
            contentView = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference after the view is destroyed makes later notifications no-ops.
        contentView = null
    }
}
