package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * A [ProgressDialog] held by a fragment, so it survives configuration changes; the user cannot
 * cancel it, the caller dismisses it when the work is done.
 */
open class FLProgressDialog : DialogFragment() {

    init {
        arguments = Bundle()
        isCancelable = false
    }

    fun setMessageRes(messageRes: Int) {
        requireArguments().putInt(ARG_MESSAGE_RES, messageRes)
        requireArguments().remove(ARG_MESSAGE)
    }

    fun setMessage(message: CharSequence?) {
        requireArguments().putCharSequence(ARG_MESSAGE, message)
    }

    fun show(activity: FragmentActivity, tag: String) {
        if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) return
        show(activity.supportFragmentManager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val message = args.getCharSequence(ARG_MESSAGE)
            ?: args.getInt(ARG_MESSAGE_RES).takeIf { it != 0 }?.let { requireContext().getText(it) }
        return ProgressDialog(requireContext(), message)
    }

    override fun dismiss() {
        // The work may end after the activity saved its state; the dialog still has to go.
        if (isAdded) dismissAllowingStateLoss()
    }

    private companion object {
        const val ARG_MESSAGE_RES = "progress_message_res"
        const val ARG_MESSAGE = "progress_message"
    }
}
