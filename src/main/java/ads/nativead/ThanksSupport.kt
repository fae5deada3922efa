/*
 * Decides whether Thanks may be offered: config must enable it, the default language must match US
 * English's, and either non-Samsung display must be enabled or Build.MODEL must be in the thanks
 * service whitelist.
 */
package ads.nativead

import android.os.Build
import app.experiments2.FtvHomeExperiment
import flipboard.service.Account
import flipboard.service.AppConfig
import flipboard.service.ConfigServices
import flipboard.service.FlipboardManager
import java.util.Locale

object ThanksSupport {

    @JvmStatic
    val isThanksAvailable: Boolean
        get() = AppConfig.get().showThanks &&
                Locale.getDefault().language == Locale.US.language &&
                (AppConfig.get().showThanksForNonSamsungDevices ||
                        (ConfigServices.getServices()["thanks"]?.whitelistedDeviceNames?.contains(
                            Build.MODEL) == true))

    @JvmStatic
    fun canShowThanks(): Boolean = isThanksAvailable && FtvHomeExperiment.shouldShowFtvHomeTab

    private val thanksAccount: Account? get() = FlipboardManager.instance.user.getAccount("thanks")

    /**
     * False when the user has no thanks account, since a null level never equals all.
     */
    val hasAllThanksAccount: Boolean get() = thanksAccount?.subscriptionLevel == "all"
}
