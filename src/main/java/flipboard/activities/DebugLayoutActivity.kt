/*
 * Lists section page templates through an adapter that also handles item clicks. On tablets a
 * two-column grid replaces the list.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import core.R
import flipboard.service.FlipboardManager
import app.feedui.SectionPageTemplateAdapter

class DebugLayoutActivity : FlipboardActivity() {
    override val pageName: String get() = "debug_layout"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val layout = R.layout.debug_layout
        setContentView(layout)
        val layoutRoot = View.inflate(this, layout, null) as ViewGroup
        val adapter = SectionPageTemplateAdapter(this)
        if (FlipboardManager.instance.isTablet) {
            // On tablets the list is removed and the grid is appended to the end of the root.
            layoutRoot.removeView(layoutRoot.findViewById(R.id.template_list))
            val grid = GridView(this)
            grid.adapter = adapter
            grid.numColumns = 2
            grid.onItemClickListener = adapter
            layoutRoot.addView(grid)
        } else {
            val list = layoutRoot.findViewById<ListView>(R.id.template_list)
            list.adapter = adapter
            list.onItemClickListener = adapter
        }
        toolbar?.setTitle("Layout templates")
        setContentView(layoutRoot)
    }
}
