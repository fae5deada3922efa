package flipboard.gui.section

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.google.gson.reflect.TypeToken
import flipboard.json.JsonUtils
import flipboard.model.SectionPageTemplate

/**
 * The page layouts of flip sections. Each layout places up to four items on a page as fractions of
 * the page, with its own geometry for portrait and landscape, and says which screen sizes (in dp,
 * width the shorter side) it suits. For testing, one layout can be forced on every page.
 */
object SectionTemplates {

    /** A layout every page uses while set; for testing layouts. */
    @JvmStatic
    var forcedTemplate: SectionPageTemplate? = null

    private val builtIn: List<SectionPageTemplate> by lazy {
        JsonUtils.fromJson(TEMPLATES_JSON, object : TypeToken<List<SectionPageTemplate>>() {}) ?: emptyList()
    }

    @JvmStatic
    fun all(): List<SectionPageTemplate> = builtIn

    val templates: List<SectionPageTemplate>
        get() = all()

    /** The layouts for a screen of [widthDp] x [heightDp]; the single-item page always fits. */
    @JvmStatic
    fun forSize(widthDp: Int, heightDp: Int): List<SectionPageTemplate> {
        val shorter = minOf(widthDp, heightDp)
        val longer = maxOf(widthDp, heightDp)
        return all().filter {
            it.numberOfItems == 1 ||
                (shorter >= it.minWidth && shorter <= it.maxWidth && longer >= it.minHeight && longer <= it.maxHeight)
        }
    }

    @JvmStatic
    fun pageTemplateCompatibleWithWidth(widthDp: Int, heightDp: Int): List<SectionPageTemplate> = forSize(widthDp, heightDp)

    /**
     * Lets the tester pick a layout to force (or none); [onSelected] gets the chosen name, or
     * "(Not forced)".
     */
    @JvmStatic
    fun selectTemplate(context: Context, onSelected: (String) -> Unit) {
        val names = listOf(NOT_FORCED) + all().map { it.name }
        AlertDialog.Builder(context)
            .setTitle("Force section template")
            .setItems(names.toTypedArray()) { _, which ->
                forcedTemplate = if (which == 0) null else all()[which - 1]
                onSelected(names[which])
            }
            .show()
    }

    private const val NOT_FORCED = "(Not forced)"

    private const val TEMPLATES_JSON = """
[
 {"name":"Single","description":"One item fills the page","minWidth":0,"minHeight":0,
  "areas":[{"portrait":{"x":0,"y":0,"width":1,"height":1},"fullBleedPortrait":true,"fullBleedLandscape":true}]},
 {"name":"Stacked","description":"Two items, one above the other (side by side in landscape)","minWidth":320,"minHeight":480,
  "areas":[{"portrait":{"x":0,"y":0,"width":1,"height":0.5},"landscape":{"x":0,"y":0,"width":0.5,"height":1}},
           {"portrait":{"x":0,"y":0.5,"width":1,"height":0.5},"landscape":{"x":0.5,"y":0,"width":0.5,"height":1}}]},
 {"name":"LeadAndTwo","description":"A lead item over two small ones","minWidth":320,"minHeight":520,
  "areas":[{"portrait":{"x":0,"y":0,"width":1,"height":0.55},"landscape":{"x":0,"y":0,"width":0.55,"height":1}},
           {"portrait":{"x":0,"y":0.55,"width":1,"height":0.225},"landscape":{"x":0.55,"y":0,"width":0.45,"height":0.5}},
           {"portrait":{"x":0,"y":0.775,"width":1,"height":0.225},"landscape":{"x":0.55,"y":0.5,"width":0.45,"height":0.5}}]},
 {"name":"ThreeRows","description":"Three items in rows (columns in landscape)","minWidth":360,"minHeight":600,
  "areas":[{"portrait":{"x":0,"y":0,"width":1,"height":0.3333},"landscape":{"x":0,"y":0,"width":0.3333,"height":1}},
           {"portrait":{"x":0,"y":0.3333,"width":1,"height":0.3333},"landscape":{"x":0.3333,"y":0,"width":0.3333,"height":1}},
           {"portrait":{"x":0,"y":0.6666,"width":1,"height":0.3334},"landscape":{"x":0.6666,"y":0,"width":0.3334,"height":1}}]},
 {"name":"LeadAndGrid","description":"A lead item over a row of two and a wide one (tablets)","minWidth":600,"minHeight":900,
  "areas":[{"portrait":{"x":0,"y":0,"width":1,"height":0.45},"landscape":{"x":0,"y":0,"width":0.5,"height":1}},
           {"portrait":{"x":0,"y":0.45,"width":0.5,"height":0.3},"landscape":{"x":0.5,"y":0,"width":0.25,"height":0.55}},
           {"portrait":{"x":0.5,"y":0.45,"width":0.5,"height":0.3},"landscape":{"x":0.75,"y":0,"width":0.25,"height":0.55}},
           {"portrait":{"x":0,"y":0.75,"width":1,"height":0.25},"landscape":{"x":0.5,"y":0.55,"width":0.5,"height":0.45}}]},
 {"name":"Quad","description":"Four equal items (tablets)","minWidth":600,"minHeight":800,
  "areas":[{"portrait":{"x":0,"y":0,"width":0.5,"height":0.5}},
           {"portrait":{"x":0.5,"y":0,"width":0.5,"height":0.5}},
           {"portrait":{"x":0,"y":0.5,"width":0.5,"height":0.5}},
           {"portrait":{"x":0.5,"y":0.5,"width":0.5,"height":0.5}}]}
]
"""
}

/** The page layouts under the name the template picker uses. */
typealias PageTemplates = SectionTemplates
