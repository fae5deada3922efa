package localization

import flipboard.service.LocaleSettings

/** The content locale sent to the API server. */
object LocaleUtil {

    @JvmStatic
    fun getLocale(): String = LocaleSettings.currentLocale()
}
