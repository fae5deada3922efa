package flipboard.service

import flipboard.util.Logger
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

/**
 * Work done once while FlipboardManager is being constructed: installs the usage uploader and a
 * global handler for RxJava errors that have no subscriber left to receive them (a request that
 * fails after its screen closed), which would otherwise crash the app.
 */
class StartupTask {

    fun execute() {
        FlipboardUsageManager.install(FlipboardManager.instance)
        if (RxJavaPlugins.getErrorHandler() == null) {
            RxJavaPlugins.setErrorHandler { error ->
                val cause = if (error is UndeliverableException) error.cause ?: error else error
                Logger.main.warn("undeliverable rx error: %s", cause)
            }
        }
    }
}
