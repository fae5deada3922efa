package flipboard.service

import flipboard.app.flipping.FlipUtil
import flipboard.json.JsonUtils

/** The JSON serializer of the WebView bridge: the app's Gson instance. */
class JsonSerializerFactory : com.flipboard.goldengate.JsonSerializer {

    override fun <T> toJson(value: T): String = JsonUtils.toJson(value)

    override fun <T> fromJson(json: String, type: Class<T>): T? = JsonUtils.fromJson(json, type)
}

/**
 * What the app does on every page flip: the flip is left as a breadcrumb for crash reports, so a
 * crash during a flip shows it.
 */
class FlippingDefault : FlipUtil.Handler {

    override fun onFlipStarted(pageIndex: Int) {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("flip:$pageIndex")
    }

    override fun onFlipFinished(pageIndex: Int) {
        FlipTracker.onPageChanged(pageIndex, null)
    }
}
