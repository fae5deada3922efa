package flipboard.gui.section

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.io.FavoritesRepository
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The actions of a section, in a sheet from the bottom of the screen: follow or unfollow it, add
 * it to or remove it from the home carousel, and, when it is one of several related sections,
 * jump to each of the others.
 */
class SectionAction @JvmOverloads constructor(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section? = null,
    private val sectionLinks: List<ValidSectionLink>? = null,
    private val onNavigate: ((ValidSectionLink) -> Unit)? = null
) {
    private val dialog = BottomSheetDialog(activity)

    fun show() {
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val user = FlipboardManager.instance.user
        val title = section.title.orEmpty()
        if (section.isFollowableBy(user) || user.isFollowing(section)) {
            if (user.isFollowing(section)) {
                list.addEntry(activity.getString(R.string.gui_section_action_unfollow, title)) {
                    user.unfollow(section, true, NAV_FROM, null, null)
                }
            } else {
                list.addEntry(activity.getString(R.string.gui_section_action_follow, title)) {
                    user.follow(section, true, true, NAV_FROM, null, null, parentSection?.remoteId)
                }
            }
        }
        if (!section.isCoverStories) {
            if (FavoritesRepository.containsSection(section)) {
                list.addEntry(activity.getString(R.string.gui_section_action_remove_from_home)) {
                    FavoritesRepository.removeFavorite(section, NAV_FROM)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({}, { it.printStackTrace() })
                }
            } else {
                list.addEntry(activity.getString(R.string.gui_section_action_add_to_home)) {
                    FavoritesRepository.addFavorite2(section, NAV_FROM)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({}, { it.printStackTrace() })
                }
            }
        }
        sectionLinks?.filter { it.remoteId != section.remoteId }?.forEach { link ->
            list.addEntry(activity.getString(R.string.gui_section_action_open, link.title ?: link.remoteId)) {
                val navigate = onNavigate
                if (navigate != null) navigate(link) else SectionLauncher.fromValidLink(link).startSection(activity, NAV_FROM)
            }
        }
        if (list.childCount == 0) return
        dialog.setContentView(list)
        dialog.show()
    }

    private fun LinearLayout.addEntry(text: String, action: () -> Unit) {
        val density = resources.displayMetrics.density
        val padding = (16 * density).toInt()
        addView(TextView(context).apply {
            this.text = text
            textSize = 16f
            setPadding(padding * 3 / 2, padding, padding * 3 / 2, padding)
            isClickable = true
            setOnClickListener { _: View ->
                dialog.dismiss()
                action()
            }
        })
    }

    private companion object {
        const val NAV_FROM = "section_action"
    }
}

/** The section action sheet under the name the topic header uses. */
typealias VideoBasePackageItem = SectionAction
