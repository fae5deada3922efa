package flipboard.service

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/** The country the device is in, as an upper-case ISO code: network, then SIM, then locale. */
object CountryUtil {

    @JvmStatic
    fun getCountry(): String {
        val telephony = try {
            FlipboardManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        } catch (e: RuntimeException) {
            null
        }
        val fromTelephony = telephony?.let { it.networkCountryIso?.takeIf { iso -> iso.isNotBlank() } ?: it.simCountryIso }
        return (fromTelephony?.takeIf { it.isNotBlank() } ?: Locale.getDefault().country).uppercase(Locale.US)
    }
}
