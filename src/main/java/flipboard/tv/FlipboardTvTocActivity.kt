/*
 * Shows a read-only, dark-themed table-of-contents view on TV with search hidden. Its filter, sort
 * and title state lives in a ViewModel that is retained across configuration changes. The view is
 * built lazily on first use in onCreate and shown with the navigation source that launch passes
 * through the "extra_nav_from" extra.
 */
package flipboard.tv

import ads.nativead.isThanksSection
import resources.DrawableRes
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.feedui.BaseViewModel
import flipboard.activities.FlipboardActivity
import utils.ViewUtils
import toc.TocContract
import toc.TocContract.FilterType
import toc.TocContract.SortOrder
import toc.TocContract.TocStateHolder

class FlipboardTvTocActivity : FlipboardActivity() {
    private val tocSettings by lazy { ViewModelProvider(this).get(TocSettings::class.java) }
    override fun createViewModel() = tocSettings
    override val pageName: String get() = "flipboard_tv_toc"

    /**
     * Starts disabled with the ALL filter, an empty title and user-defined sort order.
     */
    class TocSettings : BaseViewModel(), TocStateHolder {
        override var enabled: Boolean = false
        override var filter = FilterType.ALL
        override var title: CharSequence = ""
        override var sortMode = SortOrder.USER_DEFINED
    }

    /**
     * Trying to open an ad closes the activity, and thanks sections are recognized by
     * isThanksSection.
     */
    val tocView by lazy { TocContract(
        context = this,
        settings = tocSettings,
        isTV = true,
        onTryToOpenAd = { finish() },
        drawableTabback = ViewUtils.getDrawable(this, DrawableRes.tocDrawable),
        isEditable = false,
        showSearch = false,
        useDarkTheme = true,
        ifSectionIsThanksPageTakeMeToModalThanksTabContent = { it.isThanksSection() }
    ) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(tocView.getView())
        // If the activity was started without the extra, "unknown" is reported as the source.
        tocView.show(null, intent.getStringExtra("extra_nav_from") ?: "unknown")
    }

    companion object {
        /**
         * Writes the same extra key that onCreate reads.
         */
        fun launch(context: Context, navFrom: String) {
            val intent = Intent(context, FlipboardTvTocActivity::class.java)
            intent.putExtra("extra_nav_from", navFrom)
            context.startActivity(intent)
        }
    }
}
