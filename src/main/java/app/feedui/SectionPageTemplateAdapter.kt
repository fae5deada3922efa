/*
 * Lists every page template for a `ListView`: name, description, one preview, and a second wider
 * preview on tablets. It flags templates that cannot paginate at the activity's current content
 * size. Clicking an entry lays a detail fragment with the formatted template over the activity
 * content. Both compatibility and previews depend on `pageTemplatesByWidth`, which is measured
 * from the activity content view.
 */
package app.feedui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import res.ColorRes
import res.DimenRes
import extensions.PageTemplateFormatter
import flipboard.activities.FlipboardActivity
import flipboard.activities.contentView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.PageTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

class SectionPageTemplateAdapter(val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {
    /**
     * Positions, ids and counts all index into this full list, not the compatible subset.
     */
    private val pageTemplates = PageTemplates.templates

    /**
     * Computed on the first `getView`, not at construction, and then kept. Pixel sizes are turned
     * into dp first: 1080 px at density 2.625 gives 411 dp.
     */
    private val pageTemplatesByWidth by lazy {
        val density = activity.resources.displayMetrics.density
        PageTemplates.pageTemplateCompatibleWithWidth(
            (activity.contentView.width / density).toInt(),
            (activity.contentView.height / density).toInt()
        )
    }
    /**
     * Left margin of the tablet-only second preview.
     */
    private val itemMarginPx = activity.resources.getDimensionPixelSize(DimenRes.template_preview_spacing)

    override fun getItem(position: Int): SectionPageTemplate = pageTemplates[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount() = pageTemplates.size

    /**
     * Builds a new view tree on every call and does not reuse `convertView`.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val pageTemplate = getItem(position)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        val padding = root.resources.getDimensionPixelSize(DimenRes.template_item_padding)
        root.setPadding(padding, padding, padding, padding)
        val nameView = FLStaticTextView(activity)
        nameView.text = "Name: " + pageTemplate.name
        root.addView(nameView)
        val descriptionView = FLStaticTextView(activity)
        descriptionView.text = "Description: " + pageTemplate.description
        root.addView(descriptionView)

        if (!pageTemplatesByWidth.contains(pageTemplate)) {
            val unavailableView = FLStaticTextView(activity)
            unavailableView.text = "Unavailable for pagination on this device"
            root.addView(unavailableView)
        }

        val horizontalContainer = LinearLayout(activity)
        horizontalContainer.orientation = LinearLayout.HORIZONTAL
        horizontalContainer.gravity = Gravity.CENTER_VERTICAL

        // Weights 10 and 15 split the row 40%/60% on tablets. On phones the single preview takes
        // the whole width.
        val leftParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10.0f)
        horizontalContainer.addView(TemplatePreviewView(activity, pageTemplate, true, pageTemplatesByWidth.contains(pageTemplate)), leftParams)
        if (FlipboardManager.instance.isTablet) {
            val rightParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 15.0f)
            rightParams.leftMargin = itemMarginPx
            horizontalContainer.addView(TemplatePreviewView(activity, pageTemplate, false, pageTemplatesByWidth.contains(pageTemplate)), rightParams)
        }
        root.addView(horizontalContainer)
        return root
    }

    /**
     * Receives its template through the constructor rather than an arguments bundle; lint's
     * `ValidFragment` check is suppressed for that.
     */
    @SuppressLint("ValidFragment")
    class PageTemplateDetailFragment(private val template: SectionPageTemplate) : LifecycleFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FLStaticTextView {
            val view = FLStaticTextView(inflater.context)
            view.setBackgroundResource(ColorRes.template_detail_background)
            view.text = PageTemplateFormatter.format(template)
            return view
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val pageTemplate = getItem(position)
        val detailFragment = PageTemplateDetailFragment(pageTemplate)
        // Added on top of `android.R.id.content` without `addToBackStack`.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, detailFragment).commit()
    }
}
