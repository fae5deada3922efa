/*
 * Returns the freshest last-known fix across the enabled providers. It returns null without a
 * location permission or a location service.
 */
package ads.nativead

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import flipboard.service.FlipboardManager

/** The device's last known location, for ad targeting, when the user allowed location access. */
object LocationHelper {
    @JvmStatic
    fun getLastKnownLocation(): Location? {
        val context = FlipboardManager.instance.appContext
        // Either coarse or fine permission is enough to go on.
        val granted = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            // For example, a network fix at time 1000 and a GPS fix at 2000 give the GPS fix.
            // Providers without a fix are dropped, and none left gives null.
            manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            // A SecurityException from the providers is treated as having no location.
            null
        }
    }
}
