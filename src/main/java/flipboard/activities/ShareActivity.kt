/*
 * Takes the first web URL found in the shared text, wraps it in a post item and opens the magazine
 * picker for it in the bottom sheet. The screen finishes when the picker calls back or the sheet
 * is dismissed.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.gui.MagazinePicker
import flipboard.model.FeedItem

/**
 * Flips a shared link into one of the user's magazines. The link comes as `Intent.EXTRA_TEXT`
 * (the first URL in the text); the magazine picker opens in the bottom sheet and the screen closes
 * with it.
 */
class ShareActivity : FlipboardActivity() {

    override val pageName: String
        get() = "share"

    override fun onCreate(savedInstanceState: Bundle?) {
        setToolbarHidden(true)
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        val url = intent.getStringExtra(Intent.EXTRA_TEXT)?.let { text ->
            val matcher = Patterns.WEB_URL.matcher(text)
            if (matcher.find()) matcher.group() else null
        }
        if (url == null) {
            toaster.showError(getString(android.R.string.httpErrorBadUrl))
            finish()
            return
        }
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "share"
        val item = FeedItem().apply {
            type = "post"
            sourceURL = url
        }
        setContentView(android.widget.FrameLayout(this))
        val picker = MagazinePicker(this, null, item, intent.getStringExtra(Intent.EXTRA_SUBJECT), navFrom, { finish() }, false)
        // Posted so the sheet opens after the content view is set; the activity may be gone by
        // then, hence the isAlive check.
        bottomSheet.post {
            if (!isAlive) return@post
            bottomSheet.showWithSheetView(picker.view)
            bottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                    // Removes itself first, so one dismissal finishes the activity once.
                    bottomSheetLayout.removeOnSheetDismissedListener(this)
                    finish()
                }
            })
        }
    }

    companion object {
        const val EXTRA_NAV_FROM = "flipboard.extra.navigating.from"
    }
}
