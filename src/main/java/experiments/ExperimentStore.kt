package experiments

import android.content.SharedPreferences
import app.experiments.Experiments
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** Restores the experiment groups saved in the preferences at start. */
object ExperimentStore {

    @JvmStatic
    fun load(prefs: SharedPreferences) = Experiments.loadExperiments(prefs)
}

/**
 * The remote switches of WebView whole-document drawing (needed to capture full pages):
 * "whole_document_draw_disabled" turns it off, "whole_document_draw_requires_account" keeps it to
 * users with an active account.
 */
object WholeDocumentDraw {

    @JvmStatic
    fun isDisabled(): Boolean = flag("whole_document_draw_disabled")

    @JvmStatic
    fun requiresAccount(): Boolean = flag("whole_document_draw_requires_account")

    private fun flag(name: String): Boolean = try {
        FirebaseRemoteConfig.getInstance().getBoolean(name)
    } catch (e: IllegalStateException) {
        // Firebase is not set up (for example in tests); the switch is off.
        false
    }
}
