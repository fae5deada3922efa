/*
 * Records a non-fatal exception in Firebase Crashlytics, setting the extraInfo custom key first
 * only when extra text is given.
 */
@file:JvmName("CrashLogger")

package ads.nativead

import com.google.firebase.crashlytics.FirebaseCrashlytics

fun logNonFatal(throwable: Throwable, extraInfo: String? = null) {
    FirebaseCrashlytics.getInstance().apply {
        extraInfo?.let {
            setCustomKey("extraInfo", it)
        }

        recordException(throwable)
    }
}
