/*
 * Asks whether to add a followed topic to home, with the topic's formatted headline in both the
 * title and the message. Accepting adds the topic as a favorite. The returned section then goes to
 * the add-to-home action, together with the original topic section and the personalize method.
 * Cancelling closes the dialog and does nothing else.
 */
package app.feed.ui

import res.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesRepository
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ads.nativead.formatHeadline
import ads.nativead.setUpperCaseTitle

internal object PersonalizeTopicDialog {
    fun show(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        val builder = MaterialAlertDialogBuilder(activity)
        // With no title, topicName is null and is passed into both format strings as it is.
        val topicName = followedTopicSection.title?.formatHeadline()
        val title = activity.getString(StringRes.personalize_topic_title_format, topicName)
        builder.setUpperCaseTitle(title)
        builder.setMessage(activity.getString(StringRes.personalize_topic_message_format, topicName))
        builder.setPositiveButton(StringRes.add_to_home) { _, _ ->
            val addedSection = FavoritesRepository.addFavorite2(followedTopicSection, navFrom)
            SectionActions.addToHome(
                addedSection,
                activity,
                navFrom,
                followedTopicSection,
                UsageEvent.EventDataType.add_to_home,
                UsageEvent.MethodEventData.personalize,
                navFrom,
                false
            )
        }
        builder.setNegativeButton(StringRes.cancel_button, null)
        builder.show()
    }
}
