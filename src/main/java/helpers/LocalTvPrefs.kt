package helpers

import ads.nativead.LocationHelper
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * The local news sections of the local TV screen and the one the user picked. The sections are
 * the locations the server finds near the device's last known position.
 */
object LocalTvPrefs {

    private const val KEY_INDEX = "local_tv_selected_index"

    @Volatile
    private var loadedSections: List<ValidSectionLink> = emptyList()

    /** The nearby local sections, loaded on the IO scheduler. Without a known position the server picks. */
    @JvmStatic
    fun loadSections(): Single<List<ValidSectionLink>> =
        Single.defer {
            val location = LocationHelper.getLastKnownLocation()
            FlipboardManager.instance.flapClient.client
                .getNearbyLocations(location?.latitude ?: 0.0, location?.longitude ?: 0.0)
                .firstOrError()
        }
            .map { response -> response.items.orEmpty().mapNotNull { it.toValidSectionLink() } }
            .doOnSuccess { loadedSections = it }
            .subscribeOn(Schedulers.io())

    /** The position the user picked in the last loaded list, or -1 when none was picked. */
    @JvmStatic
    fun savedIndex(): Int = PreferenceStore.main().getInt(KEY_INDEX, -1)

    @JvmStatic
    fun setIndex(index: Int) {
        PreferenceStore.main().edit().putInt(KEY_INDEX, index).apply()
    }

    /** The position of the first loaded section the user already follows, or -1. */
    @JvmStatic
    fun defaultIndex(): Int {
        val user = FlipboardManager.instance.user
        return loadedSections.indexOfFirst { user.findSection(it.remoteId) != null }
    }
}
