/*
 * Shows a ProfileView whose close callback dismisses this fragment. onStart gives any dialog
 * window a fixed dimension width and full height. onCreateView builds the view and enters it with
 * the "toc" argument, and onDestroyView leaves it before the base teardown.
 */
package app.ixleren

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import fragments.BaseFragment
import app.feed.ui.ProfileView
import res.ColorRes
import res.DimenRes
import utils.resolveColor
import utils.unwrapContext

class ProfileFragment : BaseFragment() {

    private var profileView: ProfileView? = null

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(resources.getDimensionPixelSize(DimenRes.profile_dialog_width), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context.unwrapContext() as FlipboardActivity

        profileView = ProfileView(context) {
            dismiss()
        }

        return profileView!!.apply {
            setBackgroundColor(this.context.resolveColor(ColorRes.background))
            onPageEnter(null, "toc")
        }
    }

    override fun onDestroyView() {
        profileView?.onPageLeave()
        // Cleared so the destroyed view is not held between onDestroyView and a later
        // onCreateView.
        profileView = null

        super.onDestroyView()
    }
}
