package flipboard.mraid

import viewutil.evaluate
import flipboard.extensions.pxToDp

/**
 * Pushes native ad state into the page's window.mraid object by evaluating script in the given
 * view's WebView.
 */
class MraidScriptDispatcher internal constructor(
    private val mraidView: MraidView
) {
    fun fireReadyEvent() {
        mraidView.webView.evaluate("mraid.fireReadyEvent()")
    }

    /**
     * Fires only when state differs from the last one sent, then records it, so repeat calls with
     * unchanged state are no-ops. Returns whether an event was sent.
     */
    fun fireStateChangeEvent(): Boolean {
        if (mraidView.lastState != mraidView.state) {
            mraidView.webView.evaluate("mraid.fireStateChangeEvent(\"${mraidView.state.value}\")")
            mraidView.lastState = mraidView.state
            return true
        }

        return false
    }

    fun fireViewableChangeEvent(isViewable: Boolean) {
        mraidView.webView.evaluate("mraid.fireViewableChangeEvent($isViewable)")
    }

    /**
     * Send calculated default position of the ad view container to the mraid.js - window.mraid object.
     */
    fun sendDefaultPosition() {
        // Rect values are in pixels and are converted to dp before being sent.
        val x: Int = mraidView.defaultPosition.left.pxToDp(mraidView.context)
        val y: Int = mraidView.defaultPosition.top.pxToDp(mraidView.context)
        val width: Int = mraidView.defaultPosition.width().pxToDp(mraidView.context)
        val height: Int = mraidView.defaultPosition.height().pxToDp(mraidView.context)
        mraidView.webView.evaluate("mraid.setDefaultPosition($x, $y, $width, $height)")
    }

    /**
     * Send calculated current position of the ad view container to the mraid.js - window.mraid object.
     */
    fun sendCurrentPosition() {
        val x: Int = mraidView.currentPosition.left.pxToDp(mraidView.context)
        val y: Int = mraidView.currentPosition.top.pxToDp(mraidView.context)
        val width: Int = mraidView.currentPosition.width().pxToDp(mraidView.context)
        val height: Int = mraidView.currentPosition.height().pxToDp(mraidView.context)
        mraidView.webView.evaluate("mraid.setCurrentPosition($x, $y, $width, $height)")
    }

    /**
     * Send Mraid log level to the mraid.js - window.mraid object.
     */
    fun sendLogLevelError() {
        val logLevel = "mraid.logLevel = mraid.LogLevelEnum.ERROR;"
        mraidView.webView.evaluate(logLevel)
    }

    /**
     * Update supported features provided by native library to the mraid.js - window.mraid object.
     */
    fun sendSupportedFeatures() {
        // One setSupports call per feature; an empty collection sends nothing.
        mraidView.supportedFeatures.forEach { feature ->
            val setSupportsScript = "mraid.setSupports(\"${feature.value}\", true);"
            mraidView.webView.evaluate(setSupportsScript)
        }
    }

    /**
     * Set the values of MRAID placement type.
     * Only 'inline' is sent.
     */
    fun sendPlacementType() {
        // The value is wrapped in double quotes so the script receives it as a string literal.
        val placementTypeParams = "\"${MraidView.PlacementType.INLINE.value}\""
        mraidView.webView.evaluate("mraid.setPlacementType($placementTypeParams)")
    }

    /**
     * Send information about the screen size to the mraid.js - window.mraid object.
     */
    fun sendScreenSize() {
        // Converted to dp like the positions, so sizes and positions share one unit.
        val width: Int = mraidView.screenSize.width.pxToDp(mraidView.context)
        val height: Int = mraidView.screenSize.height.pxToDp(mraidView.context)
        mraidView.webView.evaluate("mraid.setScreenSize($width, $height)")
    }
}
