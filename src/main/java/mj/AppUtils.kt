package mj

import android.content.Context

object AppUtils {

    /** True when the app was installed from an app bundle, i.e. as a base APK plus split APKs. */
    @JvmStatic
    fun isInstalledAsBundle(context: Context): Boolean = !context.applicationInfo.splitSourceDirs.isNullOrEmpty()
}
