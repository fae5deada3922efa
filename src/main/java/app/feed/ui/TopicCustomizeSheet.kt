/*
 * Builds a bottom sheet in code that asks the server to make a board from the topic, lists the
 * board's subtopics as checked boxes, and on Done sends the unchecked ones for removal. The two
 * requests run one after the other through the shared request variable, so dismissing the sheet
 * disposes whichever one is in flight. The first response fills the board and box-to-link state
 * that the Done listener reads, and Done stays disabled until then. The report guard makes onDone
 * fire once, on a save, on Done with nothing unchecked, on failure or on a plain dismiss.
 */
package app.feed.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Lets the user customize a topic: the server turns the topic into the user's own board, whose
 * subtopics are listed with checkboxes; unchecked ones are removed from the board when the user
 * taps Done. [show]'s callback tells whether the board changed.
 */
object TopicCustomizeSheet {

    /**
     * Uses the personalize method, the default title and message, and no callback.
     */
    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section, navFrom: String) =
        show(activity, section, UsageEvent.MethodEventData.personalize, navFrom)

    /**
     * JvmOverloads gives Java callers overloads that leave off trailing defaulted parameters,
     * ending with onDone.
     */
    @JvmStatic
    @JvmOverloads
    fun show(
        activity: FlipboardActivity,
        section: Section,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        @StringRes titleRes: Int = R.string.customize_topic_title,
        @StringRes messageRes: Int = R.string.customize_topic_message,
        onDone: ((changed: Boolean) -> Unit)? = null,
    ) {
        // No sheet is shown for an activity that is not alive, and onDone is then never called.
        if (!activity.isAlive) return
        // Converts 16 dp to pixels. For example, at density 2.75 this is 44.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val dialog = BottomSheetDialog(activity)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val progress = ProgressBar(activity)
        val done = Button(activity).apply {
            setText(R.string.customize_topic_done)
            // Stays off until the first response has filled board and boxes.
            isEnabled = false
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(activity).apply {
                // The string resources take the section title as their format argument.
                text = activity.getString(titleRes, section.title)
                textSize = 20f
            })
            addView(TextView(activity).apply {
                text = activity.getString(messageRes, section.title)
                setPadding(0, padding / 2, 0, padding / 2)
            })
            addView(progress)
            // A height of 0 with weight 1 gives the scrolling list the space left between the
            // texts and the Done button.
            addView(ScrollView(activity).apply { addView(list) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(done)
        }
        dialog.setContentView(content)

        // Done, failure and dismiss can all lead to a report. Dismissing after a save calls
        // report(false) after report(true), and this flag keeps only the first.
        var reported = false
        fun report(changed: Boolean) {
            if (!reported) {
                reported = true
                onDone?.invoke(changed)
            }
        }

        var board: TocSection? = null
        val boxes = mutableListOf<Pair<CheckBox, FeedSectionLink>>()
        // This is a var so the Done handler can replace it with the save request. The dismiss
        // listener then disposes whichever request is current.
        var request: Disposable? = FlipboardManager.instance.flapClient.client.customizeBoard(section.remoteId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                progress.visibility = View.GONE
                // Only the first result is treated as the board. A failed or empty answer closes
                // the sheet, which reports false.
                val first = response.results?.firstOrNull()
                if (!response.success || first == null) {
                    activity.toaster.showError(activity.getString(R.string.customize_topic_failed))
                    dialog.dismiss()
                    return@subscribe
                }
                board = first
                // Subtopics with a null remoteid get no box. The removal list is built from
                // remoteids only, so such a box could add nothing.
                first.subsections.filter { it.remoteid != null }.forEach { link ->
                    val box = CheckBox(activity).apply {
                        text = link.title
                        // Every box starts checked, so a subtopic the user leaves alone stays on
                        // the board.
                        isChecked = true
                    }
                    boxes += box to link
                    list.addView(box)
                }
                done.isEnabled = true
            }, {
                progress.visibility = View.GONE
                activity.toaster.showError(activity.getString(R.string.customize_topic_failed))
                dialog.dismiss()
            })

        done.setOnClickListener {
            // board is null only until the first response succeeds.
            val current = board ?: return@setOnClickListener
            // For example, with four boxes of which two are unchecked, two remoteids are sent.
            val removed = boxes.filter { !it.first.isChecked }.mapNotNull { it.second.remoteid }
            // When nothing is unchecked there is no request: the callback gets false and the sheet
            // closes.
            if (removed.isEmpty()) {
                report(false)
                dialog.dismiss()
                return@setOnClickListener
            }
            // Disabled while saving so repeated taps cannot send the removal twice.
            done.isEnabled = false
            // Falls back to the topic's remoteId when the board has no boardId. The board's
            // version is sent along with the removals.
            request = FlipboardManager.instance.flapClient.client
                .updateBoardRemoveSectionsAndAddExclusions(current.boardId ?: section.remoteId, removed, emptyList(), current.version)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.success) {
                        UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
                            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                            .set(UsageEvent.CommonEventData.method, method)
                            .set(UsageEvent.CommonEventData.number_items, removed.size)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .submit()
                        report(true)
                        dialog.dismiss()
                    } else {
                        // The sheet stays open and Done is enabled again, so the user can retry.
                        // The server's message is shown when it gives one.
                        done.isEnabled = true
                        activity.toaster.showError(response.errormessage ?: activity.getString(R.string.customize_topic_failed))
                    }
                }, {
                    done.isEnabled = true
                    activity.toaster.showError(activity.getString(R.string.customize_topic_failed))
                })
        }
        // Every way of closing the sheet ends here. Cancelling the request keeps its callbacks
        // from touching a closed sheet.
        dialog.setOnDismissListener {
            request?.dispose()
            report(false)
        }
        dialog.show()
    }
}

/** The home edit list reorders a topic's content with the same sheet. */
typealias ReorderDialog = TopicCustomizeSheet
