/*
 * A plain preference with an optional link: assigning url switches to the link layout, and each
 * bind wires that layout's link view to open url through openUrl when the view's context is an
 * Activity.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import res.IdRes
import res.LayoutRes
import util.openUrl

class FLPreference(context: Context) : Preference(context) {

    // Link opened when the link view is clicked, null means not set
    var url: String? = null
        set(value) {
            field = value
            layoutResource = LayoutRes.preference_link
        }

    private fun openUrlOnClick(v: View, _pref: FLPreference, it: View) {
        (v.context as? Activity)?.let {
            openUrl(it, _pref.url)
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val titleView = holder.findViewById(IdRes.preference_link)
        // The safe call skips the listener when the bound layout has no view with this id.
        titleView?.setOnClickListener { openUrlOnClick(titleView, this@FLPreference, it) }
    }
}
