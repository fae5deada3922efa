/*
 * Shows a local TV section inside this activity, with a spinner for picking the location. The list
 * of sections loads asynchronously. When it arrives, the saved index, the default index or 0 picks
 * the section. A SectionView is then built into the content container, and the activity's
 * lifecycle is forwarded to it: visibility on resume and pause, undo after a stop, and destroy.
 * Choosing another location saves the index and launches a new instance without animation. In
 * onStart, that new instance finishes every other instance after 300 ms.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import core.R
import app.cards.SectionView
import flipboard.gui.FollowButton
import flipboard.gui.SimpleOnItemSelectedListener
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import helpers.LocalTvPrefs
import events.EditionChangedEvent
import utils.ViewUtils.resolveColor as getColor
import extensions.observeOnMain
import toolbox.toObservable

class FlipboardLocalTvActivity : FlipboardActivity() {
    private val contentView: ViewGroup by bindView(R.id.flipboard_tv_content)
    private val loadingView: ProgressBar by bindView(R.id.flipboard_tv_loading)
    private val spinner: Spinner by bindView(R.id.flipboard_tv_location_spinner)
    private val locationSelectorContainer: View by bindView(R.id.flipboard_tv_location_container)
    private val backButton: View by bindView(R.id.flipboard_tv_back_button)
    private val followButton: FollowButton by bindView(R.id.flipboard_tv_follow_button)
    /**
     * Obtained through ViewModelProvider for this activity, so the presenter state outlives
     * configuration changes.
     */
    private val sectionViewModel: SectionActivity.SectionPresenterState by lazy { ViewModelProvider(this).get(SectionActivity.SectionPresenterState::class.java) }
    private var sectionView: SectionView? = null

    /**
     * Set when onResume runs before the sections have loaded; onSectionsLoaded consumes it to show
     * the page once the view exists.
     */
    private var pendingResume = false
    private var wasStopped = false
    private var currentSection: Section? = null

    companion object {
        fun launch(activity: Activity, disableTransition: Boolean = false) {
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java).apply {
                // Tells the new instance to finish older instances of this activity in onStart.
                putExtra("should_finish_other_section_activities", true)
            }
            activity.startActivity(intent)
            if (disableTransition) {
                // Zero animation resources make swapping to the new instance look like an in-place
                // update.
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    override val pageName: String
        get() = "section"

    private fun onBackClick(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    private fun onSectionsLoaded(savedInstanceState: Bundle?, sections: List<ValidSectionLink>) {
        loadingView.visibility = View.GONE
        // Saved index -1 and default 2 gives 2; both at -1 gives 0.
        val selectedIndex = when {
            LocalTvPrefs.savedIndex() > -1 -> LocalTvPrefs.savedIndex()
            LocalTvPrefs.defaultIndex() > -1 -> LocalTvPrefs.defaultIndex()
            else -> 0
        }
        val sectionTitles = sections.map { it.title }
        spinner.adapter = ArrayAdapter(this, R.layout.spinner_item, sectionTitles).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // An index past the end leaves the spinner on its first item, and getOrNull below returns
        // null, so no section view is built.
        if (selectedIndex < sectionTitles.size) spinner.setSelection(selectedIndex)
        spinner.onItemSelectedListener = object : SimpleOnItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Comparing with selectedIndex keeps the spinner's initial selection callback from
                // relaunching. Any other position is saved and replaces this screen with a fresh
                // instance.
                if (position != selectedIndex) {
                    LocalTvPrefs.setIndex(position)
                    launch(this@FlipboardLocalTvActivity, true)
                }
            }
        }
        locationSelectorContainer.visibility = View.VISIBLE
        val link = sections.getOrNull(selectedIndex) ?: return
        val section = FlipboardManager.instance.user.getOrCreateSection(link.remoteId, null, link.title, link.service, null, false)
        followButton.apply {
            setSection(section)
            centerFollowingButton(true)
            setFrom("flipboard_tv_home")
        }
        sectionView = SectionView(this, sectionViewModel, section, "flipboard_tv_home", false, false, hideToolbar = true).apply {
            onCreate(savedInstanceState)
            contentView.addView(containerView)
        }.also {
            // Covers a resume that happened before loading finished, which onResume could not
            // apply because the view did not exist yet.
            if (pendingResume) {
                pendingResume = false
                it.setPageVisible(true, true)
            }
        }
        currentSection = section
    }

    private fun onSectionsLoadFailed(@Suppress("UNUSED_PARAMETER") throwable: Throwable) {
        loadingView.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarHidden(true)
        setContentView(R.layout.flipboard_tv_home)
        loadingView.indeterminateDrawable.setColorFilter(getColor(this, R.color.content_red), PorterDuff.Mode.SRC_IN)
        backButton.setOnClickListener(::onBackClick)
        sectionViewModel.navFrom = "flipboard_tv_home"
        LocalTvPrefs.loadSections().toObservable()
            .observeOnMain()
            .doOnNext { sections -> if (!isDestroyed) onSectionsLoaded(savedInstanceState, sections) }
            .doOnError { throwable -> onSectionsLoadFailed(throwable) }
            .subscribe(EditionChangedEvent())
    }

    override fun onDestroy() {
        // The section view is torn down before the activity's own teardown.
        sectionView?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FlipboardManager.instance.markItemRead(currentSection, null)
    }

    override fun onPause() {
        super.onPause()
        // Cleared so that a load finishing while paused does not mark the page visible.
        pendingResume = false
        sectionView?.setPageVisible(false, true)
    }

    override fun onResume() {
        super.onResume()
        val sectionView = sectionView
        if (sectionView == null) {
            pendingResume = true
        } else {
            sectionView.setPageVisible(true, true)
        }
    }

    override fun onStart() {
        super.onStart()
        intent.let {
            if (it.getBooleanExtra("should_finish_other_section_activities", false)) {
                // After 300 ms every other instance is finished, and the extra is removed so later
                // onStart calls do not repeat this.
                FlipboardManager.instance.postDelayed(300L) {
                    forEachActivity(FlipboardLocalTvActivity::class.java) { activity ->
                        if (activity !== this@FlipboardLocalTvActivity) {
                            activity.finish()
                        }
                    }
                    it.removeExtra("should_finish_other_section_activities")
                }
            }
        }
        if (wasStopped) {
            // Only on return from a stopped state does the section view's undo handler run, once.
            sectionView?.onUndoClicked()
            wasStopped = false
        }
    }

    override fun onStop() {
        // Recorded before super so the flag is set when the next onStart checks it.
        wasStopped = true
        super.onStop()
    }

    override val feedItems: List<FeedItem>? get() {
        return sectionView?.feedItems
    }
}
