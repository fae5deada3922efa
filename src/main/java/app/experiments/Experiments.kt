/*
 * Gathers experiment assignments as comma-joined "id_group" strings from several sources, and
 * applies three client-test server experiments to AdPacing. saveServerExperiments stores the
 * server map as JSON and parses it, and loadExperiments rebuilds server and flea state from stored
 * JSON. Parsing splits each map into reported entries and client tests; a client test is recorded
 * only when its apply function accepts the group. getAllExperiments joins client preferences,
 * server entries, flea entries (only while flea is enabled), applied client tests and Remote
 * Config values under the flag prefix. Parsed state lives in private fields and is replaced on
 * each parse.
 */
package app.experiments

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import config.Build
import flipboard.json.JsonUtils
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import ads.nativead.logNonFatal
import utils.ViewUtils
import util.getBoolean
import util.getMap
import util.getString
import java.util.LinkedHashMap

/**
 * Collects the experiments from the client, the server, flea and Firebase Remote Config,
 * and applies client-side ad experiments to [AdPacing].
 */
object Experiments {
    const val KEY_PREF_EXPERIMENTS_FROM_SERVER = "experiments_from_server"
    const val KEY_PREF_EXPERIMENTS_FROM_FLEA = "experiments_from_flea"
    const val KEY_PREF_EXPERIMENTS_FROM_CLIENT = "experiments_from_client"
    const val KEY_PREF_AD_PACING_OVERRIDE = "pref_key_ad_pacing_override"
    const val KEY_PREF_PROMPT_ADD_LOCAL_TO_HOME = "pref_key_prompt_add_local_to_home"
    const val REMOTE_CONFIG_FLAG_PREFIX = "flab_experiment_"
    /**
     * Null when the last parse found no reportable entry. getAllExperiments then filters it out.
     */
    private var serverExperiments: String? = null
    private var fleaExperiments: String? = null

    /**
     * Holds only the client tests that were applied, as "id_group" pairs. parseServerExperiments
     * replaces it on every call, so tests from an earlier map are not carried over.
     */
    private var clientTestBuilder = StringBuilder()

    @JvmStatic
    fun setClientExperiment(experimentId: String, groupId: String) {
        // A blank id or group throws IllegalArgumentException before anything is read or written.
        require(experimentId.isNotBlank() && groupId.isNotBlank()) {"Experiment Id:${experimentId} or group id:${groupId} is null or empty"}
        val savedExperiments = ViewUtils.getPreferenceString(PreferenceStore.main(), KEY_PREF_EXPERIMENTS_FROM_CLIENT)
        val clientExperiments = if (!savedExperiments.isNullOrBlank()) {
            val listMap: MutableMap<String, String> = LinkedHashMap()
            // Each saved entry splits on '_' into id and group. Only the first two parts are kept.
            for (exp in savedExperiments.split(',')) {
                val parts = exp.split('_')
                listMap[parts[0]] = parts[1]
            }
            if (listMap[experimentId] != groupId) {
                listMap[experimentId] = groupId
            }
            // LinkedHashMap keeps insertion order, so a known id stays in place with its new group
            // and a new id is appended. For example, saved "12_a,34_b" plus ("34","c") gives
            // "12_a,34_c", and plus ("56","d") gives "12_a,34_b,56_d".
            listMap.entries.joinToString(",", transform = { (k, v) -> "${k}_$v" })
        } else {
            "${experimentId}_${groupId}"
        }
        FlipboardManager.instance.prefs.edit{
            putString(KEY_PREF_EXPERIMENTS_FROM_CLIENT, clientExperiments)
        }
    }

