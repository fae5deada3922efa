package app.feed.ui

import res.StringRes
import d7.b_2
import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesRepository
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import extensions.formatHeadline
import extensions.setUpperCaseTitle

/**
 * Offers to add a topic to home. It is shown only after the customize sheet reports a change.
 */
internal object PersonalizeTopicDialog {
    fun show(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        val builder = b_2(activity)
        val topicName = followedTopicSection.title?.formatHeadline()
        val title = activity.getString(StringRes.personalize_topic_title_format, topicName)
        builder.setUpperCaseTitle(title)
        builder.g(activity.getString(StringRes.personalize_topic_message_format, topicName))
        builder.setPositiveButton(StringRes.add_to_home) { _, _ ->
            val addedSection = FavoritesRepository.addFavorite(followedTopicSection, navFrom)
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
        // Cancel has no listener, so nothing is added.
        builder.setNegativeButton(StringRes.cancel_button, null)
        builder.t()
    }
}
