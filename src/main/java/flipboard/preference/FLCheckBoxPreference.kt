/*
 * A checkbox preference that can carry a link: assigning url switches it to a layout with a link
 * view, and each bind makes that view open url through openUrl, but only when the view's context
 * is an Activity.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import res.IdRes
import res.LayoutRes
import util.openUrl

class FLCheckBoxPreference(context: Context) : CheckBoxPreference(context) {
    var url: String? = null
        set(value) {
            field = value
            // Any assignment, including null, switches the layout.
            layoutResource = LayoutRes.preference_checkbox_link
        }

    private fun openUrlOnClick(v: View, _pref: FLCheckBoxPreference, it: View) {
        (v.context as? Activity)?.let {
            openUrl(it, _pref.url)
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val titleView = holder.findViewById(IdRes.preference_link)
        titleView?.setOnClickListener { openUrlOnClick(titleView, this@FLCheckBoxPreference, it) }
    }
}
