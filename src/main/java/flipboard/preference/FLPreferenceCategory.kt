/*
 * A preference category that zeroes its item view's margins on every bind when
 * removeMarginWhenEmpty is set and the title is null or blank.
 */
package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {
    var removeMarginWhenEmpty: Boolean = false

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        if (removeMarginWhenEmpty && title.isNullOrBlank()) {
            val view = holder.itemView
            (view.layoutParams as ViewGroup.MarginLayoutParams).also {
                it.setMargins(0, 0, 0, 0)
                view.layoutParams = it
            }
        }
    }
}