    @JvmStatic
    fun getAllExperiments(): String {
        val fromClient = FlipboardManager.instance.prefs.getString(KEY_PREF_EXPERIMENTS_FROM_CLIENT, null)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val fromFirebase =
            remoteConfig.getKeysByPrefix(REMOTE_CONFIG_FLAG_PREFIX).map {
                remoteConfig.getString(it)
            }

        // The order of sources sets the order of the result. For example, client "1_a", server
        // "2_b" and one Remote Config value "3_c" give "1_a,2_b,3_c". Duplicates across sources
        // are kept.
        val allExperiments = listOf(
            fromClient,
            serverExperiments,
            getFleaExperimentsIfEnabled(),
            clientTestBuilder.toString()
        ) + fromFirebase
        // Drops null and blank sources, so an empty client test builder adds no stray comma.
        return allExperiments.filterNotNull().filterNot { it.isNullOrBlank() }.joinToString(",")
    }

    @JvmStatic
    fun getExperimentList(): List<String> {
        // When no source has data, split returns a list holding one empty string, not an empty
        // list.
        return getAllExperiments().split(",")
    }

    // Flea experiments are only reported while flea is enabled.
    private fun getFleaExperimentsIfEnabled(): String? {
        if (fleaExperiments == null || !FlipboardManager.instance.fleaClient.isEnabled()) {
            return null
        }
        return fleaExperiments
    }

    /**
     * Applies a pacing experiment group to [AdPacing].
     * @param value Server experiment variant for pacing
     * @return Whether the group was applied.
     */
    private fun applyPacingExperiment(value: String): Boolean {
        val manager = FlipboardManager.instance
        //  Pacing experiments not supported on Boxer or tablet - client test not valid for any treatment. Remove any previous experiment data.
        if (manager.isBoxer || manager.isTablet) {
            AdPacing.setPacingA(null)
            AdPacing.setPacingB(null)
            return false
        }
        when (value) {
            "1" -> {
                AdPacing.setPacingA(null)
                AdPacing.setPacingB(null)
                return true
            }
            "2" -> {
                AdPacing.setPacingA(null)
                AdPacing.setPacingB(null)
                return true
            }
            "3" -> {
                /* pacing 1/4 */
                AdPacing.setPacingA(1)
                AdPacing.setPacingB(4)
                return true
            }
            "4" -> {
                /* pacing 1/6 */
                AdPacing.setPacingA(1)
                AdPacing.setPacingB(6)
                return true
            }
            "5" -> {
                /* pacing 2/5 */
                AdPacing.setPacingA(2)
                AdPacing.setPacingB(5)
                return true
            }
            else -> {
                /* Unknown experiment group name, clear state */
                AdPacing.setPacingA(null)
                AdPacing.setPacingB(null)
                return false
            }
        }
    }

    private fun applyAdsPartnerExperiment(value: String): Boolean {
        val manager = FlipboardManager.instance
        //  Ad partner experiments not supported on Boxer or tablet - client test not valid for any treatment. Remove any previous experiment data.
        if (manager.isBoxer || manager.isTablet || !Build.hasAmazon()) {
            AdPacing.setPromptAddLocalToHome(false)
            return false
        }
        when (value) {
            "1" -> {
                AdPacing.setPromptAddLocalToHome(false)
                return true
            }
            "2" -> {
                // Same as "1"
                AdPacing.setPromptAddLocalToHome(false)
                return true
            }
            "3" -> {
                AdPacing.setPromptAddLocalToHome(true)
                return true
            }
            else -> {
                /* Unknown experiment group name, clear state */
                AdPacing.setPromptAddLocalToHome(false)
                return false
            }
        }
    }

    private fun applyOverrideExperiment(value: String): Boolean {
        val manager = FlipboardManager.instance
        //  Override experiments not supported on Boxer or tablet - client test not valid for any treatment. Clear any previous experiment state.
        if (manager.isBoxer || manager.isTablet) {
            AdPacing.setAdPacingOverridden(false)
            return false
        }
        // Only group 1 turns the override on. Any other group clears it and is not reported.
        if ("1" == value) {
            AdPacing.setAdPacingOverridden(true)
            return true
        } else {
            AdPacing.setAdPacingOverridden(false)
            return false
        }
    }

