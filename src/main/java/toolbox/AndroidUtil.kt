package toolbox

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.provider.Settings
import android.util.DisplayMetrics
import java.util.UUID

object AndroidUtil {

    /** The app's display metrics, set at startup; the system metrics until then. */
    @JvmStatic
    var displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics

    /**
     * The device's Android id. When the platform has none, an id made up once per install and kept
     * in the app's preferences is used instead.
     */
    @JvmStatic
    @SuppressLint("HardwareIds")
    fun deviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) {
            return androidId
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_INSTALL_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_INSTALL_ID, it).apply()
        }
    }

    @JvmStatic
    fun isDebugBuild(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private const val PREFS_NAME = "toolbox_android_util"
    private const val KEY_INSTALL_ID = "install_id"
}
