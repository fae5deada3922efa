package flipboard.service

import flipboard.json.JsonUtils
import flipboard.model.ConfigSetting
import flipboard.util.Logger
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the app settings of the server's config.json. Until the file arrives, [getSetting] gives a
 * [ConfigSetting] with its defaults. The file is registered with FlipboardManager's remote files on
 * first use, so it is refreshed with them; a new manager (a new Application in the same JVM, as in
 * tests) starts again from the defaults with its own file.
 */
object ConfigManager {

    const val FILE_NAME = "config.json"

    private val logger = Logger.create("config")

    @Volatile
    private var boundTo: FlipboardManager? = null

    @Volatile
    private var current = ConfigSetting()
    private var updates = BehaviorSubject.createDefault(current)

    private fun bind() {
        if (boundTo === FlipboardManager.instance) return
        synchronized(this) {
            val manager = FlipboardManager.instance
            if (boundTo === manager) return
            current = ConfigSetting()
            val subject = BehaviorSubject.createDefault(current)
            updates = subject
            boundTo = manager
            manager.loadRemoteConfig(FILE_NAME, object : RemoteFile.Observer {
                override fun onFileLoaded(name: String, data: ByteArray, isUpdate: Boolean) {
                    try {
                        val setting = JsonUtils.fromJson(data, ConfigSetting::class.java) ?: return
                        if (boundTo !== manager) return
                        current = setting
                        subject.onNext(setting)
                    } catch (e: RuntimeException) {
                        logger.logException(e)
                    }
                }

                override fun onFailure(msg: String) {
                    logger.warn("config.json not loaded: %s", msg)
                }
            })
        }
    }

    @JvmStatic
    fun getInstance(): ConfigManager = this

    @JvmStatic
    fun getSetting(): ConfigSetting {
        bind()
        return current
    }

    /** The current setting, then every newly loaded one. */
    fun settingUpdates(): Observable<ConfigSetting> {
        bind()
        return updates.hide()
    }
}

/**
 * Static access to the current [ConfigSetting] under the names callers use.
 */
object ConfigProvider {

    @JvmStatic
    fun get(): ConfigSetting = ConfigManager.getSetting()

    @JvmStatic
    fun getInstance(): ConfigSetting = ConfigManager.getSetting()

    @JvmStatic
    fun instance(): ConfigSetting = ConfigManager.getSetting()

    @JvmStatic
    fun current(): ConfigSetting = ConfigManager.getSetting()

    @JvmStatic
    fun getConfig(): ConfigSetting = ConfigManager.getSetting()

    @JvmStatic
    fun getConfigSetting(): ConfigSetting = ConfigManager.getSetting()

    @JvmStatic
    fun getSettings(): ConfigSetting = ConfigManager.getSetting()

    @get:JvmName("currentSetting")
    val instance: ConfigSetting
        get() = ConfigManager.getSetting()
}

typealias AppConfig = ConfigProvider

/** The current config.json settings, under the name the ad video code reads them by. */
val configServiceFromDomain: ConfigSetting
    get() = ConfigManager.getSetting()
