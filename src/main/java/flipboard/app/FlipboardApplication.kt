package flipboard.app

import android.app.Application

/** The app's Application (named in the manifest); it brings up the core before any component runs. */
class FlipboardApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        CoreInitializer.initialize(this)
    }
}
