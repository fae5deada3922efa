/*
 * Runs a bottom-sheet screen that creates either a board built from picked sources or a plain or
 * group magazine, and returns the new remote id to the caller as the activity result. Callers
 * launch it through the companion's start functions, which pack options into intent extras that
 * onCreate reads back to choose the starting Mode. The mode setter is the one place that swaps the
 * ViewFlipper page, the privacy and mode texts and the back handlers. The source picker and
 * section search push modes that remember the mode they replaced, and restoreLastMode or their
 * back handlers pop them. The create button dispatches on the current mode, and the board and
 * magazine Rx chains do the network work on io, then finish on main with a result or an error
 * dialog.
 */
package flipboard.createMagazine

import dialogs.FLDialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.widget.SwitchCompat

import com.jakewharton.rxbinding3.widget.textChanges

import dialog.AlertDialogBuilder

import ads.nativead.setTitleFromResource

import utils.DimensionUtils
import utils.ViewUtils.resolveColor as getColorCompat
import extensions.nullIfBlank
import extensions.observeOnMain
import extensions.subscribeOnIo

import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.OnBackPressedListener
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bindView
import flipboard.gui.search.SectionSearchPresenter
import flipboard.io.FavoritesRepository
import flipboard.service.AppSettings
import flipboard.service.BoardAddedEvent
import flipboard.service.FlipboardManager
import flipboard.service.MagazineSectionEvent
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.ServiceException
import flipboard.util.ViewUtil

import io.reactivex.Observable

import rx.ObserverAdapter

import resources.AnimRes
import resources.ColorRes2
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

import sourcepicker.Selectable

import usage.CreateMagazineUsage
import usage.MagazineUsageEvents

class CreateCustomMagazineActivity : FlipboardActivity() {

    /**
     * Slid in from below in onCreate, and slid out again by finish when the flipper shows child 0.
     */
    private val contentSheetView: View by bindView(IdRes.content_sheet)
    /**
     * Area outside the sheet; tapping it runs closeOrConfirm, the same check as back.
     */
    private val spaceView: View by bindView(IdRes.space)
    val titleView: FLEditText by bindView(IdRes.title)
    private val descriptionView: FLEditText by bindView(IdRes.description)
    private val createButton: IconButton by bindView(IdRes.create_button)
    private val privacyTextView: TextView by bindView(IdRes.privacy_text)
    private val privacyToggle: SwitchCompat by bindView(IdRes.privacy_toggle)
    private val modeTextView: TextView by bindView(IdRes.mode_text)
    /**
     * Its child index matches Mode.position: child 0 comes from the layout, and the picker and
     * search views are added at run time.
     */
    private val viewFlipper: ViewFlipper by bindView(IdRes.view_flipper)
    /**
     * Read from the intent; when true the created board or magazine is also favorited, and the
     * flag is echoed back in the result.
     */
    private var addToHome = false
    private var navFrom: String? = null
    /**
     * Passed to the enter tracking; in group mode a non-blank value also triggers a
     * MagazineSectionEvent together with magazineTitle.
     */
    private var rootTopicId: String? = null
    private var magazineTitle: String? = null
    private var sectionId: String? = null
    /**
     * Holds the search view while SearchMode is shown, so restoreLastMode can take it back out of
     * the flipper; null otherwise.
     */
    private var pendingView: View? = null
    /**
     * The initializer assigns the backing field without running this setter, so the views only
     * reflect a mode once onCreate sets it after setContentView.
     */
    var mode: Mode = Mode.BoardMode()
        set(value) {
            // Leaving a mode for one at the same or a lower flipper position drops its back handler
            if (field.position >= value.position) {
                // For example, SearchMode (2) back to SourcePickerMode (1) drops the search
                // handler, while SourcePickerMode (1) to SearchMode (2) keeps the picker handler
                // registered.
                field.onBackPressedListener?.also(::removeOnBackPressedListener)
            }

            val isBoardMode = value is Mode.BoardMode

            if (isBoardMode) {
                privacyTextView.setText(StringRes.create_magazine_privacy)
            } else {
                privacyTextView.setText(StringRes.create_magazine_privacy_magazine)
            }

            field = value
            // Board, magazine and group modes all use child 0, so switching among them changes
            // only the texts.
            viewFlipper.displayedChild = value.position

            value.onBackPressedListener?.also(::addOnBackPressedListener)

            // INVISIBLE rather than GONE keeps the toggle's space in the layout in board mode.
            privacyToggle.visibility = if (isBoardMode) View.INVISIBLE else View.VISIBLE

            modeTextView.setText(when {
                isBoardMode -> StringRes.view_creation_mode
                value is Mode.GroupMode -> StringRes.view_creation_mode_group
                else -> StringRes.view_creation_mode_magazine
            })
        }
    /**
     * Replaced on every picker selection change; sent by createBoard and read by restoreLastMode
     * to pick the button color.
     */
    private var remoteIds: List<String> = emptyList()

