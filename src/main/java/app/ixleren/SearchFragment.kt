/*
 * Shows a SearchPresenter's view and carries an optional launch bundle from newInstance through
 * the fragment arguments to the presenter. The lifecycle drives the order of calls: onCreateView
 * builds the presenter, onViewCreated enters it, onStart sizes any dialog window to a fixed width
 * and full height, and onDismiss exits it.
 */
package app.ixleren

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import fragments.BaseFragment
import res.ColorRes
import res.DimenRes
import search.SearchPresenter
import utils.resolveColor
import utils.unwrapContext

class SearchFragment : BaseFragment() {

    lateinit var presenter: SearchPresenter

    companion object {

        /**
         * The bundle is stored under the key that onCreateView reads back, so a fragment recreated
         * from its arguments gets the same bundle; a null bundle reads back as null.
         */
        fun newInstance(stayInApp: Bundle?): SearchFragment {
            return SearchFragment().apply {
                arguments = Bundle().apply {
                    putBundle("search_fragment_launch_extras", stayInApp)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(resources.getDimensionPixelSize(DimenRes.search_dialog_width), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.onEnter(null, null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        presenter.onExit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context.unwrapContext() as FlipboardActivity
        // Read from the arguments, not from a field, so the value survives fragment recreation.
        val stayInApp = arguments?.getBundle("search_fragment_launch_extras")

        presenter = SearchPresenter(
            activity = context,
            parent = container,
            stayInApp = stayInApp
        )
        return presenter.getView().apply {
            setBackgroundColor(context.resolveColor(ColorRes.background))
        }
    }
}
