/*
 * Shows one radio button per text size for the section named by the intent and checks the size
 * stored for that section. Checking another button writes the new size to the shared settings file
 * at once. The stored value is one of the four size strings, kept under a key made of a fixed
 * prefix plus the section id. densityFor reads it back and densityDescription turns it into a
 * label.
 */
package flipboard.activities

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * Lets the user pick the text size of one section's pages (extra `extra_section_id`). The choice
 * is kept per section in the settings preferences and read back with [densityFor].
 */
class SettingsDensityActivity : FlipboardActivity() {

    override val pageName: String
        get() = "settings_density"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no section id there is nothing to store a choice under, so the screen closes at
        // once.
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID) ?: run {
            finish()
            return
        }
        // This is 16 dp in pixels: at a density of 2.0 it is 32 px, used on every side of the list
        // and of the title.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val current = densityFor(this, sectionId)
        val group = RadioGroup(this).apply { setPadding(padding, padding, padding, padding) }
        DENSITIES.forEach { density ->
            group.addView(RadioButton(this).apply {
                // Button ids are list positions plus one (1 to 4), so the listener can map back.
                // For example, "large" at index 2 gets id 3, and 3 - 1 finds it again.
                id = DENSITIES.indexOf(density) + 1
                text = densityDescription(density, false)
                isChecked = density == current
            })
        }
        // The listener is attached after the initial check is set, so building the list writes
        // nothing, while every later change is saved immediately with apply.
        group.setOnCheckedChangeListener { _, checkedId ->
            val density = DENSITIES[checkedId - 1]
            prefs(this).edit().putString(KEY_PREFIX + sectionId, density).apply()
            refreshAfterUpdate()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@SettingsDensityActivity).apply {
                setText(R.string.settings_density_title)
                setPadding(padding, padding, padding, 0)
                textSize = 18f
            })
            addView(group)
        })
        getToolbar()?.setTitle(R.string.settings_density_title)
    }

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val DENSITY_SMALL = "small"
        const val DENSITY_NORMAL = "normal"
        const val DENSITY_LARGE = "large"
        const val DENSITY_EXTRA_LARGE = "xlarge"
        /**
         * This order fixes both the order on screen and the button ids, so inserting a size in the
         * middle changes which id means which size.
         */
        private val DENSITIES = listOf(DENSITY_SMALL, DENSITY_NORMAL, DENSITY_LARGE, DENSITY_EXTRA_LARGE)
        private const val PREFS = "flipboard_settings"
        private const val KEY_PREFIX = "content_density_"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** The text size chosen for [sectionId]; [DENSITY_NORMAL] when none was chosen. */
        @JvmStatic
        fun densityFor(context: Context, sectionId: String): String =
            prefs(context).getString(KEY_PREFIX + sectionId, null) ?: DENSITY_NORMAL

        /** The label of [density]; the short form is the bare size name. */
        @JvmStatic
        fun densityDescription(density: String?, short: Boolean): String {
            val resources = FlipboardManager.instance.resources
            val name = resources.getString(
                when (density) {
                    DENSITY_SMALL -> R.string.settings_density_small
                    DENSITY_LARGE -> R.string.settings_density_large
                    DENSITY_EXTRA_LARGE -> R.string.settings_density_xlarge
                    else -> R.string.settings_density_normal
                }
            )
            // Null or unknown sizes get the normal label; the long form puts the bare name into
            // the long-format string.
            return if (short) name else resources.getString(R.string.settings_density_long_format, name)
        }
    }
}
