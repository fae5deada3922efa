package verification

import android.content.Context
import android.view.View
import flipboard.model.VendorVerification
import flipboard.service.AdTracker
import flipboard.service.AppConfig

/**
 * An open-measurement session of one ad view: the vendors' verification scripts watch [view] from
 * [start] to [finish]. Starting loads each vendor's script once; the impression is recorded once
 * per session and starts the session if nothing did. With [followsWindow] the session ends by
 * itself when the view leaves the window.
 */
class OmidSession private constructor(
    val view: View,
    val verifications: List<VendorVerification>,
    followsWindow: Boolean,
) {
    var isStarted = false
        private set
    var isFinished = false
        private set
    var isImpressionRecorded = false
        private set
    var isVisible = false
        private set
    var isFullyBuffered = false
        private set

    init {
        if (followsWindow) {
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}

                override fun onViewDetachedFromWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    finish()
                }
            })
        }
    }

    fun start() {
        if (isStarted || isFinished) return
        isStarted = true
        AdTracker.log.debug("omid session of %s started (%d vendors)", view, verifications.size)
        verifications.forEach { AdTracker.trackUrl(it.javascriptResourceUrl, null, false, false) }
    }

    fun recordImpression() {
        if (isFinished || isImpressionRecorded) return
        start()
        isImpressionRecorded = true
        AdTracker.log.debug("omid impression of %s", view)
    }

    /** The view is in sight. */
    fun markVisible() {
        if (isFinished) return
        start()
        isVisible = true
    }

    /** A video ad has buffered enough to play through. */
    fun setBuffered(buffered: Boolean) {
        isFullyBuffered = buffered
    }

    fun finish() {
        if (isFinished) return
        isFinished = true
        isVisible = false
        AdTracker.log.debug("omid session of %s finished", view)
    }

    companion object {
        /**
         * A session for [view] watched by [verifications]; null when there is nothing to verify
         * or open measurement is turned off in the config.
         */
        @JvmStatic
        @JvmOverloads
        fun create(view: View, context: Context, verifications: List<VendorVerification>?, followsWindow: Boolean = true): OmidSession? {
            val vendors = verifications?.filter { !it.javascriptResourceUrl.isNullOrBlank() }
            if (vendors.isNullOrEmpty() || AppConfig.getSettings().getDisableOpenMeasurementSDK()) return null
            return OmidSession(view, vendors, followsWindow)
        }
    }
}
