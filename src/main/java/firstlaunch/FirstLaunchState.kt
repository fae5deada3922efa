package firstlaunch

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonUtils
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager
import flipboard.service.RemoteFile
import flipboard.util.Logger

/** The server's settings for first launch (the static file firstLaunch.json). */
class FirstLaunchConfig {
    /** Sections every new user gets besides the topics they pick. */
    @SerializedName("TopicPickerDefaultSections")
    var TopicPickerDefaultSections: List<FirstRunSection>? = null
}

/**
 * What first launch needs to remember: the server's first-launch config, and the link that
 * brought the user in while onboarding is under way (reported once sign-up completes).
 */
object FirstLaunchState {

    const val CONFIG_FILE = "firstLaunch.json"

    private val logger = Logger.create("firstlaunch")

    @Volatile
    private var loaded: FirstLaunchConfig? = null

    @Volatile
    private var loadStarted = false

    var sectionId: String? = null
    var linkType: String? = null
    var url: String? = null
    var referUrl: String? = null

    /** The config as last loaded, or null until it has loaded; the first read starts the load. */
    val configFirstLaunch: FirstLaunchConfig?
        get() {
            load()
            return loaded
        }

    /** Starts loading the config (from the disk copy first, then the server); later calls do nothing. */
    @JvmStatic
    fun load() {
        if (loadStarted) return
        loadStarted = true
        FlipboardManager.instance.loadRemoteConfig(CONFIG_FILE, object : RemoteFile.Observer {
            override fun onFileLoaded(name: String, data: ByteArray, isUpdate: Boolean) {
                try {
                    JsonUtils.fromJson(data, FirstLaunchConfig::class.java)?.let { loaded = it }
                } catch (e: RuntimeException) {
                    logger.logException(e)
                }
            }

            override fun onFailure(msg: String) {
                logger.warn("%s not loaded: %s", CONFIG_FILE, msg)
            }
        })
    }
}
