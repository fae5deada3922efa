package helpers

import android.view.View

/**
 * Keeps views that were taken off the screen so that a later page can reuse one instead of
 * inflating a new one. Whoever reuses a view removes it from [views].
 */
class RecordedViewContainer {
    val views: MutableList<View> = ArrayList()
}
