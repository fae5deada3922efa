package servicelist

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The sections of one connected service account (argument `account_id`, the service), under the
 * title `title`. When `section_list_item` names one of them it opens at once; a tap opens any.
 * `page_key` is the usage origin of the sections opened here.
 */
class ServiceListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val args = requireArguments()
        val service = args.getString(ARG_ACCOUNT_ID)
        val navFrom = args.getString(ARG_PAGE_KEY) ?: "service_list"
        val sections: List<Section> = FlipboardManager.instance.user.sections.filter { service == null || it.service == service }
        (activity as? FlipboardActivity)?.getToolbar()?.title = args.getString(ARG_TITLE) ?: service
        val list = ListView(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, sections.map { it.title ?: it.remoteId })
            setOnItemClickListener { _, _, position, _ -> SectionLauncher.fromSection(sections[position]).startSection(context, navFrom) }
        }
        val empty = TextView(context).apply {
            setText(R.string.service_list_empty)
            gravity = Gravity.CENTER
        }
        if (savedInstanceState == null) {
            args.getString(ARG_SECTION_LIST_ITEM)?.let { id ->
                sections.firstOrNull { it.remoteId == id }?.let { SectionLauncher.fromSection(it).startSection(context, navFrom) }
            }
        }
        return FrameLayout(context).apply {
            addView(list)
            addView(empty)
            list.emptyView = empty
        }
    }

    companion object {
        private const val ARG_ACCOUNT_ID = "account_id"
        private const val ARG_PAGE_KEY = "page_key"
        private const val ARG_TITLE = "title"
        private const val ARG_SECTION_LIST_ITEM = "section_list_item"

        @JvmStatic
        fun newInstance(accountId: String?, pageKey: String?, title: String?, sectionListItem: String?): ServiceListFragment =
            ServiceListFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ACCOUNT_ID, accountId)
                    putString(ARG_PAGE_KEY, pageKey)
                    putString(ARG_TITLE, title)
                    putString(ARG_SECTION_LIST_ITEM, sectionListItem)
                }
            }
    }
}
