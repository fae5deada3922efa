/*
 * Loads services.json through FlipboardManager's remote files when the object is first used,
 * parses it into ConfigService entries and publishes two lookup maps, by id and by domain, after
 * each load. Readers get the maps last published; a failed or unparseable load keeps the previous
 * ones.
 */
package flipboard.service

import com.google.gson.reflect.TypeToken
import flipboard.json.JsonUtils
import flipboard.model.ConfigService
import flipboard.util.Logger

/**
 * The services the app knows (the server's services.json, a JSON array of [ConfigService]),
 * indexed by id and by web domain. Empty until the file has loaded once.
 */
object ConfigServices {

    const val FILE_NAME = "services.json"

    private val logger = Logger.create("config")

    @Volatile
    private var byId: Map<String, ConfigService> = emptyMap()
    @Volatile
    private var byDomain: Map<String, ConfigService> = emptyMap()

    init {
        FlipboardManager.instance.loadRemoteConfig(FILE_NAME, object : RemoteFile.Observer {
            override fun onFileLoaded(name: String, data: ByteArray, isUpdate: Boolean) {
                try {
                    val services = JsonUtils.parseList(data, object : TypeToken<List<ConfigService>>() {}) ?: return
                    setServices(services)
                } catch (e: RuntimeException) {
                    logger.logException(e)
                }
            }

            override fun onFailure(msg: String) {
                logger.warn("services.json not loaded: %s", msg)
            }
        })
    }

    /**
     * Entries without an id are skipped along with their domains; for a repeated id or domain the
     * later entry wins, and the LinkedHashMap keeps ids in file order.
     */
    private fun setServices(services: List<ConfigService>) {
        val ids = LinkedHashMap<String, ConfigService>()
        val domains = HashMap<String, ConfigService>()
        for (service in services) {
            val id = service.id ?: continue
            ids[id] = service
            service.domains?.forEach { domains[it] = service }
        }
        // Both maps are filled completely before being published, so a reader never sees a
        // half-built map.
        byId = ids
        byDomain = domains
    }

    @JvmStatic
    fun servicesById(): Map<String, ConfigService> = byId

    @JvmStatic
    fun getServices(): Map<String, ConfigService> = byId

    @JvmStatic
    fun servicesByDomain(): Map<String, ConfigService> = byDomain
}