    /**
     * Synchronized on the Experiments object, so two flea or server parses cannot interleave their
     * writes.
     */
    @Synchronized
    private fun parseFleaExperiments(experiments: Map<String, Any>) {
        val builder = StringBuilder()
        experiments.keys.forEach { experimentId ->
            val inner = experiments.getMap(experimentId)
            // Client tests are never reported from the flea map. Only the server parse applies
            // client tests.
            if (inner.getBoolean("client_test", false)) {
                return@forEach
            }
            val groupName = inner.getString("group", null)
            if (!groupName.isNullOrBlank()) {
                if (builder.length > 0) {
                    builder.append(",")
                }
                builder.append(experimentId)
                    .append("_")
                    .append(groupName)
            }
        }
        fleaExperiments = if (builder.length > 0) builder.toString() else null
    }

    @Synchronized
    private fun parseServerExperiments(experiments: Map<String, Any>) {
        val builder = StringBuilder()
        // Reset before the loop so that only client tests in this map end up reported.
        clientTestBuilder = StringBuilder()
        experiments.keys.forEach { experimentId ->
            val inner = experiments.getMap(experimentId)
            val isClientTest = inner.getBoolean("client_test", false)
            val groupName = inner.getString("group", null)
            // An entry without a group is neither applied nor reported, even when it is a client
            // test.
            if (groupName.isNullOrBlank()) return@forEach
            if (isClientTest) {
                // If valid group name not applied client side, don't record as applied
                val wasValid = when (experimentId) {
                    "709" -> applyPacingExperiment(groupName)
                    "678" -> applyOverrideExperiment(groupName)
                    "707" -> applyAdsPartnerExperiment(groupName)
                    else -> false // we don't currently have any other client experiments
                }
                if (wasValid) {
                    if (clientTestBuilder.isNotEmpty()) {
                        clientTestBuilder.append(',')
                    }
                    clientTestBuilder.append(experimentId)
                    clientTestBuilder.append('_')
                    clientTestBuilder.append(groupName)
                }
                return@forEach
            }
            if (builder.isNotEmpty()) {
                builder.append(",")
            }
            builder.append(experimentId)
                .append("_")
                .append(groupName)
        }
        // Only non-client-test entries reach serverExperiments. Client tests go to
        // clientTestBuilder instead.
        serverExperiments = if (builder.length > 0) builder.toString() else null
    }

    @JvmStatic
    fun saveServerExperiments(experiments: Map<String, Any>?) {
        // A null map does nothing, so the previously stored JSON and parsed state stay as they
        // were.
        experiments?.let {
            FlipboardManager.instance.prefs.edit {
                // Stored before parsing so that loadExperiments can rebuild the same state from
                // preferences on a later start.
                putString(KEY_PREF_EXPERIMENTS_FROM_SERVER, JsonUtils.toJson(it))
            }
            parseServerExperiments(it)
        }
    }

    /**
     * Passed to JsonUtils.fromJson to get a Map<String, Any> result.
     */
    class ServerExperimentsType : TypeToken<Map<String, Any>>()
    class FleaExperimentsType : TypeToken<Map<String, Any>>()

    fun loadExperiments(sharedPrefs: SharedPreferences) {
        /**
         * A missing key skips parsing. JSON that parses to null is logged as non-fatal together
         * with the raw string, and the fields keep their current values.
         */
        sharedPrefs.getString(KEY_PREF_EXPERIMENTS_FROM_SERVER, null)?.let {
            JsonUtils.fromJson<Map<String, Any>>(it, ServerExperimentsType())?.let { experimentsMap ->
                parseServerExperiments(experimentsMap)
            } ?: run {
                logNonFatal(
                    RuntimeException("Experiments was null, but json was not"),
                    it
                )
            }
        }
        sharedPrefs.getString(KEY_PREF_EXPERIMENTS_FROM_FLEA, null)?.let {
            JsonUtils.fromJson<Map<String, Any>>(it, FleaExperimentsType())?.let { experimentsMap ->
                parseFleaExperiments(experimentsMap)
            } ?: run {
                logNonFatal(
                    RuntimeException("Experiments from flea was null, but json was not"),
                    it
                )
            }
        }
    }
}
