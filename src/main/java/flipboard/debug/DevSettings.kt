package flipboard.debug

import app.debug.DebugSettingsFragment

/** Developer switches from the Labs settings page. */
object DevSettings {

    class Flag(private val read: () -> Boolean) {
        fun isEnabled(): Boolean = read()
    }

    /** Vertical feeds snap to whole cards while scrolling ("NGL snap scrolling"). */
    @JvmField
    val cardSnapping = Flag { DebugSettingsFragment.isNglSnapScrollingEnabled() }
}