    // position is the ViewFlipper child shown while the mode is active
    sealed class Mode(
        val position: Int,
        val lastMode: Mode?,
        val onBackPressedListener: OnBackPressedListener?,
    ) {
        // The three starting modes have no lastMode and no back handler, so restoreLastMode leaves
        // them as they are.
        class BoardMode : Mode(0, null, null)
        class MagazineMode : Mode(0, null, null)
        class GroupMode : Mode(0, null, null)
        // Pushed over the previous mode: lastMode is where restoreLastMode returns, and the
        // listener is registered as a back handler while this mode is active.
        class SourcePickerMode(
            lastMode: Mode,
            onBackPressedListener: OnBackPressedListener
        ) : Mode(1, lastMode, onBackPressedListener)
        class SearchMode(
            lastMode: Mode,
            onBackPressedListener: OnBackPressedListener
        ) : Mode(2, lastMode, onBackPressedListener)
    }

    companion object {
        /**
         * Returns the companion itself, so callers can write launcher.start(...).
         */
        val launcher: Companion get() = this

        /** The flip picker's form of [start]: [remoteIdToAddTo] is the section the picker was opened for. */
        fun start(
            activity: Activity,
            analyticsType: MagazineType,
            anonymous: Boolean,
            navFrom: String,
            requestCode: Int,
            remoteIdToAddTo: String?,
            magazineTitle: String? = null,
            magazineVisibilityType: MagazineVisibility? = null,
        ) = start(activity, analyticsType, anonymous, navFrom, requestCode, sectionId = remoteIdToAddTo, prefillTitle = magazineTitle, prefillVisibility = magazineVisibilityType)

        /**
         * Writes every option under the extra keys that onCreate reads back; the two prefill
         * extras are added only when non-null.
         */
        fun start(
            activity: Activity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillVisibility: MagazineVisibility? = null,
        ) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra("magazine_type", type.key)
                putExtra("add_to_home", addToHome)
                putExtra("extra_nav_from", navFrom)
                putExtra("rootTopicId", rootTopicId)
                putExtra("title", title)
                putExtra("extra_section_id", sectionId)
                if (prefillTitle != null) {
                    putExtra("extra_prefill_title", prefillTitle)
                }
                if (prefillVisibility != null) {
                    putExtra("extra_prefill_magazine_visibility", prefillVisibility.key)
                }
            }
            activity.startActivityForResult(intent, requestCode)
            // Window transitions are turned off because the sheet animates itself in onCreate and
            // finish.
            activity.overridePendingTransition(0, 0)
        }
    }

    /**
     * key is the int stored in the magazine_type extra; onCreate maps it back to a Mode, and 0 or
     * any unknown value gives board mode.
     */
    enum class MagazineType(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2),
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.create_custom_magazine)
        with(intent) {
            addToHome = getBooleanExtra("add_to_home", false)
            navFrom = getStringExtra("extra_nav_from")
            rootTopicId = getStringExtra("rootTopicId")
            magazineTitle = getStringExtra("title")
            sectionId = getStringExtra("extra_section_id")
            val prefillTitle = getStringExtra("extra_prefill_title")
            // true when the prefilled visibility equals the private key, false for any other key,
            // null when none was passed.
            val prefillVisibility = getStringExtra("extra_prefill_magazine_visibility")?.let {
                it == MagazineVisibility.privateMagazine.key
            }

            mode = getIntExtra("magazine_type", 0).let {
                when (it) {
                    MagazineType.Magazine.key -> Mode.MagazineMode()
                    MagazineType.GroupMagazine.key -> Mode.GroupMode()
                    else -> Mode.BoardMode()
                }
            }
            // A checked toggle means private (see createMagazine). Without a prefill only group
            // mode starts checked, so GroupMode gives true and MagazineMode false.
            privacyToggle.isChecked = prefillVisibility ?: (mode is Mode.GroupMode)

            spaceView.setOnClickListener {
                closeOrConfirm()
            }

            // textChanges emits the current text on subscription, so the color is set at once;
            // distinctUntilChanged reacts only when blankness flips, so a second typed letter
            // changes nothing, and going non-blank clears the missing-name error.
            titleView.textChanges().map { it.isNotBlank() }.distinctUntilChanged()
                .doOnNext {
                    updateCreateButtonColor(it)
                    titleView.error = null
                }.subscribe()

            // Set after the subscription, so a prefilled title also switches the button to its
            // enabled color.
            if (prefillTitle != null) {
                titleView.setText(prefillTitle)
            }

            titleView.requestFocus()

            // The blank-title check comes before the mode dispatch and so blocks every mode.
            // Source picker mode creates the board even with no source picked, because the color
            // is only a visual cue.
            createButton.setOnClickListener {
                if (titleView.text.toString().isBlank()) {
                    titleView.requestFocus()
                    titleView.error = getString(StringRes.name)
                } else {
                    when (mode) {
                        is Mode.BoardMode -> showSourcePicker()
                        is Mode.SourcePickerMode -> createBoard(
                            titleView.text.toString(),
                            descriptionView.text.toString(),
                            remoteIds,
                        )
                        is Mode.SearchMode -> restoreLastMode()
                        is Mode.MagazineMode, is Mode.GroupMode -> createMagazine()
                    }
                }
            }

            // post waits for layout so the heights are known; a 600 px sheet under a 48 px button
            // starts 648 px down and rises to 0 over 300 ms.
            contentSheetView.post {
                contentSheetView.apply {
                    translationY = height + createButton.height.toFloat()
                    animate()
                        .translationY(0f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(300)
                }

                createButton.apply {
                    translationY = height.toFloat()
                    animate()
                        .translationY(0f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(300)
                }
            }

            // Runs on each onCreate, including a recreated activity, because savedInstanceState is
            // not checked.
            CreateMagazineUsage.trackEnter(sectionId, rootTopicId, navFrom)
        }
    }

    override val pageName: String get() = "create_custom_magazine"

    /**
     * Pops the current mode back to its lastMode and takes out any pending search view. The search
     * callback, the search back handler and the create button in search mode all call it.
     */
    private fun restoreLastMode() {
        viewFlipper.apply {
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_in)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_out)
            if (pendingView != null) {
                removeView(pendingView)
            }
            pendingView = null
            mode.lastMode?.let { mode = it }
            // Back on the picker, the button color again follows the selection: disabled until at
            // least one source is picked.
            updateCreateButtonColor(remoteIds.isNotEmpty())
        }
    }

    /**
     * Sends the picked sources as a new board. On io the first result is announced with
     * BoardAddedEvent and, when addToHome, favorited. On main, success logs, returns magazine_id
     * and add_to_home and finishes, while failure logs, shows a dialog and keeps the sheet open.
     */
    private fun createBoard(title: String, magazineDescription: String, remoteIds: List<String>) {
        createButton.setText(getString(StringRes.GENERIC_PROGRESS_TITLE))
        val createMagazine = FlipboardManager.instance.flapClient.client.createBagBoard(
            title,
            magazineDescription.takeIf { it.isNotBlank() },
            remoteIds,
        )
        createMagazine
            .subscribeOnIo()
            .flatMap { response ->
                AppSettings.eventBus.post(BoardAddedEvent(FlipboardManager.instance.user, response.results.first().remoteid))
                // map { response } keeps the board response flowing after the favorite call. An
                // empty results list makes first() throw inside flatMap, so the chain errors and
                // the generic message is shown.
                if (addToHome) FavoritesRepository.addFavorite2(Section(response.results.first()), "board_creation").map { response } else Observable.just(response)
            }
            .observeOnMain()
            .doAfterTerminate { createButton.hideLoading() }
            .doOnError { error ->
                MagazineUsageEvents.logBoardCreation("bag_feed", 0, navFrom)
                // A ServiceException is shown with the already-exists text; every other error gets
                // the generic text.
                val message = if (error is ServiceException) StringRes.magazine_create_alreadyExists_dialog_text else StringRes.create_magazine_dialog_errorText
                FLDialog().apply {
                    setTitleRes(StringRes.create_magazine_dialog_errorTitle)
                    setMessageRes(message)
                }.show(this@CreateCustomMagazineActivity, "error_creating_board")
                error.printStackTrace()
            }
            .doOnNext { response ->
                val section = response.results[0]
                MagazineUsageEvents.logBoardCreation("bag_feed", 1, navFrom, section)
                setResult(RESULT_OK, Intent().apply {
                    putExtra("magazine_id", section.remoteid)
                    putExtra("add_to_home", addToHome)
                })
                finish()
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * A null magazine in the response is turned into an error. On success the magazine is added to
     * the user before the optional favorite, and group mode also adds magazine_was_group to the
     * result.
     */
    private fun createMagazine() {
        // A checked toggle means private, an unchecked one public.
        val visibility = if (privacyToggle.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        createButton.setText(getString(StringRes.GENERIC_PROGRESS_TITLE))

        val createMagazine = FlipboardManager.instance.flapClient.client.createMagazine(
            titleView.text.toString(),
            descriptionView.text?.nullIfBlank()?.toString(),
            visibility.key,
        )

        createMagazine.subscribeOnIo()
            .map { response ->
                response.magazine ?: throw IllegalArgumentException("Server sent a null magazine")
            }
            .flatMap { magazine ->
                FlipboardManager.instance.user.addMagazine(magazine)
                if (addToHome) {
                    // The favorite's Section is built by hand, with its private flag taken from
                    // the returned visibility.
                    FavoritesRepository.addFavorite2(
                        Section(
                            magazine.remoteid,
                            "magazine",
                            magazine.title,
                            "flipboard",
                            null,
                            magazine.magazineVisibility == MagazineVisibility.privateMagazine,
                        ),
                        "magazine_creation",
                    ).map { magazine }
                } else Observable.just(magazine)
            }
            .observeOnMain()
            .doFinally { createButton.hideLoading() }
            .doOnError { throwable ->
                MagazineUsageEvents.logMagazineCreation(visibility, 0, navFrom, null)
                FLDialog().apply {
                    setTitleRes(StringRes.create_magazine_dialog_errorTitle)
                    setMessageRes(StringRes.create_magazine_dialog_errorText)
                }.show(this@CreateCustomMagazineActivity, "error_creating_magazine")
                throwable.printStackTrace()
            }
            .doOnNext { magazine ->
                if (mode is Mode.GroupMode) {
                    val appSettings = FlipboardManager.instance.user

                    // Reuses the user's section when one is found; otherwise builds one that is
                    // private when the magazine is not visible.
                    val section = appSettings.findSection(magazine.remoteid) ?: Section(
                        magazine.remoteid,
                        magazine.feedType,
                        magazine.title,
                        magazine.service,
                        magazine.imageURL,
                        !magazine.isMagazineVisible,
                    )
                    val topicId = rootTopicId
                    // Only a non-blank root topic links the new group magazine to a topic; a null
                    // or blank id skips the event.
                    if (!topicId.isNullOrBlank()) {
                        AppSettings.eventBus.post(
                            MagazineSectionEvent(appSettings, section, topicId, magazineTitle)
                        )
                    }
                }

                // The description length is logged, or null when the magazine has no description.
                MagazineUsageEvents.logMagazineCreation(
                    visibility,
                    1,
                    navFrom,
                    magazine.description?.length,
                    ViewUtil.getLogId(magazine.remoteid),
                    magazine.title,
                )

                // The result is set before finish, so the caller receives it once the exit
                // animation ends.
                setResult(RESULT_OK, Intent().apply {
                    putExtra("magazine_id", magazine.remoteid)
                    putExtra("add_to_home", addToHome)
                    if (mode is Mode.GroupMode) {
                        putExtra("magazine_was_group", true)
                    }
                })
                finish()
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Adds a picker page and pushes SourcePickerMode over board mode. Its selection callback keeps
     * remoteIds and the button color in step, and focusing its search opens showSearchView. Its
     * back handler removes the page and returns to a fresh BoardMode rather than lastMode,
     * consuming the press.
     */
    private fun showSourcePicker() {
        val selectable = Selectable(this, onSelectionListener = { sections ->
            updateCreateButtonColor(sections.isNotEmpty())
            remoteIds = sections.map { it.remoteId }
        }, onSearchFocussed = {
            showSearchView(it)
        })

        viewFlipper.apply {
            // SourcePickerMode has position 1, so the picker is the page shown only when the
            // flipper held exactly one child before this addView.
            addView(selectable.view)
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_in)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_out)
        }

        mode = Mode.SourcePickerMode(mode) {
            viewFlipper.apply {
                inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_in)
                outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_out)
                removeView(selectable.view)
                createButton.setText(StringRes.skip_sign_in)
                updateCreateButtonColor(true)
                // Moving from position 1 to 0 makes the setter remove this handler.
                mode = Mode.BoardMode()
            }
            true
        }

        createButton.setText(StringRes.next_button)
        // Disabled color until a source is picked.
        updateCreateButtonColor(false)

        DimensionUtils.hideSoftKeyboard(this@CreateCustomMagazineActivity)
    }

    /**
     * Pushes a search page over the picker. Choosing a section adds it to the picker and pops
     * back, and back or the create button pop through restoreLastMode, which takes pendingView out
     * of the flipper.
     */
    private fun showSearchView(sourcePickerContainer: Selectable) {
        val searchView = SectionSearchPresenter(this@CreateCustomMagazineActivity, null, true) {
            sourcePickerContainer.addSection(it)
            restoreLastMode()
        }.view

        pendingView = searchView

        viewFlipper.apply {
            addView(searchView)
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_in)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimRes.flipper_out)
        }

        // Enabled color in search, where the button only returns to the picker.
        updateCreateButtonColor(true)

        mode = Mode.SearchMode(mode) {
            restoreLastMode()
            true
        }
    }

    /**
     * Discarding goes through the overridden finish, so the sheet still slides out; the negative
     * button only closes the dialog.
     */
    private fun showDiscardDialog() {
        AlertDialogBuilder(this)
            .setTitleFromResource(StringRes.create_magazine_dialog_discardTitle)
            .setMessage(StringRes.create_magazine_dialog_discardText)
            .setPositiveButton(StringRes.create_magazine_dialog_discard_yes) { _, _ -> finish() }
            .setNegativeButton(StringRes.create_magazine_dialog_discard_no) { _, _ -> }
            .show()
    }

    private fun closeOrConfirm() {
        // Closes at once only when the title and the description are blank. Anything
        // else asks before discarding.
        if (titleView.text.isNullOrBlank() && descriptionView.text.isNullOrBlank()) finish() else showDiscardDialog()
    }

    /**
     * Only the text color changes; the button stays clickable either way.
     */
    private fun updateCreateButtonColor(isEnabled: Boolean) {
        createButton.setTextColor(getColorCompat(this, if (isEnabled) ColorRes2.create_button_enabled else ColorRes2.create_button_disabled))
    }

    /**
     * Every finish, a successful create included, first slides the visible page off screen: the
     * content sheet on child 0, otherwise the whole flipper. The real finish runs in
     * onAnimationEnd after 300 ms, with window transitions off, while the button slides down
     * beside it.
     */
    override fun finish() {
        val sheet = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
        sheet.animate()
            .translationY(sheet.height.toFloat() + createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super@CreateCustomMagazineActivity.finish()
                    overridePendingTransition(0, 0)
                }
            })

        createButton.animate()
            .translationY(createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
    }

    /**
     * Back runs the same blank-check as tapping outside the sheet.
     */
    override fun onBackPressed() {
        closeOrConfirm()
    }
}
