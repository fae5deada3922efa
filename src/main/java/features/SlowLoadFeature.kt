package features

import flipboard.service.ConfigProvider

/**
 * The web reader shows an error when a page takes too long to load. It is on when the config
 * gives a wait duration.
 */
object SlowLoadFeature {

    @JvmStatic
    fun isEnabled(): Boolean = ConfigProvider.getConfig().getWebViewErrorWaitDurationMs() > 0
}
