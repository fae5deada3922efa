/*
 * Builds the TV tab's view in code: a button opening the TV table of contents above a frame
 * stacking the row list, a spinner and an empty message. The first onEnter asks for the remote TV
 * home file; the observer turns it into rows through toRows on its callback thread and posts them
 * to the UI thread, where show replaces the adapter's rows and settles which of spinner, list and
 * message is seen. Every onEnter logs a usage event with where the user came from.
 */
package rows

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.PagePresenter
import flipboard.gui.section.SectionLauncher
import flipboard.json.JsonUtils
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.RemoteFile
import flipboard.toolbox.usage.UsageEvent
import flipboard.tv.FlipboardTvTocActivity
import flipboard.tv.TvHomeData

/**
 * The TV tab of the home screen: the rows of the TV home file, loaded once and refreshed when the
 * server has a newer file. A tapped section opens in its own screen; the button above the rows
 * opens the TV table of contents.
 */
class TvPresenter(private val activity: FlipboardActivity) : PagePresenter, TvHomeAdapter.EventHandler {
    private val adapter = TvHomeAdapter(this)
    private val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = this@TvPresenter.adapter
    }
    private val progress = ProgressBar(activity)
    private val emptyView = TextView(activity).apply {
        setText(R.string.tv_home_unavailable)
        gravity = Gravity.CENTER
        visibility = View.GONE
    }
    private val tocButton = TextView(activity).apply {
        setText(R.string.tv_home_open_toc)
        gravity = Gravity.END
        // 16dp in pixels: at density 2.0 that is 32 px at the sides and 16 px above and below.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        setOnClickListener { FlipboardTvTocActivity.launch(activity, "tv_home") }
    }
    private val contentView = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(tocButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(FrameLayout(activity).apply {
            // The list, spinner and empty message overlap in one frame; their visibility decides
            // which one shows.
            addView(recyclerView)
            addView(progress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            addView(emptyView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }
    /**
     * Makes the remote file be requested once per presenter; later onFileLoaded calls, updates
     * included, replace the rows the same way.
     */
    private var loaded = false
    private var navFrom = "bottom_nav"

    private val observer = object : RemoteFile.Observer {
        override fun onFileLoaded(name: String, data: ByteArray, isUpdate: Boolean) {
            // A null parse result or missing items give no rows, so show displays the empty
            // message.
            val rows = JsonUtils.fromJson(data, TvHomeData::class.java)?.items.orEmpty().flatMap(::toRows)
            FlipboardManager.instance.runOnUiThread { show(rows) }
        }

        override fun onFailure(msg: String) {
            FlipboardManager.instance.runOnUiThread {
                progress.visibility = View.GONE
                // Rows already shown stay; the message appears only when nothing was loaded
                // before.
                if (adapter.itemCount == 0) emptyView.visibility = View.VISIBLE
            }
        }
    }

    override fun getView(): View = contentView

    override fun onEnter(args: Bundle?, fromSource: String?) {
        // A null fromSource keeps the previous value, which starts as bottom_nav.
        navFrom = fromSource ?: navFrom
        if (!loaded) {
            loaded = true
            FlipboardManager.instance.loadRemoteConfig(TvHomeData.REMOTE_FILE, observer)
        }
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "tv_home")
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    override fun onSectionLinkClicked(sectionLink: ValidSectionLink) {
        SectionLauncher.fromValidLink(sectionLink).startSection(activity, "tv_home")
    }

    /** A section row of the file shows each of its sections on a line of its own. */
    private fun toRows(item: TvHomeData.Item): List<TvHomeItem> {
        // Links that don't convert are dropped; with none left the item yields no rows.
        val links = item.sectionLinks.orEmpty().mapNotNull { it.toValidSectionLink() }
        if (links.isEmpty()) return emptyList()
        // A section row becomes one row per link, so three links give three rows; each grid type
        // keeps all its links in a single row; a null view type gives none.
        return when (item.viewType) {
            TvHomeData.Item.ViewType.PUBLISHER_GRID_ROW -> listOf(PublisherGridRowItem(links))
            TvHomeData.Item.ViewType.SECTION_GRID_ROW -> listOf(SectionGridRowItem(links))
            TvHomeData.Item.ViewType.SECTION_ROW -> links.map { SectionRowItem.of(it) }
            null -> emptyList()
        }
    }

    private fun show(rows: List<TvHomeItem>) {
        progress.visibility = View.GONE
        adapter.setItems(rows)
        emptyView.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }
}
