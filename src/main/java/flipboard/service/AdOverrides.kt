package flipboard.service

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import flipboard.model.ConfigSetting

/** Internal overrides of the GAM ad requests, kept in the main preferences. */
object GamOverrides {

    private const val PREF_AD_UNIT = "pref_key_gam_ad_unit_override"
    private const val PREF_PREROLL_AD_UNIT = "pref_key_gam_preroll_ad_unit_override"
    private const val PREF_FLCPM = "pref_key_gam_flcpm_override"

    /** The ad settings of config.json. */
    @JvmStatic
    fun getConfig(): ConfigSetting = ConfigManager.getSetting()

    @JvmStatic
    fun getGamAdUnitOverride(): String? = OverridePrefs.read(PREF_AD_UNIT)

    /** The ad unit that pre-roll ad tags ask for instead of their own. */
    @JvmStatic
    fun adUnitOverride(): String? = getPreRollAdUnitOverride()

    @JvmStatic
    fun getPreRollAdUnitOverride(): String? = OverridePrefs.read(PREF_PREROLL_AD_UNIT)

    /** A price sent as FLCPM instead of the ad's own. */
    @JvmStatic
    fun flcpmOverride(): String? = OverridePrefs.read(PREF_FLCPM)

    @JvmStatic
    fun showGamAdUnitDialog(context: Context, onChanged: () -> Unit) = OverridePrefs.edit(context, "GAM ad unit id", PREF_AD_UNIT, onChanged)

    @JvmStatic
    fun showPreRollDialog(context: Context, onChanged: () -> Unit) = OverridePrefs.edit(context, "Pre-roll ad unit id", PREF_PREROLL_AD_UNIT, onChanged)
}

/** Internal overrides of the ads the server serves (a fixed ad id, a fixed order), kept in the main preferences. */
object AdOverrides {

    private const val PREF_AD = "pref_key_flint_ad_override"
    private const val PREF_ORDER = "pref_key_flint_order_override"

    @JvmStatic
    fun getAdOverride(): String? = OverridePrefs.read(PREF_AD)

    @JvmStatic
    fun getOrderOverride(): String? = OverridePrefs.read(PREF_ORDER)

    @JvmStatic
    fun showAdOverrideDialog(context: Context, onChanged: () -> Unit) = OverridePrefs.edit(context, "Ad override", PREF_AD, onChanged)

    @JvmStatic
    fun showOrderOverrideDialog(context: Context, onChanged: () -> Unit) = OverridePrefs.edit(context, "Order override", PREF_ORDER, onChanged)
}

/** Reads and edits one override; blank means none. */
private object OverridePrefs {

    fun read(key: String): String? = PreferenceStore.main().getString(key, null)?.takeIf { it.isNotBlank() }

    fun edit(context: Context, title: String, key: String, onChanged: () -> Unit) {
        val input = EditText(context).apply { setText(read(key)) }
        AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    PreferenceStore.main().edit().putString(key, input.text.toString().trim()).apply()
                    onChanged()
                }
                .setNeutralButton("Clear") { _, _ ->
                    PreferenceStore.main().edit().remove(key).apply()
                    onChanged()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }
}
