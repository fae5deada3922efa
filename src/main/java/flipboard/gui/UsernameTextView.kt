package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** A user's name, followed by the verified badge when the account has a verified type. */
open class UsernameTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : FLTextView(context, attrs, defStyleAttr) {

    fun setVerifiedType(verifiedType: String?) {
        val badge = if (verifiedType.isNullOrEmpty()) 0 else android.R.drawable.presence_online
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0)
        compoundDrawablePadding = if (badge == 0) 0 else (4 * resources.displayMetrics.density).toInt()
    }
}
