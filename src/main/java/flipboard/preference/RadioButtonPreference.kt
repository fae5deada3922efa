/*
 * A checkbox preference drawn as a radio button, which a click can check but not uncheck.
 */
package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import res.LayoutRes

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        layoutResource = LayoutRes.preference_radio_button
    }

    override fun onClick() {
        if (!isChecked) {
            super.onClick()
        }
    }
}
