package flipboard.service

import android.content.Context
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * The base URL of the API server. The system property [PROPERTY] wins (tests and local runs point
 * it at a replacement server), then the internal-tools override in the main preferences, then
 * [DEFAULT_BASE_URL].
 */
object FlapHosts {

    const val PROPERTY = "flipboard.flap.baseUrl"
    const val PREF_KEY = "pref_key_flap_base_url"
    const val DEFAULT_BASE_URL = "https://prod.service.example/"

    @JvmStatic
    fun getBaseUrl(): String {
        System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.let { return it }
        val override = try {
            PreferenceStore.main().getString(PREF_KEY, null)
        } catch (e: RuntimeException) {
            // No FlipboardManager yet (for example in a plain unit test)
            null
        }
        return override?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL
    }

    /** Stores [url] as the override; null or blank goes back to the default. */
    @JvmStatic
    fun setBaseUrl(url: String?) {
        PreferenceStore.main().edit().apply {
            if (url.isNullOrBlank()) remove(PREF_KEY) else putString(PREF_KEY, url.trim())
        }.apply()
    }

    /** Lets an internal user type another base URL; [onChanged] runs after a new value was saved. */
    @JvmStatic
    fun showChangeDialog(context: Context, onChanged: () -> Unit) {
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(getBaseUrl())
        }
        AlertDialog.Builder(context)
                .setTitle("Flap base URL")
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    setBaseUrl(input.text.toString())
                    onChanged()
                }
                .setNeutralButton("Default") { _, _ ->
                    setBaseUrl(null)
                    onChanged()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }
}

typealias FlapUrl = FlapHosts
