/*
 * Builds a preference screen in code where tapping a row shows one sample: an alert dialog, a list
 * dialog, the activity's progress indicator, a toast or a snackbar. The local add helper wraps
 * each sample in a plain clickable row, and the screen is set only after every row is added.
 */
package app.debug

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity

/** Internal tool that shows each kind of dialog and message the app uses, for visual checks. */
class DialogViewerFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        fun add(title: String, show: () -> Unit) {
            screen.addPreference(Preference(context).apply {
                this.title = title
                isIconSpaceReserved = false
                setOnPreferenceClickListener {
                    show()
                    // Returning true marks the click as handled.
                    true
                }
            })
        }
        add("Alert dialog") {
            AlertDialog.Builder(requireContext())
                .setTitle("Alert dialog")
                .setMessage("A message with a positive and a negative button.")
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        add("List dialog") {
            AlertDialog.Builder(requireContext())
                .setTitle("List dialog")
                .setItems(arrayOf("First", "Second", "Third"), null)
                .show()
        }
        // The indicator is shown only when the host activity is a FlipboardActivity. It is
        // dismissed by a callback posted on the fragment's view after 2000 ms, so the dismissal is
        // skipped when the fragment has no view at that moment.
        add("Progress indicator (2 s)") {
            (activity as? FlipboardActivity)?.let { activity ->
                activity.loadingIndicator().setMessage("Loading…").setCancelable(true).show()
                view?.postDelayed({ activity.dismissProgressIndicator() }, 2000)
            }
        }
        add("Toast") { Toast.makeText(requireContext(), "A toast", Toast.LENGTH_SHORT).show() }
        // A snackbar needs a view to attach to, so nothing is shown when the fragment has no view.
        add("Snackbar") { view?.let { Snackbar.make(it, "A snackbar", Snackbar.LENGTH_LONG).setAction(android.R.string.ok) {}.show() } }
        preferenceScreen = screen
    }
}
